package com.almworks.structure.commons.db;

import java.lang.annotation.*;

/**
 * Marks an entity that holds the app's own service data rather than user content.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface SystemEntity {
}
