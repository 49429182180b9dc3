/*
 * Exposes attribute subscriptions over REST. A subscription is created or fetched through
 * AttributeSubscriptionService, and its window (forest, attributes, rows) is set in full by create
 * and update, or in part by patch. Each reply carries the subscription's current window and, when
 * valuesUpdate is true, a values update. For that update, the subscription starts loading values,
 * the code waits up to a clamped timeout, and then the subscription is asked for changes since the
 * signature and version the client passed. The timeout comes through a Supplier, so it is only
 * computed when a load is actually awaited.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscription;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscriptionService;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscriptionUpdate;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestSubscriptionData;
import com.almworks.jira.structure.rest.v2.data.RestSubscriptionUpdate;
import com.almworks.jira.structure.rest.v2.data.RestSubscriptionWindow;
import com.almworks.structure.commons.rest.DCRestInterceptor;
import com.almworks.structure.commons.rest.NoCacheRestInterceptor;
import com.almworks.structure.commons.rest.StructureRestInterceptor;
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.Nullable;

@Path("attribute/subscription")
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
@InterceptorChain({NoCacheRestInterceptor.class, StructureRestInterceptor.class, DCRestInterceptor.class})
public class AttributeSubscriptionResource extends AbstractStructurePluginResource {
  private final AttributeSubscriptionService mySubscriptionService;
  // Wait in milliseconds used when the request gives no valuesTimeout; it is read from the
  // dark-feature key, with 1000 as the fallback.
  private final long myDefaultValuesTimeout = DarkFeatures.getLong("structure.rest.attribute.valuesTimeout", 1000);

  public AttributeSubscriptionResource(StructurePluginHelper helper, AttributeSubscriptionService subscriptionService) {
    super(helper);
    mySubscriptionService = subscriptionService;
  }

  @POST
  public RestSubscriptionData create(
    @QueryParam("valuesUpdate") Boolean valuesUpdate,
    @QueryParam("valuesTimeout") Long valuesTimeout,
    RestSubscriptionWindow window)
  {
    AttributeSubscription subscription = mySubscriptionService.createSubscription();
    updateSubscription(subscription, window);
    // A new subscription has no client version, so the null signature and version make the update
    // start from DataVersion.ZERO.
    return createReply(subscription, valuesUpdate, () -> getTimeout(valuesTimeout), null, null, false);
  }

  @GET
  @Path("{id}")
  public RestSubscriptionData get(@PathParam("id") Long id,
    @QueryParam("valuesUpdate") Boolean valuesUpdate,
    @QueryParam("valuesTimeout") Long valuesTimeout,
    @QueryParam("signature") Integer signature,
    @QueryParam("version") Integer version,
    @QueryParam("skipLoading") Boolean skipLoading
  )
    throws StructureException
  {
    AttributeSubscription subscription = mySubscriptionService.getSubscription(id);
    // Only GET honours skipLoading: the update is built from what the subscription already holds,
    // without calling loadValues or waiting.
    return createReply(subscription, valuesUpdate, () -> getTimeout(valuesTimeout), signature, version, skipLoading != null && skipLoading);
  }

  @PUT
  @Path("{id}")
  public RestSubscriptionData update(@PathParam("id") Long id,
    @QueryParam("valuesUpdate") Boolean valuesUpdate,
    @QueryParam("valuesTimeout") Long valuesTimeout,
    @QueryParam("signature") Integer signature,
    @QueryParam("version") Integer version,
    RestSubscriptionWindow window) throws StructureException
  {
    AttributeSubscription subscription = mySubscriptionService.getSubscription(id);
    updateSubscription(subscription, window);
    return createReply(subscription, valuesUpdate, () -> getTimeout(valuesTimeout), signature, version, false);
  }

  @POST
  @Path("{id}/patch")
  public RestSubscriptionData patch(@PathParam("id") Long id,
    @QueryParam("valuesUpdate") Boolean valuesUpdate,
    @QueryParam("valuesTimeout") Long valuesTimeout,
    @QueryParam("signature") Integer signature,
    @QueryParam("version") Integer version,
    RestSubscriptionWindow window) throws StructureException
  {
    AttributeSubscription subscription = mySubscriptionService.getSubscription(id);

    // Unlike updateSubscription, a null field in the window leaves that part of the subscription
    // unchanged, so a patch can, for example, change only the rows.
    subscription.changeSubscription(p -> {
      if (window.forestSpec != null)
        p.setForest(ForestSpec.fromRest(window.forestSpec));
      if (window.attributes != null)
        p.setAttributes(RestAttributeSpec.fromRestCollection(window.attributes));
      if (window.rows != null)
        p.setRows(LongArray.create(window.rows));
    });
    return createReply(subscription, valuesUpdate, () -> getTimeout(valuesTimeout), signature, version, false);
  }

  @DELETE
  @Path("{id}")
  public Response delete(@PathParam("id") Long id) throws StructureException {
    mySubscriptionService.dropSubscription(id);
    return noContent();
  }

  // Sets all three parts from the window in one changeSubscription call. Null fields are passed
  // straight to the converters rather than skipped, which is how this differs from patch.
  private void updateSubscription(AttributeSubscription subscription, RestSubscriptionWindow window) {
    subscription.changeSubscription(p -> {
      p.setForest(ForestSpec.fromRest(window.forestSpec));
      p.setAttributes(RestAttributeSpec.fromRestCollection(window.attributes));
      p.setRows(LongArray.create(window.rows));
    });
  }

  // Public and static so other code can build the same reply shape. id and window are always
  // filled; the values update is filled only when asked for.
  public static RestSubscriptionData createReply(AttributeSubscription subscription,
    @Nullable Boolean valuesUpdate,
    Supplier<Long> valuesTimeout,
    @Nullable Integer signature,
    @Nullable Integer version,
    boolean skipLoading)
  {
    RestSubscriptionData r = new RestSubscriptionData();
    r.id = subscription.getSubscriptionId();
    r.window = getWindow(subscription);
    r.valuesUpdate = maybeGetUpdate(subscription, valuesUpdate, valuesTimeout, signature, version, skipLoading);
    return r;
  }

  private static RestSubscriptionUpdate maybeGetUpdate(
    AttributeSubscription subscription, @Nullable Boolean valuesUpdate, Supplier<Long> valuesTimeout,
    @Nullable Integer signature, @Nullable Integer version, boolean skipLoading)
  {
    RestSubscriptionUpdate r = null;
    // A null or false valuesUpdate leaves the update null, so the reply holds only id and window.
    if (valuesUpdate != null && valuesUpdate) {
      if (!skipLoading)
        loadValuesWithTimeout(subscription, valuesTimeout);
      // Read after the bounded wait and passed on, so the reply carries the loading state at the
      // moment the update is taken.
      boolean stillLoading = subscription.isLoadingValues();
      // Both signature and version are needed to resume; if either is missing, the update is
      // computed from DataVersion.ZERO.
      DataVersion fromVersion = signature == null || version == null ? DataVersion.ZERO : new DataVersion(signature, version);
      AttributeSubscriptionUpdate update = subscription.getUpdate(fromVersion);
      r = RestV2Util.createSubscriptionUpdate(subscription.getSubscriptionId(), null, subscription, fromVersion, update, stillLoading);
    }
    return r;
  }

  private long getTimeout(@Nullable Long timeout) {
    // Clamps to the range 0 to 60000 ms: for example, 120000 gives 60000, -5 gives 0, and a
    // missing parameter gives the default, which is clamped the same way.
    return Math.max(0, Math.min(TIMEOUT_HARD_LIMIT, timeout == null ? myDefaultValuesTimeout : timeout));
  }

  private static final int TIMEOUT_HARD_LIMIT = 60000;

  // Waits at most the given time for the load future. A timeout or cancellation simply returns,
  // and an execution failure is logged rather than thrown, so the caller still builds a reply.
  private static void loadValuesWithTimeout(AttributeSubscription subscription, Supplier<Long> valuesTimeout) {
    long timeoutMillis = valuesTimeout.get();
    Future<DataVersion> future = subscription.loadValues();
    try {
      future.get(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (ExecutionException e) {
      logger.warn("problem executing value loading", e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so that code further up the call stack can still see the
      // interruption.
      Thread.currentThread().interrupt();
    } catch (TimeoutException | CancellationException e) {
      // ignore
    }
  }

  private static RestSubscriptionWindow getWindow(AttributeSubscription subscription) {
    RestSubscriptionWindow r = new RestSubscriptionWindow();
    // Echoes the subscription's state rather than the request, so after a patch the client sees
    // the full resulting window.
    r.forestSpec = subscription.getForest().toRest();
    r.attributes = subscription.getAttributes().stream().map(RestAttributeSpec::toRest).collect(Collectors.toList());
    r.rows = subscription.getRows().toList();
    return r;
  }
}
