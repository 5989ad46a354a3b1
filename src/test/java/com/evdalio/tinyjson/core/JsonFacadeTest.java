/*
 * Checks that the adapter JsonFacade builds for an annotated type reads a JSON object into that
 * type. It must follow the serialized names, keep only exposed fields, convert values and recurse
 * into nested objects and lists. One JSON string covers all cases, and each field is asserted
 * afterwards.
 */
package com.evdalio.tinyjson.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evdalio.tinyjson.annotation.Expose;
import com.evdalio.tinyjson.annotation.SerializedName;
import com.google.gson.stream.JsonReader;

import org.junit.Test;

import java.io.StringReader;
import java.util.List;

public class JsonFacadeTest {

  static class Course {
    /**
     * Filled from course_name; the later plain "name" key must not overwrite it.
     */
    @Expose @SerializedName("course_name") String name;
    /**
     * The JSON gives price as the string "12", which must still read as the int 12.
     */
    @Expose int price;
    @Expose Teacher teacher;
    @Expose List<Chapter> chapters;
    String notExposed;
    @Expose transient String temp;
    @Expose(deserialize = false) String writeOnly;
  }

  static class Teacher {
    @Expose String name;
  }

  static class Chapter {
    @Expose String title;
    @Expose List<Integer> marks;
  }

  @Test
  public void readsNestedObjectsAndListsAndSkipsExcludedFields() throws Exception {
    // The unknown "extra" object and its nested array must be skipped whole; the null marks must
    // give a null list, not an empty one.
    String json = "{\"course_name\":\"英语\",\"name\":\"ignored\",\"price\":\"12\",\"extra\":{\"a\":[1]},"
        + "\"teacher\":{\"name\":\"王老师\"},\"chapters\":[{\"title\":\"一\",\"marks\":[1,2]},{\"title\":\"二\",\"marks\":null}],"
        + "\"notExposed\":\"x\",\"temp\":\"x\",\"writeOnly\":\"x\"}";

    // The anonymous TypeToken subclass captures Course as the generic type the adapter is built
    // for.
    Course c = new JsonFacade().getAdapter(new TypeToken<Course>() {}).read(new JsonReader(new StringReader(json)));

    assertEquals("英语", c.name);
    assertEquals(12, c.price);
    assertEquals("王老师", c.teacher.name);
    assertEquals(2, c.chapters.size());
    assertEquals("二", c.chapters.get(1).title);
    assertEquals(Integer.valueOf(2), c.chapters.get(0).marks.get(1));
    assertNull(c.chapters.get(1).marks);
    assertNull(c.notExposed);
    assertNull(c.temp);
    assertNull(c.writeOnly);
  }
}
