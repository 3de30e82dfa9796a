/*
 * Turns files or paths into content URIs through FileProvider. The authority is the application
 * package name plus the suffix from the resource dotprovdr. Both lookups return null instead of
 * throwing, for example when the file lies outside the provider's configured roots. addReadFlag
 * lets the app receiving an intent read such a URI.
 */
package com.velsavia.freemusidownapp.music;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.velsavia.freemusidownapp.R;

import java.io.File;

public class FileUris {

    public static Uri getUriForFile(Context context, File file){
        Uri ret = null;
        try {
            ret = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + StringLoader.getDecodedString(context, R.string.dotprovdr), file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same as getUriForFile, but it builds the File from a path string first.
     */
    public static Uri getUriForPath(Context context, String path){
        Uri ret = null;
        try {
            ret = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + StringLoader.getDecodedString(context, R.string.dotprovdr), new File(path));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static void addReadFlag(Intent intent){
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
