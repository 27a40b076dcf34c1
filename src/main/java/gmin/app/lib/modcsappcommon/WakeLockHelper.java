/*
 * Wraps PowerManager's partial wake lock: acquireWakeLock creates one under the given tag and
 * holds it until releaseWakeLock releases it. The caller keeps the returned lock in between.
 */
package gmin.app.lib.modcsappcommon;

import android.content.Context;
import android.os.PowerManager;

/**
 * Takes and gives back partial wake locks.
 */
public class WakeLockHelper {

    public PowerManager.WakeLock acquireWakeLock(Context context, String tag) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wakeLock.acquire();
        return wakeLock;
    }

    public void releaseWakeLock(Context context, PowerManager.WakeLock wakeLock) {
        wakeLock.release();
    }
}
