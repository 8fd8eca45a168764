/*
 * Returns a file descriptor for a named asset, looking first in the APK's own assets and then in
 * the main APK expansion zip. The expansion zip is opened lazily for the app's current version
 * code and cached in a static field. Errors are swallowed, so the result is null when neither
 * source yields the file. SellevioActivity.s_activity must be set before any call.
 */
package com.sellevio.android;

import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.IOException;

public class SellevioZip {
    /**
     * Stays null if opening fails, so each later call tries again.
     */
    private static ZipResourceFile s_zip_res_file = null;

    static public AssetFileDescriptor GetDescriptor(String filename) {
        try {
            if (s_zip_res_file == null) {
                int versionCode = SellevioActivity.s_activity.getPackageManager().getPackageInfo(SellevioActivity.s_activity.getPackageName(), 0).versionCode;
                // The version code picks the main expansion file; 0 as the patch version means no
                // patch file is read.
                s_zip_res_file = APKExpansionSupport.getAPKExpansionZipFile(SellevioActivity.s_activity, versionCode, 0);
            }
        } catch (IOException e) {}
        catch (PackageManager.NameNotFoundException e) {}

        AssetFileDescriptor afd = null;
        try {
            afd = SellevioActivity.s_activity.getAssets().openFd(filename);
        } catch (IOException e) {}

        // Fall back to the APK expansion file when the asset is not bundled in the APK
        if(afd == null && s_zip_res_file != null) {
            // Entries sit under an assets/ prefix, so "a.png" is looked up as "assets/a.png".
            afd = s_zip_res_file.getAssetFileDescriptor("assets/" + filename);
        }

        return afd;
    }
}
