/*
 * Lets the user tick which messages are offered, listing built-in texts from msgs_array followed
 * by custom messages from MessageStore, each as a row of a CheckBox and a MessageButton. Ticked
 * ids are saved as one space-separated string under selected_msgs in the "qsnp" preferences and,
 * on OK, also returned to the caller in the result intent. onStart rebuilds the whole list from
 * resources, the store and the saved selection each time it runs, including when the editor
 * returns OK. Custom rows and the add button open CreateEditPlayableItemActivity for editing, and
 * an ad view follows the activity's pause, resume and destroy.
 */
package gmin.app.quicksmsnote.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** 
 * Activity to select built-in and custom messages; custom messages can be opened for editing.
 */
public class SetMessagesActivity extends Activity {
	private Activity activity = this;
	/**
	 * Passed as the message number when the add button opens the editor for a new message; it
	 * stays -1 in this class.
	 */
	private int nextMessageNumber = -1;
	/**
	 * Custom messages keyed by id, refilled in each onStart.
	 */
	private HashMap<Integer, String[]> msgHashMap;
	private String[] msgs, msgAudioFiles;
	private ScrollView scrollView;
	private LinearLayout msgLl;
	private ImageButton addBtn, okBtn, cancelBtn;
    private Context appContext;
    /**
     * Ties editor results to onActivityResult.
     */
    private final int request_code = 1001;
	
    /**
     * Volume from the launching intent, forwarded unchanged to the editor.
     */
    private int audioLevel;
    static int defaultMode = 1;
    private AdView adView;
    private final int maxSelectable = 5;

    /**
     * When true the ad view is hidden after its request is made.
     */
    boolean hideAds = false;
    
    /**
     * Mode "md" 1 plus the number, text, audio path and volume under resource-named keys; an OK
     * result rebuilds the list.
     */
    private void openEditor(int n, String msg, String path) {
    	Intent intent=new Intent(this, CreateEditPlayableItemActivity.class);
    	intent.setAction(android.content.Intent.ACTION_PICK);
    	intent.putExtra("md", 1);
    	intent.putExtra(getResources().getString(R.string.msg_number_dataname), n);
    	intent.putExtra(getResources().getString(R.string.message_text_dataname), msg);
    	intent.putExtra(getResources().getString(R.string.audio_path_dataname), path);
    	intent.putExtra(getResources().getString(R.string.audio_volume_level_dataname), audioLevel);
        startActivityForResult(intent, request_code);
    }
    
