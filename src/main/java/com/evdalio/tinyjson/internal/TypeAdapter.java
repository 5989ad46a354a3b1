package com.evdalio.tinyjson.internal;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * 读取类型
 */
public interface TypeAdapter<T> {

  /**
   * Converts JSON to a Java object.
   *
   * @param in JSON reader
   * @return 根据JSON字符串读取出的Java值
   * @throws IOException 如果发生IO错误
   */
  public T read(JsonReader in) throws IOException;
}
