/*
 * Static bridge for device and storage queries. GetLanguage maps the default locale's language
 * code to a LANGUAGE_ constant, and two helpers read the device name and OS release from Build.
 * Three helpers store and read strings in the default SharedPreferences of
 * SellevioActivity.s_activity, so they need it set first. SetPublicKey keeps a key and then
 * reflectively calls SellevioPurchase.Init.
 */
package com.sellevio.android;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.lang.reflect.Method;
import java.util.Locale;

public class SellevioJavaInterface
{
  public static final int LANGUAGE_JAPANESE = 0;
  public static final int LANGUAGE_ENGLISH = 1;
  public static final int LANGUAGE_GERMAN = 2;
  public static final int LANGUAGE_FRENCH = 3;
  public static final int LANGUAGE_SPANISH = 4;
  public static final int LANGUAGE_ITALIAN = 5;
  public static final int LANGUAGE_DUTCH = 6;
  public static final int LANGUAGE_SIMP_CHINESE = 7;
  public static final int LANGUAGE_TRAD_CHINESE = 8;
  public static final int LANGUAGE_KOREAN = 9;
  public static final int LANGUAGE_RUSSIAN = 10;

  public static String m_public_key;
  
  public static int GetLanguage()
  {
    // Get the default language
    String localeid = Locale.getDefault().getLanguage();
    // Only these six codes are matched and everything else falls back to English, so a "pt" device
    // gets LANGUAGE_ENGLISH (1). The Japanese, Chinese and Korean constants are never returned
    // here.
    if (localeid.equals("de"))
      return(LANGUAGE_GERMAN);
    if (localeid.equals("fr"))
      return(LANGUAGE_FRENCH);
    if (localeid.equals("es"))
      return(LANGUAGE_SPANISH);
    if (localeid.equals("it"))
      return(LANGUAGE_ITALIAN);
    if (localeid.equals("nl"))
      return(LANGUAGE_DUTCH);
    if (localeid.equals("ru"))
      return(LANGUAGE_RUSSIAN);
 
    return(LANGUAGE_ENGLISH);
  }
  
  public static String GetDeviceName()
  {
    return(Build.MANUFACTURER+" "+Build.MODEL);
  }
  
  public static String GetOSVersion()
  {
    return(android.os.Build.VERSION.RELEASE);
  }
  
  public static void SetUserData(String name, String value)
  {
    // All three user data helpers need SellevioActivity.s_activity to be set. commit writes
    // synchronously and its result is ignored.
    SharedPreferences user_settings = PreferenceManager.getDefaultSharedPreferences(SellevioActivity.s_activity);
    SharedPreferences.Editor editor = user_settings.edit();
    editor.putString(name, value);
    editor.commit();
  }

  public static boolean HasUserData(String name)
  {
    SharedPreferences user_settings = PreferenceManager.getDefaultSharedPreferences(SellevioActivity.s_activity);
    return(user_settings.contains(name));
  }
  
  public static String GetUserData(String name)
  {
    SharedPreferences user_settings = PreferenceManager.getDefaultSharedPreferences(SellevioActivity.s_activity);
    // A missing key reads as an empty string, so HasUserData is the only way to tell absence from
    // a stored empty value.
    return(user_settings.getString(name, ""));
  }

  public static void SetPublicKey(String key)
  {
    // Setup the public key and initialize in app purchases if required
    m_public_key = key;
    
    try
    {
      String purchase_class_name = "com.sellevio.android.SellevioPurchase";
      // Because the class is looked up by name, a missing SellevioPurchase class is swallowed like
      // any reflection or Init failure, and only the key is kept. Init only posts its work to the
      // UI thread, so errors from creating the billing service arise there, outside this catch.
      Class purchase_class = Class.forName(purchase_class_name);
      Method init_md = purchase_class.getMethod("Init");
      init_md.invoke(null);
    }
    catch (Exception e)
    {
    }
  }
}
