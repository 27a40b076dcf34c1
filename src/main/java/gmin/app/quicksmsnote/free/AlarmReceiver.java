/*
 * Shows an alarm's note dialog, or animates the home-screen widget's indicator image, depending on
 * the intent and the stored setting. An intent whose "dm" extra is 1 or 2 only opens a dialog
 * built from its string extras and ends there. Otherwise the "ars" value from the "qsnp"
 * preferences picks the widget behaviour. Mode 1 sets a green image once. Modes 2 and 3 flash a
 * grey image and then a red one, then re-arm an alarm aimed at this same receiver three seconds
 * later, so the flashing repeats as long as the stored mode stays 2 or 3.
 */
package gmin.app.quicksmsnote.free;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.widget.RemoteViews;

import androidx.core.app.AlarmManagerCompat;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		// Tied to the calling thread's looper, so the runnables posted below run only after
		// onReceive has returned.
		Handler h = new Handler();
		final SharedPreferences myPrefs = context.getApplicationContext().getSharedPreferences("qsnp", Context.MODE_PRIVATE);
		if (myPrefs == null)
			return;

		// Falls back to 1 when nothing is stored. Any value other than 1, 2 or 3 neither updates
		// the widget nor schedules another alarm.
		final int autoReplyMode = myPrefs.getInt("ars", 1);

		// Taken before the dialog checks, but it is only used as the base time of the rescheduled
		// alarm.
		Calendar nowTime = Calendar.getInstance();
		// dialog modes: show the note carried by the intent and stop here
		if (1 == intent.getIntExtra("dm", -1))
		{
			// The dialog receives the extras exactly as given. The return after it keeps a dialog
			// alarm from touching the widget or re-arming the flash loop.
			InfoDialogLauncher.showInfoDialogWithSnooze(context, intent.getStringExtra("tl"), intent.getStringExtra("wot"), intent.getStringExtra("pn"), intent.getStringExtra("ttx"),
					intent.getStringExtra("snf"));

			return;
		} else if (2 == intent.getIntExtra("dm", -1))
		{
			InfoDialogLauncher.showInfoDialogWithButton(context, intent.getStringExtra("tl"), intent.getStringExtra("wot"), intent.getStringExtra("pn"), intent.getStringExtra("bt"));

			return;
		}

		// Mode 1 sets the image once and then reaches the early return below without scheduling
		// anything, so this is the point where a running flash loop ends.
		if (autoReplyMode == 1) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
			RemoteViews remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.app_widget);
			remoteViews.setImageViewResource(R.id.rdr_iv, R.drawable.green45);
			appWidgetManager.updateAppWidget(new ComponentName(context.getApplicationContext(), MyAppWidgetProvider.class), remoteViews);
		}

		if (autoReplyMode == 2 || autoReplyMode == 3) {
			if (autoReplyMode == 2) {
				// Grey is drawn at once and red 500 ms later. Together with the three-second
				// alarm, each cycle shows a short grey flash followed by red.
				h.post(new Runnable() {
					@Override
					public void run() {
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
						RemoteViews remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.app_widget);
						remoteViews.setImageViewResource(R.id.rdr_iv, R.drawable.grey45);
						appWidgetManager.updateAppWidget(new ComponentName(context.getApplicationContext(), MyAppWidgetProvider.class), remoteViews);
					}
				});

				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
						RemoteViews remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.app_widget);
						remoteViews.setImageViewResource(R.id.rdr_iv, R.drawable.red45);
						appWidgetManager.updateAppWidget(new ComponentName(context.getApplicationContext(), MyAppWidgetProvider.class), remoteViews);
					}
				}, 500);

			} else if (autoReplyMode == 3) {
				// Uses the same grey-then-red timing as mode 2, with different images.
				h.post(new Runnable() {
					@Override
					public void run() {
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
						RemoteViews remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.app_widget);
						remoteViews.setImageViewResource(R.id.rdr_iv, R.drawable.grey_ar);
						appWidgetManager.updateAppWidget(new ComponentName(context.getApplicationContext(), MyAppWidgetProvider.class), remoteViews);
					}
				});

				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
						RemoteViews remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.app_widget);
						remoteViews.setImageViewResource(R.id.rdr_iv, R.drawable.ping_red);
						appWidgetManager.updateAppWidget(new ComponentName(context.getApplicationContext(), MyAppWidgetProvider.class), remoteViews);
					}
				}, 500);
			}
		}

		if (autoReplyMode != 2 && autoReplyMode != 3)
			return;

		// schedule the next widget redraw in 3 seconds
		nowTime.add(Calendar.SECOND, 3);

		Intent alarmIntent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
		// The fixed data URI and request code 5932 identify one pending intent.
		// FLAG_CANCEL_CURRENT replaces any earlier one, so only a single pending redraw alarm
		// exists at a time.
		alarmIntent.setData(Uri.parse("qsmsfalms://" + String.valueOf(5932)));
		PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 5932, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP with setAndAllowWhileIdle lets the alarm fire while the device sleeps or is
		// idle. For example, a receipt at 12:00:00 schedules the next one for 12:00:03.
		AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, nowTime.getTimeInMillis(), pendingAlarmIntent);
	}
}
