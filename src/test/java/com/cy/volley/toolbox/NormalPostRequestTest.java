/*
 * Builds two form POST requests from one parameter map, changing the name between them. It checks
 * the first request's UTF-8 form body and content type, and that the two requests, differing only
 * in parameters, get different cache keys.
 */
package com.cy.volley.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NormalPostRequestTest {

	@Test
	public void postsUtf8FormWithoutNullValuesAndKeysCacheByParams() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", "王 五");
		// A null value must be left out; the expected body holds only the name.
		params.put("none", null);
		NormalPostRequest wang = new NormalPostRequest("http://api.shop.example/a.json", null, null, params);
		// The map is changed after the first request was built, and the first body must still show
		// the first name.
		params.put("name", "李");
		NormalPostRequest li = new NormalPostRequest("http://api.shop.example/a.json", null, null, params);

		// The space becomes "+", the other characters become percent escapes of their UTF-8 bytes,
		// and each pair ends with "&".
		assertEquals("name=%E7%8E%8B+%E4%BA%94&", new String(wang.getBody(), "UTF-8"));
		assertEquals("application/x-www-form-urlencoded; charset=UTF-8", wang.getBodyContentType());
		assertNotEquals(wang.getCacheKey(), li.getCacheKey());
	}
}
