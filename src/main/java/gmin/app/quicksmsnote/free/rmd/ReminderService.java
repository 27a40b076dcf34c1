/*
 * Plays a reminder for an intent: on Android O and later it goes to the foreground, then shows a
 * snooze dialog or a button dialog. For the "AT" action it also first starts TextToSpeech, which
 * depending on stored preferences and ringer mode speaks the text or vibrates. A static wake lock,
 * shared by all instances, is taken before the speech engine starts. It is released when speech
 * ends, when the callback decides not to speak, or in onDestroy. The speech callback runs
 * asynchronously, so the dialog is launched without waiting for it.
 */
package gmin.app.quicksmsnote.free.rmd;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;

import gmin.app.lib.modcsappcommon.WakeLockHelper;
import gmin.app.quicksmsnote.free.R;
import gmin.app.quicksmsnote.free.InfoDialogLauncher;

public class ReminderService extends IntentService {

	Context appContext;

	TextToSpeech tts = null;
	MediaPlayer mediaPlayer = null;

	final long delayMillis = 3000L;
	
	private IntentFilter actionFilter = new IntentFilter();

	public ReminderService() {
		super("XTRH");
		actionFilter.addAction("ST");
		actionFilter.addAction("RM");
	}

	final private static String PLAYER_WAKELOCK = "qsnt:lt:WL84KW4Y";

	private static PowerManager.WakeLock wakeLock = null;

	public static String getWakeLockTag() {
		return PLAYER_WAKELOCK;
	}

	/**
	 * Reuses a lock that is still held and acquires a new one only when none exists or the old one
	 * was released.
	 */
	public static void acquireWakeLock(Context context) {

		if (wakeLock == null) {
			wakeLock = new WakeLockHelper().acquireWakeLock(context, getWakeLockTag());
		} else {
			if (!wakeLock.isHeld()) {
				wakeLock = new WakeLockHelper().acquireWakeLock(context, getWakeLockTag());
			}
		}
	}

	/**
	 * Clears the reference after release, so the next acquireWakeLock creates a new lock.
	 */
	public static void releaseWakeLock(Context context) {

		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				WakeLockHelper wakeLockHelper = new WakeLockHelper();
				wakeLockHelper.releaseWakeLock(context, wakeLock);

				wakeLock = null;
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		appContext = this.getApplicationContext();
	}

	@Override
	public void onDestroy() {

		releaseWakeLock(this.getApplicationContext());

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
	String channelId;
	String channelName;
	String notifText;
	NotificationChannel notifChannel;

	channelId = this.appContext.getString(R.string.app_name);
	channelName = this.appContext.getString(R.string.app_name) + "-" + this.appContext.getString(R.string.text_message_sent).replace(":", "");
	notifChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

	notifText = this.appContext.getString(R.string.app_name) + "-" + this.appContext.getString(R.string.text_message_sent).replace(":", "");
	Notification notif = new NotificationCompat.Builder(this.appContext, channelId)
			.setContentTitle(this.appContext.getString(R.string.app_name))
			.setSmallIcon(R.drawable.auto_sms_gray)
			.setContentText(notifText)
			.build();
	((NotificationManager) this.appContext.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notifChannel);
	this.startForeground(1, notif);
}

final String action = intent.getAction();

		// Mode 1 shows the snooze dialog and mode 2 the button dialog; any other value returns
		// before any wake lock or speech engine is started.
		final int dialogMode = intent.getIntExtra("dm", -1);
		if (dialogMode != 1 && dialogMode != 2)
			return;

		final String ttsText = intent.getStringExtra("ttx");

		if ("AT".equals(action)) {

			// The lock is taken before the asynchronous engine start, so the device stays awake
			// until onInit or the volume-restoring runnable releases it.
			ReminderService.acquireWakeLock(this.getApplicationContext());


tts = new TextToSpeech(this.getApplicationContext(), new TextToSpeech.OnInitListener() {

	@Override
	public void onInit(int status) {

		// If the engine fails to start, the callback releases nothing and the lock is left to
		// onDestroy.
		if (status == TextToSpeech.SUCCESS) {

			SharedPreferences dataSharedPreferences = appContext.getSharedPreferences("qsnp", Context.MODE_PRIVATE);

		if (ttsText != null) {

		if (ttsText.length() != 0) {

		// Speech is off unless the preference stored under this key is true; "speaker_on" is read
		// as on when it is absent.
		if (dataSharedPreferences.getBoolean(getResources().getString(R.string.tts_enabled_dataname), false)) {

			if (dataSharedPreferences.getBoolean("speaker_on", true)) {
							AudioManager audioManager = (AudioManager) appContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
							// The current music volume is saved so the runnable can restore it
							// after speaking.
							int originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
							int ringerMode = audioManager.getRingerMode();

							// In silent mode nothing plays, in vibrate mode the device vibrates,
							// and only in normal mode is the text spoken.
							if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
								if (ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
									// The volume comes from a stored level that defaults to 0; the
									// flag keeps the volume change itself silent.
									audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, dataSharedPreferences.getInt(appContext.getString(R.string.audio_volume_level_dataname), 0), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
									tts.speak(ttsText, TextToSpeech.QUEUE_ADD, null);
									Handler handler = new Handler();
									final long speechStart = System.currentTimeMillis();

									// restore the volume once speaking ends or after 15 s
									handler.postDelayed(new Runnable() {

										@Override
										public void run() {
											boolean bSpeaking = true;
											// The first check runs 0.5 s after speaking starts and
											// then once each second: a 4 s phrase stops at about
											// 4.5 s, and a longer one is cut off at 15 s.
											if (tts.isSpeaking() && (System.currentTimeMillis() - speechStart) < 15000L) {
												handler.postDelayed(this, 1000L);
											} else {
												bSpeaking = false;
											}
											if (!bSpeaking) {
												audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
												ReminderService.releaseWakeLock(getApplicationContext());
												tts.shutdown();
											}
										}

									}, 500L);  //0.5s
									// Returning skips the shutdown below, so the engine is not
									// stopped mid-sentence; the runnable releases it later.
									return;
								} else {

									Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
									if (vibrator == null) {
										return;
									}

									if (vibrator.hasVibrator()) {
										try {
											// Vibrates for 350 ms; exceptions are ignored, and the
											// code then falls through to the release below.
											vibrator.vibrate(350);
										} catch (Exception e) {
										}
									}
								}
							}
						}
					}
				}
			}
			// This is reached for every started engine that did not speak: speech turned off,
			// empty text, speaker off, silent mode, or vibrate mode.
			ReminderService.releaseWakeLock(getApplicationContext());
			tts.shutdown();
		}
	}
});

		}

// The title is fixed as "!"; the message, phone number and snooze extras come straight from the
// intent.
if (dialogMode == 1)
InfoDialogLauncher.showInfoDialogWithSnooze(this.appContext, "!", intent.getStringExtra("wot"), intent.getStringExtra("pn"), "", intent.getStringExtra("snf"));
else if (dialogMode == 2)
	InfoDialogLauncher.showInfoDialogWithButton(this.appContext, "!", intent.getStringExtra("wot"), intent.getStringExtra("pn"), "");
	}

	private static boolean active = false;
	private static int holdCount = 0;
}
