/*
 * Builds effects that move a Jira issue to a requested status by running a workflow transition
 * rather than by writing the status field. resolve compares the issue's current status with the
 * target, asks IssueTransitionHelper for a transition action, and validates that action through
 * IssueService with an optional resolution and a notification flag. It then returns an effect
 * whose apply step runs the validated transition and whose undo comes from createUndo. createUndo
 * records the current status, resolution and flags so that a reverse transition can be run later.
 */
package com.almworks.jira.structure.effectprovider.singlevalue;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.effectprovider.SingleValueEffectProvider;
import com.almworks.jira.structure.effectprovider.parameter.AbstractParameter;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.effectprovider.parameter.IssueConstantParameter;
import com.almworks.jira.structure.extension.item.issue.IssueTransitionHelper;
import com.almworks.jira.structure.util.Response;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatusEffectProvider extends SingleValueEffectProvider<Status> {

  /**
   * Serves as the effect parameter name, as the key of the transition action parameter handed to
   * IssueInputParameters, and as the key written into the undo effect.
   */
  public static final String RESOLUTION_PARAM = "resolution";
  /**
   * Effect parameter name for the screen check flag; ScreenCheckParameter reads a missing value as
   * true.
   */
  public static final String SCREEN_CHECK_PARAM = "screenCheck";

  private final IssueTransitionHelper myIssueTransitionHelper;
  private final StructurePluginHelper myHelper;

  private final EffectProviderParameter<Status> myStatusParameter;
  private final EffectProviderParameter<Resolution> myResolutionParameter;
  private final EffectProviderParameter<Boolean> myScreenCheckParameter;

  public StatusEffectProvider(EffectProviderHelper providerHelper, WorkflowManager workflowManager,
    StructurePluginHelper helper, ConstantsManager constantsManager)
  {
    super(providerHelper, providerHelper.field("status"));
    myIssueTransitionHelper = new IssueTransitionHelper(workflowManager);
    myHelper = helper;
    myStatusParameter = addParameter(new IssueConstantParameter<Status>("status", "s.ext.effect.error.no-status", constantsManager::getStatus));
    myResolutionParameter = addParameter(new IssueConstantParameter<Resolution>(RESOLUTION_PARAM, "s.ext.effect.error.no-resolution", constantsManager::getResolution));
    myScreenCheckParameter = addParameter(new ScreenCheckParameter());
  }

  @Override
  protected Response<Effect> resolve(@NotNull Issue issue, @NotNull ResolvedParameters resolvedParameters) {
    Status sourceStatus = issue.getStatus();
    Status targetStatus = resolvedParameters.get(myStatusParameter);
    // A transition is sought only when a status is missing or the ids differ; when both ids match,
    // control falls through to a null value, so no change is made.
    if (sourceStatus == null || targetStatus == null || !Objects.equals(sourceStatus.getId(), targetStatus.getId())) {
      boolean screenCheck = resolvedParameters.get(myScreenCheckParameter);
      // Any lookup error, such as no transition leading from the source to the target status, is
      // returned as is, before anything is validated.
      Response<ActionDescriptor> action = myIssueTransitionHelper.findTransitionAction(issue, sourceStatus, targetStatus, screenCheck);
      if (action.isError()) {
        return Response.error(action.getError());
      }

      // The dereferences below rely on a successful lookup implying that both statuses are
      // non-null; the assert checks this only when assertions are enabled.
      assert sourceStatus != null && targetStatus != null;

      // Stays null when no resolution parameter was given, so the transition then carries no
      // resolution value.
      Map<String, String[]> actionParameters = null;
      Resolution resolution = resolvedParameters.get(myResolutionParameter);
      if (resolution != null) {
        actionParameters = new HashMap<>();
        actionParameters.put(RESOLUTION_PARAM, new String[]{resolution.getId()});
      }

      IssueInputParameters iip = myProviderHelper.getIssueService().newIssueInputParameters(actionParameters);
      // Existing field values are kept for any field the parameters do not supply, so the
      // transition sets only the status and, when given, the resolution.
      iip.setRetainExistingValuesWhenParameterNotProvided(true, false);
      iip.setStatusId(targetStatus.getId());

      ApplicationUser user = myHelper.getUser();
      // Validation runs as the current user; the result is then rebuilt to carry the
      // sendNotifications choice as the sendBulkNotification input.
      IssueService.TransitionValidationResult vr = considerSendingEmail(myProviderHelper.getIssueService()
        .validateTransition(user, issue.getId(), action.getValue().getId(), iip), resolvedParameters.get(mySendNotificationsParameter));
      if (!vr.isValid()) {
        return Response.error(new I18nText(Util.asErrorMessage(vr.getErrorCollection())));
      }

      // Nothing is changed until the effect is applied; the apply step reuses the validation
      // result computed here. A null IssueResult is not treated as a failure, and an invalid one
      // becomes ITEM_EDIT_DENIED naming both statuses and the issue key.
      return myProviderHelper.effectResponse(() -> createUndo(issue, resolvedParameters), () -> {
        IssueService.IssueResult ir = myProviderHelper.getIssueService().transition(user, vr);
        if (ir != null && !ir.isValid()) {
          throw StructureErrors.ITEM_EDIT_DENIED
            .withLocalizedMessage("s.ext.gen.grouper.issuefield.block.status.no-transition", sourceStatus.getNameTranslation(),
              targetStatus.getNameTranslation(), issue.getKey());
        }
      });
    }

    return Response.value(null);
  }

  @Override
  protected void updateIssue(@NotNull IssueInputParameters iip, @Nullable Status value, @NotNull ResolvedParameters rp) {
    // resolve is overridden and builds its own IssueInputParameters, so this field-update hook is
    // not used and throws if called.
    throw new IllegalStateException("Should never happen");
  }

  @Override
  protected Status getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    return issue.getStatus();
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable Status value, @NotNull ResolvedParameters rp) {
    return CoreEffects.setIssueStatus(issue, value);
  }

  @Override
  protected StoredEffect createUndo(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    // Captures the issue's status and resolution id as they are before the transition. screenCheck
    // is stored only when it is false, because a missing value already reads as true;
    // sendNotifications is stored only when it is true. For example, a run with screenCheck true
    // and notifications off yields an undo effect with neither parameter set.
    return new StoredEffect.Builder(CoreEffects.setIssueStatus(issue, issue.getStatus()))
      .setParameter(RESOLUTION_PARAM, issue.getResolutionId())
      .setParameter(SCREEN_CHECK_PARAM, rp.get(myScreenCheckParameter) ? null : false)
      .setParameter("sendNotifications", rp.get(mySendNotificationsParameter) ? true : null)
      .build();
  }

  @Override
  protected EffectProviderParameter<Status> getValueParameter() {
    return myStatusParameter;
  }

  /**
   * An invalid result is passed through unchanged. A valid one is rebuilt around a fresh copy of
   * its addition inputs, so the original map is left unmodified and only the sendBulkNotification
   * entry is added or replaced.
   */
  private IssueService.TransitionValidationResult considerSendingEmail(IssueService.TransitionValidationResult tvr, Boolean sendEmail) {
    if (!tvr.isValid()) {
      return tvr;
    }

    Map<String, Object> additionalInputs = new HashMap<>();
    Map<String, Object> ai = tvr.getAdditionInputs();
    if (ai != null) {
      additionalInputs.putAll(ai);
    }

    additionalInputs.put("sendBulkNotification", sendEmail);
    return new IssueService.TransitionValidationResult(tvr.getIssue(), tvr.getErrorCollection(), tvr.getFieldValuesHolder(), additionalInputs,
      tvr.getActionId());
  }

  /**
   * A missing value resolves to true; any present string resolves through Boolean.parseBoolean, so
   * "TRUE" gives true while "false", "no" or "" give false.
   */
  private static class ScreenCheckParameter extends AbstractParameter<Boolean> {

    protected ScreenCheckParameter() {
      super(StatusEffectProvider.SCREEN_CHECK_PARAM);
    }

    @Override
    public Response<Boolean> resolve(StoredEffect effect) {
      String str = getSingleParameter(effect);
      return Response.value(str == null || Boolean.parseBoolean(str));
    }
  }
}
