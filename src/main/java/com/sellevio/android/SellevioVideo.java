package com.sellevio.android;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * One instance lives in SellevioActivity.s_activity.m_video; the static methods post their work to
 * it on the UI thread.
 */
public class SellevioVideo implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener
{
  private MediaPlayer m_media_player = null;
  private AssetFileDescriptor m_asset_file_desc;
  private boolean m_is_playing = false;
  private boolean m_is_playing_asynchronous = false;
  private String m_path;
  private boolean m_skippable;
  private float m_volume;

  private int m_video_width = 0;
  private int m_video_height = 0;
  private boolean m_video_prepared;

  private SurfaceHolder m_surface_holder = null;
  public SurfaceView m_surface_view;


  public SellevioVideo()
  {
    // Create the surface view initially
    m_surface_view = new SurfaceView(SellevioActivity.s_activity);
    m_surface_holder = m_surface_view.getHolder();
    // Deprecated surface type, ignored on newer platform releases which set it automatically.
    m_surface_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
  }

  @Override protected void finalize()
  {
    StopVideo();
  }

  public static void Play(final String path, final boolean skippable, final float volume, final int left, final int top, final int width, final int height)
  {
    // Report it as playing until the ui thread handles the request
    SellevioActivity.s_activity.m_video.m_is_playing_asynchronous = true;
    SellevioActivity.s_activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        SellevioActivity.s_activity.m_video.PlayVideo(path, skippable, volume, left, top, width, height);
      }
    });
  }

  private void PlayVideo(final String path, final boolean skippable, final float volume, final int left, final int top, final int width, final int height)
  {
    // Stop any previous ones
    StopVideo();

    m_path = path;
    m_skippable = skippable;
    m_volume = volume;
    m_is_playing = true;
    // The UI thread now owns the request, so the provisional flag is cleared.
    m_is_playing_asynchronous = false;

    // Change the video view position
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
    params.leftMargin = left;
    params.topMargin = top;
    m_surface_view.setLayoutParams(params);
    m_surface_view.setVisibility(View.VISIBLE);
    // The player is built only after the view has its final layout and is visible.
    SellevioActivity.s_activity.m_video.PreparePlayer();
  }

  public static void Stop()
  {
    SellevioActivity.s_activity.runOnUiThread(new Runnable()
    {
      public void run() 
      {
        SellevioActivity.s_activity.m_video.StopVideo();
      }
    });
  }

  /**
   * Does nothing unless a player exists and m_is_playing is true; only then is the surface hidden.
   */
  public void StopVideo()
  {
    // Stop any possible current video
    if (m_media_player != null && m_is_playing)
    {
      // Closing the video view
      m_is_playing = false;
      m_media_player.stop();
      m_media_player.seekTo(0);
      
      m_media_player.release();
      m_media_player = null;

      // Make it completely invisible as well
      m_surface_view.setVisibility(View.INVISIBLE);

      try
      {
        m_asset_file_desc.close();
      }
      catch (Exception e)
      {
        Log.d("Sellevio", String.format("Error closing sound (%s)", e.getMessage()));
      }
      m_asset_file_desc = null;
    }
  }


  public static void Pause(final boolean paused)
  {
    SellevioActivity.s_activity.runOnUiThread(new Runnable()
    {
      public void run() 
      {
        SellevioActivity.s_activity.m_video.PauseVideo(paused);
      }
    });
  }

  public void PauseVideo(boolean paused)
  {
    // Pause or resume the media player
    if (m_media_player != null && m_is_playing)
    {
      if (paused)
        m_media_player.pause();
      else
        m_media_player.start();
    }
  }


  public static boolean IsPlaying()
  {
    // Either flag counts, covering the gap between Play and the UI thread running PlayVideo.
    return(SellevioActivity.s_activity.m_video.m_is_playing || SellevioActivity.s_activity.m_video.m_is_playing_asynchronous);
  }

  /**
   * Playback starts only once the player is prepared and a nonzero size is known; whichever of
   * onPrepared and onVideoSizeChanged comes second starts it. A 0 x 0 size never starts playback.
   */
  public void onPrepared(MediaPlayer mp)
  {
    // Once prepared, start the media player
    m_video_prepared = true;

    // If everything is ready, start now
    if (m_video_width != 0 && m_video_height != 0)
      StartPlayer();
  }

  public void onCompletion(MediaPlayer mp)
  {
    StopVideo();
  }

  public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
  {
    // Start now if parameters match
    m_video_width = width;
    m_video_height = height;

    // If everything is ready, start now
    if (m_video_width != 0 && m_video_height != 0 && m_video_prepared)
      StartPlayer();
  }

  /**
   * Readiness is reset first so flags left from an earlier video cannot start this one early.
   */
  public void PreparePlayer()
  {
    try
    {
      // Reset those to make sure they are set properly
      m_video_width = 0;
      m_video_height = 0;
      m_video_prepared = false;

      // Get the desired video file
      m_asset_file_desc = SellevioZip.GetDescriptor(m_path);
      if (m_asset_file_desc == null)
        throw new FileNotFoundException(m_path);
      m_media_player = new MediaPlayer();

      m_media_player.setDisplay(m_surface_holder);
      m_media_player.setDataSource(m_asset_file_desc.getFileDescriptor(), m_asset_file_desc.getStartOffset(), m_asset_file_desc.getLength());

      // Start when ready
      m_media_player.setOnPreparedListener(this);

      // Stop on complete
      m_media_player.setOnCompletionListener(this);

      // Make it the right size even if it is fullscreen
      m_media_player.setOnVideoSizeChangedListener(this);

      // Play it
      m_media_player.setVolume(m_volume, m_volume);
      m_media_player.prepareAsync();
    }
    catch (IOException e)
    {
      Log.d("Sellevio", String.format("Error playing %s (%s)", m_path, e.getMessage()));
      // On an I/O error the video is reported as no longer playing, and what it opened is released.
      m_is_playing = false;
      m_surface_view.setVisibility(View.INVISIBLE);
      if (m_media_player != null)
      {
        m_media_player.release();
        m_media_player = null;
        try
        {
          m_asset_file_desc.close();
        }
        catch (IOException close_error)
        {
        }
      }
    }
  }

  /**
   * The fixed size is posted to the UI thread while start runs at once on the calling thread.
   */
  public void StartPlayer()
  {
    // Set the frame view accordingly
    SellevioActivity.s_activity.runOnUiThread(new Runnable()
    {
      public void run() 
      {
        m_surface_holder.setFixedSize(m_video_width, m_video_height);
      }
    });

    m_media_player.start();
  }

  /**
   * Returns true only when the touch skipped a playing video.
   */
  public boolean TouchEvent()
  {
    // Stop the video only if it is skippable
    boolean touched = false;
    if (m_is_playing && m_skippable)
    {
      touched = true;
      StopVideo();
    }
    return(touched);
  }
}
