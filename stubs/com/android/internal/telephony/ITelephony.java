// Stand-in for the platform's hidden telephony interface, so that the app compiles; on a device,
// and under Robolectric, the platform's own class is the one loaded.
package com.android.internal.telephony;

public interface ITelephony {

    boolean endCall();

    void silenceRinger();
}
