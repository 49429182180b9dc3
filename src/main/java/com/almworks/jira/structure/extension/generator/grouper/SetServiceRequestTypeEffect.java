/*
 * Changes an issue's service desk request type as a generator effect, with all checks done before
 * anything changes. The apply method loads both request types by id. It blocks with a localized
 * message if a given id does not load or if the current user cannot edit the issue. It then asks
 * the integration to validate the update. Only when validation passes does it register the actual
 * update as a deferred action, described by a message with the issue key; a failed update is
 * thrown as UPDATE_ITEM_FAILED.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.integration.servicedesk.ServiceDeskIntegration;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.requesttype.RequestType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SetServiceRequestTypeEffect extends IssueEffect {
  private final ServiceDeskIntegration myServiceDeskIntegration;
  private final StructurePluginHelper myHelper;
  /**
   * A null id here is not an error: it stays a null RequestType and is passed as such to
   * validation.
   */
  @Nullable
  private final Integer myFromRequestTypeId;
  @Nullable
  private final Integer myToRequestTypeId;

  public SetServiceRequestTypeEffect(ItemResolver itemResolver, IssueService issueService,
                                     ServiceDeskIntegration serviceDeskIntegration,
                                     StructurePluginHelper helper, Issue issue,
                                     @Nullable Integer fromRequestTypeId, @Nullable Integer toRequestTypeId) {
    super(itemResolver, issueService, issue.getId());
    myServiceDeskIntegration = serviceDeskIntegration;
    myHelper = helper;
    myFromRequestTypeId = fromRequestTypeId;
    myToRequestTypeId = toRequestTypeId;
  }

  @Override
  protected void apply(@NotNull Issue issue, @NotNull StructureGenerator.EffectContext context) {
    RequestType fromRequestType = myFromRequestTypeId == null ? null : myServiceDeskIntegration.loadRequestType(myFromRequestTypeId);
    RequestType toRequestType = myToRequestTypeId == null ? null : myServiceDeskIntegration.loadRequestType(myToRequestTypeId);
    // Blocks only when an id was given but did not load. For example, from null and to 5: if type
    // 5 is missing it blocks, and if it loads the code continues with a null source type.
    if ((toRequestType == null && myToRequestTypeId != null) || (fromRequestType == null && myFromRequestTypeId != null)) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.servicedesk.error.no-request-type"));
      return;
    }
    // Editability is checked for the user StructureAuth reports at apply time, not when the effect
    // was created.
    ApplicationUser user = StructureAuth.getUser();
    if (!myHelper.isIssueEditable(issue, user)) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.servicedesk.error.issue-not-editable"));
      return;
    }
    // Both request types are used to validate the change, but only the target type is passed to
    // the later update.
    ServiceResult serviceResult = myServiceDeskIntegration.validateUpdate(issue, fromRequestType, toRequestType);
    if (!serviceResult.isValid()) {
      context.block(CommonUtil.asErrorMessage(serviceResult.getErrorCollection()));
    } else {
      String okMessage = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.servicedesk.effect.request-type", issue.getKey());
      // The lambda runs only when the context carries out the effect, so the update can still fail
      // after validation; its error collection then becomes the message of the thrown error.
      context.effect(okMessage, () -> {
        ServiceResult updateResult = myServiceDeskIntegration.updateRequestType(issue, toRequestType);
        if(!updateResult.isValid()) {
          throw StructureErrors.UPDATE_ITEM_FAILED.withMessage(CommonUtil.asErrorMessage(updateResult.getErrorCollection()));
        }
      });
    }
  }
}
