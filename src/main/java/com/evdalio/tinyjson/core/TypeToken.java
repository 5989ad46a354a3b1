/*
 * Holds a java.lang.reflect.Type, taken either from the type argument of an anonymous subclass or
 * passed to get, and derives its erased class once at construction. Equality, hashing and toString
 * use only the Type, so tokens built in either way match whenever their Types are equal, which is
 * what lets them key a map.
 */
package com.evdalio.tinyjson.core;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

/**
 * A Java type, also a generic one: new TypeToken&lt;List&lt;Foo&gt;&gt;() {}. Equal types make
 * equal tokens, so tokens can key the adapter cache.
 */
public class TypeToken<T> {

  /**
   * The full generic type, such as List<Foo>; the only field that equals and hashCode read.
   */
  private final Type type;
  /**
   * The erasure of type, computed by rawTypeOf; for List<Foo> it is List.class.
   */
  private final Class<? super T> rawType;

  @SuppressWarnings("unchecked")
  protected TypeToken() {
    // For new TypeToken<List<Foo>>() {} this is TypeToken<List<Foo>>, whose first actual argument
    // is List<Foo>.
    Type superclass = getClass().getGenericSuperclass();
    // A raw anonymous subclass, new TypeToken() {}, has a plain Class as superclass and no
    // argument to read, so it is rejected.
    if (!(superclass instanceof ParameterizedType)) {
      throw new RuntimeException("Missing type parameter.");
    }
    this.type = ((ParameterizedType) superclass).getActualTypeArguments()[0];
    this.rawType = (Class<? super T>) rawTypeOf(type);
  }

  @SuppressWarnings("unchecked")
  private TypeToken(Type type) {
    this.type = type;
    this.rawType = (Class<? super T>) rawTypeOf(type);
  }

  /**
   * Builds a token from a Type known only at run time, where no anonymous subclass can be written.
   */
  public static TypeToken<?> get(Type type) {
    return new TypeToken<Object>(type);
  }

  public final Type getType() {
    return type;
  }

  public final Class<? super T> getRawType() {
    return rawType;
  }

  /**
   * Erases a Type by recursion, for example List<String>[] to the GenericArrayType branch, whose
   * component erases to List and gives List[].class.
   */
  private static Class<?> rawTypeOf(Type type) {
    if (type instanceof Class<?>) {
      return (Class<?>) type;
    } else if (type instanceof ParameterizedType) {
      return (Class<?>) ((ParameterizedType) type).getRawType();
    } else if (type instanceof GenericArrayType) {
      // Java offers no lookup from a component class to its array class, so an empty array is
      // created only to read its class.
      return java.lang.reflect.Array.newInstance(rawTypeOf(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
    } else if (type instanceof WildcardType) {
      // A wildcard erases to its first upper bound; ? super X has Object as upper bound and so
      // gives Object.class.
      return rawTypeOf(((WildcardType) type).getUpperBounds()[0]);
    } else if (type instanceof TypeVariable<?>) {
      // A type variable always erases to Object here, whatever bounds it declares.
      return Object.class;
    }
    // Any other Type implementation cannot be erased and fails construction.
    throw new IllegalArgumentException("Unsupported type: " + type);
  }

  @Override
  public final boolean equals(Object o) {
    // Tokens built through get and through a subclass compare equal whenever their Types are
    // equal.
    return o instanceof TypeToken<?> && type.equals(((TypeToken<?>) o).type);
  }

  @Override
  public final int hashCode() {
    return type.hashCode();
  }

  @Override
  public final String toString() {
    return type.toString();
  }
}
