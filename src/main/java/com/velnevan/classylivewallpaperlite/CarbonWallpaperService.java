package com.velnevan.classylivewallpaperlite;

import android.content.Context;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

/**
 * The live wallpaper that Android binds: each engine draws with its own CarbonRenderer.
 */
public class CarbonWallpaperService extends GLWallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new CarbonEngine();
	}

	class CarbonEngine extends GLEngine {
		CarbonRenderer renderer;

		CarbonEngine() {
			renderer = new CarbonRenderer(CarbonWallpaperService.this);
			// The renderer reads the settings screen's preferences; a first start applies preset
			// "0" from them.
			renderer.setSharedPreferences(getSharedPreferences("classylivewallpaperlite", Context.MODE_PRIVATE));
			setRenderer(renderer);
		}
	}
}
