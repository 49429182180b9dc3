/*
 * Supplies HTML icon attributes for Structure items. The constructor registers one composite
 * loader for the core icon attribute, built from per-kind loaders that are each restricted to
 * certain item types or item classes: issues, projects, users, issue constants, versions,
 * generators, effectors, request types, generic items and Insight objects. It also registers
 * derived loaders that turn another attribute's value (project, assignee, reporter, status, issue
 * type, priority, run-as user) into a named icon attribute. The icon caches and the service desk
 * integration are captured once in the constructor and shared by every loader that uses them.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemClassAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleDerivedAttributeLoader;
import com.almworks.jira.structure.api.effector.instance.EffectorInstance;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.EffectorDescriptor;
import com.almworks.jira.structure.extension.ItemTypeDescriptor;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.icons.IssueConstantIconCache;
import com.almworks.jira.structure.icons.UserIconCache;
import com.almworks.jira.structure.icons.UserPrintableIconCache;
import com.almworks.jira.structure.integration.insight.InsightObject;
import com.almworks.jira.structure.integration.servicedesk.RequestTypeAttributeLoader;
import com.almworks.jira.structure.integration.servicedesk.ServiceDeskIntegration;
import com.almworks.jira.structure.integration.servicedesk.ServiceDeskIntegrationSupplier;
import com.almworks.jira.structure.integration.servicedesk.ServiceDeskUtils;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.requesttype.RequestType;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All state is set in the constructor, and the loaders it registers keep using these fields
 * through method references and the inner request type loader.
 */
public class IconProvider extends SimpleAttributeProvider {
  /**
   * Attribute ids for the named icon attributes, each paired with an HTML-format spec below.
   */
  public static final String PROJECT_ICON = "project.icon";
  public static final String ASSIGNEE_ICON = "assignee.icon";
  public static final String REPORTER_ICON = "reporter.icon";
  public static final String ISSUETYPE_ICON = "issuetype.icon";
  public static final String PRIORITY_ICON = "priority.icon";
  public static final String STATUS_ICON = "status.icon";
  public static final String RUN_AS_USER_ICON = "run-as-user.icon";

  public static final AttributeSpec<String> PROJECT_ICON_SPEC = new AttributeSpec<String>(PROJECT_ICON, ValueFormat.HTML);
  public static final AttributeSpec<String> ASSIGNEE_ICON_SPEC = new AttributeSpec<String>(ASSIGNEE_ICON, ValueFormat.HTML);
  public static final AttributeSpec<String> REPORTER_ICON_SPEC = new AttributeSpec<String>(REPORTER_ICON, ValueFormat.HTML);
  public static final AttributeSpec<String> TYPE_ICON_SPEC = new AttributeSpec<String>(ISSUETYPE_ICON, ValueFormat.HTML);
  public static final AttributeSpec<String> PRIORITY_ICON_SPEC = new AttributeSpec<String>(PRIORITY_ICON, ValueFormat.HTML);
  public static final AttributeSpec<String> STATUS_ICON_SPEC = new AttributeSpec<String>(STATUS_ICON, ValueFormat.HTML);

  public static final AttributeSpec<String> RUN_AS_USER_ICON_SPEC = new AttributeSpec<String>(RUN_AS_USER_ICON, ValueFormat.HTML);

  /**
   * Printable variants keep the same ids with the "print" parameter set to true, so they are
   * distinct specs. They get their own loaders, which read the printable user icon cache.
   */
  public static final AttributeSpec<String> ASSIGNEE_PRINTABLE_ICON_SPEC = ASSIGNEE_ICON_SPEC.withParam("print", true);
  public static final AttributeSpec<String> REPORTER_PRINTABLE_ICON_SPEC = REPORTER_ICON_SPEC.withParam("print", true);

  /**
   * Issue constant icons depend on the user's locale, so the loaders that read this cache declare
   * USER_LOCALE as a context dependency.
   */
  private final IssueConstantIconCache myIssueIconCache;
  private final UserIconCache myUserIconCache;
  private final UserPrintableIconCache myUserPrintableIconCache;
  /**
   * Read by the ServiceDeskRequestTypeIconLoader constructor when it is created inside this
   * constructor.
   */
  private final ServiceDeskIntegration myServiceDeskIntegration;

