/*
 * Computes the device's compass heading in degrees from the accelerometer and magnetometer. Use
 * the Context constructor, call startGathering to register for both sensors, read getAzimuth as
 * events arrive, and call stopGathering to unregister. Readings go only into fields, so getAzimuth
 * returns 0 until both sensors have reported once.
 */
package kr.co.mf.simbadda.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

public class sensorService extends Service implements SensorEventListener {

	private SensorManager	mSensorManager;
	private Sensor			mAccSensor;
	private Sensor			mMagSensor;

	/**
	 * Stay null until the first event from each sensor, and the heading is not computed before
	 * then.
	 */
	float[] mAccData = null;
	float[] mMagData = null;
	float[] mRotation = new float[9];
	float[] mResultData = new float[3];
	
	float mAzimuth = 0.0f;
	
	private Context mContext = null;
	
	public sensorService(){
		
	}
	
	public sensorService(Context context){
		mContext = context;
		
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		mAccSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}
	
	public void startGathering(){
		mSensorManager.registerListener(this, mAccSensor, SensorManager.SENSOR_DELAY_FASTEST);
		mSensorManager.registerListener(this, mMagSensor, SensorManager.SENSOR_DELAY_FASTEST);
	}
	
	public void stopGathering(){
		mSensorManager.unregisterListener(this);
	}
	
	public float getAzimuth(){
		return mAzimuth;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
			mAccData = event.values.clone();
		}
		else if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
			mMagData = event.values.clone();
		}
		
		if( mAccData != null && mMagData != null )
		{
			SensorManager.getRotationMatrix(mRotation, null, mAccData, mMagData);
			SensorManager.getOrientation(mRotation, mResultData);
			
			// Orientation index 0 is the azimuth in radians from -π to π. Converting to degrees
			// and adding 360 to negatives maps it onto 0 to 360; for example -90° becomes 270°.
			mAzimuth = (float) Math.toDegrees(mResultData[0]);
			if (mAzimuth < 0) {
				mAzimuth += 360.0f;
			}	
		}
	}
}
