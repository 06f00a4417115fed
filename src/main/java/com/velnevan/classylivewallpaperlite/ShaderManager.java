/*
 * Compiles a vertex and a fragment shader from raw resources chosen by mode, attaches both to a
 * new GL program and links it, leaving the program handle in program_. SPEED picks the performance
 * pair and any other mode value picks the quality pair. Compile and link failures are only logged,
 * so program_ is set either way. As with any GLES20 call, the constructor has to run on a thread
 * with a current GL context.
 */
package com.velnevan.classylivewallpaperlite;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.util.Scanner;

/**
 * Builds the shader program of a mode from its raw vertex and fragment shaders: performance_* for
 * SPEED, quality_* for QUALITY.
 */
public class ShaderManager {
	private static String TAG = "ShaderManager";
	public static final int SPEED = 0;
	public static final int QUALITY = 1;

	public int program_;

	public ShaderManager(Context context, int mode) {
		// Any mode other than SPEED selects the quality shaders, not only QUALITY.
		int vs = mode == SPEED ? R.raw.performance_vs : R.raw.quality_vs;
		int fs = mode == SPEED ? R.raw.performance_fs : R.raw.quality_fs;

		program_ = GLES20.glCreateProgram();
		GLES20.glAttachShader(program_, loadShader(context, GLES20.GL_VERTEX_SHADER, vs));
		GLES20.glAttachShader(program_, loadShader(context, GLES20.GL_FRAGMENT_SHADER, fs));
		GLES20.glLinkProgram(program_);

		int[] status = new int[1];
		GLES20.glGetProgramiv(program_, GLES20.GL_LINK_STATUS, status, 0);
		// A failed link is written to the log and not thrown, so the caller still gets the handle.
		if (status[0] != GLES20.GL_TRUE) {
			Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program_));
		}
	}

	/**
	 * Compiles one raw shader resource.
	 */
	private int loadShader(Context context, int type, int resource) {
		String name = context.getResources().getResourceEntryName(resource);
		Log.d(TAG, "Load shader " + name);
		Scanner scanner = new Scanner(context.getResources().openRawResource(resource), "UTF-8");
		// The \A delimiter matches only at the start of input, so next() returns the whole
		// resource as one token. An empty resource makes next() throw NoSuchElementException.
		String source = scanner.useDelimiter("\\A").next();
		scanner.close();

		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);

		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE) {
			// The handle is returned and attached whatever the compile status is.
			Log.e(TAG, "Could not compile " + name + ": " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}
}
