/*
 * Connects Structure to the Jira Service Desk plugin. It finds the request-type custom field,
 * loads request types, portals and service desks, changes an issue's request type and checks
 * whether such a change is allowed. Each Service Desk API service is fetched from OSGi on every
 * use, and each call goes through withOptionalService. That helper turns a missing service, a null
 * result, an exception or a LinkageError into a logged warning plus a default. Callers therefore
 * get null, an empty stream or a failed ServiceResult instead of an error. getIssueFunction builds
 * the grouping function from these loads.
 */
package com.almworks.jira.structure.integration.servicedesk;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.generator.grouper.AbstractIssueSingleFunction;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.ServiceDeskService;
import com.atlassian.servicedesk.api.portal.Portal;
import com.atlassian.servicedesk.api.portal.PortalService;
import com.atlassian.servicedesk.api.request.CustomerRequestUpdateParameters;
import com.atlassian.servicedesk.api.request.ServiceDeskCustomerRequestService;
import com.atlassian.servicedesk.api.requesttype.RequestType;
import com.atlassian.servicedesk.api.requesttype.RequestTypeQuery;
import com.atlassian.servicedesk.api.requesttype.RequestTypeService;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

public class ServiceDeskIntegration {
  private static final ConsiderateLogger log = new ConsiderateLogger(LoggerFactory.getLogger(ServiceDeskIntegration.class));

  private static final String SERVICE_DESK_PLUGIN_KEY = "com.atlassian.servicedesk";
  /**
   * Type key of the custom field that isRequestTypeField and getRequestTypeField look for.
   */
  public static final String REQUEST_TYPE_FIELD_KEY = "com.atlassian.servicedesk:vp-origin";

  private final PluginAccessor myPluginAccessor;
  private final CustomFieldManager myCustomFieldManager;
  private final I18nHelper myI18nHelper;
  private final boolean myShouldUseIndex;
  private final ItemResolver myItemResolver;


  public ServiceDeskIntegration(PluginAccessor pluginAccessor, CustomFieldManager manager, I18nHelper i18nHelper,
                                ItemResolver itemResolver) {
    myPluginAccessor = pluginAccessor;
    myCustomFieldManager = manager;
    myI18nHelper = i18nHelper;
    // Read once here, so a later change to the dark feature does not affect an instance that
    // already exists.
    this.myShouldUseIndex = ServiceDeskUtils.shouldUseFieldIndex();
    this.myItemResolver = itemResolver;
  }

  @Nullable
  public CustomField getRequestTypeField() {
    // Returns the first custom field whose type key matches, scanning all fields on each call;
    // returns null when none matches.
    for (CustomField field : myCustomFieldManager.getCustomFieldObjects()) {
      if (isRequestTypeField(field))
        return field;
    }
    return null;
  }

  public boolean isRequestTypeField(CustomField field) {
    return REQUEST_TYPE_FIELD_KEY.equals(field.getCustomFieldType().getKey());
  }

  @Nullable
  private Plugin getPlugin() {
    return myPluginAccessor.getPlugin(SERVICE_DESK_PLUGIN_KEY);
  }

  public boolean isPluginAccessible() {
    Plugin plugin = getPlugin();
    // Any plugin state other than ENABLED, or no plugin at all, counts as not accessible.
    return plugin != null && plugin.getPluginState() == PluginState.ENABLED;
  }

  @Nullable
  protected PortalService getPortalService() {
    try {
      return JiraComponents.getOSGiComponentInstanceOfType(PortalService.class);
    } catch (Exception | LinkageError e) {
      log.warn("sd-no-portalServce", "Cannot load Service Desk api classes", e);
      return null;
    }
  }

  @Nullable
  protected ServiceDeskCustomerRequestService getRequestService() {
    try {
      return JiraComponents.getOSGiComponentInstanceOfType(ServiceDeskCustomerRequestService.class);
    } catch (Exception | LinkageError e) {
      log.warn("sd-no-requestService", "Cannot load Service Desk api classes", e);
      return null;
    }
  }

