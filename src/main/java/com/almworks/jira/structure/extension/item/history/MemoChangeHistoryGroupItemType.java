/*
 * Exposes records from GenericItemHistoryManager as Structure items, with group-level fields like
 * those of Jira change groups. The memo aliases take the place of the issue ones. Single and bulk
 * lookups delegate to the manager, and bulk callbacks rebuild the identity from the record's id.
 * Every record is visible to every user. The "changes" field runs each record through
 * GenericItemHistoryChangesFormatter, turning each change into a struct of expression values. The
 * display text formats the record's timestamp in the Jira default locale.
 */
package com.almworks.jira.structure.extension.item.history;

import com.almworks.jira.structure.api.i18n.JiraI18n;
import com.almworks.jira.structure.api.item.BulkAccessibleItemType;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.ExtendedValueExprVisitor;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.expr.value.StructExprValue;
import com.almworks.jira.structure.extension.item.ExprEnabledStructureItemType;
import com.almworks.jira.structure.generic.GenericItemHistoryManager;
import com.almworks.jira.structure.generic.GenericItemHistoryRecord;
import com.almworks.jira.structure.memo.GenericItemHistoryChangesFormatter;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldValueContext;
import com.almworks.jira.structure.util.JiraConfigurationCache;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Maps;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MemoChangeHistoryGroupItemType implements StructureItemType<GenericItemHistoryRecord>, ExprEnabledStructureItemType<GenericItemHistoryRecord>, BulkAccessibleItemType<GenericItemHistoryRecord> {
  private final GenericItemHistoryManager myGenericItemHistoryManager;
  private final StructureFieldManager myStructureFieldManager;
  private final DateTimeFormatter myDateTimeFormatter;

  public MemoChangeHistoryGroupItemType(GenericItemHistoryManager genericItemHistoryManager, StructureFieldManager structureFieldManager, DateTimeFormatter dateTimeFormatter) {
    myGenericItemHistoryManager = genericItemHistoryManager;
    myStructureFieldManager = structureFieldManager;
    myDateTimeFormatter = dateTimeFormatter;
  }

  @Nullable
  @Override
  public GenericItemHistoryRecord accessItem(@NotNull ItemIdentity itemId) {
    if(CoreIdentities.isMemoChangeHistoryGroup(itemId)) {
      return myGenericItemHistoryManager.getRecord(itemId);
    }
    return null;
  }

  @Override
  public void accessItems(Collection<ItemIdentity> itemIdentities, BiConsumer<ItemIdentity, GenericItemHistoryRecord> consumer) {
    myGenericItemHistoryManager.loadRecords(itemIdentities, record -> {
      // A record with a null id makes requireNonNull throw NullPointerException.
      consumer.accept(CoreIdentities.memoChangeHistoryGroup(Objects.requireNonNull(record.getId())), record);
    });
  }

  @Override
  public boolean isVisible(@NotNull GenericItemHistoryRecord item, @Nullable ApplicationUser user) {
    // There is no permission check here, so any user, including a null one, sees each record.
    return true;
  }

  @Override
  public @NotNull ExprValue getField(@NotNull ItemIdentity itemId, @NotNull GenericItemHistoryRecord item, @NotNull String field, @NotNull ExprFieldContext context) {
    switch(field) {
      case "author":
        return ExprValue.of(CoreIdentities.user(item.getAuthorKey()));
      case "time":
      case "timeperformed":
      case "timestamp":
        return ExprValue.of(item.getTimestamp());
      case "item":
      case "changeditem":
      case "memo":
      case "changedmemo":
        // The item id is returned as stored in the record, with no conversion to another identity.
        return ExprValue.of(item.getItemId());
      case "changes":
      case "changeitems":
        return formatChanges(item, context);
      default:
        return SpecialExprValue.UNDEFINED;
    }
  }

  private ExprValue formatChanges(@NotNull GenericItemHistoryRecord record, @NotNull ExprFieldContext ctx) {
    // A new formatter is built for each call from the field manager and a value context derived
    // from the same expression context.
    GenericItemHistoryChangesFormatter mhcf = new GenericItemHistoryChangesFormatter(myStructureFieldManager, ctx, StructureFieldValueContext.forExprFieldContext(ctx));

    // Each change arrives as a map whose values are read with get() and converted through
    // ExtendedValueExprVisitor. Maps.transformValues gives a view, so each conversion runs when
    // that entry is read.
    List<ExprValue> changes = mhcf.formatChanges(record, map -> StructExprValue.wrap(Maps.transformValues(map, value -> ExtendedValueExprVisitor.toExprValue(value.get()))));

    return ArrayExprValue.wrap(changes);
  }

  @Override
  public @Nullable String getDisplayText(@NotNull GenericItemHistoryRecord item) {
    Locale defaultLocale = JiraConfigurationCache.getJiraDefaultLocale();
    // Unlike ChangeHistoryGroupItemType, the style comes from whichever formatter was injected;
    // only the default locale is applied here.
    DateTimeFormatter formatter = myDateTimeFormatter.withLocale(defaultLocale);
    // The long is treated as epoch milliseconds, because it is wrapped in a java.sql.Timestamp for
    // the formatter.
    long timestamp = item.getTimestamp();
    return JiraI18n.create(defaultLocale, null)
        .getText("s.ext.type.change.group.description", formatter.format(new Timestamp(timestamp)));
  }
}
