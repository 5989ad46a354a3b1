/*
 * Checks row recycling in BrandsListAdapter, where each row holds an array of two brands and the
 * second is null on a short last row. A row built for the full first pair is handed back as the
 * convert view for the second row. Its right half must then be blanked rather than keep brand 2's
 * name and logo.
 */
package com.dorrotix.mobile.brands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.brands.adapter.BrandsListAdapter;
import com.dorrotix.mobile.brands.model.BrandsListResponseModel.Brand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrandsListAdapterTest {

	/**
	 * The logo path sits under the test server's image folder, so brand 7 would get "brand-7.png",
	 * and the name gets the id appended.
	 */
	private static Brand brand(int id, String files) {
		Brand b = new Brand();
		b.brandId = id;
		b.brandName = "品牌" + id;
		b.brandLogo = files + "brand-" + id + ".png";
		return b;
	}

	/** A two-brand row recycled for the last row, which holds one brand, shows no right brand. */
	@Test
	public void aRecycledRowForOneBrandEmptiesItsRightHalf() throws Exception {
		String files = AppTestSupport.server().baseUrl() + "/files/img/";
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<Brand[]> rows = new ArrayList<Brand[]>();
		rows.add(new Brand[] { brand(1, files), brand(2, files) });
		rows.add(new Brand[] { brand(3, files), null });
		BrandsListAdapter adapter = new BrandsListAdapter(null, activity, activity, rows);
		ListView parent = new ListView(activity);
		// The inner call makes the two-brand view that the outer call reuses for the one-brand
		// row.
		View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
		assertEquals("品牌3", ((TextView) row.findViewById(R.id.left_name)).getText().toString());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.right_name).getVisibility());
		assertNull(((ImageView) row.findViewById(R.id.right_cover)).getDrawable());
	}
}
