package com.evdalio.tinyjson.internal;

import com.evdalio.tinyjson.core.TypeToken;

/**
 * Factory for {@link TypeAdapter} instances.
 *
 */
public interface TypeAdapterFactory {

  /**
   * 返回一个适配器
   *
   * @param type the Java type to create a converter for.
   * @param <T> the common base type of values converted by the converter.
   */
  public <T> TypeAdapter<T> create(TypeToken<T> type);
}
