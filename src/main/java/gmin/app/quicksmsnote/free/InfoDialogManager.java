/*
 * Shows a small dialog activity describing a call or message event and can speak a related text
 * through TextToSpeech. onCreate reads the tts, speaker and reply flags from the "qsnp"
 * preferences and, only when TTS is enabled, starts the engine's voice data check. onStart passes
 * the launching intent's extras to populateDialog, which picks the layout by the integer in "dm",
 * fills one text view and leaves the text to speak in speechText. When the check passes,
 * onActivityResult builds the engine, and its onInit speaks whatever speechText holds at a stored
 * volume, then polls until speaking ends to put the music stream volume back.
 */
package gmin.app.quicksmsnote.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Display dialog to show info on current call or sent message
 *
 */
public class InfoDialogManager extends Activity {
	// request code used in call to TTS engine data integrity Check
    private int ttsRequestCode = 132;
    /**
     * Static, so it holds the mode last set by any instance; populateDialog also handles 5 to 8,
     * and any other value makes it return after setting only the title.
     */
    private static int displayMode=0; 		// 1-caller info, 2-'sent-to' info, 3-confirm OK, 4-failed
    
    int selectedAutoMsgIdx;
    /**
     * Read from prefs in onCreate; populateDialog stores a speech text only when both ttsEnabled
     * and speakerOn are true.
     */
    boolean ttsEnabled;
    /**
     * Spoken by onInit; null or empty means the engine is created but nothing is spoken and the
     * volume is left alone.
     */
    String speechText="";
	int autoReplyMode;
	boolean speakerOn;

	Activity activity = this;
	Handler handler=new Handler();
	SharedPreferences prefs;
	TextToSpeech tts=null;

