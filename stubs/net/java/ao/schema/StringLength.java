// Stand-in for the part of ActiveObjects that version 0.8.2 lacks: the maximum length of a string column.
package net.java.ao.schema;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface StringLength {
  /** A text column without a length limit. */
  int UNLIMITED = -1;

  int value();
}
