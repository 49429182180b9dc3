// Stand-in for the Jira host's plug-in system: loads the plug-in from its descriptor, creates its components and module descriptors, serves them.
package host;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.AbstractCustomFieldType;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.plugin.*;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.util.ClassUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.*;

/**
 * Reads {@code atlassian-plugin.xml} from the class path as the host does: components are created by
 * constructor injection from the host services and each other, module elements become module
 * descriptors, then the components start and the upgrade tasks run. The web part is {@link WebHost}.
 */
public class PluginHost implements PluginAccessor, ModuleFactory {
  private static final Logger log = LoggerFactory.getLogger(PluginHost.class);
  private static final Set<String> BUILT_IN_MODULES = Set.of("component", "component-import", "module-type", "rest",
    "webwork1", "servlet", "servlet-filter", "web-resource", "ao", "jql-function", "customfield-type", "customfield-searcher",
    "workflow-validator", "user-anonymization-handler", "ownership-transfer-handler",
    "activity-streams-provider");

  private final HostServices myServices;
  private final DefaultListableBeanFactory myBeanFactory = new DefaultListableBeanFactory();
  private final HostPlugin myPlugin = new HostPlugin();
  private final List<ModuleDescriptor<?>> myDescriptors = new ArrayList<>();
  private final List<Object> myComponents = new ArrayList<>();
  private Element myRoot;

  public PluginHost(@NotNull HostServices services) {
    myServices = services;
  }