	/**
	 * Sets the title first and then switches on dialogMode, where each branch reveals one view,
	 * picks the text view to fill (tvId) and may set speechText. The shared tail pads and writes
	 * info into that view unless tvId is -1.
	 */
	void populateDialog(Activity activity, String title, String whenOrTime, String phoneNumber, String contact, int dialogMode) {
		int tvId=R.id.smsAuto_tv;
		String info=contact;
		
		displayMode = dialogMode;
		// A contact of two characters or fewer falls back to the number, so contact "Al" with
		// number "555" shows "555".
		if (contact==null || contact.length()<=2) {
			info=phoneNumber;
		}
		// Both present but blank together, for example "" and " ", shows the no-data text instead.
		if ( phoneNumber!=null && contact !=null && 
				(phoneNumber+contact).trim().length()==0 )
			 {info=activity.getString(R.string.text_No_data);}
		((TextView)findViewById(R.id.title_tv)).setText(title);
		
		// Call info: the time text replaces the title when present, otherwise a fixed "last
		// calling" title is shown.
		if ( displayMode==1) {
			if (whenOrTime!=null && !whenOrTime.isEmpty()) {
				((TextView)findViewById(R.id.title_tv)).setText(whenOrTime);
			} else {
				((TextView)findViewById(R.id.title_tv)).setText(getString(R.string.text_lastCalling));
			}
			tvId=R.id.lastCalling_tv;
        	findViewById(R.id.lastCalling_tv).setVisibility(View.VISIBLE);
			if (ttsEnabled && speakerOn) {		// setup initial value only
				// The speech text for this mode comes from the "ttx" extra, not from the shown
				// info.
				speechText = getIntent().getStringExtra("ttx");
			}
		} else if ( displayMode==2 ) {
			((TextView)findViewById(R.id.title_tv)).setText(whenOrTime);
			tvId=R.id.smsTo_tv;
        	findViewById(R.id.smsTo_tv).setVisibility(View.VISIBLE);
			if (ttsEnabled && speakerOn) {		// setup initial value only
				// For this mode the speech text comes from the "bt" extra.
				speechText = getIntent().getStringExtra("bt");
				speechText.length();
			}
		} else if ( displayMode==3 ) {
			((TextView)findViewById(R.id.title_tv)).setText( activity.getString(R.string.text_message_sentTo));
			tvId=R.id.smsTo_tv;
        	findViewById(R.id.smsTo_tv).setVisibility(View.VISIBLE);
			if (ttsEnabled && speakerOn) {		// setup initial value only
				speechText = activity.getString(R.string.text_message_sent);
			}
		} else if ( displayMode==4 ) {
			((TextView)findViewById(R.id.title_tv)).setText(activity.getString(R.string.text_message_not_sent));
			tvId=R.id.smsError_tv;
        	findViewById(R.id.smsError_tv).setVisibility(View.VISIBLE);
			if (ttsEnabled && speakerOn) {		// setup initial value only
				speechText = activity.getString(R.string.text_message_not_sent);
			}
		} else if ( displayMode==5 ) {
			((TextView)findViewById(R.id.title_tv)).setText(activity.getString(R.string.text_response_sent));
			// Same view as mode 3 but speechText is not set here.
			tvId=R.id.smsTo_tv;
        	findViewById(R.id.smsTo_tv).setVisibility(View.VISIBLE);
		} else if ( displayMode==6 ) {
			((TextView)findViewById(R.id.title_tv)).setText(activity.getString(R.string.text_Usage));
			findViewById(R.id.info_ll).setVisibility(View.VISIBLE);
			// -1 tells the tail to skip the text fill; only the info block is shown.
			tvId=-1;
		} else if ( displayMode==7 ) {
			((TextView)findViewById(R.id.title_tv)).setText(activity.getString(R.string.text_currentAutReplyMessage));			
			findViewById(R.id.smsAuto_tv).setVisibility(View.VISIBLE);
			// Unlike other modes, the shown text is the time extra, written into the default
			// smsAuto_tv view.
			info=whenOrTime;
		} else if ( displayMode==8 ) {
			tvId=-1;
			((LinearLayout)findViewById(R.id.info_ll)).removeAllViews();
        	TextView tv=new TextView(activity);
			tv.setText(activity.getResources().getString(R.string.text_onlyInPaidVersion));
			ThemeHelper.setTextAppearanceCompat(activity, tv,R.style.list_item_style);
			tv.setBackgroundColor(0x55888888);
			tv.setTextColor(ThemeHelper.resolveThemeColor(activity,R.attr.textWhiteColor));
			// Each side gets three times the icon padding dimension, so a 4 px dimension gives 12
			// px on every side.
			tv.setPadding(
					3*activity.getResources().getDimensionPixelSize(R.dimen.dirIcon_padding), 
					3*activity.getResources().getDimensionPixelSize(R.dimen.dirIcon_padding), 
					3*activity.getResources().getDimensionPixelSize(R.dimen.dirIcon_padding), 
					3*activity.getResources().getDimensionPixelSize(R.dimen.dirIcon_padding));
			((LinearLayout)findViewById(R.id.info_ll)).addView(tv);
			findViewById(R.id.info_ll).setVisibility(View.VISIBLE);
		} else { 		
			// Reached for unknown modes, including the -1 that onStart uses when "dm" is missing.
			return;
		}
		if (tvId!=-1) {
			String paddedInfo=" "+info;
			// Pads to at least 15 characters: info "Bob" becomes " Bob" (4 chars) plus 11 spaces;
			// longer text is left as is.
			if ( paddedInfo.length()<15 ) {
				for (int n=paddedInfo.length(); n<15; n++) {
					paddedInfo += " ";
				}
			}
			// set calling info or sent message info
			((TextView)findViewById(tvId)).setText(paddedInfo);
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the voice data check started in onCreate is handled here.
        if (requestCode == ttsRequestCode) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // data files are intact, ready to speak texts
               tts = new TextToSpeech(getApplicationContext(), 
               		new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        // Speech is attempted only if the engine started; on failure nothing is
                        // spoken and the volume is untouched.
                        if (status == TextToSpeech.SUCCESS) {
                        	
                    		if (speechText==null || speechText.length()==0)
                    			return;
                    		SharedPreferences	appPreferences = 
                    			activity.getSharedPreferences("qsnp", Context.MODE_PRIVATE);
                    		// Preferences are read again at init time. A missing speaker_on key
                    		// counts as on, as in onCreate.
                    		boolean ttsEnabled =
                    			(
                    			prefs.getBoolean( getResources().getString(R.string.tts_enabled_dataname), false)
                    		);
                    		boolean speakerOn = prefs.getBoolean( "speaker_on", true);
                    		if (!(ttsEnabled && speakerOn))
                    			return;
                    		AudioManager audioManager = (AudioManager)activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    		// Saved before the change so the poll below can put it back.
                    		int originalVolume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    		/** set speech volume; the original level is restored once speaking ends, at most after 15 seconds **/
                			int audioLevel=appPreferences.getInt(activity.getString(R.string.audio_volume_level_dataname), 0);
                			// Unset level defaults to 0; the flag keeps the volume change silent.
                			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioLevel, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        	tts.speak(speechText, TextToSpeech.QUEUE_ADD, null);
                        	final long startTime=System.currentTimeMillis();
                        	final Handler handler=new Handler();
                    		// First check after 500 ms, then every second while speaking and under
                    		// 15 s. A 4.2 s speech is seen as finished at the 4.5 s check, and the
                    		// volume is restored then.
                    		handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (tts.isSpeaking() && System.currentTimeMillis() - startTime < 15000) {
										handler.postDelayed(this, 1000);
									}
									else {
										/** restore original volume setting (speech complete or timed out) **/
										audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE );
									}
								}
							}, 500);
                        }
                    }
                });
            } else {
                // missing data, install it
                Intent installIntent = new Intent();
                // A failed check sends the user to install voice data; no engine is created in
                // this run.
                installIntent.setAction(
                  TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
        }
    }
    
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
        // Theme and window feature are applied before setContentView, as Android requires for the
        // window feature.
        ThemeHelper.applySavedDialogTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calling_info_dlg);
		prefs = activity.getSharedPreferences("qsnp", Context.MODE_PRIVATE);
		ttsEnabled =
    			(
    			prefs.getBoolean( getResources().getString(R.string.tts_enabled_dataname), false)
    		);

		autoReplyMode = prefs.getInt("ars", 1);
		speakerOn = prefs.getBoolean("speaker_on", true);
		selectedAutoMsgIdx = prefs.getInt( getString(R.string.selected_automsg_idx), -1);

        // Without TTS no check is started, tts stays null and nothing is spoken.
        if (ttsEnabled) {
            Intent checkIntent = new Intent();
            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            startActivityForResult(checkIntent, ttsRequestCode);
        }
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the engine created after a passed check.
		if (tts != null)
			tts.shutdown();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	    // Back closes the dialog directly.
	    case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// These extras carry the title, time text, phone number, contact and dialog mode in that
		// order of populateDialog's parameters.
		String title=getIntent().getStringExtra("tl");
		String whenOrTime=getIntent().getStringExtra("wot");
		String phoneNumber=getIntent().getStringExtra("pn");
		String contact=getIntent().getStringExtra("cn");
		// Missing "dm" gives -1, which populateDialog treats as unknown and returns early.
		int dialogMode=getIntent().getIntExtra("dm", -1);
		populateDialog(activity, title, whenOrTime, phoneNumber, contact, dialogMode);
	}
}
