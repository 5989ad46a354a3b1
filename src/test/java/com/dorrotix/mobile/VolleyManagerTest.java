package com.dorrotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.VolleyError;
import com.cy.volley.toolbox.JsonObjectRequest;
import com.dorrotix.mobile.utils.NetworkUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VolleyManagerTest {

	private static final String URL = "http://api.store.example/course/type.json?page=";
	private String mApi;

	@Before
	public void setUp() {
		mApi = AppTestSupport.server().baseUrl();
	}

	@After
	public void tearDown() {
		System.setProperty("dorrotix.api", mApi);
		AppTestSupport.setNetwork(android.net.ConnectivityManager.TYPE_WIFI);
	}

	@Test
	public void offlineStoredPagesAreDeliveredWithoutTheNetwork() {
		Object[] page0 = send(0);
		Object[] page5 = send(5);
		assertTrue(page0[0] instanceof JSONObject && page5[0] instanceof JSONObject);

		// nobody answers now: only a stored page can come back
		System.setProperty("dorrotix.api", "http://127.0.0.1:1");
		AppTestSupport.offline();
		Object[] cached0 = send(0);
		Object[] cached5 = send(5);

		assertEquals(page0[0].toString(), cached0[0].toString());
		// pages from 5 on are never stored
		assertTrue(cached5[0] instanceof VolleyError);
	}

	/** A picture not in the disk cache is downloaded, into a folder that doesn't exist yet. */
	@Test
	public void aPictureMissingFromTheCacheIsDownloadedIntoANewFolder() throws Exception {
		VolleyManager.getInstance().getImageLoader();
		File target = new File(Files.createTempDirectory("copy").toFile(), "new/goods-1.png");
		assertTrue(VolleyManager.getInstance().copyImageFromDiskCache(mApi + "/files/img/goods-1.png", target));
		assertTrue(target.length() > 0);
	}

	/** Sends a GET of the page as the app does; returns its JSONObject or VolleyError. */
	private Object[] send(int page) {
		boolean useCacheData = !NetworkUtils.isNetworkConnected(RuntimeEnvironment.getApplication());
		final Object[] result = new Object[1];
		JsonObjectRequest request = new JsonObjectRequest(URL + page, null,
				response -> result[0] = response, error -> result[0] = error);
		VolleyManager.getInstance().addJsonObjectRequest(request, page, useCacheData);
		assertTrue(AppTestSupport.waitFor(() -> result[0] != null, 10000));
		return result;
	}
}
