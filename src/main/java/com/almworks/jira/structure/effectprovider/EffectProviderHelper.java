package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.util.Response;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.user.ApplicationUser;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Services shared by the effect providers that change issues.
 */
public class EffectProviderHelper {
  private final IssueService myIssueService;
  private final IssueManager myIssueManager;
  private final FieldManager myFieldManager;
  private final CustomFieldManager myCustomFieldManager;
  private final StructurePluginHelper myHelper;

  public EffectProviderHelper(IssueService issueService, IssueManager issueManager, FieldManager fieldManager,
    CustomFieldManager customFieldManager, StructurePluginHelper helper)
  {
    myIssueService = issueService;
    myIssueManager = issueManager;
    myFieldManager = fieldManager;
    myCustomFieldManager = customFieldManager;
    myHelper = helper;
  }

  public IssueService getIssueService() {
    return myIssueService;
  }

  public IssueManager getIssueManager() {
    return myIssueManager;
  }

  @NotNull
  public FieldTypeDescriptor field(@NotNull String fieldId) {
    return new FieldTypeDescriptor(myFieldManager, fieldId);
  }

  @NotNull
  public FieldTypeDescriptor customField(@NotNull Class<? extends CustomFieldType> type) {
    return new FieldTypeDescriptor(myFieldManager, myCustomFieldManager, type);
  }

  /**
   * Blank and missing texts are equal, and so are texts that differ only in surrounding spaces.
   */
  public boolean stringsEqual(@Nullable String a, @Nullable String b) {
    return StringUtils.trimToEmpty(a).equals(StringUtils.trimToEmpty(b));
  }

  /**
   * @return the non-null parameters in their order
   */
  public Object[] packParameters(Object... parameters) {
    return Arrays.stream(parameters).filter(Objects::nonNull).toArray();
  }

  /**
   * HTML-encodes a text; an {@link I18nText} is put into the current user's language first.
   */
  @NotNull
  public String htmlEncode(@Nullable Object text) {
    String s = text instanceof I18nText ? StructureUtil.getTextInCurrentUserLocale((I18nText) text) : text == null ? "" : text.toString();
    return StringEscapeUtils.escapeHtml(s);
  }

  /**
   * @param htmlArgs arguments that are HTML already
   */
  @NotNull
  public String getAsHTMLWithConflicts(@NotNull String i18nKey, Object[] htmlArgs, @NotNull String cssClass) {
    return "<span class=\"" + cssClass + "\">" + myHelper.getI18n().getText(i18nKey, htmlArgs) + "</span>";
  }

  /**
   * Splits the effects into groups with equal values of the parameters, keeping the order in which
   * the groups first appear, and has each group merged into at most one effect.
   */
  @NotNull
  public List<StoredEffect> optimizeGrouped(@NotNull List<StoredEffect> effects, @NotNull List<EffectProviderParameter<?>> parameters,
    @NotNull Function<List<StoredEffect>, StoredEffect> optimizer)
  {
    Map<List<Object>, List<StoredEffect>> groups = new LinkedHashMap<>();
    for (StoredEffect effect : effects) {
      List<Object> groupKey = parameters.stream()
        .map(p -> StructureUtil.getSingleParameter(effect.getParameters(), p.getKey()))
        .collect(Collectors.toList());
      groups.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(effect);
    }
    List<StoredEffect> result = new ArrayList<>(groups.size());
    for (List<StoredEffect> group : groups.values()) {
      StoredEffect optimized = optimizer.apply(group);
      if (optimized != null) result.add(optimized);
    }
    return result;
  }

  /**
   * @param undo makes the effect that undoes this one; called now, before anything is changed
   */
  @NotNull
  public Response<Effect> effectResponse(@NotNull Supplier<StoredEffect> undo, @NotNull Effect effect) {
    return Response.value(new UndoableEffect(effect, undo.get()));
  }

  /**
   * Validates an update of the issue by the current user with the values the consumer sets, and
   * makes the effect that runs it.
   */
  @NotNull
  public Response<Effect> updateIssueEffect(@NotNull EffectProviderParameter<Issue> issueParameter,
    @NotNull EffectProviderParameter<Boolean> sendNotificationsParameter, @NotNull FieldTypeDescriptor fieldTypeDescriptor,
    @NotNull ResolvedParameters rp, @NotNull Supplier<StoredEffect> undo, @NotNull Consumer<IssueInputParameters> update)
  {
    Issue issue = rp.get(issueParameter);
    if (issue == null) return Response.error("s.ext.effect.error.no-issue");
    if (fieldTypeDescriptor.resolveField(rp) == null) return Response.error("s.ext.effect.error.no-field");
    ApplicationUser user = myHelper.getUser();
    IssueInputParameters iip = myIssueService.newIssueInputParameters();
    iip.setRetainExistingValuesWhenParameterNotProvided(true, false);
    update.accept(iip);
    IssueService.UpdateValidationResult vr = myIssueService.validateUpdate(user, issue.getId(), iip);
    if (!vr.isValid()) {
      return Response.error(new I18nText(Util.asErrorMessage(vr.getErrorCollection())));
    }
    return effectResponse(undo, () -> {
      IssueService.IssueResult result = myIssueService.update(user, vr);
      if (result != null && !result.isValid()) {
        throw StructureErrors.ITEM_EDIT_DENIED.withMessage(Util.asErrorMessage(result.getErrorCollection()));
      }
    });
  }

  /**
   * An effect that knows the stored effect that undoes it.
   */
  public static class UndoableEffect implements Effect {
    private final Effect myEffect;
    @Nullable
    private final StoredEffect myUndo;

    UndoableEffect(@NotNull Effect effect, @Nullable StoredEffect undo) {
      myEffect = effect;
      myUndo = undo;
    }

    @Nullable
    public StoredEffect getUndo() {
      return myUndo;
    }

    @Override
    public void apply() throws StructureException {
      myEffect.apply();
    }
  }
}
