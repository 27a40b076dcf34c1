/*
 * Handles incoming SMS broadcasts: it takes the sender of the received parts, formats the receive
 * time as 24-hour or 12-hour to match the system setting, and replaces the number with the result
 * of ContactLookup when that is non-empty. It then builds a short spoken text. Only when the
 * stored reply mode "ars" is 2 or 3 does it start ReminderService as a foreground service, with
 * the same extra keys InfoDialogManager reads and dialog mode 2.
 */
package gmin.app.quicksmsnote.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SmsMessage;

import androidx.core.content.ContextCompat;

import gmin.app.quicksmsnote.free.rmd.ReminderService;

import java.util.Calendar;
import java.util.Locale;

public class SmsListener extends BroadcastReceiver {
	private String originatingAddress = "";
	private String senderNumber;
	private String receivedTime = "";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences qsnPrefs = context.getSharedPreferences("qsnp", Context.MODE_PRIVATE);
		// Default 1 when unset, which returns before the service start below.
		int autoReplyMode = qsnPrefs.getInt("ars", 1);
		final boolean speakerOn = qsnPrefs.getBoolean("speaker_on", true);
		final int selectedAutoMsgIdx = qsnPrefs.getInt( context.getString(R.string.selected_automsg_idx), -1);

		if (!intent.getAction().equalsIgnoreCase("android.provider.Telephony.SMS_RECEIVED")) {
			return;
		}
		Bundle bundle = intent.getExtras();
		SmsMessage[] messages = null;
		String str = "";
		if (bundle != null) {
			// One PDU per message part; the loop keeps only the last part's sender, with a null
			// sender stored as "".
			Object[] pdus = (Object[]) bundle.get("pdus");
			messages = new SmsMessage[pdus.length];
			for (int i = 0; i < messages.length; i++) {
				messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				originatingAddress = messages[i].getOriginatingAddress();
				if (originatingAddress == null) {
					originatingAddress = "";
				}
				str = messages[i].getMessageBody().toString();
			}
			Calendar cal=Calendar.getInstance();
			// %tR gives a 24-hour time such as "14:05".
			receivedTime = String.format(Locale.getDefault(), "%tR", cal);
			try
			{
			    // When the setting is 12, the same time becomes "2:05 pm"; if the setting is
			    // missing, the exception leaves the 24-hour form.
			    if(android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.TIME_12_24) == 12) {
			    	receivedTime = String.format(Locale.getDefault(), "%tl:%tM %tp", cal, cal, cal);
			    };
			}
			catch (Settings.SettingNotFoundException e){};
            String msg = context.getString(R.string.text_message_receivedFrom);
            senderNumber=originatingAddress;
            String pn = ContactLookup.
			findContactMatch(context, senderNumber, 1);
            // A non-empty lookup result replaces the number both in the service extras and in the
            // spoken text.
            if ( pn!= null && pn.length()!=0) {
            	senderNumber = pn;
            	msg += pn;
            } else {
            	msg += context.getString(R.string.text_UnknownNumber);
            }
            String str2 = context.getString(R.string.text_spokenSMSfullVerOnly);
            msg+=("." +	context.getString(R.string.text_editMessage)+": " +
					str2);
			// Modes other than 2 and 3 return after all the work above, so no service is started.
			if ( ! ( autoReplyMode==3 || autoReplyMode==2) ) {
				return;
			}
   			Intent svcIntent=new Intent(context, ReminderService.class);
   			svcIntent.putExtra("tl", "!");
   			svcIntent.putExtra("wot", receivedTime);
   			svcIntent.putExtra("pn", senderNumber);
   			svcIntent.putExtra("ttx", msg);
   			svcIntent.putExtra("dm", 2);
   			svcIntent.setAction("AT");
   			// ContextCompat uses startForegroundService on newer platforms and startService on
   			// older ones.
   			ContextCompat.startForegroundService(context, svcIntent);
		}

		return;
	}

}
