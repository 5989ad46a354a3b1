package com.dorrotix.mobile.homepage.adapter;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.cy.volley.toolbox.ImageLoader;
import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.live.model.LiveListResponseModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PicksListAdapterTest {

	/** A row recycled while its cover loads keeps the cover of the goods it now shows. */
	@Test
	public void aLateCoverStaysOffARecycledRow() throws Exception {
		String files = AppTestSupport.server().baseUrl() + "/files/img/";
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PicksListAdapter adapter = new PicksListAdapter(activity, activity, new LiveListResponseModel(new JSONObject(
				"{\"body\":{\"list\":[{\"goodsId\":1,\"goodsIcon\":\"" + files + "picks-late.png\"},"
				+ "{\"goodsId\":2,\"goodsIcon\":\"" + files + "picks-shown.png\"}]}}")).body.list);
		Bitmap shown = load(files + "picks-shown.png");
		ListView parent = new ListView(activity);
		View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
		load(files + "picks-late.png"); // answered together with the first bind's request, if that is still on
		assertSame(shown, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.cover)).getDrawable()).getBitmap());
	}

	/** Loads a picture through the app's image loader and returns it once it has arrived. */
	static Bitmap load(String url) {
		final Bitmap[] got = new Bitmap[1];
		VolleyManager.getInstance().getImageLoader().get(url, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				got[0] = response.getBitmap();
			}

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		// the loader hands answers over 100 ms after they arrive, so the looper's clock moves on too
		assertTrue(AppTestSupport.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return got[0] != null;
		}, 5000));
		return got[0];
	}
}
