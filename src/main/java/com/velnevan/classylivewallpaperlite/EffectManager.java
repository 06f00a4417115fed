/*
 * Animates the light of a shared Preset once per frame: updateThings measures the seconds since
 * the previous call and, depending on the Preset's flags, moves the light in a circle, makes its
 * intensity flicker like a candle, or steers it toward the device tilt. The tilt arrives
 * asynchronously through onSensorChanged, which throttles events to sensorFPS and stores roll,
 * pitch and yaw for gyroLight to read on the render thread. Sensor registration is managed through
 * activateSensor and desactivateSensor, which also keep flagGyroLight equal to whether a listener
 * is actually registered; the renderer calls onPause and onResume to switch the sensor with
 * visibility.
 */
package com.velnevan.classylivewallpaperlite;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import java.util.List;

public class EffectManager implements SensorEventListener{
    Preset currentParams;

	private long time;
    /**
     * Time of the previous updateThings call; it starts at 0, so the first frame's delta spans the
     * whole uptime.
     */
    private long timeUpdate;
    private long timeSensor;
    
    private int sensor_fps=5;
    
    /**
     * Caps the per-frame angle step in radians, which also bounds the jump from a large first
     * delta.
     */
    private static float light_rotation_speed_max=0.1f;			//Current max rotation speed of the light
    private float light_angle=0.0f;									//Current angle of the light
    private boolean light_rotate=true;								//If true, thelight rotates
    private float light_distance=1.0f;
    private float light_rotation_speed=0.5f;						//Current rotation speed
    
    
    private float m_rotationMatrix[] = new float[16];

    /**
     * Four slots, of which getOrientation fills the first three: azimuth, pitch, roll.
     */
    private float m_orientation[] = new float[4];
    
    
    //Vars for candle light
    private float timeCandleLight=0.0f;
    private float candleLightCurrentStep=0.0f;
    private float candleLightFinalLuminosity=0.0f;
    /**
     * 1 means the flicker is decreasing, 0 means it is increasing toward
     * candleLightFinalLuminosity.
     */
    private int candleLightOrder=1;
    
    /**
     * Follows whether the sensor listener is registered; onSensorChanged ignores events while it
     * is false.
     */
    Boolean flagGyroLight=false;
    private boolean flagSensorActivated=false;
    Context mContext;
    
    float m_lastAccels[];
    float m_lastMagFields[];
    float pitch = 0;
    float roll = 0;
    float yaw = 0;
	SensorManager sensorManager;
    
    
	public EffectManager(Context context, Preset preset)
	{
		mContext=context;
		
		// Starting the sensor clock now means the first event is accepted only after one sensor
		// period has passed.
		time=timeSensor=SystemClock.elapsedRealtime();
		flagGyroLight=preset.flagGyroLight;
		sensor_fps=preset.sensorFPS;
		
		if(flagGyroLight)
		{
			activateSensor(Sensor.TYPE_ACCELEROMETER);
		}
	}



	/**
	 * Update light position/intensity/color....
	 */
	public void updateThings(Preset p)
    {
        long now = SystemClock.elapsedRealtime();
            
        //compute elapsed time
        float delta = (now - timeUpdate)/1000.0f;

        
        /**
         * Rotate light around the origin.
         */
        if(p.flagRotateLight)
        {
        	rotateLight(p,delta);
        }


        /**
         * Candle Light simultation.
         */
        if(p.flagVariableLight)
        {
        	candleLight(p,delta);
        }

        
        /**
         * Calcul de la position de la lumière par le gyroscope
         */
        if(p.flagGyroLight)
        {
        	gyroLight(p);
        }
        

        
        // Stored after the effects so the next call measures from this frame.
        timeUpdate= now;
    }
    

    
    
