// Stand-in for the REST plug-in module: the interceptors around the resource methods of a package, class or method.
package com.atlassian.plugins.rest.common.interceptor;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PACKAGE, ElementType.TYPE, ElementType.METHOD})
@Documented
public @interface InterceptorChain {
  Class<? extends ResourceInterceptor>[] value();
}
