// Stand-in for the Atlassian annotations library: marks a type as public API.
package com.atlassian.annotations;

import java.lang.annotation.*;

@Documented
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
public @interface PublicApi {
}
