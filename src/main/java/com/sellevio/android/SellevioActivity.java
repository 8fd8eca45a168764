package com.sellevio.android;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The activity that Android's launcher starts: it shows the GL view with the video surface above
 * it and hands the activity's events on to them.
 */
public class SellevioActivity extends Activity implements SensorEventListener
{
  public static SellevioActivity s_activity;

  SellevioView  m_gl_view;
  SellevioVideo m_video;

  private SensorManager m_sensor_manager;
  private Sensor        m_accelerometer;

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    s_activity = this;

    m_sensor_manager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
    m_accelerometer = m_sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

    // The video's surface is created first since the views rely on it, and stays hidden until a video plays
    m_video = new SellevioVideo();
    m_video.m_surface_view.setVisibility(View.INVISIBLE);
    m_gl_view = new SellevioView(this);

    FrameLayout layout = new FrameLayout(this);
    layout.addView(m_gl_view);
    layout.addView(m_video.m_surface_view);
    setContentView(layout);
  }

  @Override protected void onPause()
  {
    super.onPause();
    if (m_accelerometer != null)
      m_sensor_manager.unregisterListener(this);
    m_gl_view.onPause();
    m_gl_view.GetRenderer().onPause(true);
  }

  @Override protected void onResume()
  {
    super.onResume();
    if (m_accelerometer != null)
      m_sensor_manager.registerListener(this, m_accelerometer, SensorManager.SENSOR_DELAY_GAME);
    m_gl_view.onResume();
    m_gl_view.GetRenderer().onPause(false);
  }

  @Override protected void onDestroy()
  {
    m_gl_view.CloseApplication();
    super.onDestroy();
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    return(m_gl_view.KeyDown(keyCode, event) || super.onKeyDown(keyCode, event));
  }

  @Override public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    return(m_gl_view.KeyUp(keyCode, event) || super.onKeyUp(keyCode, event));
  }

  public boolean HasAccelerometer()
  {
    return(m_accelerometer != null);
  }

  public void onSensorChanged(SensorEvent event)
  {
    // The values are read later on the renderer thread, and Android reuses the event's array
    m_gl_view.SetAccelerometerValues(event.values.clone());
  }

  public void onAccuracyChanged(Sensor sensor, int accuracy)
  {
  }
}