    /**
     * Walks the rows built by onStart, so every child of msgLl must be a LinearLayout holding one
     * CheckBox and one MessageButton. Ticked ids build " 0 3 12", which is stored as "0 3 12".
     * Built-in indexes and custom ids share one number space in this string.
     */
    private boolean saveSelection() {
    	CheckBox cb=null;
    	String selections="";
    	MessageButton msgBtn=null;
    	for (int n=0; n<msgLl.getChildCount(); n++) {
    		LinearLayout ll=(LinearLayout)msgLl.getChildAt(n);
    		for (int m=0; m<ll.getChildCount(); m++) {
    			if (ll.getChildAt(m) instanceof CheckBox) {
    				cb=(CheckBox)ll.getChildAt(m);
    			} else if (ll.getChildAt(m) instanceof MessageButton) {
    				msgBtn=(MessageButton)ll.getChildAt(m);
    			}
    		}
    		if (cb.isChecked()) {
    			selections+= " "+ msgBtn.getMessageId();
    		}
    	}
    	// With nothing ticked, a timed message is shown, false is returned and the stored
    	// selection keeps its old value.
    	if (selections.trim().length()>0) {
			SharedPreferences.Editor prefEditor=getSharedPreferences("qsnp", Context.MODE_PRIVATE).edit();
			prefEditor.putString(
					getResources().getString(R.string.selected_msgs), selections.trim());
			// commit writes synchronously, so the OK handler can read the new value straight back.
			prefEditor.commit();
    		return true;
    	}
    	ThemeHelper.showTimedMessage(activity, getResources().getString(R.string.no_messages_selected));
    	return false;
    }
	
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Calling onStart directly rebuilds the rows with new or edited messages; ticks come from
    	// the saved selection, so unsaved ticks are reset.
    	if (resultCode==Activity.RESULT_OK && requestCode==request_code) {
            onStart();
            return;
    	}
    }
    
    public SetMessagesActivity() {
    }

    @Override
	public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
        // Theme is applied before the window feature and content view are set.
        ThemeHelper.applySavedTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			// Default 7 when the extra is absent; if reading throws, audioLevel keeps 0.
			audioLevel=getIntent().getIntExtra(getResources().getString(R.string.audio_volume_level_dataname), 7);
		} catch (Exception e) { }

    	setContentView(R.layout.set_messages_layout);
        AdRequestBuilder arb= new AdRequestBuilder();

        // The ad is requested even when hideAds later hides the view.
        adView = (AdView)this.findViewById(R.id.adView);
        adView.loadAd(arb.buildAdRequest(activity));
        if (hideAds) 
        	findViewById(R.id.adView).setVisibility(View.GONE);
    	appContext = getApplicationContext();
		ThemeHelper.setThemeButtonLabel(activity, (Button) findViewById(R.id.uiThemeSel_btn));
		findViewById(R.id.uiThemeSel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches the theme and restarts the activity so it takes effect.
				ThemeHelper.cycleThemeAndRestart(activity);
			}
		});
    	scrollView=(ScrollView)findViewById(R.id.center_layout);
        msgLl=(LinearLayout)findViewById(R.id.msgs_list_layout);
        addBtn=(ImageButton)findViewById(R.id.add_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A new message starts with empty text and path.
				openEditor(nextMessageNumber, "", "");
			}});
        okBtn=(ImageButton)findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The result carries the string just committed, read back from preferences.
				if (saveSelection()) {
					// On success pass the selected messages list back to the caller
					Intent intent = new Intent();
					SharedPreferences sharePrefs = getSharedPreferences("qsnp", Context.MODE_PRIVATE);
					// Pass buffered value for selected messages onward after success
					intent.putExtra(getResources().getString(R.string.selected_msgs), 
							sharePrefs.getString( getResources().getString(R.string.selected_msgs), "").trim());
					activity.setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}});
        cancelBtn = (ImageButton)findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Finishing without setResult gives the caller RESULT_CANCELED.
				finish();
			}});
    }
    
    @Override
    protected void onDestroy() {
        // Ad view calls follow the activity lifecycle; the null checks cover a failed onCreate.
        if (adView != null) 
			adView.destroy();
    	super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        if (adView != null) 
			adView.pause();
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        if (adView != null) 
			adView.resume();
    }
    
    @SuppressWarnings("deprecation")
	@Override
	public void onStart() {
		super.onStart();
        // Cleared first so repeated onStart calls do not duplicate rows.
        msgLl.removeAllViews();
    	msgs=getResources().getStringArray(R.array.msgs_array);
    	msgAudioFiles=getResources().getStringArray(R.array.msgs_audio_array);
		SharedPreferences settingPrefs = 
			getSharedPreferences("qsnp", Context.MODE_PRIVATE);
        /**
		 * Get list of Selected Messages from the saved settings.
		 */
		String msgIds = 
			settingPrefs.getString(getResources().getString(R.string.selected_msgs), "").trim();
		ArrayList<Integer> msgIndexes = new ArrayList<Integer>();
        // "0 3" gives ids 0 and 3; an empty string splits into one empty token that fails to
        // parse, is logged, and leaves the list empty.
        String[] tokens=msgIds.split(" ");
        for (String id: tokens) {
        	try {
        		msgIndexes.add(Integer.parseInt(id));
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        LinearLayout.LayoutParams msgBtnLayoutParams =
            new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.edit_text_height));
        msgBtnLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        msgBtnLayoutParams.leftMargin = appContext.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2;
        msgBtnLayoutParams.topMargin = 0;
        msgBtnLayoutParams.bottomMargin = 0;
 
        LinearLayout.LayoutParams msgLayoutParams =
            new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        msgLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        msgLayoutParams.leftMargin = appContext.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2;
        msgLayoutParams.topMargin = 0;
        msgLayoutParams.bottomMargin = 0;

        LinearLayout.LayoutParams rowLayoutParams =
                new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        rowLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        rowLayoutParams.setMargins(0, 0, 0, 0);

        LinearLayout.LayoutParams rowLayoutParams2 =
                new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        rowLayoutParams2.gravity = Gravity.CENTER_VERTICAL;

        // Looks up the platform's check drawable by name; getIdentifier returns 0 if it is not
        // found.
        int checkBoxResId = Resources.getSystem().getIdentifier("btn_check", "drawable", "android");

        // Built-in rows use their array index as id; contains works on the boxed Integer through
        // equals.
        for (Integer index = 0; index < msgs.length; index++) {
        	LinearLayout rowView = new LinearLayout(this);
        	rowView.setLayoutParams(rowLayoutParams2);

    		rowView.setOrientation(LinearLayout.HORIZONTAL);

        	CheckBox checkBox = new CheckBox(this);
    		checkBox.setButtonDrawable(checkBoxResId);
            // One id per row, so a recreated list gets back each row's own tick.
            checkBox.setId(index);
            if (msgIndexes.contains(index)) {
                checkBox.setChecked(true);
            }

        	MessageButton messageButton=
        		new MessageButton(this, "", index);
            // Built-in texts are not clickable, so they can be ticked but never edited, and their
            // file name is empty.
            messageButton.setClickable(false);
            messageButton.setBackgroundResource(R.drawable.td_row_selector);
			ThemeHelper.setTextAppearanceCompat(activity, messageButton,R.style.list_item_style);
			messageButton.setTextColor(ThemeHelper.resolveThemeColor(activity,R.attr.textColor_r2));
        	messageButton.setSingleLine();
        	messageButton.setMaxLines(1);
            messageButton.setPadding(0, 0, 0, 0);
    		messageButton.setText(msgs[index]);
    		messageButton.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
    		checkBox.setGravity(Gravity.CENTER_VERTICAL);
    		rowView.setGravity(Gravity.CENTER_VERTICAL);
		        
    		rowView.addView(checkBox, msgBtnLayoutParams);
    		rowView.addView(messageButton, msgLayoutParams);
    		msgLl.addView(rowView, rowLayoutParams);
		}
    	
        
        // Element 0 is the button's file name, later passed to the editor as the audio path;
        // element 1 is the text shown.
        msgHashMap = new MessageStore(appContext, 1).getMessages();
        // Sorted so custom rows appear in ascending id order after the built-in ones.
        Integer[] idKeys = msgHashMap.keySet().toArray(new Integer[msgHashMap.size()]);
        Arrays.sort(idKeys);
        
        for (Integer id: idKeys) {
        	
        	LinearLayout rowView = new LinearLayout(this);
        	rowView.setLayoutParams(rowLayoutParams2);
        	

    		rowView.setOrientation(LinearLayout.HORIZONTAL);

        	CheckBox checkBox = new CheckBox(this);
        	MessageButton messageButton=
        		new MessageButton(this, msgHashMap.get(id)[0], id);
        	checkBox.setButtonDrawable(checkBoxResId);
            checkBox.setId(id);
            if (msgIndexes.contains(id)) {
                checkBox.setChecked(true);
            }
            messageButton.setClickable(true);
            messageButton.setBackgroundResource(R.drawable.td_row_selector);
			ThemeHelper.setTextAppearanceCompat(activity, messageButton,R.style.list_item_style);
			messageButton.setTextColor(ThemeHelper.resolveThemeColor(activity,R.attr.textYellowColor));
        	messageButton.setSingleLine();
        	messageButton.setMaxLines(1);
            messageButton.setPadding(0, 0, 0, 0);
			messageButton.setText(msgHashMap.get(id)[1]);
			messageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The editor gets the row's id, its shown text and the stored file name as the
					// audio path.
					openEditor(
							((MessageButton)v).getMessageId(), 
							((MessageButton)v).getText().toString(), 
							((MessageButton)v).getFileName());
				}});
		            messageButton.setLayoutParams(           		 
	                new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    		messageButton.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
    		checkBox.setGravity(Gravity.CENTER_VERTICAL);
    		rowView.setGravity(Gravity.CENTER_VERTICAL);
		        
    		rowView.addView(checkBox, msgBtnLayoutParams);
    		rowView.addView(messageButton, msgLayoutParams);
    		msgLl.addView(rowView, rowLayoutParams);

        }
		
	}
}
