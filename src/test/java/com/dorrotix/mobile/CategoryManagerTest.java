/*
 * Resets the manager's singleton, as at a new app start, and checks that it begins with one entry.
 * It then waits for the server's categories to arrive, and checks that a second fresh instance
 * built offline still resolves a key from the list saved by the first.
 */
package com.dorrotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CategoryManagerTest {

	@Test
	public void fillsTheCategoriesFromTheServerAndKeepsThemForTheNextStart() throws Exception {
		AppTestSupport.server();
		CategoryManager manager = newInstance();
		// Before the server answers, the list holds only its one default entry.
		assertEquals(1, manager.getGoodsTypeSize());

		assertTrue(AppTestSupport.waitFor(() -> manager.getGoodsTypeSize() > 1, 10000));
		assertEquals("全部品类", manager.getAllTypeNames().get(0));
		assertEquals("箱包", manager.getTypeNameByKey("1"));

		// the next start is offline: the saved list stands
		AppTestSupport.offline();
		assertEquals("箱包", newInstance().getTypeNameByKey("1"));
	}

	/** As at a new start of the app. */
	private static CategoryManager newInstance() throws Exception {
		// Clearing the private static sTypeManager makes getInstance build a new manager, rather
		// than returning the one already filled.
		Field instance = CategoryManager.class.getDeclaredField("sTypeManager");
		instance.setAccessible(true);
		instance.set(null, null);
		return CategoryManager.getInstance(RuntimeEnvironment.getApplication());
	}
}
