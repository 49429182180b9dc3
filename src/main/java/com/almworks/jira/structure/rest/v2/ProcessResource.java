/*
 * REST endpoints that look up a background process by id, optionally cancel it, and return its
 * state as a RestProcessInfo. Both endpoints go through getProcessInfo, which checks access before
 * anything else. restInfo then copies display parameters, status, activity and progress into the
 * REST object, turning each I18nText or message key into text for the current user through the two
 * getText overloads. When a piece of the process info is null or out of range, the matching REST
 * fields stay unset.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.process.ProcessButtonParameters;
import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.process.ProcessInfo;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestProcessInfo;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;

@Path("/process")
@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
@AnonymousAllowed
public class ProcessResource extends AbstractStructurePluginResource {
  private final ProcessHandleManager myProcessHandleManager;

  public ProcessResource(StructurePluginHelper helper, ProcessHandleManager processHandleManager) {
    super(helper);
    myProcessHandleManager = processHandleManager;
  }

  @GET
  @Path ("/{id}/info")
  public RestProcessInfo getInfo(@PathParam ("id") Long processId) throws ErrorResponseException {
    return restInfo(getProcessInfo(processId));
  }

  @POST
  @Path ("/{id}/cancel")
  public RestProcessInfo cancel(@PathParam ("id") Long processId) throws ErrorResponseException {
    // The response is built from the same ProcessInfo after cancel(), so it shows whatever state
    // the process reports right after the cancel request.
    ProcessInfo info = getProcessInfo(processId);
    info.cancel();
    return restInfo(info);
  }

  @NotNull
  private ProcessInfo getProcessInfo(Long processId) throws ErrorResponseException {
    // Users without Structure access get a permission error before the id is even looked up.
    if (!isStructureAvailableToUser())
      throw new ErrorResponseException(permissionViolation());
    ProcessInfo info = myProcessHandleManager.getInfo(processId);
    // Admins see any process; everyone else only those visible to the current user. An unknown id
    // and a process hidden from the caller both end in the same NOT_FOUND, so the response does
    // not reveal whether a hidden process exists.
    if (info != null && (myHelper.isAdmin() || info.isVisibleTo(StructureAuth.getUser())))
      return info;
    throw new ErrorResponseException(error(Response.Status.NOT_FOUND, "process " + processId + " does not exist"));
  }

  private RestProcessInfo restInfo(ProcessInfo info) {
    RestProcessInfo result = new RestProcessInfo();
    ProcessDisplayParameters parameters = info.getParameters();
    if (parameters != null) {
      result.name = getText(parameters.getName());
      List<ProcessButtonParameters> buttons = parameters.getButtons();
      // Buttons stay unset, not an empty list, when the parameters have none.
      if (buttons != null && !buttons.isEmpty())
        result.buttons = buttons.stream().map(this::restButton).collect(Collectors.toList());
    }
    ProcessStatus status = info.getStatus();
    if (status != null) {
      result.status = status.getValue();
      result.statusText = getText("s.process.state.+" + status.name());
    }
    result.activity = getText(info.getActivity());
    int percent = info.getPercentComplete();
    // Only a percentage within 0..100 is reported; a value such as -1 leaves both percentComplete
    // and percentText unset.
    if (percent >= 0 && percent <= 100) {
      result.percentComplete = percent;
      result.percentText = getText("s.process.progress.percent-complete", percent);
    }
    return result;
  }

  private RestProcessInfo.RestProcessButton restButton(ProcessButtonParameters button) {
    RestProcessInfo.RestProcessButton result = new RestProcessInfo.RestProcessButton();
    result.url = button.getUrl();
    result.caption = getText(button.getCaption());
    return result;
  }

  // Null text yields null, so optional labels pass straight through.
  private String getText(I18nText text) {
    return text == null ? null : getText(text.getI18nKey(), text.getArguments());
  }

  private String getText(String key, Object... args) {
    // The message is resolved for the current user; a null key gives null instead of a lookup.
    return key == null ? null : StructureUtil.getText(null, myHelper.getUser(), key, args);
  }
}
