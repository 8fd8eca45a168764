/*
 * Stand-in for APKExpansionSupport of Google's expansion-file zip library, which no registry serves:
 * the one call that SellevioZip makes.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class APKExpansionSupport
{
  /**
   * Opens main.<mainVersion>.<package>.obb, and patch.<patchVersion>.<package>.obb when patchVersion
   * is above 0, from Android/obb/<package>/ under the external storage folder.
   */
  public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException
  {
    String package_name = ctx.getPackageName();
    File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + package_name);
    File main = new File(folder, "main." + mainVersion + "." + package_name + ".obb");
    if (!main.isFile())
      throw new FileNotFoundException(main.getPath());

    File patch = new File(folder, "patch." + patchVersion + "." + package_name + ".obb");
    if (patchVersion > 0 && patch.isFile())
      return(new ZipResourceFile(patch, main));
    return(new ZipResourceFile(main));
  }
}
