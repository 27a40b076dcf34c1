/*
 * Runs the app's main screen, where one large button shows a message taken from a user-chosen,
 * sorted list of message ids. A short tap shows the next message and, with the speaker on, plays
 * its audio. A press held for 700 ms or more either hands the shown text to an SMS foreground
 * service, or stores it as the auto message when a third finger is lifted. The SMS goes to the
 * saved recipient when one finger was used, or to the last caller when two were used. onCreate
 * prepares directories, listeners and the auto-mode widget. onStart reloads preferences from the
 * "qsnp" store and rebuilds the id list, message cache and audio URIs that onTouch relies on. The
 * inner AudioPlayer is posted to the handler and reads the same static fields to choose a bundled
 * sound or a user recording.
 */
package gmin.app.quicksmsnote.free;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import gmin.app.quicksmsnote.free.msg.CsLibSmsSrvc;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Implements OnTouchListener so that touches on okButton reach onTouch, which turns tap length and
 * finger count into actions.
 */
public class QuickSmsNoteActivity extends Activity implements OnTouchListener {

	ConsentForm consentForm = null;

	/**
	 * Highest pointer id seen in the current gesture. ACTION_DOWN resets it to 0, and only the
	 * lifting of this pointer is acted on.
	 */
	int activePointerId;

	/**
	 * Loaded from the "name" and "phoneNumber" preferences, which default to "?", and replaced
	 * after a contact is picked.
	 */
	static String recipientName;
	static String recipientNumber;

	/**
	 * Both arrays are indexed by the same message id, so audioNames[id] names the bundled sound
	 * for messages[id].
	 */
	static String[] messages;
	static String[] audioNames;

	/**
	 * Message id currently shown on okButton. AudioPlayer.run falls back to it when no explicit
	 * index was set.
	 */
	private static int selectedMsgIndex;
	/**
	 * Position within selectedMsgIds, not a message id. It wraps to 0 after the last entry.
	 */
	private static int msgIndex;
	/**
	 * Parsed from the space-separated preference in onStart. Unparsable tokens are dropped and the
	 * rest are sorted ascending.
	 */
	private Integer[] selectedMsgIds; // user-selected message ids

	/**
	 * Set on every finger-down. On lift, elapsed time of 700 ms or more counts as a long press.
	 */
	static long lastTouchTime = 0L;
	private long lastPlayTime;

	private Context appContext = null;

	private boolean speakerOn = true;

	private ArrayList<String> nameList = new ArrayList<>();

	private Handler handler = new Handler();
	private static AudioPlayer audioPlayer;
	private String audioBaseUri = null;
	private String audioPathSuffix = null;
	private String ttsDataUri = null;
	private Uri currentUri;
	private boolean playbackFlag;
	/**
	 * When true, the next tap steps to the next message before showing it. When false, the tap
	 * replays the current one.
	 */
	private boolean advanceOnTap;

	private ImageView speakerButton;

	private Button okButton;

	private int volumeLevel;
	/**
	 * Only the value 0 is assigned here, and run plays the selected message only in mode 0.
	 */
	private int playMode;

	private boolean ttsEnabled;

	/**
	 * Message id used as the auto message, or -1 when none is stored. It is persisted under
	 * selected_automsg_idx.
	 */
	static int autoMsgIndex = -1;

	boolean adsDisabled = false;
	boolean smsBusy = false;

	Activity hostActivity = this;

	// SMS code
	static TelephonyManager telephonyManager;

	/**
	 * Auto mode, cycled 1 → 2 → 3 by the auto button and stored as "ars". It drives
	 * updateWidgetState.
	 */
	int autoMode = -1;
	Animation blinkAnim = null;
	private TextToSpeech tts = null;
	/**
	 * Request code 132 marks the voice-data check result, which keeps it apart from 1002
	 * (contacts) and 1003 (message selection) in onActivityResult.
	 */
	private int ttsCheckRequest = 132;
	/**
	 * Static so that the completion listener can restore the music stream volume saved in run
	 * before playback changed it.
	 */
	private static int savedVolume;
	private AdView adView;

	/**
	 * Stored messages by id. Element [0] is the recording file name used by getRecordingPath, and
	 * element [1] is the text.
	 */
	private static HashMap<Integer, String[]> resMsgCache;

