/*
 * Sends one SMS per contact from lists passed as intent extras, waits briefly for the radio's sent
 * reports, then posts one notification summing up which messages went out. onHandleIntent copies
 * the lists into static fields and zeroes the per-message counters, then calls sendSms for each
 * index. The first sendSms call registers a static receiver that updates pendingCounts,
 * failureCounts and confirmedCount as reports arrive. sendSms adds the parts it hands over to
 * sentCount. onHandleIntent waits until confirmedCount matches sentCount or 3 s pass, and
 * showResultNotification then reads failureCounts.
 */
package gmin.app.quicksmsnote.free.msg;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Patterns;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.quicksmsnote.free.R;

import java.util.ArrayList;
import java.util.Calendar;

public class CsLibSmsSrvc extends IntentService {

	BroadcastReceiver receiver = null;

	final String smsSentAction = "gmin.app.libsms.SMSSENT";

	Integer requestId = null;
	String requestTag = null;

	volatile int sentCount, confirmedCount; 
	
	static String appName;

	static ArrayList<String> contactNames, phoneNumbers, messageTexts;
	// per message: parts still waiting for a sent report / number of failed sends
	static ArrayList<Integer> pendingCounts, failureCounts;

	String statusText = "";

	static BroadcastReceiver sentReceiver;

	Context appContext;

	static int  sentIntentCounter;

	/**
	 * The name passed to IntentService names its worker thread, which runs onHandleIntent.
	 */
	public CsLibSmsSrvc() { super("XTSD"); }

