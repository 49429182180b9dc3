// Stand-in for the shared application layer (SAL): marks actions and resources that need a recent password confirmation.
package com.atlassian.sal.api.websudo;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Documented
public @interface WebSudoRequired {
}
