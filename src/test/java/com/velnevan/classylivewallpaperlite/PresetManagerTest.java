/*
 * Checks PresetManager against the app's presets resource. It tests the count, ids and labels the
 * manager lists, the fields of two presets, and the texture coordinates it rebuilds when the zoom
 * preference changes. The preferences come from the same file the wallpaper uses.
 */
package com.velnevan.classylivewallpaperlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PresetManagerTest {

	@Test
	public void loadPresetsReadsEveryPresetOfThePresetsFile() {
		PresetManager pm = new PresetManager(RuntimeEnvironment.getApplication());
		pm.loadPresets();

		// The ids are the indices 0 to 9 as strings, which are the values the settings list
		// stores.
		assertEquals(10, pm.getNbPreset());
		assertArrayEquals(new CharSequence[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" },
				pm.getListId());
		assertEquals("Carbon fiber", pm.getListLabel()[0]);
		assertEquals("Tire", pm.getListLabel()[9]);

		Preset carbon = pm.getPreset(0);
		assertEquals(R.drawable.carbon_fiber, carbon.tNormal);
		assertEquals(R.drawable.carbon_fiber_diffuse, carbon.tDiffuse);
		assertEquals(0xFFE8F0FF, carbon.lightColor);
		assertEquals(0xFF101010, carbon.ambientColor);
		assertEquals(6, carbon.lightIntensity);
		assertEquals(7, carbon.matShininess);
		assertEquals(2, carbon.getTiling());

		Preset chocolate = pm.getPreset(2);
		assertEquals(R.drawable.chocolate, chocolate.tNormal);
		// Preset 2 gets the default diffuse texture instead of one of its own.
		assertEquals(R.drawable.diffuse_default, chocolate.tDiffuse);
		assertEquals(0xFF5A3520, chocolate.matColor);
		assertEquals(4, chocolate.lightHeight);
	}

	@Test
	public void zoomChangeRebuildsTheTextureCoordinates() {
		SharedPreferences sp = RuntimeEnvironment.getApplication()
				.getSharedPreferences("classylivewallpaperlite", Context.MODE_PRIVATE);
		// first_time is set to false so the manager starts from these stored values rather than a
		// first-start preset. tiling 1 feeds the U value traced below.
		sp.edit().putBoolean("first_time", false).putInt("tiling", 1).commit();
		PresetManager pm = new PresetManager(RuntimeEnvironment.getApplication());
		// Written after construction, so only the call to updatePreferences can pick it up.
		// DEFAULT_ZOOM_VALUE + 7 gives a zoom of 2, as the trace below uses.
		sp.edit().putInt("zoomLevel", Preset.DEFAULT_ZOOM_VALUE + 7).commit();
		pm.updatePreferences(sp);
		// U of the first vertex: (tiling 1 * 2 - 0.5) * zoom 2
		assertEquals(3f, pm.currentParams.triangle_vertices_.get(4), 0f);
	}
}
