// Stand-in for the host's Velocity support: marks a method whose result is HTML and is not escaped by the view.
package com.atlassian.velocity.htmlsafe;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface HtmlSafe {
}
