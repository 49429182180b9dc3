/*
 * Marker annotation for types, kept at runtime so reflection can read it; it has no members.
 */
package com.almworks.jira.structure.extension.generator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConsumesNewItems {
}
