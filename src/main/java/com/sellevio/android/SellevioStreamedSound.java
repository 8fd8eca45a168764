package com.sellevio.android;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * Requests made before onPrepared are stored in m_pending_state and only the latest is kept.
 */
public class SellevioStreamedSound implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
  private static final int PENDING_STATE_NONE = 0;
  private static final int PENDING_STATE_PAUSE = 1;
  private static final int PENDING_STATE_UNPAUSE = 2;
  private static final int PENDING_STATE_STOP = 3;

  private MediaPlayer m_media_player;
  private AssetFileDescriptor m_asset_file_desc;
  
  private boolean m_is_playing;
  private boolean m_is_prepared;
  private int m_pending_state;

  public SellevioStreamedSound()
  {
    m_media_player = null;
    m_is_playing = false;
    m_is_prepared = false;
    m_pending_state = PENDING_STATE_NONE;
  }

  /**
   * Before preparation this only records a pending stop; nothing is released.
   */
  @Override protected void finalize()
  {
    Stop();
  }

  public void Play(String file, boolean loop, float volume)
  {
    // Stop any possible current sound
    Stop();
    // One still preparing only took a pending stop: release it now, as the new sound replaces it
    if (m_media_player != null)
      ReleasePlayer();

    // Start the destination file
    try
    {
      // Get the desired music file
      file = file.substring(0, file.lastIndexOf('.')+1)+"ogg";
      // file now ends in .ogg whatever its extension: "music/theme.mp3" becomes "music/theme.ogg",
      // and a name without a dot becomes just "ogg".
      m_asset_file_desc = SellevioZip.GetDescriptor(file);
      // A null descriptor plays nothing and no player is created.
      if (m_asset_file_desc != null)
      {
        // Play it
        m_media_player = new MediaPlayer();
  
        m_media_player.setDataSource(m_asset_file_desc.getFileDescriptor(), m_asset_file_desc.getStartOffset(), m_asset_file_desc.getLength());
        m_media_player.setOnPreparedListener(this);

        // Don't add the OnComplete listener if looping
        if (!loop)
          m_media_player.setOnCompletionListener(this);

        m_media_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        m_media_player.setLooping(loop);
        m_media_player.setVolume(volume, volume);

        m_media_player.prepareAsync();

        m_is_playing = true;
        m_is_prepared = false;
        m_pending_state = PENDING_STATE_NONE;
      }
    }
    catch (IOException e)
    {
      Log.d("Sellevio", String.format("Error playing %s (%s)", file, e.getMessage()));
      // Stop won't reach a player that failed, so release it and its file here
      ReleasePlayer();
    }
  }

  /**
   * Releases a player that Stop can't stop, one still preparing or one that failed, and closes its file.
   */
  private void ReleasePlayer()
  {
    m_is_playing = false;
    m_media_player.release();
    m_media_player = null;
    try
    {
      m_asset_file_desc.close();
    }
    catch (Exception e)
    {
      Log.d("Sellevio", String.format("Error closing sound (%s)", e.getMessage()));
    }
  }

  public void Pause(boolean pause)
  {
    if (m_media_player != null)
    {
      if (pause)
      {
        if (m_is_prepared)
          m_media_player.pause();
        else
          m_pending_state = PENDING_STATE_PAUSE;
      }
      else
      {
        if (m_is_prepared)
          m_media_player.start();
        else
          m_pending_state = PENDING_STATE_UNPAUSE;
      }
    }
  }

  public void Stop()
  {
    // Stop any possible current audio
    if (m_media_player != null && m_is_playing)
    {
      // Before preparation only a pending stop is recorded; onPrepared applies it.
      if (m_is_prepared)
      {
        m_is_playing = false;
        m_media_player.stop();
        m_media_player.release();
        m_media_player = null;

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
      else
        m_pending_state = PENDING_STATE_STOP;
    }
  }

  public boolean IsPlaying()
  {
    return(m_is_playing);
  }

  public void SetVolume(float volume)
  {
    if (m_media_player != null)
      m_media_player.setVolume(volume, volume);
  }

  public void onPrepared(MediaPlayer mp)
  {
    // Once prepared, start the media player
    m_is_prepared = true;

    // Pause or stop requests can cancel this start
    if (m_pending_state == PENDING_STATE_NONE || m_pending_state == PENDING_STATE_UNPAUSE)
      m_media_player.start();
    else if (m_pending_state == PENDING_STATE_STOP)
      Stop();
  }

  /**
   * Only registered for non-looping sounds.
   */
  public void onCompletion(MediaPlayer mp)
  {
    // Sound done, stop playing sound
    Stop();
  }
}
