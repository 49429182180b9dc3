/*
 * Serves a POST endpoint that returns attribute values for rows of one or more forests. The
 * request thread installs a Velocity request context for this request, keeps a copy, clears the
 * live one and parses each forest spec, then gives a callable to the async job helper; that
 * callable may run on another thread and reinstalls the copied context before computing values.
 * For each forest request, two kinds of rows are removed and reported as inaccessible: rows whose
 * non-issue item cannot be loaded, and rows the current user cannot see. Values for the remaining
 * rows are then fetched from the attribute service. One item serializer and a one-element version
 * holder span every forest request, so the response carries a single item-type table and the
 * earliest comparable items version.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.rest.RestValueRequest;
import com.almworks.jira.structure.api.rest.RestValueResponse;
import com.almworks.jira.structure.api.rest.RestVersion;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.util.VelocitySessionCopy;
import com.almworks.structure.commons.rest.AsyncAwareResource;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.almworks.structure.commons.rest.InvalidDataException;
import com.almworks.structure.commons.rest.ItemSerializer;
import com.almworks.structure.commons.util.AttributeUtil;
import com.atlassian.jira.util.http.JiraUrl;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("value")
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Consumes({MediaType.APPLICATION_JSON})
@AnonymousAllowed
public class RowValueResource extends AbstractStructurePluginResource {
  private static final Logger logger = LoggerFactory.getLogger(RowValueResource.class);
  // Suffix removed by getBaseUrl; a base URL that does not end with exactly this string is
  // returned unchanged.
  private static final String REST_CONTEXT_PATH = "/rest/structure/2.0";

  // Parses a per-forest request's forestSpec; a null request yields null instead of failing.
  private static final La<RestValueRequest.ForestRowValueRequest,ForestSpec> REQUEST_SPEC =
    new La<RestValueRequest.ForestRowValueRequest, ForestSpec>() {
      @Override
      public ForestSpec la(RestValueRequest.ForestRowValueRequest argument) {
        return argument == null ? null : ForestSpec.fromRest(argument.forestSpec);
      }
    };

  private final VelocityRequestContextFactory myRequestContextFactory;
  private final StructureAttributeService myAttributeService;
  private final ItemTypeRegistry myTypeRegistry;
  private final RowManager myRowManager;
  private final ForestAccessCache myPermissionsHelper;
  private final StructureJobManager myJobManager;

  public RowValueResource(
    StructurePluginHelper helper,
    VelocityRequestContextFactory requestContextFactory,
    StructureAttributeService attributeService,
    ItemTypeRegistry typeRegistry,
    RowManager rowManager,
    ForestAccessCache permissionsHelper,
    StructureJobManager jobManager
  ) {
    super(helper);
    myRequestContextFactory = requestContextFactory;
    myAttributeService = attributeService;
    myTypeRegistry = typeRegistry;
    myRowManager = rowManager;
    myPermissionsHelper = permissionsHelper;
    myJobManager = jobManager;
  }

  @POST
  public RestValueResponse getData(@Context final HttpServletRequest httpRequest, RestValueRequest request)
    throws StructureException, InvalidDataException, StructureJobException, ErrorResponseException {
    // Work is split into two steps: callable() runs on the request thread, and the CallableE it
    // returns does the actual value computation.
    return async(request, myJobManager, "attribute", new AsyncAwareResource.AsyncRequest<RestValueRequest, RestValueResponse>(this) {
      @Override
      @NotNull
      public CallableE<RestValueResponse, ?> callable(@NotNull final RestValueRequest request)
        throws StructureException, InvalidDataException {
        // IMPORTANT: this section will be executed in the REST request thread
        myRequestContextFactory.setVelocityRequestContext(getBaseUrl(httpRequest), httpRequest);
        // A copy is kept because the live context is cleared on the next line; call() installs
        // this copy on whatever thread runs it.
        final VelocityRequestContext velocityContext = VelocitySessionCopy.copyContext(myRequestContextFactory.getJiraVelocityRequestContext());
        myRequestContextFactory.clearVelocityRequestContext();
        // Parsed here and passed to getData0, which pairs each spec with request.requests by
        // position.
        final List<ForestSpec> specs = REQUEST_SPEC.arrayList(request.requests);
        return new CallableE<RestValueResponse, Exception>() {
          @Override
          public RestValueResponse call() throws Exception {
            // IMPORTANT: the code below could be executed in any thread
            myRequestContextFactory.setVelocityRequestContext(velocityContext);
            return getData0(request, specs);
          }
        };
      }
    });
  }

  // Builds one response entry per forest request, in request order. It advances the spec iterator
  // in step with the requests, so specs must hold at least one element per request.
  private RestValueResponse getData0(RestValueRequest request, List<ForestSpec> specs) {
    ItemSerializer serializer = new ItemSerializer(myTypeRegistry, myRowManager);
    RestValueResponse r = new RestValueResponse();
    r.responses = new ArrayList<>();
    // One-element array so the lambda in getData can lower a single minimum across all forest
    // requests.
    final DataVersion[] itemsVersion = {null};
    Iterator<ForestSpec> specIt = specs.iterator();
    for (RestValueRequest.ForestRowValueRequest req : request.requests) {
      RestValueResponse.ForestRowValueResponse response = getData(req, specIt.next(), serializer, itemsVersion);
      r.responses.add(response);
    }
    r.itemTypes = serializer.flushItemTypes();
    // If no forest set a version, the reported version falls back to DataVersion.ZERO; this
    // happens, for example, when every request was skipped for having no rows or no attributes.
    r.itemsVersion = RestVersion.fromModel(StructureUtil.nnv(itemsVersion[0], DataVersion.ZERO));
    return r;
  }

  // Echoes the request's forestSpec. A null request, or one with no rows or no attributes, returns
  // only that echo, with rows, data and forestVersion left unset.
  private RestValueResponse.ForestRowValueResponse getData(
    RestValueRequest.ForestRowValueRequest request, ForestSpec spec, ItemSerializer serializer, DataVersion[] minItemsVersion)
  {
    RestValueResponse.ForestRowValueResponse r = new RestValueResponse.ForestRowValueResponse();
    r.forestSpec = request == null ? null : request.forestSpec;
    if (request == null || request.rows == null || request.rows.isEmpty())
      return r;
    if (request.attributes == null || request.attributes.isEmpty())
      return r;

    LongList rowsList = LongArray.create(request.rows);

    // Missing rows are removed first, so the permission check below only sees rows whose items
    // exist.
    LongSet missing = getMissingItemRows(rowsList);
    if (!missing.isEmpty())
      rowsList = AttributeUtil.excludeRows(rowsList, missing);

    LongSet denied = getDeniedRows(rowsList);
    if (!denied.isEmpty())
      rowsList = AttributeUtil.excludeRows(rowsList, denied);

    List<AttributeSpec<?>> attributeSpecs = RestAttributeSpec.fromRestCollection(request.attributes);

    // The callback records this forest's version and lowers the shared minimum. For example, with
    // a stored items version of 5 and a comparable 3 here, 3 is kept; if the versions are not
    // comparable, the stored one stays.
    RowValues values = myAttributeService.getAttributeValues(spec, false, rowsList, attributeSpecs, meta -> {
      r.forestVersion = RestVersion.fromModel(meta.getForestVersion());
      DataVersion itemsVersion = meta.getItemsVersion();
      DataVersion prev = minItemsVersion[0];
      if (prev == null || itemsVersion.isComparable(prev) && itemsVersion.isBefore(prev))
        minItemsVersion[0] = itemsVersion;
    });

    // Only accessible rows are listed, and each attribute's values list follows this same order.
    r.rows = rowsList.toList();
    r.data = buildRowData(values, attributeSpecs, rowsList, serializer, spec);
    // Missing rows come first, then denied ones; inaccessibleRows stays null when nothing was
    // removed.
    if (!missing.isEmpty() || !denied.isEmpty()) {
      r.inaccessibleRows = missing.toArray().toList();
      r.inaccessibleRows.addAll(denied.toArray().toList());
    }
    return r;
  }

  @NotNull
  private LongSet getMissingItemRows(LongList rowsList) {
    final LongOpenHashSet missing = new LongOpenHashSet();
    // Issue rows are never counted as missing here; any other row counts as missing when its item
    // resolves to null.
    myRowManager.scanAllRows(rowsList, missing, row -> {
      if (!CoreIdentities.isIssue(row.getItemId()) && row.getItem(Object.class) == null)
        missing.add(row.getRowId());
    });
    return missing;
  }

  @NotNull
  private LongSet getDeniedRows(LongList rowsList) {
    // Visibility is checked for the user bound to the current thread by StructureAuth.
    return myPermissionsHelper.getInvisibleRows(rowsList, StructureAuth.getUser());
  }

  // Produces one entry per attribute, in spec order. Each values list is index-aligned with
  // rowsList, holding the value for rowsList[i] at position i.
  private List<RestValueResponse.AttributeResponseData> buildRowData(RowValues values, List<AttributeSpec<?>> attributeSpecs, LongList rowsList,
    ItemSerializer serializer, ForestSpec forestSpec)
  {
    List<RestValueResponse.AttributeResponseData> list = new ArrayList<>();
    for (AttributeSpec<?> attribute : attributeSpecs) {
      RestValueResponse.AttributeResponseData data = new RestValueResponse.AttributeResponseData();
      data.attribute = RestAttributeSpec.toRest(attribute);
      data.values = new ArrayList<>(rowsList.size());
      data.trails = new ArrayList<>(rowsList.size());
      for (LongIterator ii : rowsList) {
        data.values.add(values.get(ii.value(), attribute));
      }
      list.add(data);
    }
    return list;
  }


  // For example, a constructed base URL ending in "/jira/rest/structure/2.0" becomes one ending in
  // "/jira".
  private String getBaseUrl(HttpServletRequest request) {
    // strip the REST context path so the base URL points to the Jira root
    String baseUrl = JiraUrl.constructBaseUrl(request);
    if (baseUrl.endsWith(REST_CONTEXT_PATH))
      baseUrl = baseUrl.substring(0, baseUrl.length() - REST_CONTEXT_PATH.length());
    return baseUrl;
  }
}