  public IconProvider(@NotNull IssueConstantIconCache issueIconCache, @NotNull UserIconCache userIconCache,
    @NotNull UserPrintableIconCache userPrintableIconCache, ServiceDeskIntegrationSupplier sdIntegrationSupplier,
    ExtensionService extensionService)
  {
    myIssueIconCache = issueIconCache;
    myUserIconCache = userIconCache;
    myUserPrintableIconCache = userPrintableIconCache;
    // This assignment must stay before the registration below. new
    // ServiceDeskRequestTypeIconLoader() passes this field to its super constructor, so assigning
    // it later would hand that loader null.
    myServiceDeskIntegration = sdIntegrationSupplier.get();

    // Each part of the composite handles its own kind of item. Issues take the icon of their issue
    // type from the constant cache, and that lookup depends on the user's locale.
    registerCompositeLoader(CoreAttributeSpecs.ICON,
      AttributeLoaders.issueLoader(CoreAttributeSpecs.ICON)
        .valueFunction((i, context) -> myIssueIconCache.getIconUrl(i.getIssueType(), context))
        .itemTrail(issue -> {
          // The trail is the issue's type as an item identity, or null when the issue has no type.
          IssueType issueType = issue.getIssueType();
          return issueType == null ? null : CoreIdentities.issueType(issueType);
        })
        .contextDependencies(AttributeContextDependency.USER_LOCALE)
        .build(),
      AttributeLoaders.itemLoader(CoreAttributeSpecs.ICON)
        .itemType("com.almworks.jira.structure:type-project")
        .itemClass(Project.class)
        .valueFunction(IconProvider::getProjectIcon)
        .build(),
      AttributeLoaders.itemLoader(CoreAttributeSpecs.ICON)
        .itemType("com.almworks.jira.structure:type-user")
        .itemClass(ApplicationUser.class)
        .valueFunction(myUserIconCache::getIconUrl)
        .build(),
      AttributeLoaders.itemLoader(CoreAttributeSpecs.ICON)
        .itemType("com.almworks.jira.structure:type-status", "com.almworks.jira.structure:type-issuetype",
          "com.almworks.jira.structure:type-priority")
        .itemClass(IssueConstant.class)
        .valueFunction(myIssueIconCache::getIconUrl)
        .contextDependencies(AttributeContextDependency.USER_LOCALE)
        .build(),
      new VersionIconLoader(),
      new GeneratorIconLoader(),
      new EffectorIconLoader(extensionService),
      new ServiceDeskRequestTypeIconLoader(),
      new GenericItemIconLoader(extensionService),
      new InsightObjectIconLoader()
    );

    // project.icon reuses getProjectIcon on the value of the PROJECT attribute, so it matches the
    // icon shown for project items.
    registerLoader(
      AttributeLoaders.derivedLoader(PROJECT_ICON_SPEC, CoreAttributeSpecs.PROJECT)
        .valueFunction(IconProvider::getProjectIcon)
        .noContextDependencies()
        .build()
    );

    // Assignee and reporter each get a plain and a printable icon. The boolean selects the cache.
    registerLoader(userAttributeIconLoader(ASSIGNEE_ICON_SPEC, CoreAttributeSpecs.ASSIGNEE, false));
    registerLoader(userAttributeIconLoader(REPORTER_ICON_SPEC, CoreAttributeSpecs.REPORTER, false));
    registerLoader(userAttributeIconLoader(ASSIGNEE_PRINTABLE_ICON_SPEC, CoreAttributeSpecs.ASSIGNEE, true));
    registerLoader(userAttributeIconLoader(REPORTER_PRINTABLE_ICON_SPEC, CoreAttributeSpecs.REPORTER, true));

    registerLoader(issueConstantIconLoader(STATUS_ICON_SPEC, CoreAttributeSpecs.STATUS));
    registerLoader(issueConstantIconLoader(TYPE_ICON_SPEC, CoreAttributeSpecs.ISSUETYPE));
    registerLoader(issueConstantIconLoader(PRIORITY_ICON_SPEC, CoreAttributeSpecs.PRIORITY));

    // The run-as user's icon is derived from RunAsUserProvider's attribute with the plain user
    // cache.
    registerLoader(userAttributeIconLoader(RUN_AS_USER_ICON_SPEC, RunAsUserProvider.RUN_AS_USER_SPEC, false));
  }

