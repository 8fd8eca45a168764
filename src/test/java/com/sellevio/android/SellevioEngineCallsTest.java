/*
 * Robolectric tests of the Java helpers that the engine calls: assets read from the APK and the
 * expansion file, streamed sound, video, HTTP, device information and saved user data. setUp
 * starts the activity through TestEngine and makes every MediaPlayer a one-second clip that
 * prepares at once and emulates calls made in a wrong state, so tests move time forward with
 * idleFor to watch clips end. The shadow of each created player is kept in m_players in creation
 * order.
 */
package com.sellevio.android;

import static com.sellevio.android.TestEngine.calls;
import static com.sellevio.android.TestEngine.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SellevioEngineCallsTest
{
  SellevioActivity m_activity;
  List<ShadowMediaPlayer> m_players = new ArrayList<>();

  @Before
  public void setUp()
  {
    m_activity = start();
    // The device's decoder: one second of media, prepared at once
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    // and its answers to calls made in a wrong state
    ShadowMediaPlayer.setCreateListener((player, shadow) -> {
      shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
      m_players.add(shadow);
    });
  }

  private static void idleFor(int milliseconds)
  {
    // Advances the main looper's clock and runs whatever falls due, such as prepare and completion
    // callbacks.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
  }

  private static String read(AssetFileDescriptor descriptor) throws Exception
  {
    try (InputStream stream = descriptor.createInputStream())
    {
      // Reads exactly the descriptor's length from its start offset, so a zip entry yields only
      // its own bytes.
      return(new String(stream.readNBytes((int)descriptor.getLength())));
    }
  }

  private static void store(ZipOutputStream zip, String name, String text) throws Exception
  {
    ZipEntry entry = new ZipEntry(name);
    CRC32 crc = new CRC32();
    crc.update(text.getBytes());
    // A STORED entry needs its size and CRC before putNextEntry, and its bytes lie unchanged in
    // the file, where a descriptor's offset and length can point to them.
    entry.setMethod(ZipEntry.STORED);
    entry.setSize(text.length());
    entry.setCrc(crc.getValue());
    zip.putNextEntry(entry);
    zip.write(text.getBytes());
  }

  @Test
  public void gameFilesComeFromTheApkThenTheExpansionFile() throws Exception
  {
    // Before the expansion file exists, a name that is only in it is not found.
    assertNull(SellevioZip.GetDescriptor("level.ogg"));

    // Where the expansion file is looked for: Android/obb/<package>/main.1.<package>.obb under
    // external storage.
    File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.sellevio.android/main.1.com.sellevio.android.obb");
    obb.getParentFile().mkdirs();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb)))
    {
      store(zip, "assets/theme.ogg", "theme from the expansion file");
      store(zip, "assets/level.ogg", "level from the expansion file");
    }
    // Both archives hold theme.ogg, and the APK's copy wins.
    assertEquals("theme from the apk\n", read(SellevioZip.GetDescriptor("theme.ogg")));
    assertEquals("level from the expansion file", read(SellevioZip.GetDescriptor("level.ogg")));
    assertNull(SellevioZip.GetDescriptor("missing.ogg"));
  }

  @Test
  public void streamedMusicPlaysTheOggLoopsOrStopsAndKeepsEarlyRequests()
  {
    SellevioStreamedSound sound = new SellevioStreamedSound();
    sound.Play("theme.mp3", false, 1);
    assertTrue(sound.IsPlaying());
    // 1100 ms passes the one-second clip, so a non-looping sound has ended.
    idleFor(1100);
    assertFalse(sound.IsPlaying());

    sound.Play("theme.wav", true, 1);
    // 2500 ms is more than two lengths, and a looping sound keeps playing.
    idleFor(2500);
    assertTrue(sound.IsPlaying());

    // A pause asked before the player is prepared keeps it from starting until resumed
    sound.Play("theme.ogg", false, 1);
    sound.Pause(true);
    idleFor(2500);
    // While paused the sound still counts as playing and does not run to its end.
    assertTrue(sound.IsPlaying());
    sound.Pause(false);
    idleFor(1100);
    assertFalse(sound.IsPlaying());

    sound.Play("theme.ogg", false, 1);
    sound.Stop();
    idleFor(100);
    assertFalse(sound.IsPlaying());

    // A sound played over one still preparing releases it and plays
    sound.Play("theme.ogg", false, 1);
    sound.Play("theme.ogg", false, 1);
    idleFor(500);
    assertTrue(sound.IsPlaying());
    // The next-to-last player is the one replaced while preparing, and it has been released.
    assertEquals(ShadowMediaPlayer.State.END, m_players.get(m_players.size() - 2).getState());
  }

  @Test
  public void aVideoPlaysOnceItsSizeIsKnownThenHidesItsSurface()
  {
    SellevioVideo.Play("intro.mp4", false, 1, 10, 20, 320, 240);
    assertTrue(SellevioVideo.IsPlaying());
    View surface = m_activity.m_video.m_surface_view;
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)surface.getLayoutParams();
    // Play's last four numbers become the left and top margins and the width and height of the
    // surface.
    assertArrayEquals(new int[] {10, 20, 320, 240}, new int[] {params.leftMargin, params.topMargin, params.width, params.height});
    assertEquals(View.VISIBLE, surface.getVisibility());

    // Prepared, but no size yet: nothing plays to its end
    idleFor(1500);
    assertTrue(SellevioVideo.IsPlaying());
    // Supplying the size lets the video start; the pause right after keeps it from reaching its
    // end.
    m_activity.m_video.onVideoSizeChanged(null, 320, 240);
    SellevioVideo.Pause(true);
    idleFor(1500);
    assertTrue(SellevioVideo.IsPlaying());
    SellevioVideo.Pause(false);
    idleFor(1100);
    assertFalse(SellevioVideo.IsPlaying());
    // At the end of the clip the video stops and its surface is hidden again.
    assertEquals(View.INVISIBLE, surface.getVisibility());

    SellevioVideo.Play("intro.mp4", false, 1, 0, 0, 320, 240);
    SellevioVideo.Stop();
    assertFalse(SellevioVideo.IsPlaying());

    SellevioVideo.Play("missing.mp4", false, 1, 0, 0, 320, 240);
    // A file that cannot be found gives no playback and leaves the surface hidden.
    assertFalse(SellevioVideo.IsPlaying());
    assertEquals(View.INVISIBLE, surface.getVisibility());
  }

  @Test
  public void aTouchSkipsOnlyASkippableVideo() throws Exception
  {
    SellevioVideo.Play("intro.mp4", false, 1, 0, 0, 320, 240);
    // A touch during a video that cannot be skipped still reaches the engine.
    m_activity.m_gl_view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 6, 0));
    assertTrue(SellevioVideo.IsPlaying());

    // A new video replaces the one playing
    SellevioVideo.Play("intro.mp4", true, 1, 0, 0, 320, 240);
    assertTrue(SellevioVideo.IsPlaying());
    m_activity.m_gl_view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 7, 8, 0));
    assertFalse(SellevioVideo.IsPlaying());
    // Only the first touch reaches the engine; the one that skipped the video is used up.
    assertEquals(Arrays.asList("AddTouchEvent 0 0 5 6"), calls());
  }

  @Test
  public void httpGetsAndPosts() throws Exception
  {
    // Port 0 makes the system pick a free port, which is read back for the URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    byte[][] posted = new byte[1][];
    server.createContext("/", exchange -> {
      posted[0] = exchange.getRequestBody().readAllBytes();
      byte[] body = "first\nsecond\n".getBytes();
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    try
    {
      // The response's lines are joined with their line breaks removed.
      assertEquals("firstsecond", SellevioHttp.Get(url));
      assertTrue(SellevioHttp.Post(url, new byte[] {1, 2, 3}));
      assertArrayEquals(new byte[] {1, 2, 3}, posted[0]);
    }
    finally
    {
      server.stop(0);
    }
    // Once the server is stopped, Get returns "*error*" and Post returns false.
    assertEquals("*error*", SellevioHttp.Get(url));
    assertFalse(SellevioHttp.Post(url, new byte[] {1}));
  }

  @Test
  public void deviceInfo()
  {
    Locale.setDefault(Locale.GERMAN);
    assertEquals(SellevioJavaInterface.LANGUAGE_GERMAN, SellevioJavaInterface.GetLanguage());
    Locale.setDefault(Locale.FRANCE);
    assertEquals(SellevioJavaInterface.LANGUAGE_FRENCH, SellevioJavaInterface.GetLanguage());
    Locale.setDefault(Locale.JAPAN);
    // Japanese is given as English.
    assertEquals(SellevioJavaInterface.LANGUAGE_ENGLISH, SellevioJavaInterface.GetLanguage());

    ShadowBuild.setManufacturer("Acme");
    ShadowBuild.setModel("Tab 7");
    ShadowBuild.setVersionRelease("15");
    // Manufacturer and model are joined with a space.
    assertEquals("Acme Tab 7", SellevioJavaInterface.GetDeviceName());
    assertEquals("15", SellevioJavaInterface.GetOSVersion());
  }

  @Test
  public void savedUserDataIsGivenBack()
  {
    SellevioJavaInterface.SetUserData("level", "12");
    assertTrue(SellevioJavaInterface.HasUserData("level"));
    assertEquals("12", SellevioJavaInterface.GetUserData("level"));
    assertFalse(SellevioJavaInterface.HasUserData("score"));
    // A key that was never saved reads as an empty string.
    assertEquals("", SellevioJavaInterface.GetUserData("score"));
  }
}