  @Nullable
  protected RequestTypeService getRequestTypeService() {
    try {
      return JiraComponents.getOSGiComponentInstanceOfType(RequestTypeService.class);
    } catch (Exception | LinkageError e) {
      log.warn("sd-no-requestTypeService", "Cannot load Service Desk api classes", e);
      return null;
    }
  }

  @Nullable
  protected ServiceDeskService getServiceDeskService() {
    try {
      return JiraComponents.getOSGiComponentInstanceOfType(ServiceDeskService.class);
    } catch (Exception | LinkageError e) {
      log.warn("sd-no-serviceDeskService", "Cannot load Service Desk api classes", e);
      return null;
    }
  }

  @NotNull
  protected Stream<RequestType> loadAllRequestTypesStream() {
    return loadRequestTypesStream(null);
  }


  @NotNull
  protected Stream<RequestType> loadRequestTypesStream(@Nullable Integer serviceDeskId) {
    // Runs the query once per page via ServiceDeskUtils.pagedResponseToStream, which gathers every
    // page into a list before the stream is returned; a null serviceDeskId leaves out the desk
    // filter, and any failure gives an empty stream.
    return withOptionalService(this::getRequestTypeService, service -> ServiceDeskUtils.pagedResponseToStream(page -> {
      // A fresh builder per page, so both the page and the desk filter are set on every request.
      RequestTypeQuery.Builder q = service.newQueryBuilder().pagedRequest(page);
      if (serviceDeskId != null)
        q = q.serviceDesk(serviceDeskId);
      return service.getRequestTypes(StructureAuth.getUser(), q.build());
    }), Stream::empty, "sd-load-requestTypes");
  }

  @NotNull
  public List<RequestTypeWrapper> loadRequestTypeWrappers() {

    // Fetched once and shared by every request type; when it is null, wrappers are still built but
    // carry a null portal.
    final PortalService portalService = getPortalService();
    if(null == portalService) {
      log.warn("sd-no-portal-service", "Portal service is not available");
    }

    return loadAllRequestTypesStream().map(type -> getRequestTypeWrapper(type, portalService)).collect(Collectors.toList());
  }

  @NotNull
  private RequestTypeWrapper getRequestTypeWrapper(@NotNull RequestType type, @Nullable PortalService portalService) {
    Portal portal = null;
    if(null != portalService) {
      final Optional<Integer> maybePortalId = Optional.of(type.getPortalId());
      // A portal that is not found or fails to load gives null here, which is logged below and
      // stored as a null portal in the wrapper.
      portal = maybePortalId.map(id -> loadPortal(id, portalService)).orElse(null);
      if(null == portal) {
        log.warn("sd-no-portal", String.format("Cannot find portal for request type. portalId: %s, requestTypeId: %d", maybePortalId.orElse(null), type.getId()));
      }
    }

    return new RequestTypeWrapper(portal, type);
  }

  @Nullable
  private Portal loadPortal(int portalId, @Nullable PortalService portalService) {
    // Wraps the already resolved service in a supplier so the same error handling applies; a null
    // service gives null without a call.
    return withOptionalService(() -> portalService,
        service -> service.getPortalForId(StructureAuth.getUser(), portalId),
        "sd-load-portal"
    );
  }

  @Nullable
  public RequestType loadRequestType(int requestTypeId, ApplicationUser user) {
    return withOptionalService(this::getRequestTypeService, service -> {
      RequestTypeQuery q = service.newQueryBuilder().requestType(requestTypeId).build();
      // Only the first match is used; no match, a missing service or an exception all give null.
      return service.getRequestTypes(user, q).findFirst().orElse(null);
    }, "sd-load-req-type");
  }

  @Nullable
  public RequestType loadRequestType(int requestTypeId) {
    return loadRequestType(requestTypeId, StructureAuth.getUser());
  }

