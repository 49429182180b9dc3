/*
 * Sums the time logged on an issue as a duration attribute, optionally limited to one author,
 * group or project role and to a time period. createAttributeLoader reads the filter and period
 * parameters from the spec, turns the filter into a worklog predicate and the period parameters
 * into a lazy supplier, and passes both to a per-issue loader. The loader looks up the period in
 * the attribute context under its own key, building it from the supplier. It then adds up the time
 * of each worklog whose start date falls in that period and that passes the predicate.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.IssueAttributeLoader;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.structure.commons.util.AttributeUtil;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkLoggedProvider implements AttributeLoaderProvider {

    /**
     * The attribute id this provider answers to; the other constants are names of spec parameters.
     */
    public static final String WORK_LOGGED = "worklogged";
    public static final String PARAMETER_PERIOD = "period";
    public static final String PARAMETER_FROM = "dateFrom";
    public static final String PARAMETER_TO = "dateTo";
    public static final String PARAMETER_TIMEZONE = "timeZone";
    public static final String PARAMETER_AUTHOR = "author";
    public static final String PARAMETER_GROUP = "group";
    public static final String PARAMETER_ROLE = "role";

    private final WorklogManager myWorklogManager;
    private final ApplicationProperties myApplicationProperties;
    private final GroupManager myGroupManager;
    private final ProjectRoleManager myProjectRoleManager;

    public WorkLoggedProvider(WorklogManager worklogManager, ApplicationProperties applicationProperties, GroupManager groupManager, ProjectRoleManager projectRoleManager) {
        myWorklogManager = worklogManager;
        myApplicationProperties = applicationProperties;
        myGroupManager = groupManager;
        myProjectRoleManager = projectRoleManager;
    }

    @Nullable
    @Override
    public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec,
        @NotNull AttributeProviderContext context) throws StructureProviderException
    {
        if (!attributeSpec.getId().equals(WORK_LOGGED))
            return null;
        // The spec is re-typed as a duration, so the Long sums the loader produces are read as
        // durations.
        AttributeSpec<Long> longSpec = attributeSpec.as(ValueFormat.DURATION);
        final SpecParams params = longSpec.getParams();
        final String author = params.getString(PARAMETER_AUTHOR);
        final String group = params.getString(PARAMETER_GROUP);
        final String role = params.getString(PARAMETER_ROLE);
        final String timezone = params.getString(PARAMETER_TIMEZONE);
        final String periodStr = params.getString(PARAMETER_PERIOD);
        final String dateFrom = params.getString(PARAMETER_FROM);
        final String dateTo = params.getString(PARAMETER_TO);
        Predicate<Worklog> workLogPredicate = createWorkLogPredicate(author, group, role);
        if (workLogPredicate == null) {
            // incompatible filter parameters or unknown role
            return null;
        }
        // The period is built lazily, so a relative period is resolved against now() when the
        // supplier runs, not when the loader is created.
        Supplier<Period> periodSupplier = () -> {
            Period period;
            // An explicit period wins over dateFrom and dateTo; without one, both dates must be
            // non-empty, e.g. setting only dateFrom gives a null period and so no value for any
            // issue.
            if (StringUtils.isEmpty(periodStr)) {
                if (!StringUtils.isEmpty(dateFrom) && !StringUtils.isEmpty(dateTo)) {
                    period = Period.createPeriod(dateFrom, dateTo, timezone);
                } else {
                    period = null;
                }
            } else {
                // A named period is taken relative to the current time, with the timezone
                // parameter, which may be null, and the application properties passed to Period.
                period = Period.createPeriod(now(), periodStr, timezone, myApplicationProperties);
            }
            return period;
        };
        return new WorkLoggedLoader(longSpec, myWorklogManager, periodSupplier, workLogPredicate);
    }

    private Predicate<Worklog> createWorkLogPredicate(String author, String group, String role) {
        // Counting the non-null filters rejects combinations, e.g. author plus group counts 2,
        // returns null, and createAttributeLoader then creates no loader.
        if (Stream.of(author, group, role).filter(Objects::nonNull).count() > 1) {
            return null;
        } else if (author != null) {
            // Matches the worklog's author key, ignoring case.
            return workLog -> author.equalsIgnoreCase(workLog.getAuthorKey());
        } else if (group != null) {
            return (workLog) -> myGroupManager.isUserInGroup(workLog.getAuthorObject(), group);
        } else if (role != null) {
            // A role that cannot be resolved also yields a null predicate, so no loader is
            // created.
            ProjectRole projectRole = parseProjectRole(role);
            if (projectRole == null) {
                return null;
            } else {
                return (workLog) -> myProjectRoleManager.isUserInProjectRole(workLog.getAuthorObject(), projectRole, workLog.getIssue().getProjectObject());
            }
        } else {
            // With no filter set, every worklog passes.
            return (workLog) -> true;
        }
    }

    @Nullable
    private ProjectRole parseProjectRole(String role) {
        // The role is first tried as a numeric id, e.g. 10002; text that does not parse as a long
        // is looked up by name instead. Either lookup may return null.
        try {
            return myProjectRoleManager.getProjectRole(Long.parseLong(role));
        } catch (NumberFormatException ex) {
            return myProjectRoleManager.getProjectRole(role);
        }
    }

    /**
     * Current time in milliseconds, read each time the period supplier runs.
     */
    long now() {
        return System.currentTimeMillis();
    }

    private static class WorkLoggedLoader extends IssueAttributeLoader<Long> {
        /**
         * A new object is created for each loader, so every loader instance uses a distinct key
         * when it saves its period in the context.
         */
        private final Object PERIOD_KEY = new Object();
        private final WorklogManager myWorklogManager;
        private final Supplier<Period> myPeriodSupplier;
        private final Predicate<Worklog> myWorkLogPredicate;

        WorkLoggedLoader(AttributeSpec<Long> spec, WorklogManager worklogManager, Supplier<Period> periodSupplier, Predicate<Worklog> workLogPredicate) {
            super(spec);
            myWorklogManager = worklogManager;
            myPeriodSupplier = periodSupplier;
            myWorkLogPredicate = workLogPredicate;
        }

        @Override
        protected AttributeValue<Long> getValue(@NotNull Issue issue, ItemAttributeContext context) {
            // A null period, meaning no period parameter and incomplete dates, gives no value at
            // all rather than a zero sum.
            Period period = AttributeUtil.getSavedInContext(context, PERIOD_KEY, myPeriodSupplier);
            if (period == null) {
                return null;
            }
            long sum = 0;
            // A null worklog list is treated like an empty one and gives a sum of 0.
            List<Worklog> worklogs = myWorklogManager.getByIssue(issue);
            if (worklogs != null) {
                for (Worklog worklog : worklogs) {
                    if (checkPeriod(worklog, period)) {
                        if (myWorkLogPredicate.test(worklog)) {
                            @Nullable Long timeSpent = worklog.getTimeSpent();
                            if (timeSpent != null) {
                                // Each worklog's time spent is multiplied by 1000 before it is
                                // added, e.g. worklogs of 3600 and 1800 sum to 5400000; worklogs
                                // with no time spent add nothing.
                                sum += timeSpent * 1000;
                            }
                        }
                    }
                }
            }
            return AttributeValue.of(sum);
        }

        private boolean checkPeriod(Worklog worklog, Period period) {
            // Only the worklog's start time decides whether it counts; its length is ignored, so
            // work that started just before the period start is left out entirely.
            return period.check(worklog.getStartDate().getTime());
        }
    }
}
