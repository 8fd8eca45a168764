package com.sellevio.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GLSurfaceView.Renderer callbacks run on the GL thread; onPause queues its work there too.
 */
class SellevioRenderer implements GLSurfaceView.Renderer
{
  SellevioActivity m_activity;

  int             m_cpt_frame;
  boolean         m_started = false;
  boolean         m_application_closed = false;
  boolean         m_has_pending_pause = false;
  boolean         m_pending_pause_state;
  String          m_apk_path = null;
  String          m_save_path;
  String          m_temp_path;
  
  boolean         m_system_paused = false;
  
  static
  {
    // Loaded once at class initialization, before any native method here can be called.
    System.loadLibrary("sellevio");
  }

  // Initialize path names (apk, save and temp)
  public SellevioRenderer(Context context)
  {
    // context must be an SellevioActivity; the cast at the end throws otherwise.
    PackageManager packMgmr = context.getPackageManager();
    try
    {
      m_apk_path = packMgmr.getApplicationInfo(context.getPackageName(), 0).sourceDir;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
      throw new RuntimeException("Unable to locate assets, aborting...");
    }
    m_save_path = context.getFilesDir().getAbsolutePath();
    m_temp_path = context.getCacheDir().getAbsolutePath();

    // And reset the frame counter
    m_cpt_frame = 0;

    // Keep a reference to the activity for various stuff to perform
    m_activity = (SellevioActivity)context;
  }

  // Called when the surface is created or recreated (not while resizing or pausing/resuming)
  public void onSurfaceCreated(GL10 unused, EGLConfig config) 
  {
    // Inform sellevio that the surface has been lost for various cache stuff
    if (m_started)
      SellevioGraphicDeviceLost();
  }

  // Called when started, when the dimensions are changed as well or when recreated
  public void onSurfaceChanged(GL10 unused, int width, int height)  
  {
    // The first size change initializes; after CloseApplication this branch is never taken again,
    // so later calls only update the resolution.
    if (!m_started && !m_application_closed)
    {
      // Initialize application
      m_started = true;
      SellevioInitApplication(width, height, m_apk_path, m_save_path, m_temp_path, m_activity.HasAccelerometer());
    }
    else
    {
      // This is a resize, update the rendering resolution
      SellevioUpdateResolution(width, height);
    }
  }

    
  // Called for each frame to render
  public void onDrawFrame(GL10 unused) 
  {
    // Until initialization frames do nothing; a pause requested before then is applied just before
    // the first simulated frame.
    if (m_started)
    {
      // If there is a pause event pending, execute it
      if (m_has_pending_pause)
      {
        m_has_pending_pause = false;
        SellevioPauseApplication(m_pending_pause_state);        
      }

      // Now execute the simulation and rendering
      if (!SellevioRunApplication())
      {
        // User wants to quit, do it on the ui thread to have time to unlock this one
        SellevioActivity.s_activity.runOnUiThread(new Runnable()
        {
          public void run()
          {
            m_activity.finish();
          }
        });
      }
    }
  }

  /**
   * Called from outside the GL thread and queued there. Before start only one pending state is
   * kept, so several early calls collapse into the last one.
   */
  public void onPause(final boolean paused)
  {
    // Place the event in the right thread for all sellevio work
    m_activity.m_gl_view.queueEvent(new Runnable() 
    {
      public void run()
      {
        if (m_started)
        {
          SellevioPauseApplication(paused);
        }
        else
        {
          // This event will be done later so use it accordingly
          m_pending_pause_state = paused;
          m_has_pending_pause = true;
        }
      }
    });
  }

  public void onTouchEvent(int sellevio_action, final int index, final int x, final int y)
  {
    // Forwarded on the calling thread, not queued onto the GL thread.
    SellevioAddTouchEvent(sellevio_action, index, x, y);
  }


  public void onKeyDown(final int keyCode)
  {
    // Action 1 is key down, 0 is key up.
    SellevioAddKeyEvent(1, keyCode);
  }
  public void onKeyUp(final int keyCode)
  {
    SellevioAddKeyEvent(0, keyCode);
  }
  
  /**
   * The native close runs at most once. m_activity is always cleared, so OpenURL must not be
   * called afterwards.
   */
  public void CloseApplication()
  {
    // Close the application if it is currently opened
    if (!m_application_closed)
    {
      m_started = false;
      m_application_closed = true;
      SellevioCloseApplication();
    }
    m_activity = null;
  }
  
  public void SetAccelerometerValues(float[] values)
  {
    // values needs at least three elements.
    SellevioSetAccelerometerValues(values[0], values[1], values[2]);
  }

  public void OpenURL(String url)
  {
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    m_activity.startActivity(browserIntent);
  }
  

  // Sellevio native calls
  private native void SellevioInitApplication(int width, int height, String apk_path, String save_path, String temp_path, boolean needs_accelerometer);  
  private native void SellevioCloseApplication();
  private native void SellevioUpdateResolution(int width, int height);
  private native boolean SellevioRunApplication();  
  private native void SellevioPauseApplication(boolean paused);
  private native void SellevioGraphicDeviceLost();
  
  /**
   * Also used by SellevioPurchase.ConvertID to turn item ids into preference keys.
   */
  public native String SellevioUpdateFrame(String message);
  
  private native void SellevioAddKeyEvent(int action, int key_code);
  private native void SellevioAddTouchEvent(int action, int index, int x, int y);
  private native void SellevioSetAccelerometerValues(float x, float y, float z);

  public native void SellevioBFGNavigateToMenu();
  public native void SellevioPurchaseNotification(int id, String item_name);
  public native void SellevioRestoreNotification(int id);
}
