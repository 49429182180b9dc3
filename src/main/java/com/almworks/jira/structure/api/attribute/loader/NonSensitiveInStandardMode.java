package com.almworks.jira.structure.api.attribute.loader;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a value class whose values disclose nothing of the items they are calculated from, so that
 * in the standard sensitivity mode they are shown even where some of those items are hidden.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NonSensitiveInStandardMode {
}
