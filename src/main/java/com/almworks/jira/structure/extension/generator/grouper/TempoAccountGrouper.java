/*
 * Groups issue rows of a generated structure by their Tempo account, and moves issues between
 * account groups when rows are moved in the structure. createGrouperFunction builds an
 * AccountFunction from the two include flags, binds it to the generation context and registers it
 * as an item change filter before returning it. The function reads each row's account and maps it
 * to that account's group, to the shared excluded group, or to no group. The grouper function and
 * the action handler are created only while the Tempo accounts plugin is available. Stored
 * parameters and form values both pass through copyParams, so each side ends up with both flags as
 * booleans.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.generator.ChangeTempoAccountEffect;
import com.almworks.structure.commons.tempo.TempoAccount;
import com.almworks.structure.commons.tempo.TempoIntegration;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TempoAccountGrouper extends AbstractGenerator.Grouper {
  public static final String INCLUDE_CLOSED_ACCOUNTS_PARAM = "includeClosed";

  public static final String INCLUDE_ARCHIVED_ACCOUNTS_PARAM = "includeArchived";
  public static final ItemIdentity NO_ACCOUNT = CoreIdentities.i18nFolder("s.ext.gen.grouper.tempo.accounts.no-account");
  /**
   * One shared group for accounts hidden by the include flags; sortRegularGroups always moves it
   * to the end of the list.
   */
  public static final ItemIdentity EXCLUDED_ACCOUNT = CoreIdentities.i18nFolder("s.ext.gen.grouper.tempo.accounts.excluded");
  private final TempoIntegration myTempo;
  private final StructurePluginHelper myHelper;
  private final ItemResolver myItemResolver;

  public TempoAccountGrouper(TempoIntegration tempo, StructurePluginHelper helper, ItemResolver itemResolver) {
    myTempo = tempo;
    myHelper = helper;
    myItemResolver = itemResolver;
  }

  @Override
  public boolean isAvailable() {
    return myTempo.isAccountsPluginAvailable();
  }

  @Nullable
  @Override
  public StructureGenerator.Grouper.GrouperFunction createGrouperFunction(@NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context) {
    // Without the accounts plugin no function is built, and null is returned instead.
    if (!isAvailable())
      return null;
    AccountFunction function = new AccountFunction(StructureUtil.getSingleParameterBoolean(parameters, INCLUDE_CLOSED_ACCOUNTS_PARAM),
      StructureUtil.getSingleParameterBoolean(parameters, INCLUDE_ARCHIVED_ACCOUNTS_PARAM));
    // The one instance is bound to the context and also registered as an item change filter on it,
    // besides being returned as the grouper function.
    function.setContext(context, null);
    context.addItemChangeFilter(function);
    return function;
  }

  @Override
  public void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters) {
    summaryParameters.put("account", myHelper.getI18n().getText("s.ext.gen.grouper.tempo.accounts.summary.account"));
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    copyParams(parameters, form);
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) throws GeneratorUnavailableException {
    return copyParams(form, new HashMap<>());
  }

  /**
   * Reads each flag with getSingleParameterBoolean and writes it back as a Boolean, then returns
   * the target map. Callers pass either the form itself or a fresh HashMap.
   */
  private static Map<String,Object> copyParams(@NotNull Map<String, Object> from, @NotNull Map<String, Object> to) {
    to.put(INCLUDE_CLOSED_ACCOUNTS_PARAM, StructureUtil.getSingleParameterBoolean(from, INCLUDE_CLOSED_ACCOUNTS_PARAM));
    to.put(INCLUDE_ARCHIVED_ACCOUNTS_PARAM, StructureUtil.getSingleParameterBoolean(from, INCLUDE_ARCHIVED_ACCOUNTS_PARAM));
    return to;
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    super.addDefaultFormParameters(form);
    // Both flags default to true, so closed and archived accounts keep their own groups instead of
    // going to the excluded folder.
    form.put(INCLUDE_CLOSED_ACCOUNTS_PARAM, true);
    form.put(INCLUDE_ARCHIVED_ACCOUNTS_PARAM, true);
  }

  @Nullable
  @Override
  public String getSemanticLabel(@NotNull Map<String, Object> parameters) {
    return null;
  }

  @Nullable
  @Override
  public ActionHandler.GrouperActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
    if (!isAvailable())
      return null;
    return new AccountActionHandler();
  }

  private class AccountFunction extends AbstractIssueSingleFunction<TempoAccount> {
    private final boolean myIncludeClosed;
    private final boolean myIncludeArchived;

    public AccountFunction(boolean includeClosed, boolean includeAchived) {
      super(null, NO_ACCOUNT, null);
      myIncludeClosed = includeClosed;
      myIncludeArchived = includeAchived;
    }

    @Override
    protected TempoAccount getValue(@NotNull StructureRow row) {
      // The row's item long id is used as the issue id for the account lookup.
      return myTempo.getAccountByIssueId(row.getItemId().getLongId());
    }

    @NotNull
    @Override
    protected TempoAccount getValue(@NotNull Issue issue) {
      // For an Issue object the value is always TempoAccount.NULL, which getGroups turns into an
      // empty set.
      return TempoAccount.NULL;
    }

    @Nullable
    @Override
    protected Set<ItemIdentity> getGroups(@NotNull TempoAccount account) {
      if (account.isNull())
        return Collections.emptySet();
      // && binds tighter than ||. So a closed account with includeClosed false is excluded even
      // when includeArchived is true.
      if (account.isArchived() && !myIncludeArchived || account.isClosed() && !myIncludeClosed)
        return Collections.singleton(EXCLUDED_ACCOUNT);
      return Collections.singleton(CoreIdentities.tempoAccount(account.getId()));
    }

    @Override
    protected List<ItemIdentity> sortRegularGroups(@NotNull Set<ItemIdentity> groups) {
      // Removing the excluded group here also changes the caller's set. It keeps toAccounts'
      // assertion from seeing a non-account identity, and the group is added back after sorting.
      boolean removed = groups.remove(EXCLUDED_ACCOUNT);
      // Open accounts come before all others, and each part is ordered by TempoAccount.compareTo.
      // For example, open A, closed B and open C sort as A and C in compareTo order, then B.
      List<ItemIdentity> result = groups.stream().flatMap(this::toAccounts)
        .sorted((ac1, ac2) -> {
          if (ac1.isOpen() && ac2.isOpen())
            return ac1.compareTo(ac2);
          if (ac1.isOpen())
            return -1;
          if (ac2.isOpen())
            return 1;
          return ac1.compareTo(ac2);
        })
        .flatMap(this::toGroups).collect(Collectors.toList());
      if (removed)
        result.add(EXCLUDED_ACCOUNT);
      return result;
    }

    private Stream<TempoAccount> toAccounts(ItemIdentity group) {
      assert CoreIdentities.isTempoAccount(group) : group;
      // The account id is narrowed from long to int for the lookup.
      return Stream.of(myTempo.getAccount((int) group.getLongId()));
    }

    private Stream<ItemIdentity> toGroups(TempoAccount account) {
      return Stream.of(CoreIdentities.tempoAccount(account.getId()));
    }
  }

  private class AccountActionHandler extends AbstractFieldMover<TempoAccount> {
    public AccountActionHandler() {
      super(NO_ACCOUNT, TempoAccount.class);
    }

    @Override
    protected void moveIssue(long rowId, @NotNull Issue issue, boolean clear, @Nullable TempoAccount from, @Nullable TempoAccount to,
                             @NotNull StructureGenerator.HandlingContext context)
    {
      // An issue with no id has not been created yet, so it gets a newIssue effect with no undo.
      // Otherwise the effect sets the target account and its undo sets the source account back. A
      // null from or to becomes TempoAccount.NULL.
      if (issue.getId() == null) {
        context.effect(ChangeTempoAccountEffect.newIssue(myTempo, issue, StructureUtil.nnv(to, TempoAccount.NULL)), null);
      } else {
        context.effect(new ChangeTempoAccountEffect(myTempo, myItemResolver, issue.getId(), StructureUtil.nnv(to, TempoAccount.NULL).getId()),
          new ChangeTempoAccountEffect(myTempo, myItemResolver, issue.getId(), StructureUtil.nnv(from, TempoAccount.NULL).getId()));
      }
    }
  }
}
