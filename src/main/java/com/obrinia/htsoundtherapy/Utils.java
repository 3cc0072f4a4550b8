/*
 * Looks up a resource id by name, type and package through the application context, and returns -1
 * if the lookup throws.
 */
package com.obrinia.htsoundtherapy;

import android.content.Context;

public class Utils {
    public static int getResourceId(String resName, String resType, String pkgName) {
        try {
            Context context = MyApplication.getAppContext();
            return context.getResources().getIdentifier(resName, resType, pkgName);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }
}
