/*
 * Reads JSON into Java objects by picking a TypeAdapter for each TypeToken from three factories
 * tried in order: plain values, collections, then reflective objects. getAdapter caches each
 * adapter it creates in mAdapterCache, inherited from JsonContext. Collection and object adapters
 * call getAdapter for element and field types only while reading, so nested and self-referring
 * types resolve on demand rather than while adapters are built. The adapters here only read from a
 * JsonReader; none writes JSON.
 */
package com.evdalio.tinyjson.core;

import com.evdalio.tinyjson.annotation.Expose;
import com.evdalio.tinyjson.annotation.SerializedName;
import com.evdalio.tinyjson.internal.ObjectConstructor;
import com.evdalio.tinyjson.internal.TypeAdapter;
import com.evdalio.tinyjson.internal.TypeAdapterFactory;
import com.evdalio.tinyjson.utils.Excluder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The JsonContext the app uses: strings, numbers and booleans, lists of anything it reads, and
 * objects whose @Expose fields are filled from the JSON names (@SerializedName where given).
 * Unknown names and fields the Excluder excludes are skipped.
 */
public class JsonFacade extends JsonContext {

  private final Excluder mExcluder = new Excluder();
  /**
   * Order matters, because the first non-null adapter wins. Values come before the reflective
   * factory, which accepts any concrete non-array class, String included.
   */
  private final List<TypeAdapterFactory> mFactories = new ArrayList<TypeAdapterFactory>();

