package com.sellevio.android;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The program's start, run by name (see README.md): Robolectric is the Android host and stubs/ the
 * engine. It starts SellevioActivity as the launcher does, plays the GL thread's part, touches the
 * screen once and presses back, printing what the engine receives until the activity finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class SellevioStart
{
  @Test
  public void run() throws Exception
  {
    ShadowLog.stream = System.out;
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    SellevioActivity activity = Robolectric.buildActivity(SellevioActivity.class, launch).setup().get();
    SellevioRenderer renderer = activity.m_gl_view.GetRenderer();
    renderer.onSurfaceCreated(null, null);
    renderer.onSurfaceChanged(null, 800, 480);
    for (int frame = 0; !activity.isFinishing(); ++frame)
    {
      if (frame == 2)
        activity.m_gl_view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 240, 0));
      if (frame == 4)
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      renderer.onDrawFrame(null);
      Thread.sleep(20);
    }
  }
}
