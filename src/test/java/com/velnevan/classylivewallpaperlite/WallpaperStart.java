package com.velnevan.classylivewallpaperlite;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts the wallpaper under Robolectric as Android does, and prints the app's Log lines. Run it
 * with the command in README.md; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {

	@Test
	public void start() throws InterruptedException {
		ShadowLog.stream = System.out;
		CarbonWallpaperService service = Robolectric.setupService(CarbonWallpaperService.class);
		CarbonWallpaperService.CarbonEngine engine =
				(CarbonWallpaperService.CarbonEngine) service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1920);
		engine.onVisibilityChanged(true);
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		}
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -540, 0);
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
		service.onDestroy();
	}
}
