/*
 * Holds one wallpaper lighting preset in two forms: the integer and packed-color fields that
 * presets and preferences store, and the float arrays and vertex buffer the renderer reads.
 * updateInternals turns the first form into the second. It turns 0–255 color channels into 0–1
 * floats, scales the 0–10 style sliders and sets the global frame cap. setTiling and
 * setRatioTexture rebuild a direct float buffer for a four-vertex quad. That buffer's texture
 * coordinates are scaled by zoomInterne as it stands at that moment, so zoom must be updated
 * before tiling for a new zoom to show.
 */
package com.velnevan.classylivewallpaperlite;

import android.graphics.Color;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import net.rbgrn.android.glwallpaperservice.GLThread;

public class Preset {

	// Quelle intensité max pour la lumière ? (pour le rendu)
	public static float MAX_LUMINOSITY = 2.0f;
	private static final int FLOAT_SIZE_BYTES = 4;
	/**
	 * Each vertex takes eight floats, four for position and four for texture, so the stride is 8 *
	 * 4 = 32 bytes and texture data starts four floats into each vertex.
	 */
	private static final int TRIANGLE_ELEMENT_SIZE = 8;
	public static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
	public static final int TRIANGLE_VERTICES_DATA_TEXTURE_OFFSET = 4;
	public static final int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = TRIANGLE_ELEMENT_SIZE
			* FLOAT_SIZE_BYTES;
	public static final int TRIANGLE_VERTICES_DATA_SIZE = 4; // 4 components per pos (x,y,z,w)
	public static final int TRIANGLE_VERTICES_DATA_TEXTURE_SIZE = 4; // 4 components pour le vec4

	public static int DEFAULT_ZOOM_VALUE = 4;
	public static final float[] NORMAL_VECTOR = { 0, 0, 1 };
	public float[] lightPos = { 0, 0, 1.5f }; // position de la lumière
												// (/camera ici)
	public float[] lightColor2 = { 1, 1, 1, 1 }; // couleur de la lumière (+
													// alpha)
	// quelle intensité de cette couleur
	public float lightIntensity2 = 1;
	// couleurs ambiante et diffuse (et transparence)
	public float[] matAmbient = { 0.0f, 0.0f, 0.0f, 0.0f };
	public float[] matDiffuse = { 1.0f, 1.0f, 1.0f, 0.0f };
	// couleur spéculaire (et transparence)
	public float[] matSpecular = { 1.0f, 1.0f, 1.0f, 0.0f };
	// à quel point c'est lisse ?
	public float matShininess2;
	public int tiling;
	public float zoomInterne;
	public FloatBuffer triangle_vertices_;
	/**
	 * Quad of four vertices: right-bottom, left-bottom, right-top, left-top. The texture slots
	 * read tiling while it is still 0 here, and setupTextureUV overwrites the U and V of every
	 * vertex.
	 */
	private float[] triangle_vertices_data_ = {
			// X, Y, Z, W puis U, V, 0, 1
			2.0f, -1.0f, 0, 1.0f, tiling, 0,
			0,1.0f,
			-2.0f, -1.0f, 0, 1.0f, 0,
			0, 0,1.0f,
			2.0f, 1.0f, 0, 1.0f, tiling,
			tiling, 0,1.0f,
			-2.0f, 1.0f, 0, 1.0f, 0, tiling, 0,1.0f, };
	public String name = "name";
	public String description = "description";
	public int tDiffuse = R.drawable.diffuse_default;
	public int tNormal = R.drawable.normal_default;
	public int lightColor = 0xFFFFFFFF;
	public int lightIntensity = 5;
	public int matColor = 0xFFFFFFFF;
	public int ambientColor = 0xFF000000;
	public int matShininess = 5;
	public boolean flagGyroLight = false;
	public boolean flagRotateLight = true;
	public boolean flagVariableLight = false;
	public boolean flagEcoMode = true;
	public boolean flagSpeedMode = false;
	public boolean flagMipMapping = true;
	public int sensorFPS = 5;
	public int zoom = DEFAULT_ZOOM_VALUE;
	/**
	 * Scales only the V coordinates, so a value above 1 repeats the texture more often vertically
	 * than horizontally.
	 */
	private float ratioTexture = 1;
	public int lightHeight = 5;

	/**
	 * Constructeur d'un objet préréglage
	 */
	public Preset() {
		// Runs before updateInternals, while zoomInterne is still 0, so every U and V in the
		// buffer built here is 0 until setTiling or setRatioTexture runs again.
		setTiling(1);
		updateInternals();
	}

	public int getTiling() {
		return tiling;
	}

	public void setRatioTexture(float ratio) {
		ratioTexture = ratio;
		setupTextureUV();
	}

	public void setTiling(int tiling) {
		this.tiling = tiling;
		setupTextureUV();
	}

