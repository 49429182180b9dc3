/*
 * Backs the administration pages that list, create, edit, publish, revert and delete migration
 * configurations, each naming a set of structure IDs (an empty set means all structures) and a set
 * of extension keys. Request parameters fill the fields through the setters, and a do-method then
 * runs inside run() after checkSystemAdmin(). Create, edit and save load the extension list before
 * they can return "input", because the form renders it. Saving checks the name, the structure IDs
 * and the stored status, then rebuilds a MigrationConfiguration stamped with the current time and
 * user. Changes that succeed redirect to the list, which the getters render sorted by last edit.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.jcma.MigrationConfiguration;
import com.almworks.jira.structure.jcma.MigrationConfigurationManager;
import com.almworks.jira.structure.jcma.MigrationStatus;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureMigrationConfigurations extends StructureAdminActionSupport {
    private static final Logger logger = LoggerFactory.getLogger(StructureMigrationConfigurations.class);
    // Request parameters whose names start with this prefix carry the extension checkboxes read by
    // getSelectedExtensions.
    private static final String MIGRATE_EXTENSION_PREFIX = "migrate-ext-";

    private final MigrationConfigurationManager myConfigurationManager;
    private final StructureManager myStructureManager;
    private final DateTimeFormatter myDateTimeFormatter;
    private final ExtensionService myExtensionService;
    private final PluginAccessor myPluginAccessor;

    // Request-bound state: setters fill these from the form, and the do-methods overwrite or
    // validate them before the template reads them back.
    private Integer myId;
    // Stays null for a new configuration; several getters (title, status, breadcrumbs,
    // isNewConfiguration) use that null to tell create from edit.
    private MigrationConfiguration myConfiguration;
    private String myName;
    // A boxed Boolean that can stay null when the parameter is absent; isAllStructures treats null
    // as false.
    private Boolean myAllStructures;
    private String myStructureIds;
    private List<ExtensionInfo> myExtensions;

    public StructureMigrationConfigurations(StructureLicenseManager licenseManager, StructurePluginHelper helper,
        MigrationConfigurationManager configurationManager, StructureManager structureManager,
        DateTimeFormatter dateTimeFormatter, ExtensionService extensionService, PluginAccessor pluginAccessor)
    {
        super(licenseManager, helper);
        myConfigurationManager = configurationManager;
        myStructureManager = structureManager;
        // The formatter is fixed once per action instance to the logged-in user's settings in
        // COMPLETE style, and getRunAt and getEditedByHtml reuse it.
        myDateTimeFormatter = dateTimeFormatter.forLoggedInUser().withStyle(DateTimeStyle.COMPLETE);
        myExtensionService = extensionService;
        myPluginAccessor = pluginAccessor;
    }

    protected String action() throws ResultException {
        // Requests without a named command land on the list page.
        return redirectToList();
    }

    public String doList() throws ResultException {
        return run(() -> {
            checkSystemAdmin();
            return "success";
        });
    }

    public String doCreate() throws ResultException {
        return run(() -> {
            checkSystemAdmin();
            loadExtensionInfos();

            // Clearing myConfiguration makes the template and isNewConfiguration treat the form as
            // a new record.
            myId = null;
            myConfiguration = null;
            myName = "";
            myAllStructures = false;
            myStructureIds = "";
            return "input";
        });
    }

    public String doEdit() throws ResultException {
        return run(() -> {
            checkSystemAdmin();
            loadExtensionInfos();

            if (myId != null) {
                myConfiguration = myConfigurationManager.getConfiguration(myId);
                if (myConfiguration != null) {
                    myName = myConfiguration.getName();
                    // An empty ID list in storage means "all structures", so the checkbox is
                    // derived from emptiness rather than stored separately.
                    myAllStructures = myConfiguration.getStructureIds().isEmpty();

                    // Stored IDs are joined with commas so that parseStructureIds can split them
                    // again on save; for example [10, 42] becomes "10,42".
                    StringJoiner joiner = new StringJoiner(",");
                    for (LongIterator it : myConfiguration.getStructureIds()) {
                        joiner.add(String.valueOf(it.value()));
                    }
                    myStructureIds = joiner.toString();

                    return "input";
                }
            }
            // A missing id or an unknown configuration quietly returns to the list instead of
            // showing an error.
            return redirectToList();
        });
    }

    public String doView() throws ResultException {
        // Viewing shares the edit loading; getEditPageTitle and isDraftConfiguration decide
        // whether the page shows as read-only.
        return doEdit();
    }

    @RequiresXsrfCheck
    public String doSave() throws ResultException {
        return saveConfiguration(false);
    }

    @RequiresXsrfCheck
    public String doPublish() throws ResultException {
        // With "list" set, the publish comes from the list page and reuses the stored fields;
        // otherwise the submitted form is validated and saved straight into READY status.
        return getBoolean("list") ? publishConfiguration() : saveConfiguration(true);
    }

    private String saveConfiguration(boolean publish) throws ResultException {
        return run(() -> {
            checkSystemAdmin();
            // Extensions are loaded before validation because any validation failure below returns
            // "input", which re-renders the form with its extension checkboxes.
            loadExtensionInfos();

            if (myId != null) {
                loadConfiguration();
                // Only DRAFT configurations can be overwritten; READY, RUNNING, DONE or FAILED
                // records are rejected with their current status named.
                if (!isDraftConfiguration(myConfiguration)) {
                    addErrorMessage(
                        getText("s.admin.migrate-to-cloud.edit.save-error.not-editable", myConfiguration.getName(),
                            getStatusName(myConfiguration.getStatus())));
                    throw new ResultException("error");
                }
            }

            // Checks run in this order: blank name, trimmed length over 190, name already used by
            // another record, then structure IDs; the first failure stops the save.
            if (StringUtils.isBlank(myName)) {
                addError("name", getText("s.admin.migrate-to-cloud.edit.name.empty"));
                throw new ResultException("input");
            }
            final String name = myName.trim();
            if (name.length() > 190) {
                addError("name", getText("s.admin.migrate-to-cloud.edit.name.too-long", 190));
                throw new ResultException("input");
            }
            MigrationConfiguration config = myConfigurationManager.getConfiguration(name, null);
            // A record with the same name counts as a clash only when it is a different record, so
            // re-saving an edited configuration under its own name passes.
            if (config != null && (myId == null || !myId.equals(config.getId()))) {
                addError("name", getText("s.admin.migrate-to-cloud.edit.name.unique"));
                throw new ResultException("input");
            }

            final LongList structureIds = parseStructureIds();

            // The publish flag only picks the stored status; everything else is taken from the
            // submitted form.
            final MigrationStatus status = publish ? MigrationStatus.READY : MigrationStatus.DRAFT;
            final Set<String> extensionKeys = getSelectedExtensions();

            if (myId == null) {
                saveConfiguration0(() -> {
                    MigrationConfiguration configuration = new MigrationConfiguration(null, name, status, structureIds,
                        extensionKeys, null, System.currentTimeMillis(), getUserKey());
                    myConfigurationManager.createConfiguration(configuration);
                });
            } else {
                saveConfiguration0(() -> {
                    MigrationConfiguration configuration = new MigrationConfiguration(myId, name, status, structureIds,
                        extensionKeys, null, System.currentTimeMillis(), getUserKey());
                    myConfigurationManager.updateConfiguration(myId, configuration);
                });
            }

            return redirectToList();
        });
    }

    @NotNull
    private LongList parseStructureIds() throws ResultException {
        if (StringUtils.isEmpty(myStructureIds)) {
            // An empty field is accepted only when "all structures" is checked, and then yields
            // the empty list that stands for all structures.
            if (isAllStructures()) {
                return LongList.EMPTY;
            }
            addError("structureIds", getText("s.admin.migrate-to-cloud.edit.structureIds.empty"));
            throw new ResultException("input");
        }
        try {
            // parse structure IDs
            final LongArray result = new LongArray();
            // String.split drops trailing empty pieces, so "1,2," parses as 1 and 2, while "1,,2"
            // or " 1" makes parseLong throw and ends in the "invalid" error.
            Arrays.stream(myStructureIds.split(","))
                .mapToLong(Long::parseLong)
                .forEach(result::add);

            // check all IDs are valid
            final StringJoiner joiner = new StringJoiner(", ");
            // Every ID is checked before any error is reported, so the message lists all the
            // missing ones; for example "5,9,12", where 9 and 12 cannot be read with VIEW
            // permission, reports "9, 12".
            for (LongIterator it : result) {
                // check if structure exists
                try {
                    myStructureManager.getStructure(it.value(), PermissionLevel.VIEW);
                } catch (StructureException e) {
                    joiner.add(String.valueOf(it.value()));
                }
            }
            final String missingIds = joiner.toString();
            if (StringUtils.isNotEmpty(missingIds)) {
                addError("structureIds", getText("s.admin.migrate-to-cloud.edit.structureIds.missing", missingIds));
                throw new ResultException("input");
            }
            // Reached for input such as ",", which splits into no pieces at all and leaves the
            // list empty.
            if (result.isEmpty() && !isAllStructures()) {
                addError("structureIds", getText("s.admin.migrate-to-cloud.edit.structureIds.empty"));
                throw new ResultException("input");
            }
            return result;
        } catch(NumberFormatException e) {
            addError("structureIds", getText("s.admin.migrate-to-cloud.edit.structureIds.invalid"));
            throw new ResultException("input");
        }
    }

    private String publishConfiguration() throws ResultException {
        return run(() -> {
            checkSystemAdmin();

            if (myId != null) {
                // loadConfiguration reports an unknown id as an error rather than redirecting.
                loadConfiguration();

                // Publishing from the list changes only DRAFT records and rewrites them with their
                // stored name, IDs and extensions; records in any other status are left alone and
                // the user still goes back to the list.
                if (isDraftConfiguration(myConfiguration)) {
                    saveConfiguration0(() -> {
                        final MigrationConfiguration configuration = new MigrationConfiguration(myId,
                            myConfiguration.getName(), MigrationStatus.READY, myConfiguration.getStructureIds(),
                            myConfiguration.getExtensionKeys(), null, System.currentTimeMillis(), getUserKey());
                        myConfigurationManager.updateConfiguration(myId, configuration);
                    });
                }
            }

            return redirectToList();
        });
    }

    @RequiresXsrfCheck
    public String doDraft() throws ResultException {
        return run(() -> {
            checkSystemAdmin();

            if (myId != null) {
                loadConfiguration();

                // Only READY configurations can return to DRAFT, so one that is running or
                // finished cannot be reopened for editing.
                if (!isReadyConfiguration(myConfiguration)) {
                    addErrorMessage(
                        getText("s.admin.migrate-to-cloud.edit.save-error.not-ready", myConfiguration.getName(),
                            getStatusName(myConfiguration.getStatus())));
                    throw new ResultException("error");
                }
                saveConfiguration0(() -> {
                    MigrationConfiguration configuration = new MigrationConfiguration(myId, myConfiguration.getName(),
                        MigrationStatus.DRAFT, myConfiguration.getStructureIds(), myConfiguration.getExtensionKeys(),
                        null, System.currentTimeMillis(), getUserKey());
                    myConfigurationManager.updateConfiguration(myId, configuration);
                });
                // After reverting, the user goes straight to the edit form of the same record,
                // since it is editable again.
                return getRedirect("/secure/admin/StructureMigrationConfigurations!edit.jspa?id=" + myId);
            }
            return redirectToList();
        });
    }

    // Runs a create or update and turns any exception into a logged warning, a page error message
    // with the exception text, and ResultException("error"); myId decides whether the log says
    // create or save.
    private void saveConfiguration0(Runnable code) throws ResultException {
        try {
            code.run();
        } catch (Exception e) {
            if (myId == null) {
                logger.warn("error creating configuration", e);
            } else {
                logger.warn("error saving configuration #" + myId, e);
            }
            addErrorMessage(getText("s.admin.migrate-to-cloud.edit.save-error", e.getLocalizedMessage()));
            throw new ResultException("error");
        }
    }

    @RequiresXsrfCheck
    public String doDelete() throws ResultException {
        return run(() -> {
            checkSystemAdmin();

            if (myId != null) {
                // Loading first means an unknown id is reported as "not found" before any delete
                // is tried.
                loadConfiguration();

                try {
                    myConfigurationManager.deleteConfiguration(myId);
                } catch (Exception e) {
                    logger.warn("error deleting configuration #" + myId, e);
                    addErrorMessage(
                        getText("s.admin.migrate-to-cloud.edit.delete-error", String.valueOf(myId),
                            e.getLocalizedMessage()));
                    throw new ResultException("error");
                }
            }

            return redirectToList();
        });
    }

    private void loadConfiguration() throws ResultException {
        myConfiguration = myConfigurationManager.getConfiguration(myId);
        if (myConfiguration == null) {
            addErrorMessage(getText("s.admin.migrate-to-cloud.edit.save-error.not-found", myId));
            throw new ResultException("error");
        }
    }

    private void loadExtensionInfos() {
        // Each application key of the backup providers is resolved through PluginAccessor to a
        // plugin, whose key and name become one checkbox on the form.
        myExtensions = myExtensionService.getStructureBackupProviders().getProvidersByApp().keySet().stream()
            .map(myPluginAccessor::getPlugin)
            .map(p -> new ExtensionInfo(p.getKey(),p.getName()))
            .collect(Collectors.toList());
    }

    private String redirectToList() {
        return getRedirect("/secure/admin/StructureMigrationConfigurations!list.jspa");
    }

    public List<MigrationConfiguration> getConfigurations() {
        // Sorted by editedAt in descending order, so the most recently changed configuration is
        // listed first.
        return myConfigurationManager.getAllConfigurations().stream()
            .sorted(Comparator.comparingLong(MigrationConfiguration::getEditedAt).reversed())
            .collect(Collectors.toList());
    }

    public Integer getId() {
        return myId;
    }

    public void setId(Integer id) {
        myId = id;
    }

    public String getName() {
        return myName;
    }

    public void setName(String name) {
        myName = name;
    }

    public String getNameForBreadcrumbs() {
        // A new record gets a placeholder; otherwise the submitted name is shown unless it is
        // blank, in which case the stored name is used.
        if (myConfiguration == null) {
            return getText("s.admin.migrate-to-cloud.create.name-placeholder");
        }
        return StringUtils.isBlank(myName) ? myConfiguration.getName() : myName;
    }

    public String getStructureIds() {
        return myStructureIds;
    }

    public void setStructureIds(String structureIds) {
        myStructureIds = structureIds;
    }

    public void setAllStructures(boolean allStructures) {
        myAllStructures = allStructures;
    }

    public boolean isAllStructures() {
        return Boolean.TRUE.equals(myAllStructures);
    }

    public boolean isReadyConfiguration(MigrationConfiguration c) {
        return c != null && c.getStatus() == MigrationStatus.READY;
    }

    public boolean isReadyConfiguration() {
        return isReadyConfiguration(myConfiguration);
    }

    public boolean isDraftConfiguration(MigrationConfiguration c) {
        return c != null && c.getStatus() == MigrationStatus.DRAFT;
    }

    public boolean isNewConfiguration() {
        return myConfiguration == null;
    }

    public boolean isDraftConfiguration() {
        // A configuration not yet saved counts as a draft, so the create form stays editable.
        return myConfiguration == null || isDraftConfiguration(myConfiguration);
    }

    public int getTotalStructures() {
        // The count runs inside StructureAuth.sudo and is shown next to the "all structures"
        // choice.
        return StructureAuth.sudo(
            (SimpleCallable<Integer>) () -> myStructureManager.getAllStructures(null, true).size());
    }

    public List<ExtensionInfo> getExtensions() {
        return myExtensions;
    }

    @HtmlSafe
    @NotNull
    public String getStructuresHtml(@NotNull MigrationConfiguration c) {
        final LongList structureIds = c.getStructureIds();
        // An empty list is shown as the "all structures" text.
        if (structureIds.isEmpty()) {
            return getText("s.admin.migrate-to-cloud.table.all-structures");
        }
        final StringJoiner joiner = new StringJoiner(", ");
        // Up to three IDs are all shown as links; longer lists show the first two and a count of
        // the rest, so five IDs give two links and the number 3.
        if (structureIds.size() <= 3) {
            for (LongIterator it : structureIds) {
                joiner.add(getStructureHtml(it.value()));
            }
            return joiner.toString();
        }
        joiner.add(getStructureHtml(structureIds.get(0)));
        joiner.add(getStructureHtml(structureIds.get(1)));
        return getText("s.admin.migrate-to-cloud.table.n-structures", joiner.toString(),
            String.valueOf(structureIds.size() - 2));
    }

    @HtmlSafe
    @NotNull
    public String getCreatedByHtml(@NotNull MigrationConfiguration c) {
        return getUserHtml(c.getEditedBy());
    }

    @HtmlSafe
    @NotNull
    private String getStructureHtml(long id) {
        // The link target comes from the base URL and the ID, and its text is the name from
        // getStructureName.
        return String.format("<a href=\"%s/secure/StructureBoard.jspa?s=%s\">%s</a>", StructureUtil.getBaseUrl(), id,
            getStructureName(id));
    }

    @HtmlSafe
    @NotNull
    private String getStructureName(long id) {
        try {
            return htmlAbbreviate(myStructureManager.getStructure(id, PermissionLevel.VIEW).getName());
        } catch (StructureException e) {
            // A structure that cannot be read with VIEW permission is shown by its number, for
            // example "#17", so the table still renders.
            return "#" + id;
        }
    }

    @HtmlSafe
    @NotNull
    public String getStatusHtml(@NotNull MigrationConfiguration c) {
        return getStatusHtml(c.getStatus());
    }

    @HtmlSafe
    @NotNull
    public String getStatusHtml() {
        // A new record shows the DRAFT lozenge, matching the status it would be saved with.
        return getStatusHtml(myConfiguration == null ? MigrationStatus.DRAFT : myConfiguration.getStatus());
    }

    @HtmlSafe
    @NotNull
    private String getStatusHtml(@NotNull MigrationStatus status) {
        return String.format("<span class=\"aui-lozenge %s\">%s</span>", getStatusCssClass(status),
            htmlEncode(getStatusName(status)));
    }

    @HtmlSafe
    @NotNull
    private String getStatusCssClass(@NotNull MigrationStatus status) {
        // READY gets the default lozenge style; DRAFT and any status not listed fall to the subtle
        // style.
        switch (status) {
            case READY:
                return "";
            case RUNNING:
                return "aui-lozenge-inprogress aui-lozenge-current";
            case DONE:
                return "aui-lozenge-success";
            case FAILED:
                return "aui-lozenge-removed aui-lozenge-error";
            default:
                return "aui-lozenge-subtle";
        }
    }

    @NotNull
    private String getStatusName(@NotNull MigrationStatus status) {
        // The message key is built from the enum constant name, so each status needs a matching
        // key in the text resources.
        return getText("s.admin.migrate-to-cloud.status.+" + status.name());
    }

    @NotNull
    public String getStatusDescription() {
        return getStatusDescription(myConfiguration == null ? MigrationStatus.DRAFT : myConfiguration.getStatus());
    }

    @NotNull
    private String getStatusDescription(@NotNull MigrationStatus status) {
        return getText("s.admin.migrate-to-cloud.status.+" + status.name() + "+.description");
    }

    @NotNull
    public String getRunAt(@NotNull MigrationConfiguration c) {
        // Configurations without a run time show an empty string instead of a date.
        return c.getRunAt() == null ? "" : myDateTimeFormatter.format(new Date(c.getRunAt()));
    }

    @NotNull
    public String getMigrateExtensionLabel(@NotNull String name) {
        return getText("s.admin.migrate-to-cloud.edit.extension.label", name);
    }

    @NotNull
    public Set<String> getConfigurationExtensions() {
        // A new record has no selected extensions, so every checkbox starts unchecked.
        return myConfiguration != null ? myConfiguration.getExtensionKeys() : Collections.emptySet();
    }

    @HtmlSafe
    @NotNull
    public String getEditPageTitle() {
        if (myConfiguration == null) {
            return getText("s.admin.migrate-to-cloud.create.title");
        }

        // Saved records that are not drafts get the read-only view title.
        if (isDraftConfiguration()) {
            return getText("s.admin.migrate-to-cloud.edit.title");
        }
        return getText("s.admin.migrate-to-cloud.view.title");
    }

    @HtmlSafe
    @Nullable
    public String getEditedByHtml() {
        // Returns null for a new record or one without an editor key, so the template can leave
        // out the "edited by" line.
        if (myConfiguration == null) {
            return null;
        }
        String userKey = myConfiguration.getEditedBy();
        if (StringUtils.isEmpty(userKey)) {
            return null;
        }
        String userHtml = getUserHtml(userKey);
        String dateHtml = htmlEncode(myDateTimeFormatter.format(new Date(myConfiguration.getEditedAt())));
        return getText("s.admin.migrate-to-cloud.edit.edited-by", userHtml, dateHtml);
    }

    @HtmlSafe
    @NotNull
    private String getUserHtml(@NotNull String userKey) {
        ApplicationUser user = JiraUsers.byKey(userKey);
        // A profile link is built only when the key resolves to a user with both a username and a
        // display name; otherwise the encoded key itself is shown.
        if (user != null && !StringUtils.isEmpty(user.getName()) && !StringUtils.isEmpty(user.getDisplayName())) {
            // Positional arguments reuse the encoded username for both the rel attribute and the
            // profile query, and the encoded display name is the link text.
            return String.format("<a class=\"user-hover\" rel=\"%2$s\" href=\"%1$s/secure/ViewProfile.jspa?name=%2$s\">%3$s</a>",
                StructureUtil.getBaseUrl(), htmlEncode(user.getName()), htmlEncode(user.getDisplayName()));
        }
        return htmlEncode(userKey);
    }

    private Set<String> getSelectedExtensions() {
        // Collected into a set, so an extension reported more than once is stored once.
        final Set<String> selectedExtensions = new HashSet<>();
        collectCheckedParams(MIGRATE_EXTENSION_PREFIX, selectedExtensions::add);
        return selectedExtensions;
    }

    // An immutable key-and-name pair for one extension checkbox, built only inside this action by
    // loadExtensionInfos.
    public static class ExtensionInfo {
        private final String myKey;
        private final String myName;

        private ExtensionInfo(String key, String name) {
            myKey = key;
            myName = name;
        }

        public String getKey() {
            return myKey;
        }

        public String getName() {
            return myName;
        }
    }
}