	/**
	 * Dispatches options-dialog picks by msg.arg1, which carries a view id. Results come back
	 * through onActivityResult as 1003 for settings and 1002 for contacts. It always returns
	 * false.
	 */
	final Handler.Callback menuCallback = new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			Intent intent;
			switch (msg.arg1) {
				case R.id.cfg_btn:
					intent = new Intent(QuickSmsNoteActivity.this, SetMessagesActivity.class);
					String volumeName = getResources().getString(R.string.audio_volume_level_dataname);
					intent.putExtra(volumeName, volumeLevel);
					startActivityForResult(intent, 1003);
					return false;
				case R.id.rcpt_btn:
					intent = new Intent(QuickSmsNoteActivity.this, ContactsActivity.class);

					startActivityForResult(intent, 1002);
					return false;
				case R.id.volume_btn:
					AudioVolumeDialog.showVolumeDialog(hostActivity, volumeLevel, ttsEnabled);

					return false;
				default:
					return false;
			}
		}
	};

	/**
	 * Ids below MAX_NUM_OF_RES_MSGS index the bundled messages array. Higher ids come from the
	 * message store, where element [1] is the text. Returns null on any failure, including the unset
	 * auto index -1 or a missing stored entry.
	 */
	public static String getSelectedMessage(Context context) {
		String msg = null;
		try {
			// The unset index -1 is below the limit, so it indexes the bundled array and throws.
			// The catch turns that into null, as it does an id with no store entry.
			msg = autoMsgIndex < context.getResources().getInteger(R.integer.MAX_NUM_OF_RES_MSGS)
					? context.getResources().getStringArray(R.array.msgs_array)[autoMsgIndex]
					: new MessageStore(context, 1).getMessages().get(autoMsgIndex)[1];
		} catch (Exception ex) {
		}
		;
		return msg;
	}

	private void requestConsentInfo(Activity activity) {
		// When the consent gate reports state 0, no consent update is requested at all.
		if (gmin.app.lib.modcsappcommon.ConsentGate.getState(hostActivity) == 0)
			return;

		ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
		String[] publisherIds = { "pub-0000000000000000" };
		// The update is asynchronous. Inside the EEA or an unknown region, UNKNOWN opens the form
		// and a known status is stored. Outside, personalized ads are stored as true. A failure
		// leaves the stored flag as it was.
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
			@Override
			public void onConsentInfoUpdated(ConsentStatus consentStatus) {
				if (ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown()) {

					switch (consentStatus) {
						case UNKNOWN:
							showConsentForm();
							break;
						case PERSONALIZED:
							saveAdConsent(hostActivity, true);
							break;
						case NON_PERSONALIZED:
							saveAdConsent(hostActivity, false);
							break;
					}
				} else {

					saveAdConsent(hostActivity, true);
				}
			}

			@Override
			public void onFailedToUpdateConsentInfo(String errorDescription) {
				// User's consent status failed to update.
			}
		});
	}

	/**
	 * Writes to the preference file named after the package, not to the "qsnp" file used
	 * elsewhere, and commits synchronously.
	 */
	private void saveAdConsent(Context context, boolean personalizedAds) {
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(context.getString(R.string.appShPref_admobcns_eu), personalizedAds);

		editor.commit();
	}

	/**
	 * Joins the stored app files dir, the message recordings subdir and cache entry [0]. For
	 * example, an entry {"r1.3gp", text} for id i gives "<dir>/<sub>/r1.3gp". An id with no cache
	 * entry throws NullPointerException to the caller.
	 */
	private String getRecordingPath(int i) {
		Context context = hostActivity;
		SharedPreferences sp = getSharedPreferences("qsnp", Context.MODE_PRIVATE);
		String d = sp.getString(context.getString(R.string.cfgName_appFilesDir), "");
		d = d + "/" + context.getString(R.string.msgRecordingsSubDir_name);
		String[] v = resMsgCache.get(i);
		String f = d + "/" + v[0];
		return f;
	}

	/**
	 * Sets the player's one-shot index so run plays the auto message instead of the shown one. The
	 * text dialog is shown whether or not the speaker is on.
	 */
	private void playAutoMessage() {
		String m = getSelectedMessage(hostActivity);
		if (m == null)
			return;
		if (speakerOn) {
			audioPlayer.setMessageIndex(autoMsgIndex);
			handler.post(audioPlayer);
		}
		InfoDialogLauncher.showInfoDialogWithText(hostActivity, m);
	}

	/**
	 * Stores the app files path that getRecordingPath and the AudioPlayer constructor read, so it
	 * must run before the player is built. It also creates both recording subdirs and seeds
	 * default preferences.
	 */
	private void setupDirectories() {
		try {
			SharedPreferences sp = getSharedPreferences("qsnp", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();

			// Uses the first external files directory that ContextCompat returns.
			File[] pths = ContextCompat.getExternalFilesDirs(hostActivity, null);
			String appPath = pths[0] + "/" + hostActivity.getString(R.string.appFilesDir_name);

			editor.putString(getResources().getString(R.string.cfgName_appFilesDir), appPath);
			editor.commit();

			File path = new File(appPath);
			if (!path.isDirectory()) {
				try {
					path.mkdirs();
				} catch (Exception exx) {
				}

			}

			String[] subDirs = { hostActivity.getString(R.string.msgRecordingsSubDir_name),
					hostActivity.getString(R.string.cnameRecordingsSubDir_name) };
			for (int i = 0; i < subDirs.length; i++) {
				String f = subDirs[i];
				File file = new File(appPath + "/" + f);
				if (!file.exists()) {
					try {
						file.mkdirs();
					} catch (Exception exx) {
					}
				}
			}

			String selectedMsgIdsStr;
			selectedMsgIdsStr = sp.getString(hostActivity.getString(R.string.selected_msgs), "");
			if (selectedMsgIdsStr == null || selectedMsgIdsStr.trim().length() == 0) {

				// On first run, with no saved selection, eight default message ids are stored.
				selectedMsgIdsStr = "0 2 3 7 8 12 14 15";
				editor.putString(hostActivity.getString(R.string.selected_msgs), selectedMsgIdsStr);
				editor.commit();
			}

			// Rewrites "ars" (default 1) and "tts" (default false) with their current or default
			// values, so later reads find the keys present.
			int ars = sp.getInt("ars", 1);
			editor.putInt("ars", ars);
			editor.commit();
			boolean tts = sp.getBoolean("tts", false);
			editor.putBoolean("tts", tts);
			editor.commit();

		} finally {
		}
		;
	}

	/**
	 * Builds the consent form and loads it asynchronously. consentForm is assigned from build()
	 * before load(), so the loaded callback can call show() on it. A malformed URL leaves
	 * privacyUrl null.
	 */
	private void showConsentForm() {
		URL privacyUrl = null;

		try {
			privacyUrl = new URL(hostActivity.getString(R.string.appShPref_prvplcy_url));
		} catch (MalformedURLException e) {
		}

		consentForm = new ConsentForm.Builder(hostActivity, privacyUrl)
				.withListener(new ConsentFormListener() {
					@Override
					public void onConsentFormLoaded() {
						consentForm.show();
					}

					@Override
					public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {

					}

					@Override
					public void onConsentFormOpened() {

					}

					@Override
					public void onConsentFormError(String errorDescription) {

					}
				})
				.withPersonalizedAdsOption()
				.withNonPersonalizedAdsOption()
				.build();

		consentForm.load();
	}

	/**
	 * Persists the volume under the same key that onStart reads, with a default of 8, and that the
	 * settings intent passes on.
	 */
	protected void setVolume(int v) {
		volumeLevel = v;

		SharedPreferences sp = getSharedPreferences("qsnp", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(getResources().getString(R.string.audio_volume_level_dataname), volumeLevel);
		editor.commit();
	}

	/**
	 * Mode 1 shows green with no blink and no alarm. Mode 2 shows red and arms the alarm. Mode 3
	 * shows ping-red, plays the auto message and arms the alarm. Any other mode pushes a widget
	 * view with no image change. The blink animation runs only while ads are enabled.
	 */
	void updateWidgetState(Context context, int mode) {
		ImageView autoButton = (ImageView) findViewById(R.id.auto_btn);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(hostActivity);
		ComponentName widgetComponent = new ComponentName(hostActivity, MyAppWidgetProvider.class);
		RemoteViews widgetView = new RemoteViews(hostActivity.getPackageName(), R.layout.app_widget);
		boolean fireAlarm = false;
		if (mode == 1) {
			autoButton.clearAnimation();
			autoButton.setImageDrawable(context.getResources().getDrawable(R.drawable.p_green));
			widgetView.setImageViewResource(R.id.rdr_iv, R.drawable.green45);
		} else if (mode == 2) {
			autoButton.setImageDrawable(context.getResources().getDrawable(R.drawable.p_red));
			if (!adsDisabled)
				autoButton.startAnimation(blinkAnim);

			widgetView.setImageViewResource(R.id.rdr_iv, R.drawable.red45);

			fireAlarm = true;
		} else if (mode == 3) {
			autoButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ping_red));
			if (!adsDisabled)
				autoButton.startAnimation(blinkAnim);

			playAutoMessage();

			widgetView.setImageViewResource(R.id.rdr_iv, R.drawable.ping_red);

			fireAlarm = true;
		}

		autoButton.invalidate();

		widgetManager.updateAppWidget(widgetComponent, widgetView);

		if (fireAlarm) {

			AlarmManager alarmManager;
			int aduid = 64536;
			alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

			// Cancels a pending broadcast matching this intent and request code 5932, both as a
			// PendingIntent and in the AlarmManager, before a new one is scheduled.
			Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
			intent.setData(Uri.parse("qsmsfalms://" + aduid));
			PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 5932, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			pendingAlarmIntent.cancel();
			alarmManager.cancel(pendingAlarmIntent);

			try {
				Thread.sleep(5);
			} catch (Exception ex) {
			}

			Calendar calendar = Calendar.getInstance();
			// The alarm fires 3 seconds after this call, so a call at time t wakes AlarmReceiver
			// at t+3 s, even in idle mode.
			calendar.add(Calendar.SECOND, 3);

			Intent intent2 = new Intent(context.getApplicationContext(), AlarmReceiver.class);
			intent2.setData(Uri.parse("qsmsfalms://5932"));
			pendingAlarmIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 5932, intent2,
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingAlarmIntent);
		}
		;
	}

	/**
	 * Persists the TTS flag read by onCreate and onStart. The flag only takes effect through the
	 * voice-data check on the next onCreate.
	 */
	protected void setTtsEnabled(boolean b) {
		ttsEnabled = b;

		SharedPreferences sp = getSharedPreferences("qsnp", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(getResources().getString(R.string.tts_enabled_dataname), ttsEnabled);
		editor.commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A passing voice-data check creates the TTS engine. Any other result opens the system
		// screen that installs voice data.
		if (requestCode == ttsCheckRequest) {
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {

				tts = new TextToSpeech(getApplicationContext(), new OnInitListener() {
					public void onInit(int arg0) {
					}
				});
			} else {
				Intent intent = new Intent();
				intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(intent);
			}
		} else if (requestCode == 1002) {
			if (resultCode == Activity.RESULT_OK) {
				String name = data.getStringExtra(getResources().getString(R.string.contact_name_dataname));
				String phone = data.getStringExtra(getResources().getString(R.string.contact_number_dataname));
				// Both extras are required. If either is missing, a toast is shown and the current
				// recipient is kept.
				if (name == null || phone == null) {
					Toast.makeText(this, "Contect ERROR", Toast.LENGTH_LONG).show();
					return;
				}

				recipientName = name;
				recipientNumber = phone;
				TextView t = (TextView) findViewById(R.id.recipient_name);
				t.setText(name.trim());
				t = (TextView) findViewById(R.id.recipient_number);
				t.setText(phone.trim());

				SharedPreferences sp = getSharedPreferences("qsnp", Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = sp.edit();
				editor.putString("name", recipientName);
				editor.putString("phoneNumber", recipientNumber);
				editor.commit();
			}
		} else if (requestCode == 1003) {
			if (resultCode == Activity.RESULT_OK) {
				// The trimmed id string is saved only when the extra is present. The restart below
				// happens on any RESULT_OK.
				if (data != null && data.hasExtra(getResources().getString(R.string.selected_msgs))) {
					String selectedMsgIdsStr = data.getStringExtra(getResources().getString(R.string.selected_msgs));
					SharedPreferences sp = getSharedPreferences("qsnp", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString(getResources().getString(R.string.selected_msgs), selectedMsgIdsStr.trim());
					editor.commit();
				}

				// After 300 ms the activity finishes and restarts itself with a fade, so onCreate
				// and onStart rebuild the id list from the new preference.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						hostActivity.setResult(RESULT_OK);
						hostActivity.finish();
						hostActivity.startActivity(new Intent(hostActivity, hostActivity.getClass()));
						hostActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				}, 300);
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme has to be applied before any layout is inflated so that views pick it up.
		ThemeHelper.applySavedTheme(hostActivity);

		// Window features must be requested before setContentView, or the platform rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);

		// adsDisabled is a field that defaults to false. When ads are enabled, consent is
		// requested before the ads SDK is initialized.
		if (adsDisabled)
			findViewById(R.id.adView).setVisibility(View.GONE);
		else {
			requestConsentInfo(hostActivity);
			MobileAds.initialize(hostActivity); // Initialize the Google Mobile Ads SDK.

			findViewById(R.id.adView).setVisibility(View.VISIBLE);
		}

		SharedPreferences sp = getSharedPreferences("qsnp", Context.MODE_PRIVATE);

		ttsEnabled = sp.getBoolean(getResources().getString(R.string.tts_enabled_dataname), false);

		// The TTS engine is created only after the check activity reports voice data present (see
		// onActivityResult, code 132).
		if (ttsEnabled) {
			Intent intent2 = new Intent();
			intent2.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			startActivityForResult(intent2, ttsCheckRequest);
		}

		selectedMsgIndex = 0;
		msgIndex = 0;

		appContext = getApplicationContext();

		// On API 23 and up, when the helper returns true, directory setup is left to
		// onRequestPermissionsResult, which runs it and restarts the activity. Below API 23 it
		// always runs now.
		boolean permissionsRequested = PermissionHelper.requestPermissions(hostActivity, 0);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!permissionsRequested)
				setupDirectories();
		} else
			setupDirectories();

		blinkAnim = AnimationUtils.loadAnimation(this, R.anim.blink);
		audioBaseUri = "";

		messages = getResources().getStringArray(R.array.msgs_array);
		audioNames = getResources().getStringArray(R.array.msgs_audio_array);

		setContentView(R.layout.main);

		speakerButton = (ImageView) findViewById(R.id.speaker_btn);

		okButton = (Button) findViewById(R.id.ok_btn);
		okButton.setOnTouchListener(this);
		if (messages != null) {
			// Guards the array bound. selectedMsgIndex was just set to 0, so the button shows the
			// first bundled message until onStart picks the saved selection.
			if (selectedMsgIndex > messages.length - 1) {
				selectedMsgIndex = 0;
				msgIndex = 0;
			}
			okButton.setText(messages[selectedMsgIndex]);
		}

		recipientName = sp.getString("name", "?").trim();
		recipientNumber = sp.getString("phoneNumber", "?").trim();
		speakerOn = sp.getBoolean("speaker_on", true);
		// A missing auto index stays -1, which getSelectedMessage turns into null.
		autoMsgIndex = sp.getInt(hostActivity.getString(R.string.selected_automsg_idx), -1);

		TextView t = (TextView) findViewById(R.id.recipient_name);
		t.setText(recipientName.trim());
		t = (TextView) findViewById(R.id.recipient_number);
		t.setText(recipientNumber.trim());

		playMode = 0;

		// With the speaker on, the first tap plays the current message and later taps step on.
		// With it off, every tap steps on.
		if (speakerOn) {
			speakerButton.setImageResource(R.drawable.speaker1);
			advanceOnTap = false;
		} else {
			speakerButton.setImageResource(R.drawable.speaker12);
			advanceOnTap = true;
		}

		playbackFlag = true;
		// Created after the preferences are loaded because the constructor reads the app files
		// path. The player of an earlier instance is released first.
		if (audioPlayer != null)
			audioPlayer.player.release();
		audioPlayer = new AudioPlayer();
		// Toggles the speaker, swaps the icon and advance mode to match, and persists
		// "speaker_on".
		speakerButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (speakerOn) {
					// turn it off!
					speakerOn = false;
					speakerButton.setImageResource(R.drawable.speaker12);
					advanceOnTap = true;
				} else // on
				{
					// turn it on!
					speakerOn = true;
					speakerButton.setImageResource(R.drawable.speaker1);
					advanceOnTap = false;
				}

				SharedPreferences sp = getSharedPreferences("qsnp", Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("speaker_on", speakerOn);
				editor.commit();
			}
		});

		// The widget is refreshed with the stored mode on every creation, so in mode 3 the auto
		// message plays and the alarm is re-armed each time the screen opens.
		autoMode = sp.getInt("ars", 1);

		updateWidgetState(hostActivity, autoMode);

		// SMS
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		}

		View btn = findViewById(R.id.auto_btn_ll);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cycles through 1, 2 and 3. Any other stored value is left unchanged, but it is
				// still saved and pushed to the widget.
				if (autoMode == 1) {
					autoMode = 2;
				} else if (autoMode == 2) {
					autoMode = 3;
				} else if (autoMode == 3) {
					autoMode = 1;
				}

				SharedPreferences sp = getSharedPreferences("qsnp", Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("ars", autoMode);
				editor.commit();
				updateWidgetState(hostActivity, autoMode);

			}
		});
		btn = findViewById(R.id.recipients_btn_ll);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the info dialog with the last call time and number that CallStateListener
				// holds.
				InfoDialogLauncher.startInfoDialogForResult(hostActivity, "!",
						CallStateListener.getLastCallTime(),
						CallStateListener.getLastNumber(), "", "");
			}
		});
		btn = findViewById(R.id.info_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InfoDialogLauncher.showEmptyInfoDialog(hostActivity);
			}
		});
		btn = findViewById(R.id.options_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppOptionsDialog.showAppOptionsDialog(
						(Button)findViewById(R.id.ok_btn),
						"",
						menuCallback
				);
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Shows the custom options dialog in place of a system menu. Returning false keeps the
		// system menu hidden.
		AppOptionsDialog.showAppOptionsDialog(
				(Button)findViewById(R.id.ok_btn),
				"",
				menuCallback
		);

		return false;
	}

	@Override
	protected void onDestroy() {
		// The ad view and TTS engine are released only if they were created.
		if (adView != null) {
			adView.destroy();
		}
		if (tts != null)
			tts.shutdown();

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}

		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int r = PermissionHelper.handlePermissionResult(hostActivity, handler,
				requestCode, permissions, grantResults);

		// A result of 0 from the helper triggers directory setup, then a restart so that onCreate
		// runs again with permissions settled.
		if (r == 0) {
			setupDirectories();
			finish();
			startActivity(new Intent(hostActivity, hostActivity.getClass()));
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		int themeIndex = ThemeHelper.getThemeIndex(hostActivity);
		// Theme indices of 4 and up use the alternate button backgrounds.
		if (themeIndex >= 4) {
			findViewById(R.id.ok_btn).setBackgroundResource(R.drawable.ok_button_thl);
			findViewById(R.id.speaker_btn_ll).setBackgroundResource(R.drawable.l_r_button_thl);
			findViewById(R.id.recipients_btn_ll).setBackgroundResource(R.drawable.l_r_button_thl);
			findViewById(R.id.auto_btn_ll).setBackgroundResource(R.drawable.l_r_button_thl);
		} else {
			findViewById(R.id.ok_btn).setBackgroundResource(R.drawable.ok_button);
			findViewById(R.id.speaker_btn_ll).setBackgroundResource(R.drawable.l_r_button);
			findViewById(R.id.recipients_btn_ll).setBackgroundResource(R.drawable.l_r_button);
			findViewById(R.id.auto_btn_ll).setBackgroundResource(R.drawable.l_r_button);
		}

		// The ad is loaded once per instance, because adView stays non-null after the first
		// onStart.
		if (adView == null && !adsDisabled) {
			AdRequestBuilder adRequestBuilder = new AdRequestBuilder();
			adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(adRequestBuilder.buildAdRequest(hostActivity));

			findViewById(R.id.adView).setVisibility(View.VISIBLE);
		} else if (adsDisabled)
			findViewById(R.id.adView).setVisibility(View.GONE);

		Resources r = getResources();
		// Base URI for bundled sounds. run appends audioPathSuffix and a name from audioNames to
		// it.
		audioBaseUri = r.getString(R.string.u_1);
		audioBaseUri += r.getString(R.string.u_dot);
		audioBaseUri += r.getString(R.string.u_2);
		audioBaseUri += r.getString(R.string.u_cln);
		audioBaseUri += r.getString(R.string.u_bs2);

		ttsDataUri = r.getString(R.string.u_11);
		ttsDataUri += r.getString(R.string.u_cln);
		ttsDataUri += r.getString(R.string.u_bs2);

		messages = getResources().getStringArray(R.array.msgs_array);
		audioNames = getResources().getStringArray(R.array.msgs_audio_array);

		SharedPreferences sp = getSharedPreferences("qsnp", Context.MODE_PRIVATE);

		recipientName = sp.getString("name", "?").trim();
		recipientNumber = sp.getString("phoneNumber", "?").trim();
		speakerOn = sp.getBoolean("speaker_on", true);
		volumeLevel = sp.getInt(getResources().getString(R.string.audio_volume_level_dataname), 8);
		ttsEnabled = sp.getBoolean(getResources().getString(R.string.tts_enabled_dataname), false);

		TextView t = (TextView) findViewById(R.id.recipient_name);
		t.setText(recipientName.trim());
		t = (TextView) findViewById(R.id.recipient_number);
		t.setText(recipientNumber.trim());

		boolean needConfig = false;
		// A missing key defaults to "0". Only an explicitly blank selection opens message setup,
		// whose result restarts the activity.
		String selectedMsgIdsStr = sp.getString(getResources().getString(R.string.selected_msgs), "0").trim();
		if (selectedMsgIdsStr.length() == 0 || selectedMsgIdsStr.equals(""))
			needConfig = true;
		if (needConfig) {
			Intent intent = new Intent(QuickSmsNoteActivity.this, SetMessagesActivity.class);
			String volumeName = getResources().getString(R.string.audio_volume_level_dataname);
			intent.putExtra(volumeName, volumeLevel);
			startActivityForResult(intent, 1003);

		}

		if (selectedMsgIdsStr.equals(""))
			selectedMsgIdsStr = "0";
		int idx2 = 0;
		// Example: "7 3 x 12" splits into four tokens. "x" fails to parse, copyOf keeps three, and
		// the sort gives [3, 7, 12]. Double spaces give empty tokens, which are dropped the same
		// way.
		String[] ids2 = selectedMsgIdsStr.split(" ");
		selectedMsgIds = new Integer[ids2.length];

		idx2 = 0;
		for (String cid : ids2) {
			try {
				selectedMsgIds[idx2] = Integer.parseInt(cid);
				idx2++;
			} catch (Exception ex) {
			}
			;
		}
		selectedMsgIds = Arrays.copyOf(selectedMsgIds, idx2);

		Arrays.sort(selectedMsgIds);

		// Reloaded on every start so that edits made in message setup are seen. appContext was set
		// in onCreate, which always runs first.
		resMsgCache = new MessageStore(appContext, 1).getMessages();

		msgIndex = 0;
		// Starts each visible session at the lowest selected id.
		selectedMsgIndex = selectedMsgIds[msgIndex];

		try {
			// Bundled ids below the limit use the resource array and higher ids use the store
			// text. On any failure the button keeps its previous text.
			okButton.setText(
					selectedMsgIndex < getResources().getInteger(R.integer.MAX_NUM_OF_RES_MSGS)
							? messages[selectedMsgIndex]
							: resMsgCache.get(selectedMsgIndex)[1]);
		} catch (Exception ex) {
		}
		;
	}

	/**
	 * Always returns false, so the button's own touch handling still runs.
	 */
	@Override
	public synchronized boolean onTouch(View v, MotionEvent event) {
		String phoneNumber = null;

		final int action = event.getAction();
		final int actionCode = action & MotionEvent.ACTION_MASK;
		// Extracts the index of the pointer whose state changed, then maps it to its stable
		// pointer id.
		final int pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		final int pointerId = event.getPointerId(pointerIndex);

		switch (actionCode) {

			case MotionEvent.ACTION_DOWN:

			case MotionEvent.ACTION_POINTER_DOWN:
				// The first finger resets the active id to 0, and each later finger raises it to
				// the largest id. With three fingers, commonly ids 0, 1 and 2, it ends at 2, so
				// finishedPointer+1 is 3.
				if (pointerId != 0 && actionCode != MotionEvent.ACTION_DOWN) {
					if (activePointerId < pointerId) {
						activePointerId = pointerId;
					}
				} else {
					activePointerId = 0;
				}

				// Updated on every finger-down, so hold time is measured from the last finger to
				// land.
				lastTouchTime = System.currentTimeMillis();

				break;

			case MotionEvent.ACTION_POINTER_UP:

			case MotionEvent.ACTION_UP:
				int finishedPointer;

				// Lifts of any pointer other than the active one are ignored. Only one action
				// fires per gesture.
				if (pointerId != activePointerId) {
					return false;
				}

				int wantedAction;

				// Example: down at t and up at t+850 ms gives 2 (long press). Up at t+300 ms gives
				// 1 (tap).
				if (lastTouchTime > 0) {
					long time = System.currentTimeMillis() - lastTouchTime;
					if (time >= 700)
						wantedAction = 2;
					else
						wantedAction = 1;
				} else
					wantedAction = 1;
				finishedPointer = activePointerId;

				// The suffix has to be set before audioPlayer is posted, because run builds
				// bundled-sound URIs from it.
				buildAudioPathSuffix();

				// A long press with three fingers stores the current message id as the auto
				// message, persists it and plays it.
				if (wantedAction == 2 && finishedPointer + 1 == 3) {
					autoMsgIndex = selectedMsgIds[msgIndex];
					SharedPreferences sp = getSharedPreferences("qsnp", Context.MODE_PRIVATE);

					SharedPreferences.Editor editor = sp.edit();
					editor.putInt(hostActivity.getString(R.string.selected_automsg_idx), selectedMsgIds[msgIndex]);
					editor.commit();
					playAutoMessage();
				} else if (wantedAction == 1) {
					playMode = 0;

					if (!advanceOnTap) {

					} else {
						// The message only advances when advanceOnTap is true. run() sets that
						// flag on every normal playback, so with the speaker on the first tap
						// plays the current message and later taps step on. With the speaker off
						// every tap steps on. After the last id it wraps to 0.
						if (msgIndex < selectedMsgIds.length - 1)
							msgIndex++;
						else
							msgIndex = 0;
					}
					// The bundled array is used below the limit and the store text above it. If
					// neither gives text, the tap changes nothing on screen.
					selectedMsgIndex = selectedMsgIds[msgIndex];
					String m = null;
					try {
						m = selectedMsgIndex < getResources().getInteger(R.integer.MAX_NUM_OF_RES_MSGS)
								? messages[selectedMsgIndex]
								: resMsgCache.get(selectedMsgIndex)[1];
					} catch (Exception ex) {
					}
					;
					if (m == null)
						return false;
					okButton.setText(m);

					// With the speaker off, only the text changes.
					if (!speakerOn)
						return false;

					handler.post(audioPlayer);
				} else if (wantedAction == 2) {
					// One finger sends to the saved recipient and two to the last caller. Any
					// other count does nothing.
					if (finishedPointer + 1 == 1) {
						phoneNumber = recipientNumber;
					} else if ((finishedPointer + 1 == 2)) {
						phoneNumber = CallStateListener.getLastNumber();
					} else {
						return false;
					}

					// Numbers shorter than 5 characters are rejected, including the "?" default.
					if (phoneNumber.length() < 5)
						return false;

					// SMS
					try {
						TelephonyManager manager = (TelephonyManager) getSystemService(
								Context.TELEPHONY_SERVICE);
						// With no network operator, the number is shown in a dialog instead of
						// sending.
						if (manager.getNetworkOperator() == null || manager.getNetworkOperator().equals("")) {
							InfoDialogLauncher.showInfoDialogWithPhone(hostActivity, "", "", phoneNumber);
							return false;
						}

						if (smsBusy)
							return false;
						// Builds one-element parallel lists of contact label ("?" when unmatched),
						// number and text. The service reads them as "cn", "tn" and "ts", with the
						// app name as "an".
						ArrayList<String> list_labels = new ArrayList<String>();
						String cn = ContactLookup.findContactMatch(hostActivity, phoneNumber, 1);
						if (cn == null || cn.isEmpty())
							cn = "?";
						list_labels.add(cn);

						ArrayList<String> list_phones = new ArrayList<String>();
						list_phones.add(phoneNumber);
						ArrayList<String> list_texts = new ArrayList<String>();

						// The text sent is whatever okButton shows, so it is the message last
						// displayed.
						list_texts.add(okButton.getText().toString().trim());

						Intent intent = new Intent(hostActivity, CsLibSmsSrvc.class);
						intent.putExtra("an", hostActivity.getString(R.string.app_name));

						intent.putExtra("cn", list_labels);
						intent.putExtra("tn", list_phones);
						intent.putExtra("ts", list_texts);
						intent.setAction("RUN"); // A string containing the action name
						// Starting through startForegroundService lets the service start as a
						// foreground service on newer API levels.
						ContextCompat.startForegroundService(hostActivity, intent);
					} catch (Exception ex) {
						// On any failure, the number is shown in a dialog and, with the speaker
						// on, a bundled "not sent" sound is queued through pendingResId.
						InfoDialogLauncher.showInfoDialogWithPhone(hostActivity, "", "", phoneNumber);

						if (speakerOn) {
							audioPlayer.setPendingResId(R.raw.message_not_sent);

							handler.post(audioPlayer);
						}
					}
				}
				break;

			default:
				// other actions only refresh the audio path suffix
				buildAudioPathSuffix();
				break;

		}
		return false;

	}

	/**
	 * Built from the package name and separator resources, and appended after audioBaseUri in run.
	 */
	private void buildAudioPathSuffix() {
		audioPathSuffix = getPackageName();
		audioPathSuffix += getResources().getString(R.string.u_bs);
		;
		audioPathSuffix += getResources().getString(R.string.u_rw);
		audioPathSuffix += getResources().getString(R.string.u_bs);
	}

	/**
	 * Runnable posted to the main handler. It reuses one MediaPlayer and plays, in priority order,
	 * a pending raw resource, a pending name recording, or the message at messageIndex.
	 */
	class AudioPlayer implements Runnable {

		private MediaPlayer player;
		private int messageIndex = -1;
		private int pendingResId = -1;
		private String pendingRecording = null;
		private String msgRecordingsDir = null;
		private String cnameRecordingsDir = null;

		String resourceBaseUri;

		/**
		 * Combines the scheme resources and package name into a base for raw-resource URIs. It
		 * reads the files dir stored by setupDirectories, and an unset dir leaves both recording
		 * paths starting with "/".
		 */
		public AudioPlayer() {
			super();
			Context context = hostActivity;
			Resources r = context.getResources();
			resourceBaseUri = r.getString(R.string.u_1);
			resourceBaseUri += r.getString(R.string.u_dot);
			resourceBaseUri += r.getString(R.string.u_2);
			resourceBaseUri += r.getString(R.string.u_cln);
			resourceBaseUri += r.getString(R.string.u_bs2);
			r = context.getResources();
			resourceBaseUri += context.getPackageName();
			resourceBaseUri += r.getString(R.string.u_bs);
			resourceBaseUri += r.getString(R.string.u_rw);
			resourceBaseUri += r.getString(R.string.u_bs);

			SharedPreferences sp = getSharedPreferences("qsnp", Context.MODE_PRIVATE);
			String d = sp.getString(context.getString(R.string.cfgName_appFilesDir), "");
			msgRecordingsDir = d + "/" + context.getString(R.string.msgRecordingsSubDir_name);
			cnameRecordingsDir = d + "/" + context.getString(R.string.cnameRecordingsSubDir_name);
			initPlayer();
		}

		/**
		 * Prepared players start right away. On completion, the saved volume is restored, the
		 * player is reset and the time recorded. onError returns false, which makes MediaPlayer
		 * call the completion listener after an error too.
		 */
		public synchronized void initPlayer() {
			player = new MediaPlayer();
			player.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer arg0) {
					arg0.start();

				}
			});

			player.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Clearing the index makes the next run fall back to the message shown on the
					// button.
					messageIndex = -1;
					// restore the music stream volume saved before playback
					AudioManager aaMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					aaMgr.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
							AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

					mp.reset();
					lastPlayTime = System.currentTimeMillis();
				}
			});
			player.setOnErrorListener(new OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer p, int arg1, int arg2) {
					return false;
				}
			});
		}

		/**
		 * One-shot override consumed by run. It is cleared on completion, on normal-ringer
		 * playback, or when the source fails.
		 */
		public void setMessageIndex(int i) {
			messageIndex = i;
		}

		public void setPendingResId(int i) {
			pendingResId = i;
		}

		@Override
		public synchronized void run() {
			// With the speaker off nothing plays, and even a pending resource stays queued.
			if (!speakerOn)
				return;

			if (messageIndex == -1)
				messageIndex = selectedMsgIndex;
			// MediaPlayer accepts a data source only in the idle state, so the player is reset
			// before every new source.
			player.reset();
			if (pendingResId != -1) {
				Resources r = hostActivity.getResources();
				String nm = r.getResourceEntryName(pendingResId);
				String s = resourceBaseUri + nm;
				Uri uri = Uri.parse(s);
				// Cleared before the source is set, so a failing resource is not retried on the
				// next run.
				pendingResId = -1;
				try {
					player.setDataSource(appContext, uri);
				} catch (Exception ex2) {
					return;
				}
			} else if (pendingRecording != null) {
				String s = cnameRecordingsDir + "/" + pendingRecording;
				Uri uri = Uri.parse(s);
				pendingRecording = null;
				try {
					player.setDataSource(appContext, uri);
				} catch (Exception ex2) {
					return;
				}
			} else if (playMode == 0) {
				// Marks the shown message as played, so the next tap advances instead of replaying
				// it.
				advanceOnTap = true;

				// Indices below MAX_NUM_OF_RES_MSGS use the bundled audio named in audioNames.
				// Larger ones play the user recording from getRecordingPath.
				if (messageIndex < getResources().getInteger(R.integer.MAX_NUM_OF_RES_MSGS)) {
					currentUri = Uri.parse(audioBaseUri + audioPathSuffix + audioNames[messageIndex]);
				} else {
					currentUri = Uri.parse(getRecordingPath(messageIndex));
				}

				try {
					player.setDataSource(appContext, currentUri);
				} catch (Exception ex2) {
					messageIndex = -1;

					return;
				}
			}
			try {
				// Preparation is asynchronous. The prepared listener starts playback once it is
				// ready.
				player.prepareAsync();
			} catch (Exception ex2) {
				return;
			}

			final AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(
					Context.AUDIO_SERVICE);
			int ringerMode = audioManager.getRingerMode();
			// The music stream volume is saved, in every ringer mode, before it may be overridden.
			// onCompletion restores it from this static field.
			savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// In normal ringer mode both the player and the music stream are set to volumeLevel.
			// Silent mode changes nothing, and playback still starts. Vibrate mode adds a 350 ms
			// vibration when the device can vibrate. messageIndex is cleared here only in normal
			// mode, and otherwise on completion.
			switch (ringerMode) {

				case AudioManager.RINGER_MODE_NORMAL:
					player.setLooping(false);

					player.setVolume(volumeLevel, volumeLevel);

					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel,
							AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

					messageIndex = -1;
					break;
				case AudioManager.RINGER_MODE_SILENT:
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					Vibrator vi = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
					if (vi == null)
						break;
					if (!vi.hasVibrator())
						break;
					try {
						vi.vibrate(350);
					} catch (Exception exx2) {
					}

					break;
			}
		}
	}
}
