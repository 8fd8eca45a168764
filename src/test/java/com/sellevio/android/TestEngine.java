package com.sellevio.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts SellevioActivity under Robolectric and reads what the engine's stand-in received.
 */
final class TestEngine
{
  static ActivityController<SellevioActivity> controller;

  // SellevioActivity as the launcher builds it, on a device with an accelerometer
  static SellevioActivity start()
  {
    controller = Robolectric.buildActivity(SellevioActivity.class);
    SensorManager sensors = (SensorManager)controller.get().getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    return(controller.setup().get());
  }

  // The GL thread's part up to a sized surface
  static SellevioRenderer surface(int width, int height)
  {
    SellevioRenderer renderer = SellevioActivity.s_activity.m_gl_view.GetRenderer();
    renderer.onSurfaceCreated(null, null);
    renderer.onSurfaceChanged(null, width, height);
    return(renderer);
  }

  // The engine's calls, one a line, once what was queued on the GL thread has run
  static List<String> calls() throws InterruptedException
  {
    CountDownLatch done = new CountDownLatch(1);
    SellevioActivity.s_activity.m_gl_view.queueEvent(done::countDown);
    assertTrue(done.await(10, TimeUnit.SECONDS));
    return(log());
  }

  // The engine's calls so far
  static List<String> log()
  {
    List<String> calls = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Sellevio"))
      calls.add(item.msg);
    return(calls);
  }
}
