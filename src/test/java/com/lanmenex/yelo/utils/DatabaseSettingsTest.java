/*
 * Checks Database settings on a fresh Robolectric application. Font size and theme mode must read
 * back the values written, the theme update must call its listener, and the stored pager
 * transition index must select the matching page transformer. This class runs directly with
 * RobolectricTestRunner.
 */
package com.lanmenex.yelo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ToxicBakery.viewpager.transforms.CubeOutTransformer;
import com.ToxicBakery.viewpager.transforms.DefaultTransformer;
import com.ToxicBakery.viewpager.transforms.ZoomOutTranformer;
import com.lanmenex.yelo.Yelo;

@RunWith(RobolectricTestRunner.class)
public class DatabaseSettingsTest {

	/**
	 * Each test instance takes the Database of the application Robolectric provides for that test.
	 */
	private final Database db = Database.getInstance(RuntimeEnvironment.getApplication());

	@Test
	public void fontSizeAndThemeModeKeepTheirStoredValues() {
		// MEDIUM is the font size before any write.
		assertEquals(Yelo.FontSize.MEDIUM, db.getFontSize());
		db.updateSettings("fontsize", "" + Yelo.FontSize.LARGE);
		assertEquals(Yelo.FontSize.LARGE, db.getFontSize());

		assertEquals(Yelo.ThemeMode.DAY_MODE, db.getThemeMode());
		final boolean[] told = { false };
		// The listener's call is recorded in a one-element array because the anonymous class
		// cannot assign to a local variable.
		db.updatetheme("thememode", "" + Yelo.ThemeMode.NIGHT_MODE, new Database.UpdateThemeModeListener() {
			public void onUpdateThemeMode() {
				told[0] = true;
			}
		});
		assertTrue(told[0]);
		assertEquals(Yelo.ThemeMode.NIGHT_MODE, db.getThemeMode());
	}

	@Test
	public void pagerTransitionIndexSelectsItsTransformer() {
		assertEquals(0, db.getPagerTransferIndex());
		assertTrue(db.getPagerTransfer() instanceof DefaultTransformer);
		db.setPagerTransfer(5);
		assertEquals(5, db.getPagerTransferIndex());
		assertTrue(db.getPagerTransfer() instanceof CubeOutTransformer);
		db.setPagerTransfer(15);
		assertTrue(db.getPagerTransfer() instanceof ZoomOutTranformer);
		// An index with no transformer of its own, such as 99, gives the default transformer, the
		// same as index 0.
		db.setPagerTransfer(99);
		assertTrue(db.getPagerTransfer() instanceof DefaultTransformer);
	}
}
