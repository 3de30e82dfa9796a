/*
 * Reads the file named by resource etc_hosts line by line and returns true at the first line
 * containing the text of resource admob_str. A missing or unreadable file gives false, the same as
 * a file with no match.
 */
package com.velsavia.freemusidownapp.music;

import android.content.Context;

import com.velsavia.freemusidownapp.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class HostsChecker {
    public static boolean isHostsBlocked(Context context){
        boolean blocked = false;
        try {
            BufferedReader br = null;
            br = new BufferedReader(new InputStreamReader(new FileInputStream(StringLoader.getDecodedString(context, R.string.etc_hosts))));
            String strLine = "";
            while ((strLine = br.readLine()) != null) {
                if(strLine.contains(StringLoader.getDecodedString(context, R.string.admob_str))){
                    blocked = true;
                    break;
                }
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return blocked;
    }
}
