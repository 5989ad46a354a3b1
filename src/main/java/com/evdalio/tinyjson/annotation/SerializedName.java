/*
 * Runtime field annotation that carries a JSON name in value, which has no default and must always
 * be given.
 */
package com.evdalio.tinyjson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SerializedName {

  String value();

}