	public void sendSms(int index,
			      Context context, String title, String contactName, String phoneNumber, String messageText) {

		// The receiver is static and registered only once, so later calls reuse it; onDestroy
		// unregisters it and clears the field, so the next service instance registers a new one.
		if (sentReceiver == null) {
			context.registerReceiver(sentReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// "si" carries the message index put on each part's intent below; -1 means the
				// extra is missing.
				int i = intent.getIntExtra("si", -1);

				// Checking for a positive value keeps the count from going below zero, because
				// sendSms sets it to 1 however many parts the message has.
				if (i > -1 && pendingCounts.get(i) > 0) {
					pendingCounts.set(i, pendingCounts.get(i) - 1);
				}

				// Any result other than RESULT_OK counts against index i, so a three-part message
				// with one failed part ends with a failure count of 1.
				if (getResultCode() != Activity.RESULT_OK)
					failureCounts.set(i, failureCounts.get(i) + 1);
				// Counted last, so the waiting thread sees the failure once it sees the report.
				confirmedCount++;
			}
		}, new IntentFilter(smsSentAction));
		}

		// A number that fails the phone pattern is never sent and is counted as one failure here;
		// it adds nothing to sentCount, so the wait loop does not wait for it.
		if (Patterns.PHONE.matcher(phoneNumber).matches()) {

			SmsManager smsManager = SmsManager.getDefault();
			// divideMessage splits the text into chunks that each fit one SMS; each chunk gets its
			// own sent intent below.
			ArrayList<String> parts = smsManager.divideMessage(messageText);

			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();

			pendingCounts.set(index, 1);
			
			Intent sentIntent = null;

			for (int part = 0; part < parts.size(); part++) {
				sentIntent = new Intent(smsSentAction);
				sentIntent.putExtra("tn", phoneNumber);  
				sentIntent.putExtra("si", index); 
				sentIntent.putExtra("uid", System.currentTimeMillis());

				// A request code of its own per part, so no part reuses another's one-shot intent.
				sentIntents.add(part, PendingIntent.getBroadcast(context, sentIntentCounter++, sentIntent,
			              PendingIntent.FLAG_ONE_SHOT));
			}

			// The delivery-intent list is null, so only sent reports come back, not delivery
			// reports.
			smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null);

			 // Counts parts handed to SmsManager, one sent report each; the wait loop compares it
			 // with confirmedCount.
			 sentCount += parts.size();
		} else 
			failureCounts.set(index, failureCounts.get(index) + 1);
	}

	/**
	 * Builds one line per phone number and shows all of them in a single notification; channelId
	 * also serves as the title.
	 */
	void showResultNotification(Context context, String channelId) {

		String summary = "";

		for (int i = 0; i < phoneNumbers.size(); i++) {
			// A newline goes in only once text exists, so the first line starts without a
			// separator.
			if (summary.trim().length() > 0) {
				summary = summary + "\n";
			}
			// A zero failure count gives the "sent" label; a message whose reports did not arrive
			// within the wait still has zero and is listed as sent.
			summary = summary + (failureCounts.get(i) == 0? context.getString(R.string.text_message_sent): context.getString(R.string.text_message_not_sent)) + " ";
			
			summary = summary + contactNames.get(i) + " / " + phoneNumbers.get(i) + " : " + messageTexts.get(i);
		}

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
		.setSmallIcon(R.drawable.auto_sms_gray)
				.setContentTitle(channelId)
				.setContentText(summary)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setFullScreenIntent(null, true)
				.setAutoCancel(true);

		// notification id derived from the current time within the week
		Calendar c1 = Calendar.getInstance();
		// Seconds since the start of the week, counting Sunday as day 1: Tuesday (3) at 14:05:09
		// gives 259200 + 50400 + 300 + 9 = 309909, so notifications posted in different seconds
		// keep separate ids.
		int notificationId = c1.get(Calendar.DAY_OF_WEEK) * 60 * 60 * 24;
		notificationId += c1.get(Calendar.HOUR_OF_DAY) * 60 * 60;
		notificationId += c1.get(Calendar.MINUTE) * 60;
		notificationId += c1.get(Calendar.SECOND);

		notificationManager.notify(notificationId, builder.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The same application context registers the receiver in sendSms and unregisters it in
		// onDestroy.
		appContext = getApplicationContext();

		statusText = "";
	}

	@Override
	public void onDestroy() {

		if (sentReceiver != null) {
			this.appContext.unregisterReceiver(sentReceiver);
			sentReceiver = null;
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		 
		// From Android O, the service runs in the foreground on a channel named after the app, so
		// the system lets it keep running while it sends.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			String channelId;
			String channelName;
			String notifText;
			NotificationChannel notifChannel;

			channelId = this.appContext.getString(R.string.app_name);
			channelName = this.appContext.getString(R.string.app_name) + "-" + this.appContext.getString(R.string.text_message_sent).replace(":", "");
			notifChannel = new NotificationChannel(channelId, channelName, android.app.NotificationManager.IMPORTANCE_HIGH);
			notifText = this.appContext.getString(R.string.app_name) + "-" + this.appContext.getString(R.string.text_message_sent).replace(":", "");
			Notification notif = new NotificationCompat.Builder(this.appContext, channelId)
					.setContentTitle(this.appContext.getString(R.string.app_name))
					.setSmallIcon(R.drawable.ic_stbar_bgtask_empty)
					.setContentText(notifText)
					.build();
			((android.app.NotificationManager) this.appContext.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notifChannel);
			this.startForeground(1, notif);
		}

		// These static fields are read by the receiver and by showResultNotification, not only by
		// this method.
		appName = intent.getStringExtra("an");

		contactNames = intent.getStringArrayListExtra("cn");
		phoneNumbers = intent.getStringArrayListExtra("tn");
		messageTexts = intent.getStringArrayListExtra("ts");

		// New counter lists are built for each intent, with one zeroed entry per contact, so
		// sendSms and the receiver can set entries by index.
		pendingCounts = new ArrayList<Integer>();
		failureCounts = new ArrayList<Integer>();
		
		for (int i = 0; i < contactNames.size(); i++) {
			pendingCounts.add(i, 0);
			failureCounts.add(i, 0);
		}
														
		int count = contactNames.size();

		// Nothing is sent and no summary appears unless appName is non-blank and all three lists
		// are non-null, non-empty and the same length.
		if (CsLibSmsSrvc.appName != null) {
			if (contactNames != null && phoneNumbers != null && messageTexts != null) {
				if (CsLibSmsSrvc.appName.trim().length() != 0) {
					if (contactNames.size() != 0 && phoneNumbers.size() != 0 && messageTexts.size() != 0) {
						if (phoneNumbers.size() == count && messageTexts.size() == count) {

							long startTime = System.currentTimeMillis();

							// The counters are reset before any send, so reports from this batch
							// are compared against parts from this batch only.
							sentCount = 0;
							confirmedCount = 0;
							statusText = "";

							for (int i = 0; i < contactNames.size(); i++) {
								sendSms(i, appContext, CsLibSmsSrvc.appName, contactNames.get(i), phoneNumbers
												.get(i), messageTexts.get(i));

							}

							// wait up to 3 s for the sent reports
							while (sentCount != confirmedCount &&
							       (System.currentTimeMillis() - startTime < 3000));
	
							// The appName extra is used as both the notification channel id and
							// the title.
							showResultNotification(appContext, CsLibSmsSrvc.appName);
						}
					}
				}
			}
		}
	}
}