  @Nullable
  public RequestType loadRequestTypeByIssueId(Long issueId) {
    // A null id returns at once, without resolving any service.
    if (issueId == null)
      return null;
    return withOptionalService(this::getRequestTypeService, service -> {
      try {
        RequestTypeQuery q = service.newQueryBuilder().issue(issueId).build();
        return service.getRequestTypes(StructureAuth.getUser(), q).findFirst().orElse(null);
      } catch (RuntimeException e) {
        // Matched by simple class name, so an exception of that name from any package means "no
        // request type" and gives null; any other runtime exception is rethrown and then logged
        // and turned into null by withOptionalService.
        if ("NoSuchEntityException".equals(e.getClass().getSimpleName()))
          return null;
        throw e;
      }
    }, "sd-load-req-type");
  }

  @Nullable
  protected ServiceDesk loadServiceDeskByProject(@NotNull Project project) {
    // Gives null when the project has no service desk or the service is unavailable.
    return withOptionalService(this::getServiceDeskService,
        service -> service.getServiceDeskForProject(StructureAuth.getUser(), project),
        "sd-no-servicedesk");
  }

  @NotNull
  public Stream<RequestType> loadRequestTypesForProject(Project project) {
    // Same lookup as loadServiceDeskByProject, under a different log key; no desk means an empty
    // stream instead of a query over all desks.
    ServiceDesk serviceDesk = withOptionalService(this::getServiceDeskService,
        service -> service.getServiceDeskForProject(StructureAuth.getUser(), project),
        "sd-load-req-type");
    if (serviceDesk == null)
      return Stream.empty();

    return loadRequestTypesStream(serviceDesk.getId());

  }

  public ServiceResult updateRequestType(Issue issue, RequestType serviceRequestType) {
    // Taken once, so the desk lookup and the update run as the same user.
    ApplicationUser user = StructureAuth.getUser();
    ServiceDesk serviceDesk = withOptionalService(this::getServiceDeskService,
        service -> service.getServiceDeskForProject(user, issue.getProjectObject()),
        "sd-no-servicedesk");
    if (serviceDesk == null) {
      log.warn("sd-no-servicedesk-expl", String.format(
          "Cannot find ServiceDesk by issue. ServiceRequestTypeId: %d; project: %s",
          serviceRequestType.getId(), issue.getProjectObject()));
      // The message key is resolved in the current user's locale by fail.
      return fail("s.servicedesk.error.cannot-find-servicedesk");
    }

    return withOptionalService(this::getRequestService, service -> {
      CustomerRequestUpdateParameters updateQuery = service
          .newUpdateBuilder()
          .issue(issue)
          .requestType(serviceRequestType)
          .serviceDesk(serviceDesk)
          .build();

      service.updateCustomerRequest(user, updateQuery);
      // Reached only when updateCustomerRequest returns without throwing; a throw or a missing
      // request service gives the cannot-update failure instead.
      return success();
    }, () -> fail("s.servicedesk.error.cannot-update-request-type"), "sd-update-requesttype");
  }

  @NotNull
  public ServiceResult validateUpdate(@NotNull Issue issue, @Nullable RequestType fromType, @Nullable RequestType toType) {
    if (fromType == null) {
      fromType = loadRequestTypeByIssueId(issue.getId());
      if (fromType == null) {
        ServiceDesk serviceDesk = (issue.getProjectObject() == null)
            ? null
            : loadServiceDeskByProject(issue.getProjectObject());
        if (serviceDesk == null)
          return fail("s.servicedesk.error.from-non-servicedesk-project");
      }
    }
    if (toType == null)
      return fail("s.servicedesk.error.clear-request-type");

    String fromIssueTypeId = issue.getIssueTypeId();
    // Compared as strings. For example, an issue type id of 10001 on toType becomes "10001" and
    // matches an issue whose type id is "10001"; a null issue type id on the issue never matches.
    String targetIssueTypeId = String.valueOf(toType.getIssueTypeId());
    if (!targetIssueTypeId.equals(fromIssueTypeId))
      return fail("s.servicedesk.error.different-issue-types");

    // The target type must be one of the request types of the issue's own project desk. A project
    // with no desk gives an empty stream and so the different-service-desks failure.
    Stream<RequestType> serviceRequestsForProject = loadRequestTypesForProject(issue.getProjectObject());
    boolean serviceDeskContainsTargetRequestType = serviceRequestsForProject.anyMatch(p -> p.getId() == toType.getId());
    if (!serviceDeskContainsTargetRequestType)
      return fail("s.servicedesk.error.different-service-desks");

    return success();
  }

