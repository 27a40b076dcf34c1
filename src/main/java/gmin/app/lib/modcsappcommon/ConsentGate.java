package gmin.app.lib.modcsappcommon;

import android.content.Context;
import android.content.SharedPreferences;

import gmin.app.quicksmsnote.free.R;

/**
 * Tells whether ad consent still has to be asked: 0 once a choice is stored (the boolean that
 * saveAdConsent writes to the package-named preferences), 1 while none is.
 */
public class ConsentGate {

    public static int getState(Context context) {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sp.contains(context.getString(R.string.appShPref_admobcns_eu)) ? 0 : 1;
    }
}
