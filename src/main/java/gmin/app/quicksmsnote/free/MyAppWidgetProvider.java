package gmin.app.quicksmsnote.free;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

public class MyAppWidgetProvider extends AppWidgetProvider {

	/**
	 * These statics are shared by every call. lastWidgetId keeps the last id seen in onUpdate and
	 * stays 0 until onUpdate has run.
	 */
	static RemoteViews views;
	static boolean updateFlag;
	static int lastWidgetId;

	@Override

	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	/**
	 * Every broadcast re-attaches the click intent on all of this provider's widgets before super
	 * dispatches it, and for update broadcasts super then calls onUpdate.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Get the layout for the App Widget and attach an on-click listener to
		// the button
		Intent intent2=new Intent(context, QuickSmsNoteActivity.class);
		// Request code 0 and the same target class match the PendingIntent built in onUpdate, so
		// FLAG_UPDATE_CURRENT refreshes that same one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
		views = new RemoteViews(context.getPackageName(),
				R.layout.app_widget);
		views.setOnClickPendingIntent(R.id.rdr_rl, pendingIntent);

		// Tell the AppWidgetManager to perform an update on every widget of this provider
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(new ComponentName(context, MyAppWidgetProvider.class), views);
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		PendingIntent pendingIntent = null;
		for (int n = 0; n < appWidgetIds.length; n++) {
			int appWidgetId=appWidgetIds[n];
			// After the loop this holds the last id in the array.
			lastWidgetId = appWidgetId;
			// Build the intent to open the main activity
			Intent intent=new Intent(context, QuickSmsNoteActivity.class);
			pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);			
			// Get the layout for the App Widget and attach an on-click listener to
			// the button
			views = new RemoteViews(context.getPackageName(),
					R.layout.app_widget);
			views.setOnClickPendingIntent(R.id.rdr_rl, pendingIntent);

			// Tell the AppWidgetManager to perform an update on the current widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	@Override
	public IBinder peekService(Context context, Intent service) {
		return super.peekService(context, service);
	}

}
