/*
 * Renders a live wallpaper as one textured, lit quad drawn with OpenGL ES 2.0, and keeps its
 * textures, shader program and uniform locations in step with the user's preferences.
 * onSurfaceChanged drives setup: it pushes any pending preference changes into the PresetManager,
 * then reloadGraphics reloads textures or rebuilds the shader only when the relevant settings
 * differ from their previous values, and re-reads every uniform and attribute location.
 * onDrawFrame then lets EffectManager animate the light in the shared Preset before renderCarbon
 * uploads those values and draws. onOffsetsChanged turns the home-screen pixel offset into a
 * texture scroll value that renderCarbon sends each frame.
 */
package com.velnevan.classylivewallpaperlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

/**
 * 
 * Main renderer
 * 
 * 
 */
public class CarbonRenderer implements GLWallpaperService.Renderer {
	/**
	 * Log tag shared by this class and its inner SettingsUpdater.
	 */
	private static String TAG = "CarbonRenderer";

	private Context mContext;
	/**
	 * Listener created by setSharedPreferences; onSurfaceChanged also calls it directly so
	 * preferences are re-read whenever the surface is rebuilt.
	 */
	private SettingsUpdater settingsUpdater_;
	private SharedPreferences preferences_;

	/**
	 * Holds the current Preset and the current/previous preference values that reloadGraphics
	 * compares to decide what to rebuild.
	 */
	PresetManager settings;
	EffectManager effectManager;
	private float[] normalMatrix = new float[16];
	/**
	 * Projection that keeps the quad's aspect; filled in onSurfaceChanged and sent as uMVPMatrix
	 * every frame.
	 */
	private float[] ortho_matrix_= new float[16];
	private float[] mMVPMatrix = new float[16];
	private float[] mMMatrix = new float[16];
	private int surface_width_=256;
	private int surface_height_=256;
	private float[] backgroundColor= {0f,0f,0f};
	
	
	int location_vertex;
	int	location_normal;
	int location_texture;
	/**
	 * Sampler uniform locations for the diffuse (0) and normal (1) textures, matching the order of
	 * texture_id.
	 */
	int location_id_texture[] = new int[2];
	int location_uMVPMatrix;
	int location_normalMatrix;
	int location_scroll;
	int location_lightPos;
	int location_lightIntensity;
	int location_lightColor;
	int location_maxLightIntensity;
	int location_matAmbient;
	int location_matDiffuse;
	int location_matSpecular;
	int location_matShininess;
	/**
	 * GL texture names, null until setupTextures runs for the first time.
	 */
	private int texture_id[];
	/**
	 * Texture-space horizontal offset derived from the launcher's page offset; sent to the shader
	 * as "scroll".
	 */
	private float scroll=0.0f;
	
	private ShaderManager shaderManager;
	

	
	
