/*
 * Shows the wallpaper settings screen backed by the classylivewallpaperlite preferences file and
 * reacts to changes in it. On creation it loads the presets into the "preset" list and adds a
 * footer button that flips a "random" flag. The change listener copies a chosen preset's values
 * into preferences, writes random light values, or keeps the rotate and gyroscope light options
 * from both being on. The preset, speed-mode and random branches then close the screen.
 */
package com.velnevan.classylivewallpaperlite;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class WallpaperSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	PresetManager pm;

	/**
	 * @see android.app.Activity#onCreate
	 * 
	 * @param icicle
	 *            If the activity is being re-initialized after previously being
	 *            shut down, this Bundle contains the data it most recently
	 *            supplied in onSaveInstanceState(Bundle).
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Set before addPreferencesFromResource so the preference widgets read and write the same
		// file that PresetManager opens.
		getPreferenceManager().setSharedPreferencesName("classylivewallpaperlite");
		addPreferencesFromResource(R.xml.settings);

		Button buttonRandom = new Button(this);
		buttonRandom.setText("Generate random preset");
		getListView().addFooterView(buttonRandom);

		pm = new PresetManager(this);
		ListPreference lp = (ListPreference) findPreference("preset");
		// Presets must be loaded before the list entries are filled and before the listener calls
		// getPreset.
		pm.loadPresets();
		lp.setEntries(pm.getListLabel());
		lp.setEntryValues(pm.getListId());
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		buttonRandom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A changed "random" value runs its branch of onSharedPreferenceChanged.
				SharedPreferences sp = getPreferenceManager().getSharedPreferences();
				// Writing the opposite of the stored value makes every press a change.
				sp.edit().putBoolean("random", !sp.getBoolean("random", false)).commit();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate, so the listener is no longer called once the
		// activity is gone.
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("preset")) {
			Log.d("WALLPAPERSETTINGS", "ONSHAREDPREFERENCECHANGED " + key);
			// The value is one of the ids from getListId, so it indexes the list loaded in
			// onCreate.
			int indice_preset = Integer.valueOf(sharedPreferences.getString("preset", "0"));
			Preset selected = pm.getPreset(indice_preset);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("first_time", false);
			editor.putString("name", selected.name);
			editor.putString("description", selected.description);
			editor.putInt("lightColor", selected.lightColor);
			editor.putInt("lightIntensity", selected.lightIntensity);
			editor.putInt("lightHeight", selected.lightHeight);
			editor.putInt("matColor", selected.matColor);
			editor.putInt("ambientColor", selected.ambientColor);
			editor.putInt("tiling", selected.getTiling());
			editor.putInt("shininess", selected.matShininess);
			editor.putInt("texture_normal", selected.tNormal);
			editor.putInt("texture_diffuse", selected.tDiffuse);
			// The keys written here match none of the branches below, and zoomLevel is not
			// written, so the current zoom stays.
			editor.commit();
			Toast.makeText(this, "Loading new preset", Toast.LENGTH_SHORT)
			.show();
			finish();
		}
		if (key.equals("speedMode")) {
			Toast.makeText(this, "Eco mode changed", Toast.LENGTH_SHORT).show();
			finish();
		}
		if (key.equals("random")) {
			
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Each color channel is 155 to 254, keeping the light bright; the other values give
			// height 3–7, intensity 5–7 and shininess 3–9.
			int lc = Color.rgb((int)(100 * Math.random() + 155), (int)(100 * Math.random()+155), (int)(100 *Math.random()+155));
			int lh = (int)(5*Math.random())+3;
			int li = (int)(3*Math.random())+5;
			int sh = (int)(7*Math.random())+3;
			editor.putInt("shininess",sh);
			editor.putInt("lightIntensity",li);
			editor.putInt("lightHeight",lh);
			editor.putInt("lightColor",lc);
			editor.commit();
			Toast.makeText(this, "Random settings changed", Toast.LENGTH_SHORT).show();
			finish();
		}
		if(key.equals("rotateLight")){
			CheckBoxPreference rotate;
			rotate = (CheckBoxPreference) findPreference("rotateLight");
			// Checking rotate unchecks gyro; the gyroLight change this raises finds gyro unchecked
			// and does nothing, so the two branches never loop.
			if (rotate.isChecked())
			{
				CheckBoxPreference gyro = (CheckBoxPreference) findPreference("gyroLight");
				if (gyro != null)
					gyro.setChecked(false);
			}
		}
		else if(key.equals("gyroLight")){
			CheckBoxPreference gyro;
			gyro = (CheckBoxPreference) findPreference("gyroLight");
			// The same rule the other way round: turning gyro on turns rotate off.
			if (gyro.isChecked())
			{
				CheckBoxPreference rotate = (CheckBoxPreference) findPreference("rotateLight");
				if (rotate != null)
					rotate.setChecked(false);
			}
		}
		
	}
}
