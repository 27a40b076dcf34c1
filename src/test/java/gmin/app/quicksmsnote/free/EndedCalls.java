package gmin.app.quicksmsnote.free;

import android.telecom.TelecomManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/** The phone's call handling, counting the calls ended through it; Robolectric's keeps no count. */
@Implements(TelecomManager.class)
public class EndedCalls extends ShadowTelecomManager {

    static int count;

    @Implementation
    @Override
    public boolean endCall() {
        count++;
        return true;
    }
}