	/**
	 * Writes U and V for each of the four vertices, then copies the whole array into a new
	 * native-order direct buffer. With tiling 1, zoomInterne 1 and ratio 1, U runs from -0.5 to
	 * 1.5 and V from 0 to 1; tiling 2 gives U from -0.5 to 3.5 and V from 0 to 2.
	 */
	private void setupTextureUV() {
		float decalage = 0.5f;
		triangle_vertices_data_[TRIANGLE_VERTICES_DATA_TEXTURE_OFFSET+0*TRIANGLE_ELEMENT_SIZE] = (tiling * 2 - decalage) * zoomInterne;
		triangle_vertices_data_[TRIANGLE_VERTICES_DATA_TEXTURE_OFFSET+0*TRIANGLE_ELEMENT_SIZE + 1] = 0;
		triangle_vertices_data_[TRIANGLE_VERTICES_DATA_TEXTURE_OFFSET+1*TRIANGLE_ELEMENT_SIZE] = (0-decalage)*zoomInterne;
		triangle_vertices_data_[TRIANGLE_VERTICES_DATA_TEXTURE_OFFSET+1*TRIANGLE_ELEMENT_SIZE + 1] = 0;
		triangle_vertices_data_[TRIANGLE_VERTICES_DATA_TEXTURE_OFFSET+2*TRIANGLE_ELEMENT_SIZE] = (tiling * 2 - decalage) * zoomInterne;
		triangle_vertices_data_[TRIANGLE_VERTICES_DATA_TEXTURE_OFFSET+2*TRIANGLE_ELEMENT_SIZE + 1] = tiling * ratioTexture * zoomInterne;
		triangle_vertices_data_[TRIANGLE_VERTICES_DATA_TEXTURE_OFFSET+3*TRIANGLE_ELEMENT_SIZE] = (0 - decalage)* zoomInterne;
		triangle_vertices_data_[TRIANGLE_VERTICES_DATA_TEXTURE_OFFSET+3*TRIANGLE_ELEMENT_SIZE + 1] = tiling * ratioTexture * zoomInterne;

		triangle_vertices_ = ByteBuffer
				.allocateDirect(
						triangle_vertices_data_.length * FLOAT_SIZE_BYTES)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Position goes back to 0 after the put so the buffer is read from its first float.
		triangle_vertices_.put(triangle_vertices_data_).position(0);
	}

	public float convertIntensity(int i) {
		// Maps a 0–10 slider to 0–MAX_LUMINOSITY; 5 gives 5 * 2 / 10 = 1.0.
		return i * MAX_LUMINOSITY / 10f;
	}

	public float convertShininess(int i) {
		// Maps 0–10 to 0–2; the default 5 gives 1.0.
		return i * 2f / 10f;
	}

	/**
	 * Mettre à jour les paramètres internes (couleurs, lumière, zoom)
	 */
	public void updateInternals() {
		// Packed ARGB channels become 0–1 floats, so a red of 0x33 (51) gives 0.2; the alpha slots
		// keep their initial values.
		lightColor2[0] = Color.red(lightColor) * (1f / 255);
		lightColor2[1] = Color.green(lightColor) * (1f / 255);
		lightColor2[2] = Color.blue(lightColor) * (1f / 255);
		lightIntensity2 = convertIntensity(lightIntensity);
		// Below, the light's z comes from lightHeight: 5 gives 0.5 + 5 * 2.5 / 10 = 1.75.
		matShininess2 = convertShininess(matShininess);
		// modifier éventuellement la position de la lumière ?
		lightPos[2] = 0.5f + lightHeight * 2.5f / 10.0f;
		matDiffuse[0] = Color.red(matColor) * (1f / 255);
		matDiffuse[1] = Color.green(matColor) * (1f / 255);
		matDiffuse[2] = Color.blue(matColor) * (1f / 255);
		matAmbient[0] = Color.red(ambientColor) * (1f / 255);
		matAmbient[1] = Color.green(ambientColor) * (1f / 255);
		matAmbient[2] = Color.blue(ambientColor) * (1f / 255);
		// Eco mode halves the sensor rate, 5 instead of 10.
		if (flagEcoMode) {
			sensorFPS = 5;
		} else {
			sensorFPS = 10;
		}
		// MAX_FPS is a static field, so whichever Preset ran updateInternals last sets the cap.
		// After it, zoomInterne is 1 + (zoom - 4) / 7, so zoom 4 gives 1.0 and zoom 11 gives 2.0.
		if (flagSpeedMode) {
			GLThread.MAX_FPS = 15;
		} else {
			GLThread.MAX_FPS = 30;
		}
		// ajout mais pas inclus dans les préréglages
		zoomInterne = 1.0f + (zoom-DEFAULT_ZOOM_VALUE)/7.0f;
	}
}
