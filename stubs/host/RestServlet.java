// Stand-in for the host's REST plug-in module: Jersey over a rest module's packages, resources created by constructor injection.
package host;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
import com.atlassian.plugins.rest.common.interceptor.MethodInvocation;
import com.atlassian.plugins.rest.common.interceptor.ResourceInterceptor;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.sun.jersey.api.container.ContainerException;
import com.sun.jersey.api.container.MappableContainerException;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCInstantiatedComponentProvider;
import com.sun.jersey.spi.container.ResourceFilterFactory;
import com.sun.jersey.spi.container.ResourceMethodDispatchAdapter;
import com.sun.jersey.spi.container.ResourceMethodDispatchProvider;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import com.sun.jersey.spi.dispatch.RequestDispatcher;
import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.*;

import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

public class RestServlet extends ServletContainer {
  private final PluginHost myHost;
  /** Created by the host; Jersey creates its own classes. */
  private final Set<Class<?>> myClasses;

  public RestServlet(PluginHost host, String... packages) {
    this(host, resourceClasses(packages));
  }

  private RestServlet(PluginHost host, Set<Class<?>> classes) {
    super(config(host, classes));
    myHost = host;
    myClasses = classes;
  }

  private static ResourceConfig config(PluginHost host, Set<Class<?>> classes) {
    ResourceConfig config = new DefaultResourceConfig(classes);
    config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
    config.getSingletons().add(new JacksonJaxbJsonProvider());
    config.getSingletons().add(new InterceptorAdapter(host));
    // the host applies the resource filter factories that it finds among the providers
    for (Class<?> c : config.getProviderClasses()) {
      if (ResourceFilterFactory.class.isAssignableFrom(c)) config.getResourceFilterFactories().add(c);
    }
    return config;
  }

  /**
   * The root resource and provider classes of the packages. Found with Spring's scanner: the one of
   * Jersey 1 cannot read Java 11 class files.
   */
  public static Set<Class<?>> resourceClasses(String... packages) {
    ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
    scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
    scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
    Set<Class<?>> r = new LinkedHashSet<>();
    for (String p : packages) {
      for (BeanDefinition definition : scanner.findCandidateComponents(p)) {
        r.add(ClassUtils.resolveClassName(definition.getBeanClassName(), RestServlet.class.getClassLoader()));
      }
    }
    return r;
  }

  @Override
  protected void initiate(ResourceConfig config, WebApplication application) {
    application.initiate(config, new IoCComponentProviderFactory() {
      @Override
      public IoCComponentProvider getComponentProvider(Class<?> c) {
        if (!myClasses.contains(c)) return null;
        return new IoCInstantiatedComponentProvider() {
          @Override
          public Object getInstance() {
            return myHost.create(c);
          }

          @Override
          public Object getInjectableInstance(Object o) {
            return o;
          }
        };
      }

      @Override
      public IoCComponentProvider getComponentProvider(ComponentContext cc, Class<?> c) {
        return getComponentProvider(c);
      }
    });
  }

  /**
   * Answers 401 to an anonymous call of a method that neither it nor its class allows anonymously; else calls the
   * interceptors of the {@link InterceptorChain} on the method, its class or its package around the method.
   */
  private static class InterceptorAdapter implements ResourceMethodDispatchAdapter {
    private final PluginHost myHost;

    InterceptorAdapter(PluginHost host) {
      myHost = host;
    }

    @Override
    public ResourceMethodDispatchProvider adapt(ResourceMethodDispatchProvider provider) {
      return method -> {
        RequestDispatcher dispatcher = provider.create(method);
        if (dispatcher == null) return null;
        InterceptorChain chain = findChain(method);
        List<ResourceInterceptor> interceptors = new ArrayList<>();
        if (chain != null) for (Class<? extends ResourceInterceptor> c : chain.value()) interceptors.add(myHost.create(c));
        boolean anonymousAllowed = method.isAnnotationPresent(AnonymousAllowed.class)
          || method.getResource().getResourceClass().isAnnotationPresent(AnonymousAllowed.class);
        return (resource, context) -> {
          // like the host: a method not marked for anonymous use needs a logged-in user
          if (!anonymousAllowed && ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser() == null) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
          }
          try {
            invoke(interceptors, 0, dispatcher, resource, context);
          } catch (InvocationTargetException e) {
            throw new MappableContainerException(e.getCause());
          } catch (IllegalAccessException e) {
            throw new ContainerException(e);
          }
        };
      };
    }

    private static InterceptorChain findChain(AbstractResourceMethod method) {
      Class<?> resource = method.getResource().getResourceClass();
      InterceptorChain chain = method.getAnnotation(InterceptorChain.class);
      if (chain == null) chain = resource.getAnnotation(InterceptorChain.class);
      if (chain == null && resource.getPackage() != null) chain = resource.getPackage().getAnnotation(InterceptorChain.class);
      return chain;
    }

    private static void invoke(List<ResourceInterceptor> interceptors, int i, RequestDispatcher dispatcher, Object resource,
      HttpContext context) throws IllegalAccessException, InvocationTargetException
    {
      if (i == interceptors.size()) {
        try {
          dispatcher.dispatch(resource, context);
        } catch (MappableContainerException e) {
          throw new InvocationTargetException(e.getCause());
        }
        return;
      }
      interceptors.get(i).intercept(new MethodInvocation() {
        @Override
        public HttpContext getHttpContext() {
          return context;
        }

        @Override
        public void invoke() throws IllegalAccessException, InvocationTargetException {
          InterceptorAdapter.invoke(interceptors, i + 1, dispatcher, resource, context);
        }
      });
    }
  }
}
