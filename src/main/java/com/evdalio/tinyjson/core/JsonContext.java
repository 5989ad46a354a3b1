/*
 * Base for contexts that give out a TypeAdapter per TypeToken. mAdapterCache is synchronized per
 * call, so check-then-put sequences are not atomic.
 */
package com.evdalio.tinyjson.core;

import com.evdalio.tinyjson.internal.TypeAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class JsonContext {
  protected final Map<TypeToken<?>, TypeAdapter<?>> mAdapterCache = 
      Collections.synchronizedMap(new HashMap<TypeToken<?>, TypeAdapter<?>>());

  protected JsonContext() {}

  public abstract <T> TypeAdapter<T> getAdapter(TypeToken<T> type);
}
