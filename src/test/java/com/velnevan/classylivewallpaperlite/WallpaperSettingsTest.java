/*
 * Opens the settings activity with Robolectric, works its preferences the way a user would, and
 * then reads the shared preferences file the wallpaper reads. A change can post work to the main
 * looper, so each test idles the looper before it checks anything. The tests cover the preset
 * list, copying a chosen preset into separate keys, the random-settings button, the speed-mode
 * checkbox, and the rotating and gyro light options that exclude each other. Three of the tests
 * expect the screen to close with a toast.
 */
package com.velnevan.classylivewallpaperlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen, opened as the wallpaper picker opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {
	private WallpaperSettings settings;
	private SharedPreferences sp;

	@Before
	public void open() {
		// setup() runs create, start and resume, so the preference screen is built before any test
		// runs.
		settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		sp = settings.getSharedPreferences("classylivewallpaperlite", Context.MODE_PRIVATE);
	}

	private static void idle() {
		// Runs every task queued on the main looper, so the listeners have acted before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertClosedWith(String toast) {
		// Both must hold: the screen reports the change in a toast and closes itself.
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void presetListShowsEveryPresetByName() {
		ListPreference lp = (ListPreference) settings.findPreference("preset");
		assertEquals(10, lp.getEntries().length);
		assertEquals("Carbon fiber", lp.getEntries()[0]);
		assertEquals("Crop circles", lp.getEntries()[3]);
		assertEquals("0", lp.getEntryValues()[0]);
		assertEquals("9", lp.getEntryValues()[9]);
	}

	@Test
	public void choosingAPresetCopiesItIntoThePreferences() {
		((ListPreference) settings.findPreference("preset")).setValue("3");
		idle();

		// Choosing a preset also marks the first start as done.
		assertFalse(sp.getBoolean("first_time", true));
		assertEquals(0xFFC8D8FF, sp.getInt("lightColor", 0));
		assertEquals(5, sp.getInt("lightIntensity", -1));
		assertEquals(7, sp.getInt("lightHeight", -1));
		assertEquals(0xFFFFFFFF, sp.getInt("matColor", 0));
		assertEquals(0xFF080810, sp.getInt("ambientColor", 0));
		assertEquals(1, sp.getInt("tiling", -1));
		assertEquals(2, sp.getInt("shininess", -1));
		assertEquals(R.drawable.crop_circles, sp.getInt("texture_normal", -1));
		assertEquals(R.drawable.crop_circles_diffuse, sp.getInt("texture_diffuse", -1));
		assertClosedWith("Loading new preset");
	}

	@Test
	public void randomPresetButtonWritesValuesInTheirRanges() {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		// The random button is the last row of the list, and clicking that row's view fires it.
		adapter.getView(adapter.getCount() - 1, null, list).performClick();
		idle();

		// Each channel of the random light color must fall in 155 to 254.
		int color = sp.getInt("lightColor", 0);
		for (int channel : new int[] { Color.red(color), Color.green(color), Color.blue(color) })
			assertTrue(channel >= 155 && channel <= 254);
		int intensity = sp.getInt("lightIntensity", -1);
		int height = sp.getInt("lightHeight", -1);
		int shininess = sp.getInt("shininess", -1);
		// The random integers are drawn within inclusive ranges: intensity 5 to 7, height 3 to 7
		// and shininess 3 to 9.
		assertTrue(intensity >= 5 && intensity <= 7);
		assertTrue(height >= 3 && height <= 7);
		assertTrue(shininess >= 3 && shininess <= 9);
		assertClosedWith("Random settings changed");
	}

	@Test
	public void speedModeClosesTheScreen() {
		((CheckBoxPreference) settings.findPreference("speedMode")).setChecked(true);
		idle();

		assertTrue(sp.getBoolean("speedMode", false));
		assertClosedWith("Eco mode changed");
	}

	@Test
	public void rotatingAndGyroLightExcludeEachOther() {
		CheckBoxPreference rotate = (CheckBoxPreference) settings.findPreference("rotateLight");
		CheckBoxPreference gyro = (CheckBoxPreference) settings.findPreference("gyroLight");
		// rotateLight starts out checked.
		assertTrue(rotate.isChecked());

		// Checking one option unchecks the other and stores false for it. The second half of the
		// test checks the same rule in the other direction.
		gyro.setChecked(true);
		idle();
		assertFalse(rotate.isChecked());
		assertFalse(sp.getBoolean("rotateLight", true));

		rotate.setChecked(true);
		idle();
		assertFalse(gyro.isChecked());
		assertFalse(sp.getBoolean("gyroLight", true));
	}
}
