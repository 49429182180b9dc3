/*
 * Bulk loader that reads issue-linked rows from one database table through OfBiz. It keeps only
 * the rows the current user may see, judged by the row's role-level and group-level columns, and
 * maps each issue id to identities of the rows that remain. Table, column names, item type and a
 * caching callback come from the constructor, so one class serves several tables. The permission
 * predicates are requested only when a row actually carries a restriction.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.ofbiz.OfBizDelegator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;

public class BulkPermissionCheckingLoader extends BulkItemLoader {
  private final BulkPermissionChecker myBulkPermissionChecker;
  private final String myItemType;
  private final OfBizSourceHelper mySourceHelper;
  private final String myIdColumnName;
  private final String myIssueColumnName;
  private final String myRoleLevelColumnName;
  private final String myGroupLevelColumnName;
  private final BiConsumer<ItemIdentity, GenericValue> myCachingConsumer;

  /**
   * cachingConsumer is called once for every row that passes the checks, with the identity built
   * for that row.
   */
  public BulkPermissionCheckingLoader(BulkPermissionChecker bulkPermissionChecker, OfBizDelegator ofBizDelegator,
    AttributeSpec<Object> spec, String itemType, String tableName, String idColumnName, String issueColumnName,
    String roleLevelColumnName, String groupLevelColumnName, BiConsumer<ItemIdentity, GenericValue> cachingConsumer)
  {
    super(spec);
    myBulkPermissionChecker = bulkPermissionChecker;
    myItemType = itemType;
    myIdColumnName = idColumnName;
    myIssueColumnName = issueColumnName;
    myRoleLevelColumnName = roleLevelColumnName;
    myGroupLevelColumnName = groupLevelColumnName;
    myCachingConsumer = cachingConsumer;
    mySourceHelper = new OfBizSourceHelper(ofBizDelegator, tableName, idColumnName);
  }

  @Override
  protected Map<Long, List<ItemIdentity>> preloadForIssues(@NotNull List<Issue> issues, @NotNull AttributeContext context) {
    List<Long> issueIds = issues.stream().map(Issue::getId).collect(Collectors.toList());
    // One IN query covers all issues of the batch. BulkItemLoader calls this only with a non-empty
    // issue list.
    EntityCondition condition = new EntityExpr(myIssueColumnName, EntityOperator.IN, issueIds);
    Map<Long, List<ItemIdentity>> results = new HashMap<>();

    // The role lookup sits behind a supplier whose get is reached only for rows with a role level,
    // so batches without role restrictions never query project roles.
    Supplier<BiPredicate<Long, Long>> projectRoleTest = StrongLazyReference.create(() -> myBulkPermissionChecker.createRolePredicate(issues, context.getUser()));
    Supplier<Predicate<String>> groupTest = StrongLazyReference.create(() -> myBulkPermissionChecker.createGroupPredicate(context.getUser()));

    mySourceHelper.iterateOver(condition, gv -> {
      Long roleLevel = gv.getLong(myRoleLevelColumnName);
      String groupLevel = gv.getString(myGroupLevelColumnName);

      Long issueId = gv.getLong(myIssueColumnName);
      // A row without an issue id cannot be keyed and is dropped.
      if (issueId == null) return;

      // A row must pass both checks, and a null level means no restriction on that axis. For
      // example, role level 10000 with a null group level runs only the role test.
      if (roleLevel != null && !projectRoleTest.get().test(issueId, roleLevel)) return;
      if (groupLevel != null && !groupTest.get().test(groupLevel)) return;

      // Rows without their own id are skipped, since no item identity can be built for them.
      Long id = gv.getLong(myIdColumnName);
      if (id == null) return;

      var itemIdentity = ItemIdentity.longId(myItemType, id);
      // An issue's list is created on its first kept row. Issues with no kept rows stay out of the
      // map, so getValue reports them as undefined.
      results.computeIfAbsent(issueId, k -> new ArrayList<>()).add(itemIdentity);

      myCachingConsumer.accept(itemIdentity, gv);
    });

    return results;
  }

  /**
   * The result varies with the user because of the permission filtering, so the user is declared
   * as a context dependency.
   */
  @Nullable
  @Override
  public Set<AttributeContextDependency> getContextDependencies() {
    return Collections.singleton(AttributeContextDependency.USER);
  }
}
