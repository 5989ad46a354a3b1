/*
 * Starts the download service, queues a request whose destination is a file under the app's
 * external files directory, and waits until the request reports success. It then checks the
 * manager's path lookup for that URL and title, and compares the file's bytes with those the test
 * server serves at the same path. server() must run first, because it starts the server, sets the
 * "dorrotix.api" property and puts the device on Wi-Fi.
 */
package com.cy.downloader.providers.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.cy.downloader.providers.DownloadManager;
import com.dorrotix.mobile.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	private static final String PATH = "/files/video/course1.mp4";

	@Test
	public void fetchesTheQueuedFileToItsDestination() throws Exception {
		String base = AppTestSupport.server().baseUrl();
		Application app = RuntimeEnvironment.getApplication();
		// The service is created before anything is queued, so it exists when the request arrives.
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
		DownloadManager manager = new DownloadManager(app.getContentResolver(), app.getPackageName());
		File dest = new File(app.getExternalFilesDir(null), "video/7/第一章");
		// The request names a host other than the server's base URL, yet its bytes are compared
		// with the server's file at the same path.
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://api.lessons.example" + PATH));
		request.setDestinationUri(Uri.parse("file://" + dest.getPath()));

		manager.enqueue(request);
		assertTrue(manager.isAlreayInQueue(request));
		// waitFor idles the main looper every 20 ms and gives up after 10 s, returning false.
		assertTrue(AppTestSupport.waitFor(() -> request.getStatus() == DownloadManager.STATUS_SUCCESSFUL, 10000));

		assertEquals(dest.getPath(), manager.getVideoLocalPath(Uri.parse("http://api.lessons.example" + PATH), "第一章"));
		// The expected bytes are fetched straight from the server, so the test needs no copy of
		// the file.
		assertArrayEquals(read(new URL(base + PATH).openStream()), Files.readAllBytes(dest.toPath()));
		service.destroy();
	}

	/**
	 * Reads the stream to its end in 8 KB chunks, then closes it.
	 */
	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
