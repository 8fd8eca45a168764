/*
 * Robolectric tests that drive SellevioActivity through TestEngine and compare the strings
 * returned by calls() with what the engine should have been told. start() creates the activity,
 * surface(w, h) gives the renderer its first surface and size, and onDrawFrame runs one frame, so
 * each test builds up that order before it asserts. The tests cover the first frame, the timing of
 * pause and resume, surface loss and resize, touch, key and accelerometer input, closing on
 * destroy and opening a URL.
 */
package com.sellevio.android;

import static com.sellevio.android.TestEngine.calls;
import static com.sellevio.android.TestEngine.controller;
import static com.sellevio.android.TestEngine.start;
import static com.sellevio.android.TestEngine.surface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SellevioActivityTest
{
  @Test
  public void firstSurfaceSizeInitializesTheEngineThenFramesRunIt() throws Exception
  {
    SellevioActivity activity = start();
    SellevioRenderer renderer = surface(800, 480);
    renderer.onDrawFrame(null);
    // The engine is initialised with the size and then the APK path, files directory and cache
    // directory, in that order.
    String init = String.format("InitApplication 800 480 %s %s %s true", activity.getApplicationInfo().sourceDir,
        activity.getFilesDir().getAbsolutePath(), activity.getCacheDir().getAbsolutePath());
    // Initialisation waits for the first surface size; the first frame then passes on the current
    // pause state and runs the engine.
    assertEquals(Arrays.asList(init, "PauseApplication false", "RunApplication"), calls());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void theNextFrameAfterTheBackKeyFinishesTheActivity() throws Exception
  {
    SellevioActivity activity = start();
    SellevioRenderer renderer = surface(800, 480);
    // Back is handled by the engine, and the activity finishes on the next frame rather than
    // during the key press.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    calls();
    renderer.onDrawFrame(null);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void pauseBeforeStartIsAppliedOnTheFirstFrameAndAfterStartAtOnce() throws Exception
  {
    start();
    // Three lifecycle changes before the engine exists leave it paused; nothing reaches the engine
    // until the first frame applies that state.
    controller.pause();
    controller.resume();
    controller.pause();
    SellevioRenderer renderer = surface(800, 480);
    assertFalse(calls().contains("PauseApplication true"));
    renderer.onDrawFrame(null);
    controller.resume();
    // Index 0 is InitApplication, so indices 1 to 3 are the deferred pause, the frame, and the
    // resume sent straight away once the engine runs.
    assertEquals(Arrays.asList("PauseApplication true", "RunApplication", "PauseApplication false"), calls().subList(1, 4));
  }

  @Test
  public void aLaterSurfaceIsADeviceLostAndALaterSizeAResize() throws Exception
  {
    start();
    SellevioRenderer renderer = surface(800, 480);
    // After the first surface, a new surface is reported as a lost device and a new size as a
    // resolution update.
    renderer.onSurfaceCreated(null, null);
    renderer.onSurfaceChanged(null, 1024, 768);
    List<String> calls = calls();
    assertEquals(Arrays.asList("GraphicDeviceLost", "UpdateResolution 1024 768"), calls.subList(1, 3));
  }

  /**
   * Takes the numbers in id, x, y triples; for example (0, 10, 20, 1, 30, 40) gives two pointers,
   * id 0 at (10, 20) and id 1 at (30, 40).
   */
  private static MotionEvent touch(int action, int... id_x_y)
  {
    int count = id_x_y.length / 3;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; ++i)
    {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = id_x_y[3 * i];
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = id_x_y[3 * i + 1];
      coords[i].y = id_x_y[3 * i + 2];
    }
    return(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  @Test
  public void touchesOfTwoPointersReachTheEngineAndUselessMovesDoNot() throws Exception
  {
    SellevioActivity activity = start();
    SellevioView view = activity.m_gl_view;
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10, 20));
    // The shifted 1 marks the pointer at index 1 as the one going down.
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 10, 20, 1, 30, 40));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 11, 20, 1, 30, 40));
    // Repeats the previous positions, so the engine is expected to hear nothing.
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 11, 20, 1, 30, 40));
    // Adds id 2, which never went down, with the other positions unchanged; no event is expected
    // for it.
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 11, 20, 1, 30, 40, 2, 50, 60));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 11, 20, 1, 31, 41));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 12, 22));
    // The first number matches MotionEvent's actions (0 down, 1 up, 2 move), then pointer id and
    // position; one moved pointer makes the move report both.
    assertEquals(Arrays.asList("AddTouchEvent 0 0 10 20", "AddTouchEvent 0 1 30 40", "AddTouchEvent 2 0 11 20", "AddTouchEvent 2 1 30 40",
        "AddTouchEvent 1 1 31 41", "AddTouchEvent 1 0 12 22"), calls());
  }

  @Test
  public void keysReachTheEngineAndTheBackKeyIsHandled() throws Exception
  {
    SellevioActivity activity = start();
    assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    // The engine gets 1 for a press and 0 for a release, followed by the key code (29 is A, 4 is
    // Back); only Back counts as handled.
    assertEquals(Arrays.asList("AddKeyEvent 1 29", "AddKeyEvent 0 29", "AddKeyEvent 1 4", "AddKeyEvent 0 4"), calls());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void accelerometerValuesReachTheEngine() throws Exception
  {
    SellevioActivity activity = start();
    SensorManager sensors = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
    Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {1.5f, -2, 9.75f}).build());
    assertTrue(calls().contains("SetAccelerometerValues 1.5 -2 9.75"));
  }

  @Test
  public void destroyingTheActivityClosesTheEngineOnce() throws Exception
  {
    start();
    SellevioRenderer renderer = surface(800, 480);
    controller.pause().stop().destroy();
    // The close arrives asynchronously, so the log is polled up to 100 times at 50 ms, about five
    // seconds.
    for (int i = 0; i < 100 && !TestEngine.log().contains("CloseApplication"); ++i)
      Thread.sleep(50);
    // A second close afterwards must not reach the engine again.
    renderer.CloseApplication();
    assertEquals(1, Collections.frequency(TestEngine.log(), "CloseApplication"));
  }

  @Test
  public void openUrlStartsABrowser() throws Exception
  {
    SellevioActivity activity = start();
    activity.m_gl_view.GetRenderer().OpenURL("https://example.com/more");
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(Uri.parse("https://example.com/more"), intent.getData());
  }
}