  public JsonFacade() {
    mFactories.add(new ValueAdapterFactory());
    mFactories.add(new CollectionAdapterFactory());
    mFactories.add(new ReflectiveAdapterFactory());
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> TypeAdapter<T> getAdapter(TypeToken<T> type) {
    // Cached by TypeToken, so each type's factory work, including the reflection over its fields,
    // happens once.
    TypeAdapter<?> cached = mAdapterCache.get(type);
    if (cached != null) {
      return (TypeAdapter<T>) cached;
    }
    for (TypeAdapterFactory factory : mFactories) {
      TypeAdapter<T> adapter = factory.create(type);
      if (adapter != null) {
        mAdapterCache.put(type, adapter);
        return adapter;
      }
    }
    // Reached for interfaces that are not collections, for arrays, and for Object itself.
    throw new IllegalArgumentException("tinyjson cannot read " + type);
  }

  /**
   * Finds the declared no-arg constructor once and makes it accessible even when private. A
   * missing constructor fails when the adapter is created; an exception thrown by the constructor
   * surfaces at read time as a RuntimeException.
   */
  private static <T> ObjectConstructor<T> newConstructor(Class<? super T> rawType) {
    try {
      final Constructor<? super T> constructor = rawType.getDeclaredConstructor();
      constructor.setAccessible(true);
      return new ObjectConstructor<T>() {
        @SuppressWarnings("unchecked")
        @Override
        public T construct() {
          try {
            return (T) constructor.newInstance();
          } catch (Exception e) {
            throw new RuntimeException("Failed to invoke " + constructor, e);
          }
        }
      };
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException(rawType + " needs a no-args constructor", e);
    }
  }

  /** String, boxed and primitive numbers and booleans. */
  private static class ValueAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(TypeToken<T> type) {
      final Class<?> raw = type.getRawType();
      // Boxed and primitive classes are both accepted, because field types bring primitives.
      if (raw != String.class && raw != Integer.class && raw != int.class && raw != Long.class
          && raw != long.class && raw != Double.class && raw != double.class && raw != Float.class
          && raw != float.class && raw != Boolean.class && raw != boolean.class) {
        return null;
      }
      return (TypeAdapter<T>) new TypeAdapter<Object>() {
        @Override
        public Object read(JsonReader in) throws IOException {
          // JSON null gives null. For fields, the reflective adapter skips nulls before this
          // point, so primitive fields keep their defaults.
          if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
          }
          if (raw == String.class) {
            // A JSON boolean read as a String becomes "true" or "false". nextString also returns a
            // number token as its text.
            return in.peek() == JsonToken.BOOLEAN ? Boolean.toString(in.nextBoolean()) : in.nextString();
          } else if (raw == Integer.class || raw == int.class) {
            // JsonReader's nextInt and nextLong also accept numeric strings such as "12". A value
            // with a fraction, or one out of range, throws NumberFormatException.
            return in.nextInt();
          } else if (raw == Long.class || raw == long.class) {
            return in.nextLong();
          } else if (raw == Double.class || raw == double.class) {
            return in.nextDouble();
          } else if (raw == Float.class || raw == float.class) {
            // Read as double and narrowed, so 0.1 becomes the nearest float.
            return (float) in.nextDouble();
          }
          // Only boolean types reach here. The string "true", in any case, gives true, and any
          // other string, such as "1", gives false.
          return in.peek() == JsonToken.STRING ? Boolean.parseBoolean(in.nextString()) : in.nextBoolean();
        }
      };
    }
  }

  /** Lists and other collections, built as ArrayList. */
  private class CollectionAdapterFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(TypeToken<T> type) {
      Class<? super T> raw = type.getRawType();
      if (!Collection.class.isAssignableFrom(raw)) {
        return null;
      }
      // A raw collection type has no element argument, so Object is used. getAdapter rejects
      // Object on the first non-null read, even of an empty array.
      Type elementType = type.getType() instanceof ParameterizedType
          ? ((ParameterizedType) type.getType()).getActualTypeArguments()[0] : Object.class;
      final TypeToken<?> elementToken = TypeToken.get(elementType);
      // Interface types such as List or Collection get an ArrayList. Concrete classes use their
      // own no-arg constructor.
      final ObjectConstructor<T> constructor = raw.isInterface()
          ? new ObjectConstructor<T>() {
              @SuppressWarnings("unchecked")
              @Override
              public T construct() {
                return (T) new ArrayList<Object>();
              }
            }
          : JsonFacade.<T>newConstructor(raw);
      return new TypeAdapter<T>() {
        @SuppressWarnings("unchecked")
        @Override
        public T read(JsonReader in) throws IOException {
          if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
          }
          T collection = constructor.construct();
          // Looked up per read rather than when the adapter is created, so creating the factory
          // never recurses into element types.
          TypeAdapter<?> elementAdapter = getAdapter(elementToken);
          in.beginArray();
          while (in.hasNext()) {
            ((Collection<Object>) collection).add(elementAdapter.read(in));
          }
          in.endArray();
          return collection;
        }
      };
    }
  }

  /** Objects: the @Expose fields of the class and its superclasses that the Excluder keeps. */
  private class ReflectiveAdapterFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(TypeToken<T> type) {
      Class<? super T> raw = type.getRawType();
      // Leaves primitives, arrays, interfaces and Object to fall through to the error in
      // getAdapter.
      if (raw.isPrimitive() || raw.isArray() || raw.isInterface() || raw == Object.class) {
        return null;
      }
      final ObjectConstructor<T> constructor = newConstructor(raw);
      final Map<String, Field> fields = new LinkedHashMap<String, Field>();
      // Walks up to, but not including, Object. Subclass fields are visited first, so when two
      // fields share a JSON name, the superclass field replaces the subclass field in the map.
      for (Class<?> c = raw; c != null && c != Object.class; c = c.getSuperclass()) {
        for (Field field : c.getDeclaredFields()) {
          // Leaves out fields the Excluder excludes and @Expose fields whose deserialize is false.
          if (mExcluder.excludeField(field) || !field.getAnnotation(Expose.class).deserialize()) {
            continue;
          }
          SerializedName name = field.getAnnotation(SerializedName.class);
          field.setAccessible(true);
          // The JSON key is the @SerializedName value when present, otherwise the Java field name.
          fields.put(name != null ? name.value() : field.getName(), field);
        }
      }
      return new TypeAdapter<T>() {
        @Override
        public T read(JsonReader in) throws IOException {
          if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
          }
          T instance = constructor.construct();
          in.beginObject();
          while (in.hasNext()) {
            // Unknown keys and explicit nulls are skipped, so their fields keep the values the
            // constructor gave them.
            Field field = fields.get(in.nextName());
            if (field == null || in.peek() == JsonToken.NULL) {
              in.skipValue();
              continue;
            }
            // Uses the field's generic type, such as List<Item>, so the collection factory knows
            // the element type.
            Object value = getAdapter(TypeToken.get(field.getGenericType())).read(in);
            try {
              field.set(instance, value);
            } catch (IllegalAccessException e) {
              // Fields were made accessible when the adapter was built, so this is not expected.
              throw new AssertionError(e);
            }
          }
          in.endObject();
          return instance;
        }
      };
    }
  }
}
