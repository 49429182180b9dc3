package com.almworks.structure.commons.rest;

import java.lang.annotation.*;

/**
 * Only Jira administrators may call the resource; {@link StructureRestInterceptor} enforces it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Documented
public @interface AdminRequired {
}