    private void gyroLight(Preset p)
    {
        //reactivate sensors
        if(!flagSensorActivated)activateSensor(Sensor.TYPE_ACCELEROMETER);
        
        // Target position is the tilt scaled by the light distance; roll drives x and pitch drives
        // y.
        float posX, posY;
        synchronized(this)
        {
        	posX=roll*light_distance;
        	posY=pitch*light_distance;
        }
        float xAccel = posX-p.lightPos[0];
        float yAccel = posY-p.lightPos[1];
        double currentAmp= Math.sqrt((xAccel * xAccel) + (yAccel * yAccel));

        // Moves at most 0.1 per frame toward the target; e.g. light at (0,0) and target (0.5,0)
        // give distance 0.5, so the step shrinks to (0.1,0) and the light eases toward the tilt.
        if (currentAmp > 0.1) 
        {
        	xAccel= (float) (xAccel/currentAmp*0.1);
        	yAccel= (float) (yAccel/currentAmp*0.1);
        }
        
        p.lightPos[0]+=xAccel;
        p.lightPos[1]+=yAccel;
    }
    
    
    /**
     * Rotate light around the origin.
     * @param delta
     */
    private void rotateLight(Preset p, float delta)
    {
        // The step is min(speed * delta, 0.1) radians; e.g. delta 0.016 at speed 0.5 gives 0.008;
        // the angle wraps at 6.28.
        light_angle=(float) ((light_angle+Math.min(light_rotation_speed*delta,light_rotation_speed_max)) % 6.28);														//TimeElapsed * SpeedLight    6.28=2*PI
        p.lightPos[0]=(float) (light_distance * Math.cos(light_angle));
        p.lightPos[1]=(float) (light_distance * Math.sin(light_angle));
    }
    
    private void falloutLight(Preset p, float delta)
    {
    	// Lowers the light by 0.5 units per second and, once it reaches 0.1, puts it back at
    	// height 1.5 over a random point with x and y each between -light_distance and 0.
    	p.lightPos[2]-=delta*0.5;
    	if(p.lightPos[2]<=0.1)
    	{
            p.lightPos[0]=(float) (-light_distance+ light_distance * Math.random());
            p.lightPos[1]=(float) (-light_distance+ light_distance * Math.random());
            p.lightPos[2]=1.5f;
    	}
    	
    	
    }
    
    
    /**
     * Simulate a candle light with flickering
     * @param p
     * @param delta
     */
    private void candleLight(Preset p, float delta)
    {
	    float candleLightFpsTarget=0.05f;
	    timeCandleLight+=delta;
	    
	    // Steps every 0.05 s of accumulated time, so flicker speed does not depend on frame rate.
	    if(timeCandleLight >= candleLightFpsTarget)		//only update once the frame target is reached
	    {
	    	//if we are increasing luminosity
	    	if(candleLightOrder==0)
	    	{
	    		// Rises 0.02 per step until it reaches the random target, then switches to falling
	    		// with the target cleared.
	    		candleLightCurrentStep+=0.02;
	    		if(candleLightCurrentStep >= candleLightFinalLuminosity)
	    		{
	    			candleLightFinalLuminosity=0.0f;
	    			candleLightOrder=1;
	    		}
	    	}
	    	//if deacrease
	    	else 
	    	{
	    		// Falls 0.03 per step; e.g. from 0.02 it goes to -0.01, which is below 0, so a new
	    		// target in [0, 0.07) is drawn and rising starts again.
	    		candleLightCurrentStep-=0.03;
	    		if(candleLightCurrentStep < 0.0f)
	    		{
	    			candleLightFinalLuminosity=(float) (0.07*Math.random());
	    			candleLightOrder=0;
	    		}
	    	}
	    	

	    	//Modulo the frame time to achieve the target
	    	timeCandleLight%=candleLightFpsTarget;
	    	
	    	//don't use the basic luminosity but the converted one for better result
	    	p.lightIntensity2=p.convertIntensity(p.lightIntensity) + candleLightCurrentStep;
	    	// The same flicker offset is added to both the converted intensity and the converted
	    	// shininess, so they vary together.
	    	p.matShininess2=p.convertShininess(p.matShininess) + candleLightCurrentStep;

	    }
    }
    
    
    /* (non-Javadoc)
     * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
   }

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Sensor callbacks can arrive on a different thread than updateThings, so the stored
		// values are updated under this object's lock.
		synchronized(this)
		{
		     if(flagGyroLight && event.accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE )
		     {
			     //compute elapsed time
                 long now = SystemClock.elapsedRealtime();
                 float timeSensorUpdate = (now - timeSensor)/1000.0f;
                 // Events are accepted at most sensor_fps times a second; e.g. 5 gives one every
                 // 0.2 s, and skipped events are dropped, not queued.
                 if(timeSensorUpdate >= (1.0 / sensor_fps))
                 {
	                 	timeSensor=now;

	                 	switch (event.sensor.getType())
	                 	{
		                    case Sensor.TYPE_ACCELEROMETER:
		                            accel(event); 
		                            break;
		                    case Sensor.TYPE_MAGNETIC_FIELD:
		                            mag(event); 
		                            break;
	                 	}
                 }
             }
		}
	}

	private void accel(SensorEvent event) 
	{
		if (m_lastAccels == null) 
		{
			m_lastAccels = new float[3];
		}
		System.arraycopy(event.values, 0, m_lastAccels, 0, 3);
		//Normalize values
		roll	= m_lastAccels[0]/SensorManager.GRAVITY_EARTH;
		pitch	= m_lastAccels[1]/SensorManager.GRAVITY_EARTH; 
		yaw 	= m_lastAccels[2]/SensorManager.GRAVITY_EARTH;
	}

    private void mag(SensorEvent event) 
    {
            if (m_lastMagFields == null)
            {
                    m_lastMagFields = new float[3];
            }
            System.arraycopy(event.values, 0, m_lastMagFields, 0, 3);
            // Orientation needs an accelerometer reading as well, so magnetic data alone only
            // updates the stored field.
            if (m_lastAccels != null) 
            {
                    computeOrientation();
            }
    }
    
    private void computeOrientation() 
    {
            // getRotationMatrix returns false when it cannot compute a matrix; then the previous
            // angles are kept.
            if (SensorManager.getRotationMatrix(m_rotationMatrix, null,m_lastMagFields, m_lastAccels))
            {
                    SensorManager.getOrientation(m_rotationMatrix, m_orientation);
                    // In this branch the values are orientation angles in radians and replace the
                    // gravity-normalised ones from accel.
                    yaw = m_orientation[0]; // orientation contains: azimuth, pitch and roll
                    pitch= m_orientation[1];
                    roll= m_orientation[2];
            }
    }
	
	
	public void onPause() {
		desactivateSensor();
	}

	/**
	 * Active gyro sensor again if needed
	 * @param p
	 */
	public void onResume(Preset p) {
		if(p.flagGyroLight && !flagSensorActivated)
        {
            activateSensor(Sensor.TYPE_ACCELEROMETER);
        }
        else if(!p.flagGyroLight)
        {
            desactivateSensor();
        }
	}
	
