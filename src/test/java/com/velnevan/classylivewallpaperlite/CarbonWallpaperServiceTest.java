/*
 * Drives the wallpaper engine through the calls Android makes and checks what it does from
 * outside: the preferences a first start writes, log lines from the renderer and the shader
 * loader, the frame cap, the light position and intensity, the sensor listener and the scroll. The
 * renderer works on the engine's own thread, so every check polls with await instead of asserting
 * at once. Each test that needs the engine starts it with show(). It advances Robolectric's clock
 * by hand to make time-based effects move.
 */
package com.velnevan.classylivewallpaperlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.rbgrn.android.glwallpaperservice.GLThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The wallpaper, driven through its service's engine as Android drives it. The renderer runs on the
 * engine's GL thread, so each check waits for what that thread does.
 */
@RunWith(RobolectricTestRunner.class)
public class CarbonWallpaperServiceTest {
	/**
	 * Kept in a field so destroy() can tear down the engine that show() made. It stays null when a
	 * test never calls show().
	 */
	private CarbonWallpaperService.CarbonEngine engine;
	private SurfaceHolder holder;

	private SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("classylivewallpaperlite", Context.MODE_PRIVATE);
	}

	/** Creates the engine and shows it on a 1080x1920 surface. */
	private CarbonRenderer show() {
		CarbonWallpaperService service = Robolectric.setupService(CarbonWallpaperService.class);
		engine = (CarbonWallpaperService.CarbonEngine) service.onCreateEngine();
		holder = engine.getSurfaceHolder();
		// The calls follow Android's order: create, surface created, sized, then visible. The
		// engine's thread draws only while it is visible and has a sized surface.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1920);
		engine.onVisibilityChanged(true);
		return engine.renderer;
	}

	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms and fails with the label once 10 s have passed without the condition
		// holding.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	private static boolean logged(String tag, String message) {
		// The whole message must be equal, so a wait for "Charge texture 1" is not met by "Charge
		// texture 12".
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message));
	}

	private static void awaitTexture(int texture) throws InterruptedException {
		// Waits for the renderer's "Charge texture <id>" log line for that resource id.
		await("texture " + texture, () -> logged("CarbonRenderer", "Charge texture " + texture));
	}

	private static void tilt(ShadowSensorManager sensors, SensorManager sm, float x) {
		// The x axis carries the given fraction of Earth gravity and the y and z axes carry 0. For
		// example, x = 0.5 sends 0.5 * GRAVITY_EARTH.
		sensors.sendSensorEventToListeners(SensorEventBuilder
				.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						new float[] { x * SensorManager.GRAVITY_EARTH, 0, 0 })
				.setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(1).build());
	}

	@After
	public void destroy() {
		// Tests that never show the engine, such as the picker test, leave engine null.
		if (engine != null) {
			engine.onSurfaceDestroyed(holder);
			engine.onDestroy();
		}
	}

	@Test
	public void pickerFindsTheWallpaperAndItsSettings() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Takes the first service in the manifest that answers the wallpaper interface.
		// WallpaperInfo reads the settings activity from that service's meta-data.
		ResolveInfo service = context.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
		WallpaperInfo info = new WallpaperInfo(context, service);
		assertEquals(CarbonWallpaperService.class.getName(), info.getServiceName());
		assertEquals(WallpaperSettings.class.getName(), info.getSettingsActivity());
	}

	@Test
	public void firstStartAppliesPresetZero() throws InterruptedException {
		show();
		// The preferences are read only after both textures of preset 0 are logged, which gives
		// the renderer thread time to write them.
		awaitTexture(R.drawable.carbon_fiber_diffuse);
		awaitTexture(R.drawable.carbon_fiber);

		SharedPreferences sp = preferences();
		assertFalse(sp.getBoolean("first_time", true));
		assertEquals(0xFFE8F0FF, sp.getInt("lightColor", 0));
		assertEquals(2, sp.getInt("tiling", -1));
		assertEquals(R.drawable.carbon_fiber, sp.getInt("texture_normal", -1));
		assertEquals(Preset.DEFAULT_ZOOM_VALUE, sp.getInt("zoomLevel", -1));
		await("the quality shaders", () -> logged("ShaderManager", "Load shader quality_fs"));
		// MAX_FPS is static, so it holds the value the renderer last set. A start without
		// speedMode gives 30, and the speedMode test expects 15.
		assertEquals(30, GLThread.MAX_FPS);
	}

	@Test
	public void portraitTextureKeepsItsRatio() throws InterruptedException {
		// Written before show(), so the renderer starts with preset 7 instead of preset 0.
		preferences().edit().putString("preset", "7").commit();
		CarbonRenderer renderer = show();
		awaitTexture(R.drawable.rain);
		// The rain normal map is 64x128: V spans tiling 1 * ratio 0.5 * zoom 1.
		await("the texture ratio",
				() -> renderer.settings.currentParams.triangle_vertices_.get(2 * 8 + 5) == 0.5f);
	}

	@Test
	public void rotatingLightMovesBetweenFrames() throws InterruptedException {
		CarbonRenderer renderer = show();
		awaitTexture(R.drawable.carbon_fiber);
		Preset p = renderer.settings.currentParams;
		// The real sleep lets frames run before x is sampled. Advancing the clock 100 ms then
		// makes a later frame see time move, so the light's x changes.
		Thread.sleep(200);
		float x = p.lightPos[0];
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		await("the light to turn", () -> p.lightPos[0] != x);
	}

	@Test
	public void variableLightChangesTheIntensity() throws InterruptedException {
		preferences().edit().putBoolean("variableLight", true).commit();
		CarbonRenderer renderer = show();
		awaitTexture(R.drawable.carbon_fiber);
		Preset p = renderer.settings.currentParams;
		// After the clock step, a frame that varies the light leaves lightIntensity2 different
		// from the plain converted intensity.
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		await("the light to flicker",
				() -> p.lightIntensity2 != p.convertIntensity(p.lightIntensity));
	}

	@Test
	public void gyroLightFollowsTheTiltWhileShown() throws InterruptedException {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(sm);
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// rotateLight is turned off so that only the tilt moves the light.
		preferences().edit().putBoolean("gyroLight", true).putBoolean("rotateLight", false).commit();
		CarbonRenderer renderer = show();
		awaitTexture(R.drawable.carbon_fiber);
		Preset p = renderer.settings.currentParams;
		// The tilt is sent only after effectManager is registered, because an earlier event would
		// reach no listener.
		await("the listener", () -> sensors.hasListener(renderer.effectManager));

		// A one-second step puts the first event well past the eco read interval of 0.2 s.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		tilt(sensors, sm, 0.5f);
		// A tilt of 0.5 g on x puts the light at x 0.5, while y stays at 0.
		await("the light to follow the tilt", () -> Math.abs(p.lightPos[0] - 0.5f) < 0.01f);
		assertEquals(0f, p.lightPos[1], 0.01f);

		// Eco mode (the default) reads the sensor 5 times a second: an event 0.1 s later is dropped.
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		tilt(sensors, sm, -0.5f);
		// The real sleep gives the renderer thread time to handle the event, so an unchanged 0.5
		// shows that the event was dropped.
		Thread.sleep(300);
		assertEquals(0.5f, p.lightPos[0], 0.01f);

		// Hiding the wallpaper has to unregister the sensor listener.
		engine.onVisibilityChanged(false);
		await("the listener to go", () -> !sensors.hasListener(renderer.effectManager));
	}

	@Test
	public void scrollingMovesTheTexture() throws InterruptedException {
		CarbonRenderer renderer = show();
		awaitTexture(R.drawable.carbon_fiber);
		// xPixelOffset -270 is a quarter of the 1080-pixel width, which matches the xOffset step
		// of 0.25.
		engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, -270, 0);
		// (-270 + 540) / 1080 of the carbon fiber preset's tiling 2
		await("the scroll", () -> (float) ReflectionHelpers.getField(renderer, "scroll") == -0.5f);
	}

	@Test
	public void settingsWrittenWhileHiddenApplyWhenShown() throws InterruptedException {
		show();
		awaitTexture(R.drawable.carbon_fiber);
		// The settings are written while the renderer is paused. Showing the engine again resumes
		// it and re-sends the last surface size, and the new preset and speed mode are expected to
		// take effect then.
		engine.onVisibilityChanged(false);
		preferences().edit().putString("preset", "3")
				.putInt("texture_normal", R.drawable.crop_circles)
				.putInt("texture_diffuse", R.drawable.crop_circles_diffuse)
				.putBoolean("speedMode", true).commit();
		engine.onVisibilityChanged(true);

		awaitTexture(R.drawable.crop_circles_diffuse);
		awaitTexture(R.drawable.crop_circles);
		await("the performance shaders", () -> logged("ShaderManager", "Load shader performance_fs"));
		// speedMode halves the frame cap from 30 to 15.
		assertEquals(15, GLThread.MAX_FPS);
	}
}
