/*
 * Runtime field marker: Excluder drops any field without it. deserialize defaults to true.
 */
package com.evdalio.tinyjson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Expose {

  boolean deserialize() default true;

}
