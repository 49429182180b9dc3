// Stand-in for the plug-in framework: marks a method that receives plug-in events of its parameter's type.
package com.atlassian.plugin.event;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface PluginEventListener {
}
