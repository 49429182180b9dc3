// Stand-in for the REST plug-in module: marks resources that may be called without a logged-in user.
package com.atlassian.plugins.rest.common.security;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Documented
public @interface AnonymousAllowed {
}