  /**
   * This is generic over the IssueConstant subtype, so one helper serves status, issue type and
   * priority. All three read the locale-dependent constant cache.
   */
  private <D extends IssueConstant> SimpleDerivedAttributeLoader<String, D> issueConstantIconLoader(
    AttributeSpec<String> spec, AttributeSpec<D> dependencySpec)
  {
    return AttributeLoaders.derivedLoader(spec, dependencySpec)
      .valueFunction(myIssueIconCache::getIconUrl)
      .contextDependencies(AttributeContextDependency.USER_LOCALE)
      .build();
  }

  /**
   * forPrint picks the printable or the plain user cache. Neither variant declares any context
   * dependency.
   */
  private SimpleDerivedAttributeLoader<String, ApplicationUser> userAttributeIconLoader(AttributeSpec<String> spec,
    AttributeSpec<ApplicationUser> dependencySpec, boolean forPrint)
  {
    return AttributeLoaders.derivedLoader(spec, dependencySpec)
      .valueFunction(forPrint ? myUserPrintableIconCache::getIconUrl : myUserIconCache::getIconUrl)
      .noContextDependencies()
      .build();
  }

  /**
   * A null project gives an empty string, not an undefined value. The key goes into alt and the
   * name into title, both HTML-encoded. For example, project id 10000 puts pid=10000 in the avatar
   * query.
   */
  private static String getProjectIcon(Project project, AttributeContext context) {
    if (project == null)
      return "";
    return String.format("<img src=\"%s/secure/projectavatar?pid=%d&size=small\" alt=\"%s\" title=\"%s\">",
      context.getBaseUrl(), project.getId(), Util.htmlEncode(project.getKey()), Util.htmlEncode(project.getName()));
  }

  /**
   * Renders versions as an empty span whose CSS classes reflect the released and archived state.
   * getVersionIconCSS is public and static, so it can be called without a loader.
   */
  public static class VersionIconLoader extends ItemClassAttributeLoader<Version, String> {
    /**
     * Four class sets, indexed 0 to 3 by getVersionIconCSS. Odd indexes are released and indexes 2
     * and 3 are archived.
     */
    private static final String[][] VERSION_CLASSES = {{"aui-icon", "aui-icon-small", "aui-iconfont-version-unreleased"},
      {"aui-icon", "aui-icon-small", "aui-iconfont-version"},
      {"aui-icon", "aui-icon-small", "aui-iconfont-version-unreleased s-version-icon-archived"},
      {"aui-icon", "aui-icon-small", "aui-iconfont-version s-version-icon-archived"}};

    public VersionIconLoader() {
      super(CoreAttributeSpecs.ICON, Version.class, "com.almworks.jira.structure:type-version");
    }

    @Nullable
    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      return null;
    }

    @Override
    protected AttributeValue<String> getValue(@NotNull Version item, @NotNull ItemAttributeContext context) {
      return AttributeValue.of(Util.emptySpan(getVersionIconCSS(item)));
    }

