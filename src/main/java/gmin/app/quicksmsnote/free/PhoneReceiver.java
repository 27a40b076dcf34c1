package gmin.app.quicksmsnote.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneReceiver extends BroadcastReceiver {

	/** The one listener of this process; it stays registered for later calls. */
	private static CallStateListener phoneListener;

	@Override
	public void onReceive(Context context, Intent intent) {
		// A listener on the application context is registered for call state on the first
		// broadcast the process receives.
		if (phoneListener != null)
			return;
		phoneListener = new CallStateListener(context.getApplicationContext());
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
}
