package com.welrano.bandams;

import android.content.Context;

/**
 * The name the app shows for itself, for example in shared text.
 */
public class DisplayNames {
    public static int getDisplayNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int id) {
        return id > 0 ? context.getString(id) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
