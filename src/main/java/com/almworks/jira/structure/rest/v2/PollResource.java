/*
 * Handles the POST /poll endpoint, which a client calls repeatedly to fetch incremental changes.
 * The poll method first starts loading values for any attribute subscriptions. It then runs poll0
 * through the async job helper to build forest updates, item version updates, item types,
 * extension data and the user's running effector processes. Afterwards it waits for subscription
 * values for whatever remains of the valuesWait budget, then attaches subscription updates to the
 * response. SubscriptionLoading keeps per-subscription state in SubscriptionLoadingData, and its
 * methods are called in order: startLoading, an optional waitForUpdates, collectUpdates, then
 * writeUpdates.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscription;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscriptionService;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscriptionUpdate;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.effector.process.EffectorProcess;
import com.almworks.jira.structure.api.effector.process.EffectorProcessManager;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.process.ProcessInfo;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effector.EffectorProcessParameters;
import com.almworks.jira.structure.effector.EffectorUIUtil;
import com.almworks.jira.structure.forest.gfs.TransformingForestSource;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestBackgroundProcess;
import com.almworks.jira.structure.rest.v2.data.RestForestPollRequest;
import com.almworks.jira.structure.rest.v2.data.RestPollRequest;
import com.almworks.jira.structure.rest.v2.data.RestPollResponse;
import com.almworks.jira.structure.rest.v2.data.RestSubscriptionUpdateRequest;
import com.almworks.structure.commons.rest.AsyncAwareResource;
import com.almworks.structure.commons.rest.DCRestInterceptor;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.almworks.structure.commons.rest.InvalidDataException;
import com.almworks.structure.commons.rest.ItemSerializer;
import com.almworks.structure.commons.rest.NoCacheRestInterceptor;
import com.almworks.structure.commons.rest.RestForestUpdate;
import com.almworks.structure.commons.rest.StructureRestInterceptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/poll")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
@AnonymousAllowed
@InterceptorChain({NoCacheRestInterceptor.class, StructureRestInterceptor.class,
        DCRestInterceptor.class})
public class PollResource extends AbstractStructurePluginResource {
  private static final Logger logger = LoggerFactory.getLogger(PollResource.class);
  // Effector process statuses reported to the client as finished; any other status is sent with
  // finished set to false.
  private static final Set<EffectorProcess.Status> FINISHED = EnumSet.of(EffectorProcess.Status.COMPLETED, EffectorProcess.Status.COMPLETED_WITH_ERRORS,
          EffectorProcess.Status.APPLY_INTERRUPTED, EffectorProcess.Status.APPLY_STOPPED);

  // Maps each forest request to a ForestSpec. A null request or an invalid spec becomes null (the
  // invalid one is logged), so poll0 skips that forest instead of failing the whole poll, and list
  // positions stay aligned with request.forests.
  private static final La<RestForestPollRequest, ForestSpec> REQUEST_SPEC = new La<RestForestPollRequest, ForestSpec>() {
      @Override
      public ForestSpec la(RestForestPollRequest argument) {
          if (argument != null) {
              try {
                  return ForestSpec.fromRest(argument.spec);
              } catch (IllegalArgumentException e) {
                  logger.warn("invalid forest spec requested: " + RestForestSpec.toString(argument.spec));
              }
          }
          return null;
      }
  };

  // Version sentinel a client sends when it has no forest data yet; poll0 gives it special
  // handling and replaces it with DataVersion.ZERO.
  private static final DataVersion INITIAL_LOAD = new DataVersion(0, -1);

  private final ForestService myForestService;
  private final RowManager myRowManager;
  private final ItemTracker myItemTracker;
  private final ItemTypeRegistry myTypeRegistry;
  private final ExtensionService myExtensionService;
  private final StructureJobManager myJobManager;
  private final AttributeSubscriptionService mySubscriptionService;
  private final EffectorProcessManager myEffectorProcessManager;
  private final ProcessHandleManager myProcessHandleManager;

  // Upper bound on subscriptions per poll; a larger request is rejected before any loading starts.
  private final int myMaxSubscriptionUpdatesPerRequest =
    DarkFeatures.getInteger("structure.poll.maxSubscriptionsPerRequest", 20);

  // Total time budget in milliseconds, counted from the start of the request, that a poll may
  // spend waiting for subscription values; the default is one second.
  private final long myValuesWaitDelay =
    DarkFeatures.getLong("structure.poll.valuesWait", TimeUnit.SECONDS.toMillis(1));

  public PollResource(StructurePluginHelper helper, ForestService forestService, RowManager rowManager,
      ItemTracker itemTracker, ItemTypeRegistry typeRegistry, ExtensionService extensionService,
      StructureJobManager jobManager, AttributeSubscriptionService subscriptionService,
      EffectorProcessManager effectorProcessManager, ProcessHandleManager processHandleManager)
  {
    super(helper);
    myForestService = forestService;
    myRowManager = rowManager;
    myItemTracker = itemTracker;
    myTypeRegistry = typeRegistry;
    myExtensionService = extensionService;
    myJobManager = jobManager;
    mySubscriptionService = subscriptionService;
    myEffectorProcessManager = effectorProcessManager;
    myProcessHandleManager = processHandleManager;
  }

  @POST
  public RestPollResponse poll(RestPollRequest request) throws StructureException, InvalidDataException, StructureJobException, ErrorResponseException {
    // The start time is taken before the forest work, so time spent in poll0 counts against the
    // value-wait budget.
    long start = System.nanoTime();
    SubscriptionLoading subscriptionsLoading = null;
    if (request.subscriptions != null && !request.subscriptions.isEmpty()) {
      if (request.subscriptions.size() > myMaxSubscriptionUpdatesPerRequest)
        throw new InvalidDataException("exceeded maximum subscription per request limit (" + myMaxSubscriptionUpdatesPerRequest + ")");
      // The constructor validates the requests, and loading starts before the forest work so both
      // run at the same time.
      subscriptionsLoading = new SubscriptionLoading(request.subscriptions);
      subscriptionsLoading.startLoading();
    }

    RestPollResponse response = async(request, myJobManager, "generator", new AsyncAwareResource.AsyncRequest<RestPollRequest, RestPollResponse>(this) {
      @NotNull
      @Override
      public CallableE<RestPollResponse, ?> callable(@NotNull RestPollRequest request) {
        // The result has one entry per requested forest, with null where the spec could not be
        // parsed; poll0 relies on this alignment.
        final List<ForestSpec> specs = request.forests != null ? REQUEST_SPEC.arrayList(request.forests) : null;
        return (SimpleCallable) () -> poll0(request, specs);
      }
    });

    assert response != null;
    if (subscriptionsLoading != null) {
      long elapsed = System.nanoTime() - start;
      // Whatever poll0 used up is subtracted from the budget. For example, with a 1000 ms budget
      // and 350 ms elapsed, the wait is 650 ms; if 100 ms or less remains, there is no wait at
      // all.
      long millisToWaitForValues = myValuesWaitDelay - TimeUnit.NANOSECONDS.toMillis(elapsed);
      if (millisToWaitForValues > 100) {
        subscriptionsLoading.waitForUpdates(millisToWaitForValues);
      }
      // Updates are collected even without waiting, so subscriptions still report their current
      // values and are flagged as still loading where futures are not done.
      subscriptionsLoading.collectUpdates();
      subscriptionsLoading.writeUpdates(response);
    }

    return response;
  }

  private RestPollResponse poll0(RestPollRequest request, List<ForestSpec> specs) {
    RestPollResponse response = new RestPollResponse();
    ItemSerializer serializer = new ItemSerializer(myTypeRegistry, myRowManager);
    if (request.forests != null) {
      // Specs are walked in lockstep with request.forests, one next() per forest, so the assertion
      // guards that pairing.
      assert specs != null && specs.size() == request.forests.size();
      Iterator<ForestSpec> specIt = specs.iterator();
      response.forestUpdates = new ArrayList<RestForestUpdate>();
      for (RestForestPollRequest forest : request.forests) {
        ForestSpec spec = specIt.next();
        // Forests with an unusable spec get no entry, so forestUpdates can be shorter than the
        // request list.
        if (spec == null)
          continue;

        VersionedForestUpdate update = null;
        StructureException error = null;
        boolean needsUpdate = false;
        try {
          ForestSource source = myForestService.getForestSource(spec);
          DataVersion fromVersion = forest.version.toModel();
          // On an initial load from a transforming source whose current snapshot has a version
          // above zero, that snapshot is sent at once as a full update. Otherwise the update is
          // computed from version zero.
          if (INITIAL_LOAD.equals(fromVersion)) {
            if (source instanceof TransformingForestSource) {
              VersionedForest snapshot = ((TransformingForestSource) source).accessTransformedVersionedForestNoLockCheck();
              if (snapshot.getVersion().getVersion() > 0) {
                update = new VersionedForestUpdate.Full(snapshot, source.getHealth());
                // the current snapshot is returned, flagged as still needing an update
                needsUpdate = true;
              }
            }
            // The sentinel is replaced so that getUpdate, when still needed, receives a real
            // starting version.
            fromVersion = DataVersion.ZERO;
          }
          if (update == null)
            update = source.getUpdate(fromVersion);
        } catch (StructureException e) {
          if (logger.isDebugEnabled())
            logger.debug("cannot get update for forest: " + forest.spec, e);
          error = e;
        }

        RestForestUpdate rfu = serializer.buildForestUpdate(forest.spec, forest.version, update, error, needsUpdate);
        response.forestUpdates.add(rfu);
      }
    }

    if (request.items != null) {
      ItemVersionUpdate update = myItemTracker.getUpdate(request.items.version.toModel());
      response.itemsUpdate = serializer.buildItemsUpdate(update);
    }

    // Called after the forest and item updates are built, since the serializer is shared with
    // them.
    response.itemTypes = serializer.flushItemTypes();
    response.extensionData = getExtensionData(myExtensionService, request.extensionRequests);
    response.backgroundProcesses = getEffectorProcesses();
    return response;
  }

  // Returns null both for anonymous users and when no processes are running, because the list is
  // created only once the first process is seen.
  private List<RestBackgroundProcess> getEffectorProcesses() {
    ApplicationUser user = StructureAuth.getUser();
    if (user == null) {
      return null;
    }
    List<RestBackgroundProcess> result = null;
    List<EffectorProcess> processes = myEffectorProcessManager.getRunningProcessesForUser(user);
    for (EffectorProcess ep : processes) {
      RestBackgroundProcess rbp = new RestBackgroundProcess();
      rbp.id = ep.getId();
      rbp.titleHtml = EffectorUIUtil.getProcessName(ep, myExtensionService, myHelper);
      EffectorProcess.Status status = ep.getStatus();
      rbp.statusHtml = EffectorUIUtil.getStatusHtml(status);
      rbp.finished = FINISHED.contains(status);
      ProcessInfo info = myProcessHandleManager.getInfo(ep.getProcessHandleId());
      if (info != null) {
        int percent = info.getPercentComplete();
        // Percent values outside 0–100 are not reported, leaving the field at its default.
        if (percent >= 0 && percent <= 100) {
          rbp.percentComplete = percent;
        }
      }
      rbp.linkText = myHelper.getI18n().getText("s.effector.process.panel.button.open");
      Long structureId = EffectorProcessParameters.getStructureId(ep);
      // For example, structure id 12 and process id 5 give a link ending in
      // StructureBoard.jspa?s=12#effectorProcessDialog=5; without a structure id the query part is
      // empty.
      String structureIdParam = structureId == null ? "" : "?s=" + structureId;
      //noinspection HardcodedFileSeparator
      rbp.linkUrl =
        String.format("%s/secure/StructureBoard.jspa%s#effectorProcessDialog=%d", StructureUtil.getBaseUrl(), structureIdParam, ep.getId());
      if (result == null) {
        result = new ArrayList<RestBackgroundProcess>(processes.size());
      }
      result.add(rbp);
    }
    return result;
  }

  // Per-poll coordinator for subscription value loading; it is created and used on the request
  // thread within one poll call.
  private class SubscriptionLoading {
    private final List<SubscriptionLoadingData> myData;
    private boolean myHasUpdates = false;

    public SubscriptionLoading(List<RestSubscriptionUpdateRequest> requests) throws InvalidDataException {
      validate(requests);
      myData = requests.stream()
              .map(SubscriptionLoadingData::new)
              .collect(Collectors.toList());
    }

    /**
     * Any request missing an id or a version fails the whole poll, and the exception message names
     * one offending request.
     */
    private void validate(List<RestSubscriptionUpdateRequest> requests) throws InvalidDataException {
      Optional<RestSubscriptionUpdateRequest> brokenRequest = requests.stream()
              .filter(req -> req.id == null || req.version == null)
              .findAny();
      if (brokenRequest.isPresent()) {
        throw new InvalidDataException("bad subscription update request " + brokenRequest.get());
      }
    }

    public void startLoading() {
      myData.forEach(data -> {
        try {
          data.subscription = mySubscriptionService.getSubscription(data.request.id);
          // A lookup or load failure is stored on that entry rather than thrown, so one bad
          // subscription does not stop the others.
          data.valuesFuture = data.subscription.loadValues();
        } catch (StructureException e) {
          data.error = e;
        }
      });
    }

    public boolean hasUpdates() {
      return myHasUpdates;
    }

    public void collectUpdates() {
      myData.forEach(data -> {
        // Entries whose subscription could not be obtained keep only their error, and writeUpdates
        // still reports them.
        if (data.subscription == null) return;
        if (data.valuesFuture != null) {
          // Entries still loading at collection time are flagged so the client knows the values
          // are partial.
          data.stillLoading = !data.valuesFuture.isDone();
        }
        data.fromVersion = data.request.version.toModel();
        data.update = data.subscription.getUpdate(data.fromVersion);
        // Becomes true once any subscription has a non-empty update and stays true.
        myHasUpdates |= !data.update.isEmpty();
      });
    }

    /**
     * @return `true` if all value loading futures completed normally within the timeout,
     * `false` otherwise
     */
    public boolean waitForUpdates(long timeoutMillis) {
      try {
        List<CompletableFuture<DataVersion>> futures = myData.stream()
                .map(data -> data.valuesFuture)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // With no futures in flight there is nothing to wait on, so the method returns immediately
        // without sleeping.
        if (futures.size() == 0) return false;
        // Several futures are combined with allOf, which completes only when all of them do and
        // fails if any fails; the timeout applies to the group as a whole.
        CompletableFuture<?> f = futures.size() == 1 ? futures.get(0) : CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        f.get(timeoutMillis, TimeUnit.MILLISECONDS);
        return true;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      } catch (ExecutionException e) {
        logger.warn("execution exception while waiting for values loading");
        return false;
      } catch (TimeoutException | CancellationException e) {
        return false;
      }
    }

    public void writeUpdates(RestPollResponse response) {
      // One update is produced per requested subscription, in request order, including entries
      // that carry only an error.
      response.subscriptionUpdates = myData.stream()
              .map(data -> RestV2Util.createSubscriptionUpdate(data.id, data.error, data.subscription, data.fromVersion, data.update, data.stillLoading))
              .collect(Collectors.toList());
    }
  }

  // Mutable state for one subscription in one poll. The id and request are fixed at creation; the
  // other fields are filled by startLoading and collectUpdates, and remain null when loading
  // failed.
  private static final class SubscriptionLoadingData {
    public final Long id;
    public final RestSubscriptionUpdateRequest request;
    public AttributeSubscription subscription;
    public CompletableFuture<DataVersion> valuesFuture;
    public StructureException error;
    public AttributeSubscriptionUpdate update;
    public DataVersion fromVersion;
    public boolean stillLoading;

    public SubscriptionLoadingData(RestSubscriptionUpdateRequest request) {
      this.request = request;
      this.id = request.id;
    }
  }
}