  /** Loads and starts the plug-in. */
  public void start() throws Exception {
    myRoot = descriptor();
    myPlugin.myKey = myRoot.attributeValue("key");
    myPlugin.myName = myRoot.attributeValue("name");
    Element info = myRoot.element("plugin-info");
    if (info != null) {
      myPlugin.myInformation.setVersion(info.elementTextTrim("version"));
      for (Element param : elements(info, "param")) {
        myPlugin.myInformation.getParameters().put(param.attributeValue("name"), param.getTextTrim());
      }
    }
    registerServices();
    migrateEntities();
    createComponents();
    createModules();
    registerJqlFunctions();
    log.info("Plug-in {}: {} components, {} modules", myPlugin.myKey, myComponents.size(), myDescriptors.size());
    startComponents();
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private void registerServices() {
    int n = 0;
    for (Object service : myServices.all()) {
      myBeanFactory.registerSingleton("host-service-" + n++, service);
      ComponentAccessor.register((Class) service.getClass(), service);
      for (Class i : ClassUtils.getAllInterfacesForClassAsSet(service.getClass())) ComponentAccessor.register(i, service);
    }
    myBeanFactory.registerSingleton("pluginAccessor", this);
    myBeanFactory.registerResolvableDependency(AutowireCapableBeanFactory.class, myBeanFactory);
    ComponentAccessor.register(PluginAccessor.class, this);
  }

  /** Makes the tables of the entities that the ao module lists. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private void migrateEntities() {
    for (Element ao : elements(myRoot, "ao")) {
      List<Class> entities = new ArrayList<>();
      for (Element entity : elements(ao, "entity")) entities.add(loadClass(entity.getTextTrim()));
      myServices.getActiveObjects().migrate(entities.toArray(new Class[0]));
    }
  }

  /** Serves the jql-function modules under their function names. */
  private void registerJqlFunctions() {
    for (Element e : elements(myRoot, "jql-function")) {
      myServices.getJqlSearch().registerFunction(e.elementTextTrim("fname"), (JqlFunction) getModule(e));
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private void createComponents() {
    for (Element e : elements(myRoot, "component-import")) {
      for (String name : interfaceNames(e)) {
        if (myBeanFactory.getBeanNamesForType(loadClass(name)).length == 0) {
          throw new PluginParseException("no host service " + name + " for component-import " + e.attributeValue("key"));
        }
      }
    }
    for (Element e : elements(myRoot, "component")) {
      RootBeanDefinition definition = new RootBeanDefinition(loadClass(e.attributeValue("class")));
      definition.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR);
      myBeanFactory.registerBeanDefinition(e.attributeValue("key"), definition);
    }
    for (Element e : elements(myRoot, "component")) {
      Object component = myBeanFactory.getBean(e.attributeValue("key"));
      myComponents.add(component);
      if ("true".equals(e.attributeValue("public"))) {
        for (String name : interfaceNames(e)) ComponentAccessor.register((Class) loadClass(name), component);
      }
    }
  }

  private void createModules() {
    Map<String, Class<?>> moduleTypes = new HashMap<>();
    for (Element e : elements(myRoot, "module-type")) {
      moduleTypes.put(e.attributeValue("key"), loadClass(e.attributeValue("class")));
    }
    for (Element e : elements(myRoot, null)) {
      String kind = e.getName();
      ModuleDescriptor<?> descriptor;
      if (moduleTypes.containsKey(kind)) {
        descriptor = (ModuleDescriptor<?>) create(moduleTypes.get(kind));
      } else if ("customfield-type".equals(kind)) {
        descriptor = new CustomFieldTypeDescriptor();
      } else if ("customfield-searcher".equals(kind)) {
        descriptor = new CustomFieldSearcherDescriptor();
      } else if (BUILT_IN_MODULES.contains(kind)) {
        descriptor = new BuiltInDescriptor("component".equals(kind));
      } else {
        if (!"plugin-info".equals(kind) && !"resource".equals(kind)) log.warn("Module kind not served: {} {}", kind, e.attributeValue("key"));
        continue;
      }
      descriptor.init(myPlugin, e);
      if (descriptor instanceof AbstractModuleDescriptor) ((AbstractModuleDescriptor<?>) descriptor).enabled();
      myDescriptors.add(descriptor);
    }
  }

  /** Starts the components, then runs the upgrade tasks by build number; SAL finds both among the exported ones. */
  private void startComponents() throws Exception {
    for (LifecycleAware component : exported(LifecycleAware.class)) component.onStart();
    // Every exported upgrade task runs on every start in this stub. SAL instead stores the
    // plug-in's last upgraded build number, runs only the tasks above it, and then records the new
    // number.
    List<PluginUpgradeTask> tasks = exported(PluginUpgradeTask.class);
    tasks.sort(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber));
    for (PluginUpgradeTask task : tasks) {
      log.info("Upgrade task {}: {}", task.getBuildNumber(), task.getShortDescription());
      Collection<Message> errors = task.doUpgrade();
      if (errors != null && !errors.isEmpty()) {
        log.error("Upgrade task {} failed: {}", task.getBuildNumber(), errors);
        break;
      }
    }
  }

  /** Stops the components, as the host does on shutdown. */
  public void stop() {
    for (LifecycleAware component : exported(LifecycleAware.class)) component.onStop();
    myBeanFactory.destroySingletons();
  }

  /** The public components that export that interface. */
  private <T> List<T> exported(Class<T> type) {
    List<T> r = new ArrayList<>();
    for (Element e : elements(myRoot, "component")) {
      if ("true".equals(e.attributeValue("public")) && interfaceNames(e).contains(type.getName())) {
        r.add(type.cast(myBeanFactory.getBean(e.attributeValue("key"))));
      }
    }
    return r;
  }

  public HostServices getServices() {
    return myServices;
  }

  /** The descriptor's module elements of the given kind, e.g. "rest". */
  public List<Element> getModuleElements(String kind) {
    return elements(myRoot, kind);
  }

  public String getPluginKey() {
    return myPlugin.myKey;
  }

  /** The module of the descriptor made from that module element. */
  public Object getModule(Element module) {
    return getPluginModule(myPlugin.myKey + ":" + module.attributeValue("key")).getModule();
  }

  public List<ModuleDescriptor<?>> getModuleDescriptors() {
    return Collections.unmodifiableList(myDescriptors);
  }

  public Class<?> loadClass(String className) {
    try {
      return Class.forName(className, true, PluginHost.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new PluginParseException("class not found: " + className, e);
    }
  }

  /** The plug-in's component or host service of that type. */
  public <T> T getComponent(Class<T> type) {
    return myBeanFactory.getBean(type);
  }

  /** A new instance, its constructor autowired from the host services and the plug-in's components. */
  public <T> T create(Class<T> type) {
    return type.cast(myBeanFactory.createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T createModule(String className, ModuleDescriptor<T> descriptor) throws PluginParseException {
    return (T) create(loadClass(className));
  }

  /**
   * Only the one plug-in read from the descriptor is known here, so any other key gives null. The
   * host would also find its system plug-ins and any other installed plug-ins.
   */
  @Override
  public Plugin getPlugin(String key) {
    return myPlugin.myKey.equals(key) ? myPlugin : null;
  }

  @Override
  public Plugin getEnabledPlugin(String key) {
    return getPlugin(key);
  }

  @Override
  public boolean isPluginEnabled(String key) {
    return getPlugin(key) != null;
  }

  @Override
  public ModuleDescriptor<?> getPluginModule(String completeKey) {
    for (ModuleDescriptor<?> descriptor : myDescriptors) {
      if (descriptor.getCompleteKey().equals(completeKey)) return descriptor;
    }
    return null;
  }

  @Override
  public <D extends ModuleDescriptor<?>> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClass) {
    List<D> r = new ArrayList<>();
    for (ModuleDescriptor<?> descriptor : myDescriptors) {
      if (descriptorClass.isInstance(descriptor)) r.add(descriptorClass.cast(descriptor));
    }
    return r;
  }

  @Override
  public <M> List<M> getEnabledModulesByClass(Class<M> moduleClass) {
    List<M> r = new ArrayList<>();
    for (ModuleDescriptor<?> descriptor : myDescriptors) {
      Object module = descriptor.getModule();
      if (moduleClass.isInstance(module)) r.add(moduleClass.cast(module));
    }
    return r;
  }

  private static List<String> interfaceNames(Element e) {
    List<String> r = new ArrayList<>();
    if (e.attributeValue("interface") != null) r.add(e.attributeValue("interface"));
    for (Element i : elements(e, "interface")) r.add(i.getTextTrim());
    return r;
  }

  /** The root element of the plug-in's descriptor, atlassian-plugin.xml in the class path. */
  static Element descriptor() throws IOException, DocumentException {
    try (InputStream in = PluginHost.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
      if (in == null) throw new PluginParseException("no atlassian-plugin.xml in the class path");
      return new SAXReader().read(in).getRootElement();
    }
  }

  /** The children of that name, all children if the name is null. */
  @SuppressWarnings("unchecked")
  static List<Element> elements(Element parent, @Nullable String name) {
    return name == null ? parent.elements() : parent.elements(name);
  }

  /** A module of a kind that the host itself serves; a component's module is the component. */
  private class BuiltInDescriptor extends AbstractModuleDescriptor<Object> {
    private final boolean myComponent;

    BuiltInDescriptor(boolean component) {
      super(PluginHost.this);
      myComponent = component;
    }

    @Override
    public Object getModule() {
      return myComponent ? myBeanFactory.getBean(getKey()) : super.getModule();
    }
  }

  /** A custom field type module: enabling it inits the type with its descriptor, as the host does. */
  @SuppressWarnings("rawtypes")
  private class CustomFieldTypeDescriptor extends AbstractModuleDescriptor<CustomFieldType> implements CustomFieldTypeModuleDescriptor {
    CustomFieldTypeDescriptor() {
      super(PluginHost.this);
    }

    @Override
    public void enabled() {
      if (getModule() instanceof AbstractCustomFieldType) ((AbstractCustomFieldType<?, ?>) getModule()).init(this);
    }
  }

  /** A custom field searcher module: enabling it inits the searcher with its descriptor, as the host does. */
  private class CustomFieldSearcherDescriptor extends AbstractModuleDescriptor<CustomFieldSearcher>
    implements CustomFieldSearcherModuleDescriptor
  {
    CustomFieldSearcherDescriptor() {
      super(PluginHost.this);
    }

    @Override
    public void enabled() {
      getModule().init(this);
    }
  }

  private static class HostPlugin implements Plugin {
    private final PluginInformation myInformation = new PluginInformation();
    private String myKey;
    private String myName;

    @Override
    public String getKey() {
      return myKey;
    }

    @Override
    public String getName() {
      return myName;
    }

    @Override
    public PluginInformation getPluginInformation() {
      return myInformation;
    }

    /**
     * This is always ENABLED in this stub, unlike a plug-in in the host, whose state follows
     * installing, enabling and disabling.
     */
    @Override
    public PluginState getPluginState() {
      return PluginState.ENABLED;
    }

    /**
     * This is the single class loader of the whole process, unlike the host, where each OSGi
     * plug-in loads its classes through its own bundle class loader.
     */
    @Override
    public ClassLoader getClassLoader() {
      return PluginHost.class.getClassLoader();
    }
  }
}
