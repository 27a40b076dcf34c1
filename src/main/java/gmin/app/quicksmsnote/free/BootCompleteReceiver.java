/*
 * On any broadcast it receives, it reads the "ars" mode from the "qsnp" preferences. For modes 2
 * and 3 only, it schedules AlarmReceiver two seconds later, using the same request code and data
 * URI that AlarmReceiver uses when it re-arms itself.
 */
package gmin.app.quicksmsnote.free;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.AlarmManagerCompat;

import java.util.Calendar;

public class BootCompleteReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Unlike AlarmReceiver, this makes no null check on the preferences.
		final SharedPreferences myPrefs = context.getSharedPreferences("qsnp", Context.MODE_PRIVATE);

		final int autoReplyMode = myPrefs.getInt("ars", 1);

		// restart the widget redraw alarm after boot
		if (autoReplyMode == 2 || autoReplyMode == 3) {
			Calendar nowTime = Calendar.getInstance();

			nowTime.add(Calendar.SECOND, 2);
			Intent alarmIntent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
			alarmIntent.setData(Uri.parse("qsmsfalms://" + String.valueOf(5932)));
			// Because the intent matches AlarmReceiver's own, FLAG_UPDATE_CURRENT reuses that
			// pending intent, and setting the alarm replaces any time already set for it.
			PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 5932, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, nowTime.getTimeInMillis(), pendingAlarmIntent);

		}
	}
}