  @NotNull
  private static ServiceResult fail(String messageKey) {
    SimpleErrorCollection errorCollection = new SimpleErrorCollection();
    // The result carries exactly one localized error message.
    errorCollection.addErrorMessage(StructureUtil.getTextInCurrentUserLocale(messageKey));
    return new ServiceResultImpl(errorCollection);
  }

  @NotNull
  protected static ServiceResult success() {
    // An empty error collection is what marks the result as valid.
    return new ServiceResultImpl(new SimpleErrorCollection());
  }

  @NotNull
  public AbstractIssueSingleFunction<?> getIssueFunction(ItemIdentity empty) {
    CustomField requestField = getRequestTypeField();
    // The index variant needs both the custom field and the index flag. Collectors.toMap throws
    // IllegalStateException on duplicate keys, so wrapper keys and request type ids must be
    // unique.
    if (requestField != null && shouldUseIndex()) {
      Map<String, RequestTypeWrapper> keyIndex = loadRequestTypeWrappers().stream().collect(Collectors.toMap(RequestTypeWrapper::getKey, Function.identity()));
      // Built from the same wrappers as keyIndex, so both maps cover the same request types.
      Map<Integer, RequestType> idIndex = keyIndex.values().stream().map(RequestTypeWrapper::getType).collect(Collectors.toMap(RequestType::getId, Function.identity()));
      return new IndexReadingRequestTypeIssueFunction(myItemResolver, empty, requestField, keyIndex, idIndex, myI18nHelper.getLocale());
    }
    // The warning is logged only when the index was wanted but the field is missing; with the flag
    // off, the simple variant is used without a warning.
    if (shouldUseIndex()) {
      log.warn("sd-no-customfield", "Cannot resolve Request Type customField, falling back to SimpleRequestTypeIssueFunction");
    }
    Map<Integer, RequestType> idIndex = loadAllRequestTypesStream().collect(Collectors.toMap(RequestType::getId, Function.identity()));
    return new SimpleRequestTypeIssueFunction(myItemResolver, empty, this, idIndex, myI18nHelper.getLocale());
  }

  protected boolean shouldUseIndex() {
    return myShouldUseIndex;
  }

  private <S, R> R withOptionalService(@NotNull Supplier<S> serviceSupplier,
                                       @NotNull Function<S, R> transform,
                                       Supplier<R> defaultSupplier,
                                       @NotNull String loggerKey) {
    S service = null;
    try {
      service = serviceSupplier.get();
      if (service != null) {
        // A null result from transform is treated like a missing service and falls through to the
        // default.
        R result = transform.apply(service);
        if (result != null) {
          return result;
        }
      }
    } catch (Exception | LinkageError e) {
      // "(unresolved)" means the supplier itself threw; otherwise the name is that of the service
      // whose call failed.
      String serviceClassName = (service == null) ? "(unresolved)" : service.getClass().getSimpleName();
      log.warn(loggerKey, String.format("Error interacting ServiceDesk %s", serviceClassName), e);
    }
    return defaultSupplier.get();
  }

  private <S, R> R withOptionalService(@NotNull Supplier<S> serviceSupplier,
                                       @NotNull Function<S, R> transform,
                                       @NotNull String loggerKey) {
    // The default is null, for callers whose result is a single object and not a stream.
    return withOptionalService(serviceSupplier, transform, () -> null, loggerKey);
  }
}