    /**
     * For example, an archived but unreleased version gives index 2: the unreleased icon plus the
     * archived class. A released, unarchived version gives 1.
     */
    public static String[] getVersionIconCSS(@NotNull Version item) {
      // archived adds 2 to the index, released adds 1
      return VERSION_CLASSES[(item.isArchived() ? 2 : 0) + (item.isReleased() ? 1 : 0)];
    }
  }

  /**
   * Generator items supply their own icon HTML. When the driver has none, the value is undefined
   * rather than empty.
   */
  private static class GeneratorIconLoader extends ItemClassAttributeLoader<GeneratorDriver, String> {
    public GeneratorIconLoader() {
      super(CoreAttributeSpecs.ICON, GeneratorDriver.class, "com.almworks.jira.structure:type-generator");
    }

    @Override
    @Nullable
    public Set<AttributeContextDependency> getContextDependencies() {
      return null;
    }

    @Override
    protected AttributeValue<String> getValue(@NotNull GeneratorDriver item, @NotNull ItemAttributeContext context) {
      String iconHtml = item.getIconHtmlOrNull();
      if (iconHtml == null)
        return AttributeValue.undefined();

      return AttributeValue.of(iconHtml);
    }
  }

  /**
   * Effector icons come from the descriptor of the effector module the instance belongs to.
   */
  private static class EffectorIconLoader extends ItemClassAttributeLoader<EffectorInstance, String> {
    private final ExtensionService myExtensionService;

    public EffectorIconLoader(ExtensionService extensionService) {
      super(CoreAttributeSpecs.ICON, EffectorInstance.class, "com.almworks.jira.structure:type-effector");
      myExtensionService = extensionService;
    }

    @Override
    @Nullable
    public Set<AttributeContextDependency> getContextDependencies() {
      return null;
    }

    @Override
    protected AttributeValue<String> getValue(@NotNull EffectorInstance item,
      @NotNull ItemAttributeContext context)
    {
      // If no descriptor is registered for the instance's module key, the value is undefined.
      EffectorDescriptor descriptor =
        myExtensionService.getStructureEffectors().getDescriptor(item.getModuleKey());
      if (descriptor == null)
        return AttributeValue.undefined();

      return AttributeValue.of(descriptor.getIconSpan());
    }
  }

  /**
   * This class is non-static so its constructor can pass the outer provider's service desk
   * integration to RequestTypeAttributeLoader.
   */
  private class ServiceDeskRequestTypeIconLoader extends RequestTypeAttributeLoader<String> {
    public ServiceDeskRequestTypeIconLoader() {
      super(myServiceDeskIntegration, CoreAttributeSpecs.ICON);
    }

    @Override
    @Nullable
    public Set<AttributeContextDependency> getContextDependencies() {
      return null;
    }

    @Override
    protected AttributeValue<String> getValue(@NotNull RequestType requestType,
      @NotNull ItemAttributeContext context)
    {
      // The icon HTML is built from the request's base URL and the request type.
      return AttributeValue.of(ServiceDeskUtils.getIconHtml(context.getBaseUrl(), requestType));
    }
  }

  /**
   * A generic item's own iconClass and color parameters take priority. Otherwise the icon span
   * class of its item type descriptor is used.
   */
  private static class GenericItemIconLoader extends GenericItemAttributeLoader<String> {
    private static final String ICON_CLASS = "iconClass";
    private static final String COLOR = "color";

    GenericItemIconLoader(ExtensionService extensionService) {
      super(extensionService, CoreAttributeSpecs.ICON);
    }

    @Override
    @Nullable
    public Set<AttributeContextDependency> getContextDependencies() {
      return null;
    }

    @Override
    protected AttributeValue<String> getValue(@NotNull GenericItem item, ItemAttributeContext context) {
      String icon = StructureUtil.getSingleParameter(item.getParameters(), ICON_CLASS);
      String color = StructureUtil.getSingleParameter(item.getParameters(), COLOR);
      // Both parameters must be present. If only one is set, both are ignored and the item type
      // descriptor is used instead.
      if (icon != null && color != null) {
        // Parameter values are HTML-encoded before they go into the class attribute. For example,
        // icon "x" and color "red" give classes "alm alm-fw x" and "s-item-color-red".
        String iconClass = "alm alm-fw " + Util.htmlEncode(icon);
        String colorClass = "s-item-color-" + Util.htmlEncode(color);
        return AttributeValue.of(Util.emptySpan(iconClass, colorClass));
      }
      // The descriptor is found from the item id. With no descriptor, or a descriptor without an
      // icon class, the value is undefined.
      ItemTypeDescriptor descriptor = myExtensionService.getStructureItemTypes().getItemTypeDescriptor(context.getItemId());
      if (descriptor == null)
        return AttributeValue.undefined();
      String itemTypeIcon = descriptor.getIconSpanClass();
      return itemTypeIcon == null ? AttributeValue.undefined() : AttributeValue.of(Util.emptySpan(itemTypeIcon));
    }
  }

  /**
   * Insight objects get a 16-pixel image from the Insight REST icon endpoint of their object type,
   * under the request's base URL.
   */
  private static class InsightObjectIconLoader extends ItemClassAttributeLoader<InsightObject, String> {
    public InsightObjectIconLoader() {
      super(CoreAttributeSpecs.ICON, InsightObject.class, "com.almworks.jira.structure:type-insight-object");
    }

    @Nullable
    @Override
    protected AttributeValue<String> getValue(@NotNull InsightObject item, @NotNull ItemAttributeContext context) {
      return AttributeValue.of(String.format(
        "<img src=\"%s/rest/insight/1.0/objecttype/%s/icon.png?size=16\">", context.getBaseUrl(), item.getTypeId()));
    }
  }
}