    private void detectSensor()
    {
        sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        // -1 means no usable sensor has been found yet.
        int best_sensor_detected=-1;
        int current_type;


        for(int i=0; i<sensorList.size(); i++)
        {
                current_type=sensorList.get(i).getType();

                //Gyroscope : stop searching
                if(current_type == Sensor.TYPE_GYROSCOPE)
                {
                        break;
                }
                //Magnetic field : preferred
                if(current_type == Sensor.TYPE_MAGNETIC_FIELD)
                {
                        best_sensor_detected=current_type;
                }
                //Accelerometer : only if no magnetic field sensor was found
                else if(current_type == Sensor.TYPE_ACCELEROMETER && best_sensor_detected!=Sensor.TYPE_MAGNETIC_FIELD)
                {
                        best_sensor_detected=current_type;
                }
        }
        best_sensor_detected=Sensor.TYPE_ACCELEROMETER;
        if(best_sensor_detected != -1)
        {
            activateSensor(best_sensor_detected);
        }
    }
    
    private void activateSensor(int sensorType)
    {
        if(sensorManager == null)
        {
            sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        }

        // registerListener returns false when the sensor cannot be registered, for example when
        // getDefaultSensor finds none, and that failure disables gyro light through flagGyroLight.
        flagSensorActivated=sensorManager.registerListener(this,  sensorManager.getDefaultSensor(sensorType), SensorManager.SENSOR_DELAY_NORMAL);
        flagGyroLight=flagSensorActivated;
    }
    
    public void desactivateSensor()
    {
	    // Without a SensorManager nothing was ever registered, so both flags are left as they are.
	    if(sensorManager != null)
	    {
	    	sensorManager.unregisterListener(this);
	    	flagSensorActivated=false;
	    	flagGyroLight=false;
	    }
    }
    
    
}
