// Stand-in for the ad consent service: with no server to ask, the status is always UNKNOWN and
// the location counts as in the EEA or unknown, so the app goes on to ask the user.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    private static ConsentInformation instance;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null)
            instance = new ConsentInformation();
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
