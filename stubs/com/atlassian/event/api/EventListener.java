// Stand-in for the Atlassian event library: marks a method that receives published events of its parameter's type.
package com.atlassian.event.api;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface EventListener {
}