	/**
	 * Constructor
	 * @param context
	 */
	public CarbonRenderer(Context context) {
		Log.d(TAG, "CARBONRENDERER CONSTRUCTOR");
		mContext= context;
		checkAndLoadSettings();
		// settings must exist before this line, which is why checkAndLoadSettings runs first.
		effectManager=new EffectManager(mContext,settings.currentParams);
	}
	
	
	/**
	 * Throws on the first pending GL error it finds, so the loop runs at most once before the
	 * exception leaves it.
	 */
	private void checkGlError(String op) {
	       int error;
	       while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
	           Log.e(TAG, op + ": glError " + error);
	           throw new RuntimeException(op + ": glError " + error);
	       }
	   }
	
	
	
	
	@Override 
	public void onDrawFrame(GL10 gl) {	
		
		
		// Clears to backgroundColor with full alpha and resets depth before the quad is drawn.
		GLES20.glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], 1.0f);  
		GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT|GL10.GL_DEPTH_BUFFER_BIT);
		

		//update 3d things
		effectManager.updateThings(settings.currentParams);
		
		//carbon effect
			renderCarbon();

	}
	
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.d(TAG, "ONSURFACECREATED");
	}	
	
	/**
	 * render carbon background
	 */
	private void renderCarbon()
	{
	
			// Select shader
			GLES20.glUseProgram(shaderManager.program_);	  															//Canary		
		    try{
		        checkGlError("glUseProgram");			
		    }
		    catch(RuntimeException er)
		    {
				 Log.d(TAG, "Desactivate mipmapping");
				 // A GL error at glUseProgram is handled by turning mipmapping off, saving that
				 // choice under "mipmap" with commit so it is on disk before the process ends, and
				 // exiting; the next start reads the saved value.
				 settings.preferencesCurrentMipmap=false;

				 SharedPreferences preferences= mContext.getSharedPreferences("classylivewallpaperlite", Context.MODE_PRIVATE);
				 SharedPreferences.Editor editor = preferences .edit();
				 editor.putBoolean("mipmap", false);
				 editor.commit();
				
				//Quit
				System.exit(0);
		    }
		    		
				
			// Send ortho matrix
			GLES20.glUniformMatrix4fv(location_uMVPMatrix, 1, false, ortho_matrix_, 0); 	//Canary

			// Scroll
			GLES20.glUniform1f(location_scroll, scroll);

			//light stuff
			GLES20.glUniform3fv(location_lightPos, 1, settings.currentParams.lightPos, 0);
			GLES20.glUniform4fv(location_lightColor, 1, settings.currentParams.lightColor2, 0);
			GLES20.glUniform1f(location_lightIntensity, settings.currentParams.lightIntensity2);
			// The shader receives both the current and the maximum intensity so it can scale one
			// against the other.
			GLES20.glUniform1f(location_maxLightIntensity, Preset.MAX_LUMINOSITY);		//lighIntensity < maxLightIntensity

			GLES20.glUniform4fv(location_matAmbient, 1, settings.currentParams.matAmbient, 0);
			GLES20.glUniform4fv(location_matDiffuse, 1, settings.currentParams.matDiffuse, 0);
			GLES20.glUniform4fv(location_matSpecular, 1, settings.currentParams.matSpecular, 0);
			GLES20.glUniform1f(location_matShininess, settings.currentParams.matShininess2);			

			// Normal equal to the plane we are drawing 
			GLES20.glUniform3fv(location_normal, 1, Preset.NORMAL_VECTOR, 0);									
			
			
			//bind raw vertex coord (8 floats per vertex: position then texture coord)
			settings.currentParams.triangle_vertices_.position(Preset.TRIANGLE_VERTICES_DATA_POS_OFFSET);
			// With the buffer positioned at 0 the first 4 floats of each 32-byte vertex are read as
			// the position.
			GLES20.glVertexAttribPointer(location_vertex, Preset.TRIANGLE_VERTICES_DATA_SIZE, GLES20.GL_FLOAT, false, Preset.TRIANGLE_VERTICES_DATA_STRIDE_BYTES, settings.currentParams.triangle_vertices_);
			GLES20.glEnableVertexAttribArray(location_vertex);
			
			// Texture coordinate data.
			for (int i=0; i<texture_id.length; i++) 
			{
				// Texture unit i holds texture_id[i] and its sampler uniform is set to i, so unit
				// 0 is the diffuse map and unit 1 the normal map.
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
		    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_id[i]);
				GLES20.glUniform1i(location_id_texture[i], i);
			}

			
			//bind texture coord
			settings.currentParams.triangle_vertices_.position(Preset.TRIANGLE_VERTICES_DATA_TEXTURE_OFFSET);
			// Repositioning the same buffer to float 4 makes the second half of each 8-float
			// vertex the texture coordinate, using the same 32-byte stride.
			GLES20.glVertexAttribPointer(location_texture, Preset.TRIANGLE_VERTICES_DATA_TEXTURE_SIZE, GLES20.GL_FLOAT, false, Preset.TRIANGLE_VERTICES_DATA_STRIDE_BYTES, settings.currentParams.triangle_vertices_);
			GLES20.glEnableVertexAttribArray(location_texture);

			
			//draw vertices_data_
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

	}	
	

	
	
	
	/**
	 * Load textures & rebind them to OpenGL ES
	 */
	private void setupTextures() 
	{
		Log.d(TAG, "setupTextures()");

		//delete old textures is needed
		if(texture_id!=null)
		{
			// Frees the previous pair of GL textures before new names are generated, so a reload
			// does not keep the old images in GPU memory.
			GLES20.glDeleteTextures( 2, texture_id, 0);
		}

		
		texture_id = new int[2];
		// Reallocating this array drops the sampler locations; reloadGraphics calls
		// getShaderIdentifiers after this to fill them again.
		location_id_texture = new int[2];
		GLES20.glGenTextures(2, texture_id, 0);
		
		// Resource ids in the same order as texture units: diffuse first, normal second.
		int tBind[] = {settings.currentParams.tDiffuse, settings.currentParams.tNormal};

		
		

		for (int i=0; i<texture_id.length; i++)
		{
			Log.d(TAG, "Charge texture "+tBind[i]);

			InputStream is = mContext.getResources().openRawResource(tBind[i]);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			try  {
				is.close();
			}
			catch (IOException e)  {
				e.printStackTrace();
			}


			// When decoding fails the loop moves on, leaving that texture name allocated but with
			// no image uploaded.
			if (bitmap == null)
			{
				Log.d(TAG, "Erreur chargement  texture "+tBind[i]);								//Debug
			}
			//Texture loaded
			else 
			{
				//compute and set the ratio
				float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
				settings.currentParams.setRatioTexture(ratio);
				
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_id[i]);
			    
			    if(settings.preferencesCurrentMipmap)
			    {
			    	// A mipmap minification filter only samples correctly once glGenerateMipmap
			    	// has built the levels after the upload below.
			    	GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
			    }
				else
				{
					 GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				}
			    
			    GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			    // REPEAT on both axes lets scroll and tiling move texture coordinates past 1.0 and
			    // wrap the image.
			    GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
			    GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);

				
				GLUtils.texImage2D( GL10.GL_TEXTURE_2D, 0, bitmap, 0);
				// The pixels were copied to GL by texImage2D, so the Java bitmap's memory is
				// released right away.
				bitmap.recycle();
				
				
				//Enable mipmap
				if(settings.preferencesCurrentMipmap)
				{
					GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
				}			
			
			}
		}
	}	
	
	
	/**
	 * Check if settings has been modified in view to reload gfx from RAM.
	 */
	private void reloadGraphics()
	{
		// Runs on every surface change; each rebuild step below is done only when its inputs
		// changed, except the location lookup at the end.
		checkAndLoadSettings();
		
		
		//textures
		if(settings.preferencesCurrentPreset != settings.preferencesPreviousPreset ||		//Preset changed
				settings.preferencesCurrentMipmap !=  settings.preferencesPreviousMipmap ||	//mipmapping changed
				settings.preferencesCurrentZoom !=  settings.preferencesPreviousZoom 		//Zoom factor changed
		)
		{
			//update prev settings
			settings.preferencesPreviousPreset=settings.preferencesCurrentPreset;
			// Previous values are updated before setupTextures, so the same change does not
			// trigger a second reload on the next surface change.
			settings.preferencesPreviousMipmap=settings.preferencesCurrentMipmap;
			settings.preferencesPreviousZoom=settings.preferencesCurrentZoom;
			
			setupTextures();			
		}
		
		// Compile shaders when speed mode has changed or renderer is new.
		if(shaderManager == null || settings.preferencesCurrentSpeedMode != settings.preferencesPreviousSpeedMode)
		{
			// The program is chosen from the Preset's flagSpeedMode, while the trigger compares
			// the preference values.
			if(settings.currentParams.flagSpeedMode) // Speed mode
			{
				shaderManager=new ShaderManager(mContext, ShaderManager.SPEED);
			}
			else		// Quality mode
			{
				shaderManager=new ShaderManager(mContext, ShaderManager.QUALITY);
			}
			
			//Update preferences
			settings.preferencesPreviousSpeedMode = settings.preferencesCurrentSpeedMode;
		}
		
		// Always re-read, because a new program, or a new location_id_texture array from
		// setupTextures, invalidates the stored locations.
		getShaderIdentifiers();
	}
	
	
	
	
	/**
	 * Called when pixel are generated on screen.
	 * When surface change, need to rebind textures.
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.d(TAG, "ONSURFACECHANGED");
		
		if(settingsUpdater_ != null && preferences_ != null)
		{
			// Feeds the current preferences in before reloadGraphics so the rebuild sees them; the
			// null key stands for no particular key.
			settingsUpdater_.onSharedPreferenceChanged(preferences_, null);
		}
		
		reloadGraphics();

		GLES20.glViewport(0, 0, width, height);
		
	    // creer matrice orthonormale 
	    if(height > width)
	    {
	    	// The shorter axis gets the range ±ratio and the longer ±1, so the quad is not
	    	// stretched; e.g. 1080x1920 gives ratio 0.5625 and x from -0.5625 to 0.5625, y from -1
	    	// to 1.
	    	float ratio= (float) width / height;
	    	Matrix.orthoM(ortho_matrix_, 0, -ratio,ratio , -1f,1f , 1f,-1f);		
	    }
	    else
	    {
	    	float ratio= (float) height / width;
	    	Matrix.orthoM(ortho_matrix_, 0, -1,1 , -ratio, ratio,1f,-1f);
	    }
		    
	    
		// Inverse then transpose of the projection, the usual matrix for transforming normals.
		Matrix.invertM(normalMatrix, 0, ortho_matrix_, 0);		
		Matrix.transposeM(normalMatrix, 0, normalMatrix, 0);	
		
		this.surface_width_=width;
		// Width is kept for onOffsetsChanged, which normalises the pixel offset by it.
		this.surface_height_=height;
	}

	/**
	 * To the effect shader code
	 */
	private void getShaderIdentifiers()
	{
		Log.d(TAG, "GetShaderIdentifiers() ");
		
		//Get location of uniform
		location_uMVPMatrix = GLES20.glGetUniformLocation(shaderManager.program_, "uMVPMatrix");
		checkGlError("glGetAttribLocation");

		location_scroll	    = 	GLES20.glGetUniformLocation(shaderManager.program_, "scroll");
		checkGlError("glGetAttribLocation");
		
		location_lightPos	    = 	GLES20.glGetUniformLocation(shaderManager.program_, "lightPos");
		checkGlError("glGetAttribLocation");
		location_lightColor	    =	GLES20.glGetUniformLocation(shaderManager.program_, "lightColor");
		checkGlError("glGetAttribLocation");
		location_lightIntensity =	GLES20.glGetUniformLocation(shaderManager.program_, "lightIntensity");
		checkGlError("glGetAttribLocation");
		location_maxLightIntensity  = GLES20.glGetUniformLocation(shaderManager.program_, "maxLightIntensity");
		checkGlError("glGetAttribLocation");
		
		location_matAmbient	    = GLES20.glGetUniformLocation(shaderManager.program_, "matAmbient");
		checkGlError("glGetAttribLocation");
		location_matDiffuse    	= GLES20.glGetUniformLocation(shaderManager.program_, "matDiffuse");
		checkGlError("glGetAttribLocation");
		location_matSpecular    = GLES20.glGetUniformLocation(shaderManager.program_, "matSpecular");
		checkGlError("glGetAttribLocation");
		location_matShininess	= GLES20.glGetUniformLocation(shaderManager.program_, "matShininess");
		checkGlError("glGetAttribLocation");

		//Get location of attribute
		location_vertex 	= GLES20.glGetAttribLocation   (shaderManager.program_, "aPosition");
		checkGlError("glGetAttribLocation");
		// Read with glGetUniformLocation, which matches renderCarbon sending the normal through
		// glUniform3fv.
		location_normal		= GLES20.glGetUniformLocation  (shaderManager.program_, "aNormal");
		checkGlError("glGetAttribLocation");
		location_texture  	= GLES20.glGetAttribLocation   (shaderManager.program_, "textureCoord");
		checkGlError("glGetAttribLocation");
		

		//Texture needs a loop to feed values into an array if necessaray
		location_id_texture[0] = GLES20.glGetUniformLocation(shaderManager.program_, "texture1");
		checkGlError("glGetAttribLocation");
		location_id_texture[1] = GLES20.glGetUniformLocation(shaderManager.program_, "texture2");
		checkGlError("glGetAttribLocation");


	}
	

	/**
	 * Called from preferences to apply new values
	 * @param preferences
	 */
	public void setSharedPreferences(SharedPreferences preferences) {
		Log.d(TAG, "setSharedPreferences()");
		
		// A new listener is created on each call, and only the newest one is kept in
		// settingsUpdater_.
		settingsUpdater_ = new SettingsUpdater(this);
		preferences_ = preferences;
		preferences_.registerOnSharedPreferenceChangeListener(settingsUpdater_);
	}
	

	/* (non-Javadoc)
	 * @see net.rbgrn.android.glwallpaperservice.GLWallpaperService.Renderer#onOffsetsChanged(float, float, float, float, int, int)
	 */
	@Override
	public void onOffsetsChanged(float xOffset, float yOffset,
			float xOffsetStep, float yOffsetStep, int xPixelOffset,
			int yPixelOffset) 
	{
		// Centres the offset on half the surface width; e.g. width 720 and xPixelOffset 0 give
		// 360, 0.5 after normalising, and scroll = -0.5 * tiling.
		int deplacement= xPixelOffset + surface_width_/2;										//0 to surface_width_
		float deplacement_normalise=(float)deplacement/surface_width_; 							//0.0f to 1.0f
		scroll=-deplacement_normalise * settings.currentParams.tiling;							
	}


	/* (non-Javadoc)
	 * @see net.rbgrn.android.glwallpaperservice.GLWallpaperService.Renderer#onPause()
	 */
	@Override
	public void onPause() {
		Log.d(TAG, "ONPAUSE");
		// Sensors are unregistered while the wallpaper is hidden.
		effectManager.onPause();
	}


	/* (non-Javadoc)
	 * @see net.rbgrn.android.glwallpaperservice.GLWallpaperService.Renderer#onResume()
	 */
	@Override
	public void onResume() {
		Log.d(TAG, "ONRESUME");
		// Settings are made sure to exist before effectManager re-reads the gyro flag from them.
		checkAndLoadSettings();
		effectManager.onResume(settings.currentParams);
	}
	
	/**
	 * Check if settings are loaded
	 */
	public void checkAndLoadSettings()
	{
		Log.d(TAG, "checkAndLoadSettings()");
		
		if(settings == null)
		{
			// Created only once; later calls keep the same PresetManager and its previous-value
			// bookkeeping.
			settings = new PresetManager(mContext);
		}
	}
	
	
	/**
	 * Class to update settings when preferences change.
	 * 
	 *
	 */
	private class SettingsUpdater implements SharedPreferences.OnSharedPreferenceChangeListener	
	{
		/**
		 * The renderer argument is not stored; the outer instance is reached through the inner
		 * class.
		 */
		public SettingsUpdater(CarbonRenderer renderer)
		{
			Log.d(TAG, "SettingsUpdater()");

		}

		/* (non-Javadoc)
		 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
												String key) {
			Log.d(TAG, "onSharedPreferenceChanged()");
	    	// Unregisters itself, so after the first change it no longer receives callbacks; later
	    	// preferences are applied when onSurfaceChanged calls this method directly.
	    	sharedPreferences.unregisterOnSharedPreferenceChangeListener(settingsUpdater_);
	    	
	    	settings.updatePreferences(sharedPreferences);
	    	// Turns the sensor off after new preferences are loaded; EffectManager.gyroLight turns
	    	// it back on on the next frame when the Preset still asks for gyro light.
	    	effectManager.desactivateSensor();
		}	
	}

}
