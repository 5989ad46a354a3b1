package com.evdalio.tinyjson.internal;

/**
 * Creates a T each time construct is called, for use in deserialization.
 */
public interface ObjectConstructor<T> {
  public T construct();
}
