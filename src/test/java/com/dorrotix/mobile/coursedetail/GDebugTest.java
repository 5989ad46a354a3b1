package com.dorrotix.mobile.coursedetail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import com.cy.blur.JavaBlurProcess;
import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.VolleyManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GDebugTest {
	@Test
	public void debug() throws Exception {
		String base = AppTestSupport.server().baseUrl();
		Bitmap b = BitmapFactory.decodeStream(new java.net.URL(base + "/files/img/course-1-320x200.png").openStream());
		System.out.println("GDEBUG decoded " + b + " " + (b == null ? "" : b.getWidth() + "x" + b.getHeight()));
		try {
			Bitmap r = new JavaBlurProcess().blur(b, 8, 4);
			System.out.println("GDEBUG blurred " + r.getWidth() + "x" + r.getHeight());
		} catch (Throwable t) { t.printStackTrace(System.out); }
		final Object[] got = new Object[1];
		VolleyManager.getInstance().getImageLoader().get(base + "/files/img/course-1-320x200.png", new com.cy.volley.toolbox.ImageLoader.ImageListener() {
			public void onResponse(com.cy.volley.toolbox.ImageLoader.ImageContainer c, boolean imm) { System.out.println("GDEBUG resp " + imm + " " + c.getBitmap()); if (c.getBitmap()!=null) got[0]=c.getBitmap(); }
			public void onErrorResponse(com.android.volley.VolleyError e) { System.out.println("GDEBUG err " + e); got[0]=e; }
		});
		AppTestSupport.waitFor(() -> got[0] != null, 15000);
		System.out.println("GDEBUG got " + got[0]);
		CourseDetailActivity a = CourseDetailActivityTest.open(1).get();
		ImageView cover = (ImageView) a.findViewById(R.id.cover_image);
		AppTestSupport.waitFor(() -> false, 5000);
		System.out.println("GDEBUG cover " + cover.getDrawable());
	}
}
