/*
 * Stand-in for the GLWallpaperService library's GL thread (see GLWallpaperService.java): runs one
 * Renderer's callbacks in order and, while the wallpaper is visible and has a sized surface, draws
 * a frame at most MAX_FPS times a second.
 */
package net.rbgrn.android.glwallpaperservice;

import java.util.ArrayList;

public class GLThread extends Thread {
	/** Frames a second at most; the app sets it. */
	public static int MAX_FPS = 30;

	private final GLWallpaperService.Renderer renderer;
	private final ArrayList<Runnable> events = new ArrayList<Runnable>();
	private boolean hasSurface;
	private boolean visible;
	private boolean paused;
	private boolean done;
	private int width;
	private int height;

	GLThread(GLWallpaperService.Renderer renderer) {
		super("GLThread");
		this.renderer = renderer;
	}

	synchronized void surfaceCreated() {
		hasSurface = true;
		queue(() -> renderer.onSurfaceCreated(null, null));
	}

	synchronized void surfaceChanged(int w, int h) {
		width = w;
		height = h;
		queue(() -> renderer.onSurfaceChanged(null, w, h));
	}

	synchronized void surfaceDestroyed() {
		hasSurface = false;
	}

	/**
	 * Hiding pauses the renderer. Showing it again resumes it and, as the surface is rebuilt then,
	 * changes it to its last size before the next frame.
	 */
	synchronized void visibilityChanged(boolean v) {
		if (v == visible)
			return;
		visible = v;
		if (!v) {
			paused = true;
			queue(renderer::onPause);
		} else if (paused) {
			int w = width, h = height;
			queue(renderer::onResume);
			queue(() -> renderer.onSurfaceChanged(null, w, h));
		}
	}

	synchronized void offsetsChanged(float xOffset, float yOffset, float xOffsetStep,
			float yOffsetStep, int xPixelOffset, int yPixelOffset) {
		queue(() -> renderer.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
				xPixelOffset, yPixelOffset));
	}

	void requestExitAndWait() {
		synchronized (this) {
			done = true;
			notifyAll();
		}
		try {
			join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void queue(Runnable event) {
		events.add(event);
		notifyAll();
	}

	@Override
	public void run() {
		long nextFrame = 0;
		try {
			while (true) {
				Runnable event = null;
				synchronized (this) {
					while (!done && events.isEmpty()) {
						boolean drawing = visible && hasSurface && width > 0;
						long wait = nextFrame - System.currentTimeMillis();
						if (drawing && wait <= 0)
							break;
						wait(drawing ? wait : 0);
					}
					if (done)
						return;
					if (!events.isEmpty())
						event = events.remove(0);
				}
				if (event != null) {
					event.run();
				} else {
					nextFrame = System.currentTimeMillis() + 1000 / MAX_FPS;
					renderer.onDrawFrame(null);
				}
			}
		} catch (InterruptedException e) {
			// The thread ends.
		}
	}
}
