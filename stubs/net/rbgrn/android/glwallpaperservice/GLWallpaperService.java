/*
 * Stand-in for the GLWallpaperService library, which no package registry serves; written from
 * this app's calls, with only what it uses. A WallpaperService whose GLEngine runs a Renderer on a
 * GLThread. There is no EGL here: OpenGL is the device's, and the renderer is handed no GL10.
 */
package net.rbgrn.android.glwallpaperservice;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {

	/**
	 * Drawing callbacks, all called on the engine's GLThread, in the order the engine saw them.
	 */
	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		void onDrawFrame(GL10 gl);

		void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
				float yOffsetStep, int xPixelOffset, int yPixelOffset);

		void onPause();

		void onResume();
	}

	/**
	 * Hands the engine's surface, visibility and offset callbacks to its GLThread.
	 */
	public class GLEngine extends Engine {
		private GLThread glThread;

		public void setRenderer(Renderer renderer) {
			glThread = new GLThread(renderer);
			glThread.start();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			glThread.surfaceCreated();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			glThread.surfaceChanged(width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			glThread.surfaceDestroyed();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			glThread.visibilityChanged(visible);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
				float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			glThread.offsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset,
					yPixelOffset);
		}

		@Override
		public void onDestroy() {
			glThread.requestExitAndWait();
		}
	}
}
