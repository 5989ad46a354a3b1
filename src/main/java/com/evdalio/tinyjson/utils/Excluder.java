/*
 * Decides which fields are left out of JSON binding: transient or static fields, and any field
 * lacking Expose.
 */
package com.evdalio.tinyjson.utils;

import com.evdalio.tinyjson.annotation.Expose;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class Excluder {

  private int modifiers = Modifier.TRANSIENT | Modifier.STATIC;

  /**
   * For example, a private field with Expose is kept, a static field with Expose is dropped, and a
   * plain field without Expose is dropped.
   */
  public boolean excludeField(Field field) {
    // only include field which is annotation by Expose
    return ((modifiers & field.getModifiers()) != 0) || field.getAnnotation(Expose.class) == null;
  }

}
