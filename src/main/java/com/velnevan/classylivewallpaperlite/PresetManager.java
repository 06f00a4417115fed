/*
 * Loads the list of presets from an XML resource and keeps one live Preset, currentParams, filled
 * from the shared preferences file named classylivewallpaperlite. The constructor fills
 * currentParams from preferences at once, while the preset list stays empty until loadPresets
 * runs. updatePreferences loads the list when needed, copies the chosen preset's values into
 * preferences on the first run, then reloads currentParams. In preferences and XML alike, 0 for
 * colors and -1 for other numbers mean absent, so the Preset defaults stay in place.
 */
package com.velnevan.classylivewallpaperlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PresetManager {
	public static boolean DEFAULT_PREF_MIPMAP = true;
	public static boolean DEFAULT_PREF_SPEEDMODE = false;
	public Preset currentParams;
	/**
	 * Set by loadCurrent from the string preference "preset", which defaults to "0".
	 */
	public int preferencesCurrentPreset = -1;
	public int preferencesPreviousPreset = -1;
	public boolean preferencesCurrentMipmap = DEFAULT_PREF_MIPMAP;
	public boolean preferencesPreviousMipmap = DEFAULT_PREF_MIPMAP;
	public boolean preferencesCurrentSpeedMode = DEFAULT_PREF_SPEEDMODE;
	public boolean preferencesPreviousSpeedMode = DEFAULT_PREF_SPEEDMODE;
	public int preferencesCurrentZoom = Preset.DEFAULT_ZOOM_VALUE;
	public int preferencesPreviousZoom = Preset.DEFAULT_ZOOM_VALUE;
	private Context mContext;
	/**
	 * Presets in XML order; a preset's index here is the value stored under "preset".
	 */
	private ArrayList<Preset> tabPreset = new ArrayList<Preset>();

	/**
	 * Initialisation de la class PresetManager, celle-ci chargera le préréglage
	 * d'après les préférences.
	 * 
	 * @param context
	 *            Application context
	 */
	public PresetManager(Context context) {
		mContext = context;
		SharedPreferences sp = mContext.getSharedPreferences(
				"classylivewallpaperlite", Context.MODE_WORLD_READABLE);
		// Fills currentParams right away, using Preset defaults wherever a key is missing;
		// tabPreset stays empty.
		loadCurrent(sp);
	}

	/**
	 * Retourne les noms de préréglages dans un tableau de charsequence
	 * 
	 * @return Un tableau de noms
	 */
	public CharSequence[] getListLabel() {
		// Labels follow tabPreset order, so label j pairs with id j from getListId.
		CharSequence[] cs = new CharSequence[tabPreset.size()];
		for (int j = 0; j < tabPreset.size(); j++)
			cs[j] = tabPreset.get(j).name;
		return cs;
	}

	/**
	 * Retourne la liste((l'indice)) des préréglages dans un tableau de
	 * charsequence
	 * 
	 * @return un tableau avec les index des préréglages
	 */
	public CharSequence[] getListId() {
		CharSequence[] cs = new CharSequence[tabPreset.size()];
		for (int j = 0; j < tabPreset.size(); j++)
			cs[j] = "" + j;
		return cs;
	}

	/**
	 * Met à jour les préférences et charge/recharge le préréglage
	 * 
	 * @param sp un objet préférence
	 */
	public void updatePreferences(SharedPreferences sp) {
		try {
			// A missing key counts as the first run, so on a fresh install the chosen preset is
			// copied into preferences once.
			boolean flag_first_time = sp.getBoolean("first_time", true);
			if (flag_first_time) {
				int preset = Integer
						.valueOf(sp.getString("preset", "0"));
				// The isEmpty check keeps loadPresets from appending the same presets a second
				// time.
				if (tabPreset.isEmpty())
					loadPresets();
				preferencesCurrentPreset = preset;
				preferencesCurrentMipmap = sp.getBoolean("mipmap",
						DEFAULT_PREF_MIPMAP);
				preferencesCurrentSpeedMode = sp.getBoolean("speedMode",
						DEFAULT_PREF_SPEEDMODE);
				preferencesCurrentZoom = sp.getInt("zoomLevel", Preset.DEFAULT_ZOOM_VALUE);
				// An index outside tabPreset, like a non-numeric "preset" string, throws; the
				// catch below then ends the method before loadCurrent runs.
				currentParams = tabPreset.get(preset);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("first_time", false);
				editor.putString("name", currentParams.name);
				editor.putString("description",
						currentParams.description);
				editor.putInt("lightColor", currentParams.lightColor);
				editor.putInt("lightIntensity",
						currentParams.lightIntensity);
				editor.putInt("lightHeight", currentParams.lightHeight);
				editor.putInt("matColor", currentParams.matColor);
				editor.putInt("ambientColor", currentParams.ambientColor);
				editor.putInt("tiling", currentParams.getTiling());
				editor.putInt("shininess", currentParams.matShininess);
				editor.putInt("zoomLevel", currentParams.zoom);
				editor.putInt("texture_normal", currentParams.tNormal);
				editor.putInt("texture_diffuse", currentParams.tDiffuse);
				// The values are committed before loadCurrent reads them back into currentParams.
				editor.commit();
			}
			// à faire attention par rapport au first time
			loadCurrent(sp);
		} catch (Exception e) {
		}
	}

	/**
	 * Charger les préférences pour les mettre dans currentparams
	 * 
	 * @param sp
	 *            la copie des préférences
	 */
	private void loadCurrent(SharedPreferences sp) {
		// Reuses the existing object, so after updatePreferences picks a preset, the entry in
		// tabPreset itself is what gets updated.
		if (currentParams == null) {
			currentParams = new Preset();
		}
		// A stored value equal to the absent marker, such as a color of 0 (transparent black),
		// leaves the current field as it is.
		int lc = sp.getInt("lightColor", 0);
		int li = sp.getInt("lightIntensity", -1);
		int mc = sp.getInt("matColor", 0);
		int ac = sp.getInt("ambientColor", 0);
		int t = sp.getInt("tiling", -1);
		int s = sp.getInt("shininess", -1);
		int tN = sp.getInt("texture_normal", -1);
		int tD = sp.getInt("texture_diffuse", -1);
		int h = sp.getInt("lightHeight", -1);

		int z = sp.getInt("zoomLevel", Preset.DEFAULT_ZOOM_VALUE);
		// Flags and zoom have real defaults and are always written to currentParams, unlike the
		// fields read above.
		boolean g = sp.getBoolean("gyroLight", false);
		boolean r = sp.getBoolean("rotateLight", true);
		boolean v = sp.getBoolean("variableLight", false);
		boolean e = sp.getBoolean("ecoMode", true);
		boolean spd = sp.getBoolean("speedMode", DEFAULT_PREF_SPEEDMODE);
		boolean mip = sp.getBoolean("mipmap", DEFAULT_PREF_MIPMAP);

		if (lc != 0)
			currentParams.lightColor = lc;
		if (li != -1)
			currentParams.lightIntensity = li;
		if (mc != 0)
			currentParams.matColor = mc;
		if (ac != 0)
			currentParams.ambientColor = ac;
		if (s != -1)
			currentParams.matShininess = s;
		if (tD != -1)
			currentParams.tDiffuse = tD;
		if (tN != -1)
			currentParams.tNormal = tN;
		if (h != -1)
			currentParams.lightHeight = h;
		currentParams.flagGyroLight = g;
		currentParams.flagRotateLight = r;
		currentParams.flagVariableLight = v;
		currentParams.flagEcoMode = e;
		currentParams.flagSpeedMode = spd;
		currentParams.flagMipMapping = mip;
		currentParams.zoom = z;
		// Recomputes the float forms, the frame cap and zoomInterne from the integer fields just
		// set.
		currentParams.updateInternals();

		// Tiling is applied after updateInternals, so the UVs are built with the new zoomInterne.
		if (t != -1)
			currentParams.setTiling(t);

		// A non-numeric "preset" string throws NumberFormatException here, after currentParams has
		// already been updated.
		preferencesCurrentPreset = Integer
				.valueOf(sp.getString("preset", "0"));
		preferencesCurrentMipmap = mip;
		preferencesCurrentSpeedMode = spd;
		preferencesCurrentZoom = z;
	}

	public void loadPresets() {
		// Walks the pull-parser events one by one; only start tags named preset build a Preset,
		// and all other events are skipped.
		XmlResourceParser parser = mContext.getResources().getXml(
				R.xml.presets);
		try {
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if (name.equals("preset")) {
						String nom = parser.getAttributeValue(
								null, "name");
						String description = parser.getAttributeValue(
								null, "description");
						// Texture attributes are read as resource ids and the rest as plain ints,
						// with the same absent markers as loadCurrent.
						int td = parser.getAttributeResourceValue(null,
								"texture_diffuse", -1);
						int tn = parser.getAttributeResourceValue(null,
								"texture_normal", -1);
						int lc = parser.getAttributeIntValue(null,
								"light_color", 0);
						int li = parser.getAttributeIntValue(null,
								"light_intensity", -1);
						int mc = parser.getAttributeIntValue(null,
								"mat_color", 0);
						int ac = parser.getAttributeIntValue(null,
								"ambient_color", 0);
						int t = parser.getAttributeIntValue(null,
								"tiling", -1);
						int sh = parser.getAttributeIntValue(null,
								"shininess", -1);
						int h = parser.getAttributeIntValue(null,
								"light_height", -1);

						// A new Preset has already run updateInternals with zoom 4, so zoomInterne
						// is 1 when setTiling builds the UVs below.
						Preset p = new Preset();
						if (nom != null)
							p.name = nom;
						if (description != null)
							p.description = description;
						if (td != -1)
							p.tDiffuse = td;
						if (tn != -1)
							p.tNormal = tn;
						if (lc != 0)
							p.lightColor = lc;
						if (h != -1)
							p.lightHeight = h;
						if (li != -1)
							p.lightIntensity = li;
						if (mc != 0)
							p.matColor = mc;
						if (ac != 0)
							p.ambientColor = ac;
						if (sh != -1)
							p.matShininess = sh;
						if (t != -1)
							p.setTiling(t);

						// Runs after the fields are set so the float forms match them.
						p.updateInternals();
						tabPreset.add(p);
					}
				}
				parser.next();
			}
		} catch (XmlPullParserException e) {
			// A parse error stops the walk; presets added before it stay in the list, and the
			// parser is still closed below.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		parser.close();
	}

	public int getNbPreset() {
		return tabPreset.size();
	}

	public Preset getPreset(int index) {
		// Throws for any index outside 0 to getNbPreset() - 1.
		return tabPreset.get(index);
	}
}
