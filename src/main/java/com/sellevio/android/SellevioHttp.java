/*
 * Blocking HTTP helpers built on the Apache HttpClient. Get returns a response body as one string,
 * and Post sends a byte buffer. Each call creates a fresh DefaultHttpClient. An I/O failure is
 * logged and reported through the return value instead of an exception.
 */
package com.sellevio.android;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class SellevioHttp
{
  static String Get(String url)
  {
    // Get the url data via the get method
    HttpClient httpclient = new DefaultHttpClient();
    HttpGet httpget = new HttpGet(url);
    String result;
    try
    {
      // Execute the request
      HttpResponse response = httpclient.execute(httpget);
      
      // Read the content
      result = "";
      BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
      String line;
      // readLine strips line terminators and the lines are appended with nothing between them, so
      // a body of "a\nb" comes back as "ab".
      while ((line = reader.readLine()) != null)
        result += line;
    }
    catch (IOException e)
    {
      Log.d("Sellevio", String.format("Error sending http get (%s)", e.getMessage()));
      // Failure is signalled in-band by this marker string, not by an exception or null.
      result = "*error*";
    }
    
    return(result);
  }
  
  static boolean Post(String url, byte[] buffer)
  {
    // Post some data to the url server-side
    HttpClient httpclient = new DefaultHttpClient();
    HttpPost httppost = new HttpPost(url);
    // Only a thrown IOException makes this false; the response and its status code are never
    // inspected.
    boolean result = true;
    try
    {
      httppost.setEntity(new ByteArrayEntity(buffer));
      httpclient.execute(httppost);
    }
    catch (IOException e)
    {
      Log.d("Sellevio", String.format("Error sending http post (%s)", e.getMessage()));
      result = false;
    }
    
    return(result);
  }
}
