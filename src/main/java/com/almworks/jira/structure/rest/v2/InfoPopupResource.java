/*
 * Builds the data for an info popup, available without login: the core app's version, update flag,
 * license info and cluster node id, plus one entry for each add-on listed in PluginDetails. For
 * each add-on, getInfoPopup looks up the enabled plugin by key and reads its version and update
 * flag. It gets license info through the registered core extension and attaches static help links.
 * License info is filled only for a logged-in user, and getLicenseInfo decides whether to report
 * the given license, the bundle license or nothing.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.extension.StructureCoreExtension;
import com.almworks.jira.structure.api.extension.license.AppSupportInfo;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestAppLicenseInfo;
import com.almworks.jira.structure.rest.v2.data.RestInfoPopup;
import com.almworks.jira.structure.rest.v2.data.RestInfoPopup.RestPluginDetails;
import com.almworks.jira.structure.rest.v2.data.RestInfoPopup.RestPluginLinks;
import com.almworks.jira.structure.util.PluginUpdateChecker;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Path("/info-popup")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
public class InfoPopupResource extends AbstractStructurePluginResource {

    /**
     * Static list of the add-ons the popup reports on. values() keeps declaration order, so the
     * response lists them as GANTT, PAGES, DELIVER, TESTY. Each constant holds a plugin key, a
     * core-extension key (TESTY passes null), a display name and three links. DELIVER's tryIt link
     * is null.
     */
    public enum PluginDetails {
        GANTT("com.almworks.structure.gantt", "com.almworks.structure.gantt:gantt-extension", "Structure.Gantt",
                "https://docs.vendor.example/docs/structure/gantt-guide", "https://docs.vendor.example/docs/structure/ganttdoc",
                "http://links.vendor.example/gantt-demo"),
        PAGES("com.almworks.structure.pages", "com.almworks.structure.pages:pages-extension", "Structure.Pages",
                "https://docs.vendor.example/docs/structure/pages-guide", "https://docs.vendor.example/docs/structure/pagesdoc",
                "http://links.vendor.example/pages-demo"),
        DELIVER("com.almworks.structure.deliver", "com.almworks.structure.deliver:deliver-extension",
                "Structure.Deliver", "http://links.vendor.example/deliver-guide", "https://docs.vendor.example/docs/structure/deliverdocs",
                null),
        TESTY("com.almworks.testy", null, "Structure.Testy", "https://docs.vendor.example/docs/structure/testy-guide",
                "https://docs.vendor.example/docs/structure/testydoc", "http://links.vendor.example/testy-demo");

        private final String myKey;
        private final String myExtensionKey;
        private final String myName;
        private final String myGettingStarted;
        private final String myDocumentation;
        private final String myTryIt;

        PluginDetails(String key, String extensionKey, String name, String gettingStarted, String documentation,
                      String tryIt) {
            myKey = key;
            myExtensionKey = extensionKey;
            myName = name;
            myGettingStarted = gettingStarted;
            myDocumentation = documentation;
            myTryIt = tryIt;
        }
    }

    /**
     * Injected services used per request; the resource keeps no other state between calls.
     */
    private final PluginAccessor myPluginAccessor;
    private final ClusterManager myClusterManager;
    private final PluginUpdateChecker myUpdatesChecker;
    private final StructureLicenseManagerImpl myLicenseManager;
    private final ExtensionService myExtensionService;

    public InfoPopupResource(StructurePluginHelper helper, PluginAccessor pluginAccessor, ClusterManager clusterManager,
                             PluginUpdateChecker updatesChecker, StructureLicenseManagerImpl licenseManager,
                             ExtensionService extensionService) {
        super(helper);
        myPluginAccessor = pluginAccessor;
        myClusterManager = clusterManager;
        myUpdatesChecker = updatesChecker;
        myLicenseManager = licenseManager;
        myExtensionService = extensionService;
    }

    @GET
    public Response getInfoPopup() {
        List<RestPluginDetails> plugins = new ArrayList<>();
        for (PluginDetails details : PluginDetails.values()) {
            // Add-ons that are missing or not enabled still get an entry: the version stays null,
            // the update flag stays false, and license info and links are still filled in.
            Plugin plugin = myPluginAccessor.getEnabledPlugin(details.myKey);
            String version = plugin != null ? plugin.getPluginInformation().getVersion() : null;
            // The short-circuit means the update checker is consulted only for plugins that were
            // found.
            boolean updateAvailable = plugin != null && myUpdatesChecker.isUpdateAvailable(plugin.getKey());
            plugins.add(createRestPluginDetails(details, version, getStructureExtensionLicenseInfo(details),
                    updateAvailable));
        }

        String structureVersion = Util.getStructureVersion();
        // The core app is checked under its own fixed key, separately from the add-on loop.
        boolean structureUpdateAvailable = myUpdatesChecker.isUpdateAvailable("com.almworks.jira.structure");

        String nodeId = myClusterManager.getNodeId();

        // License info here may be null for anonymous callers, while versions, update flags and
        // node id are returned to everyone.
        return ok(new RestInfoPopup(structureVersion, getStructureLicenseInfo(), structureUpdateAvailable, nodeId, plugins));
    }

    @Nullable
    private RestAppLicenseInfo getStructureLicenseInfo() {
        // Anonymous requests get no license details; the caller receives null instead of an error.
        if (myHelper.getUser() == null) {
            return null;
        }
        return getLicenseInfo(myLicenseManager.getEffectiveLicense());
    }

    @Nullable
    private RestAppLicenseInfo getStructureExtensionLicenseInfo(PluginDetails details) {
        if (myHelper.getUser() == null) {
            return null;
        }
        // Any gap in the chain gives null: no extension under the key, no support info or no
        // license. Optional.map also treats a null result as empty.
        return getStructureExtension(details)
                .map(StructureCoreExtension::getAppSupportInfo)
                .map(AppSupportInfo::getLicense)
                .map(this::getLicenseInfo)
                .orElse(null);
    }

    @Nullable
    private RestAppLicenseInfo getLicenseInfo(@NotNull LicenseData licenseData) {
        // Marketplace licenses and the DISABLED constant are reported as they are. DISABLED is
        // matched by identity, not equals.
        if (licenseData.isMarketplaceLicense() || licenseData == LicenseData.DISABLED) {
            return RestAppLicenseInfo.withLicenseData(licenseData);
        }
        // For any other license the bundle license is reported instead. For example, a
        // non-marketplace license gives the bundle's info, or null when the bundle license is the
        // DISABLED constant.
        LicenseData bundleLicense = myLicenseManager.getBundleLicense();
        return bundleLicense == LicenseData.DISABLED ? null : RestAppLicenseInfo.withLicenseData(bundleLicense);
    }

    private Optional<StructureCoreExtension> getStructureExtension(PluginDetails details) {
        // A key with no registered extension gives an empty Optional rather than an exception.
        return Optional.ofNullable(myExtensionService.getCoreExtensions().get(details.myExtensionKey));
    }

    private RestPluginDetails createRestPluginDetails(PluginDetails details, String version,
            @Nullable RestAppLicenseInfo licenseInfo, boolean updateAvailable) {
        // Links are passed through unchanged, so a null link such as DELIVER's tryIt reaches the
        // client as null.
        RestPluginLinks links = new RestPluginLinks(details.myGettingStarted, details.myDocumentation, details.myTryIt);
        return new RestPluginDetails(details.myKey, details.myName, version, licenseInfo, updateAvailable, links);
    }


}
