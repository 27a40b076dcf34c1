package gmin.app.quicksmsnote.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import java.io.File;
import java.util.HashMap;

/**
 * Edits a playable message: text plus an audio file that is recorded, played, or synthesized by
 * text to speech into the recordings folder for the current mode. messageText, fileName and
 * outputPath are static, so they are shared by every instance and outlive one activity instance.
 */
public class CreateEditPlayableItemActivity extends Activity
{
	private EditText msgTextEdit;
	private Context context;
	private Activity activity=this;
	private int msgNumber;													// message number if the message exists
	private ImageButton okButton,cancelButton,deleteButton;
	private Handler handler=null;
	private MessageStore store=null;
	private String recordingsDir=null;										// message recorded audio saved at this folder
	//data	
	private static String messageText,fileName;								// text data entered by the user
	
	//recording & playback
	private MediaRecorder recorder;											// used for recording audio
	private MediaPlayer player;												// used to play recorded audio
	private static String outputPath;										// path to the file where the message is recorded
		
	private String contactRecordingsDir=null;								// contact message recorded audio saved at this folder	
	private Integer contactId=null;
	private String contactName=null;
		
	/**
	 * -1 means the volume was never read, and onDestroy then leaves the stream volume alone.
	 */
	private int savedVolume=-1;												// volume before application was started (If different than -1 the volume is restored when application is destroyed).

	private final int noSelection=-1;										// value returned when no value is selected
	/**
	 * Only 1 and 2 are handled. Any other value makes path building return early and makes
	 * onCreate finish with RESULT_CANCELED.
	 */
	private int mode=noSelection;											// mode in which this activity is used: 1: modify message 2: modify contact custom message
		
	public static String getFileName(){
		return fileName;
	}
		
	private void showToast(String text)
	{
		ThemeHelper.showTimedMessage(activity,text);
	}
	
	//button members
	private RecordButton recordButton = null;
	private PlayButton playButton = null;
	private SpeakButton speakButton = null;
	
	//text to speech	
	private TextToSpeech tts=null;
	//language checking
	private int ttsCheckRequestCode=132;
	private boolean ttsEnabled=false;										// true if text to speech was enabled in the options activity
	
	class RecordButton extends AppCompatImageButton 													// Record button
	{
		/**
		 * true means the next click starts recording, and false means it stops it.
		 */
		boolean isRecording = true;
		
		View.OnClickListener clickListener = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The flag is not flipped on this early return, so the next click tries the same
				// action again.
				if(getFileName()==null || getFileName().length()==0)			// if no file name entered
				{
			        showToast(activity.getString(R.string.set_values_error_msg));
			        return;
				}
				
				// toggle recording based on isRecording
				toggleRecording(isRecording);
		          
		          // change icon
		        if(isRecording == false)
		        	setImageResource(R.drawable.rec_r);
		          
		          // toggle flag
		        isRecording = !isRecording;
			}
		};

		// constructor
		public RecordButton(Context ctx)
		{
			super(ctx);
			setImageResource(R.drawable.rec_r);
			setClickable(true);
			setOnClickListener(clickListener);
			int vPadding=activity.getResources().getDimensionPixelSize(R.dimen.listItem_padding);
			setPadding(vPadding*3, vPadding, vPadding*3, vPadding);
		}
	}
	
	class PlayButton extends AppCompatImageButton 													// Play button
	{
		/**
		 * true means the next click starts playback, and false means it stops it.
		 */
		boolean isPlaying = true;
		
		View.OnClickListener clickListener = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(getFileName()==null || getFileName().length()==0)			// if no file name entered
				{
			        showToast(activity.getString(R.string.set_values_error_msg));
			        return;
				}
				// toggle playback based on isPlaying
				togglePlayback(isPlaying);
		          
		          // change icon
		        if(isPlaying == true) setImageResource(R.drawable.play_b);
		        else setImageResource(R.drawable.play_g);
		          
		          // toggle flag
		        isPlaying = !isPlaying;
			}
		};

		// constructor
		public PlayButton(Context ctx){
			super(ctx);
			setImageResource(R.drawable.play_g);
			setClickable(true);
			setOnClickListener(clickListener);
			int vPadding=activity.getResources().getDimensionPixelSize(R.dimen.listItem_padding);
			setPadding(vPadding*3, vPadding, vPadding*3, vPadding);
		}
	}
	
	/**
	 * <p> If the file name does not contain a '.' an extension is added.<br>
	 * If recording is started the application records to the file named fileName.<br>
	 * If recording is stopped the MediaRecorder is released.<br>
	 * The recording format is 3gp.</p>
	 *  
	 * @param record A boolean flag. If true startRecording() is executed else stopRecording() is executed.
	 */
	private void toggleRecording(boolean record)
	{
		if(record==true)
		{
			if(getFileName()==null || getFileName().length()==0)			// if no file name entered
				return;	
			
			// if the entered file name contains no extension a proper extension is added
			if(getFileName().indexOf(".")<0)
			{
				// Only names without any '.' get the extension, e.g. "note" becomes "note.3gp"
				// while "a.b" is kept. Setting the edit text fires the watcher, which writes the
				// trimmed text back into fileName.
				CreateEditPlayableItemActivity.fileName+=".3gp";
				handler.post(new Runnable(){public void run(){
					((EditText)findViewById(R.id.fname_edit)).setText(CreateEditPlayableItemActivity.getFileName());
				}});
			}
			
			//set output path
			if(this.mode==1)
				outputPath = this.recordingsDir+"/"+CreateEditPlayableItemActivity.fileName;			
			else if(this.mode==2)	
				outputPath= this.contactRecordingsDir+"/"+CreateEditPlayableItemActivity.fileName;
			else return;
			
			startRecording();
		}
		else
		{
			stopRecording();
		}
	}
	
	private void startPlayback()
	{
		// A new player is made on every start, after any running one is released. prepare() is
		// synchronous, so any failure lands in the catch and the icon goes back to idle.
		if(player!=null) player.release();
		player = new MediaPlayer();
		try
		{
			player.setDataSource(outputPath);
			player.prepare();
			player.start();
			
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				public void onCompletion(MediaPlayer mp)
				{
					// The completion listener resets the icon and the toggle, so the next press plays.
					CreateEditPlayableItemActivity.this.playButton.setImageResource(R.drawable.play_g);
					CreateEditPlayableItemActivity.this.playButton.isPlaying=true;
				}
			});
			playButton.setImageResource(R.drawable.play_b);
		}
		catch (Exception e)
		{
			handler.post(new Runnable(){public void run(){CreateEditPlayableItemActivity.this.playButton.setImageResource(R.drawable.play_g);}});
		}
	}// end of startPlayback()
	
	private void togglePlayback(boolean playback)
	{
		if(playback==true)
		{
			if(getFileName()==null || getFileName().length()==0)			// if no file name entered
				return;
			
			if(this.mode==1)
				outputPath = this.recordingsDir+"/"+CreateEditPlayableItemActivity.fileName;			
			else if(this.mode==2)
				outputPath= this.contactRecordingsDir+"/"+CreateEditPlayableItemActivity.fileName;
			else return;
			
			startPlayback();
		}
		else
		{
			stopPlayback();
		}		
	}
	
	private void stopPlayback()
	{
		// release() errors are ignored. Clearing the field keeps onPause from releasing the same
		// player a second time.
		try{player.release();}catch(Exception e){}
		player = null;
		playButton.setImageResource(R.drawable.play_g);
	}
	
	private void startRecording()
	{
		try
		{
			// MediaRecorder needs this order: source, then format, then output file and encoder,
			// then prepare, then start. Setting the format before the source, or starting before
			// prepare, throws.
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setOutputFile(outputPath);
			// AMR narrowband is the audio codec used inside the 3GPP container set above.
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.prepare();
			recorder.start();
			recordButton.setImageResource(R.drawable.rec_b);
		}
		catch (Exception e)
		{										
			handler.post(new Runnable(){public void run(){CreateEditPlayableItemActivity.this.recordButton.setImageResource(R.drawable.rec_r);}});
		}
	}// end startRecording()
	
	private void stopRecording()
	{		
		// stop() throws if nothing valid was recorded or if no recorder was started. Either way
		// the exception is ignored, the recorder is still released and the field is cleared.
		try{recorder.stop();}catch(Exception e){}
		try{recorder.release();}catch(Exception e){}		
		recorder = null;
	}// end of stopRecording()
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the last path segment is kept. The file is later looked up in the mode's recordings
		// folder, not at the picked location. Missing data throws and is only printed.
		if(requestCode==this.pickRequestCode && resultCode==RESULT_OK)			// user selected a file
		{
			// set file name
			try
			{
				String fullPath=data.getStringExtra(getResources().getString(R.string.audio_path_dataname));
				File file=new File(fullPath);
				CreateEditPlayableItemActivity.fileName=file.getName();
				((EditText)findViewById(R.id.fname_edit)).setText(CreateEditPlayableItemActivity.fileName);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return;
		}
		
		if(requestCode==this.ttsCheckRequestCode)
		{			
			// If voice data is missing, the installer is launched and tts stays null for this
			// instance.
			if(resultCode!=TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
			{
				// missing data, install it
				Intent installIntent=new Intent();
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
				return;
			}
			
			// text to speech
			try
			{
				tts=new TextToSpeech(activity,new TextToSpeech.OnInitListener(){
					public void onInit(int textToSpeech)
					{
						if(textToSpeech==TextToSpeech.SUCCESS){}
						else if(textToSpeech==TextToSpeech.ERROR)
						{
							ThemeHelper.showTimedMessage(getApplicationContext(),"TTS Error");
						}
					}
				});//end Text to speech constructor	
				
				// Fires only for utterances given an utterance id, as done in the speak handler.
				// When synthesis to file finishes, the new file is played and the speak icon is
				// restored, on the UI thread, since the engine calls back on its own thread.
				tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener(){
					public void onUtteranceCompleted(String temp)
					{
						handler.post(new Runnable(){public void run(){
							togglePlayback(true);
							speakButton.setImageResource(R.drawable.weels);
						}});
					}
				});				
			}
			catch(Exception ex)
			{
				ex.printStackTrace();			
			}
		}				
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		ThemeHelper.applySavedTheme(this.activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_edit_playable_item);
		
		context=getApplicationContext();
        handler=new Handler();
        
        // The result arrives in onRequestPermissionsResult, which finishes the activity on a
        // nonzero helper result.
        PermissionHelper.requestPermissions(this.activity, 1);
        
        //---------------
        // language checking
        SharedPreferences prefs=getSharedPreferences("qsnp",Context.MODE_PRIVATE);
        // Text to speech is off unless the "qsnp" preferences enable it. The data check is only
        // started when it is on.
        ttsEnabled=prefs.getBoolean(
				getResources().getString(R.string.tts_enabled_dataname),false);
        
        if(ttsEnabled==true)
    	{
			Intent checkIntent=new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			startActivityForResult(checkIntent, this.ttsCheckRequestCode);
    	}
		
		/*In oncreate() the app determines by the configuration data if text to speech was enabled*/
		
		// getIntent()
        // obtain mode, message number and contact name
        try
        {        	
        	// Missing int extras default to -1. A msgNumber of -1 marks a new item and hides the
        	// delete button.
        	this.mode=getIntent().getIntExtra("md", -1);        	
        	this.contactId=getIntent().getIntExtra("cmpi", -1);
        	this.contactName=getIntent().getStringExtra("ctn");
        	this.msgNumber=getIntent().getIntExtra(getResources().getString(R.string.msg_number_dataname),-1);
        	
        	// start editing message
        	CreateEditPlayableItemActivity.messageText=getIntent().getStringExtra(getResources().getString(R.string.message_text_dataname));
        	
        	// May be null when no audio was attached. onStart copies it into the file name field.
        	CreateEditPlayableItemActivity.fileName=
        		getIntent().getStringExtra(getResources().getString(R.string.audio_path_dataname));
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
        
        // message store for the current mode
        this.store=new MessageStore(this.context,this.mode);
        
        // set header
		if(this.mode==1)
			((TextView)findViewById(R.id.header_tv)).setText(R.string.text_editMessage);
		else if(this.mode==2)
		{
			((TextView)findViewById(R.id.header_tv)).setText(R.string.text_Contact);
			// cannot edit message for contact
			((EditText)findViewById(R.id.msg_text_edit)).setEnabled(false);
		}
		else
		{
	        setResult(RESULT_CANCELED,new Intent());
	        finish();
		} 
		
		// get settings dir name
		String appDir=prefs.getString(activity.getString(R.string.cfgName_appFilesDir),"");
		
		recordingsDir=appDir+"/"+activity.getString(R.string.msgRecordingsSubDir_name);	
		contactRecordingsDir=appDir+"/"+activity.getString(R.string.cnameRecordingsSubDir_name);
		
		String[] audioDirectories={				// list of directories for saving audio files
			recordingsDir,
			contactRecordingsDir};				// the directories that are in use
		
		// mkdirs also creates missing parent folders. Its result is not checked.
		for(int i=0;i<audioDirectories.length;i++)	// for every directory create it if it does not exist
		{
			String dirPath=audioDirectories[i];
			File folder=new File(dirPath);
			
			if(folder.exists()==false)
			{
				try
				{
					folder.mkdirs();
				}
				catch(Exception ex){}
			}
		}
        
        msgTextEdit=(EditText)findViewById(R.id.msg_text_edit);
        final int currentInputType=msgTextEdit.getInputType();
        // OR-ing keeps the existing input class and only adds the no-suggestions flag and the
        // filter variation.
        msgTextEdit.setInputType(currentInputType|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        		|InputType.TYPE_TEXT_VARIATION_FILTER);
        
        EditText fileEdit=(EditText)findViewById(R.id.fname_edit);
        fileEdit.addTextChangedListener(new TextWatcher()
        {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// Every edit is copied, trimmed, into the static fileName that the record, play
				// and speak paths read.
				CreateEditPlayableItemActivity.fileName=s.toString().trim();
				CreateEditPlayableItemActivity.getFileName().replace(" ", "_");
			}
		});
        
        // pick an audio file from the recordings folder of the current mode
        findViewById(R.id.pick_btn).setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		Intent intent=new Intent(activity,FileManagerActivity.class);
        		intent.putExtra("sd",mode==2?contactRecordingsDir:recordingsDir);
        		intent.putExtra("md",FileManagerActivity.MODE_PICK_FILE);
        		startActivityForResult(intent,pickRequestCode);
        	}
        });
        
        // delete button
       	deleteButton=(ImageButton)findViewById(R.id.delete_btn);
        if(this.msgNumber==-1)
        {
        	deleteButton.setVisibility(View.GONE);
        }
        else
        {
        	deleteButton.setOnClickListener(new View.OnClickListener(){
        		public void onClick(View v){
        			//show confirmation dialog
        	        ConfirmDeleteDialog.showConfirmDeleteDialog(v,"?",messageCallback,false);	        		        	        
             }
        	});	// end delete button listener
        }// end else delete button was made visible
		
		// ok button
        okButton=(ImageButton)findViewById(R.id.ok_btn);        
        okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{	
				// Blank text is rejected in both modes before anything is saved.
				if(msgTextEdit.getText().toString().trim().length()==0)
				{
					showToast(activity.getString(R.string.set_values_error_msg));
					return;
				}
				
				if(mode==1)
				{
					// check input
					if(msgTextEdit.getText().toString().trim().length()>0)
					{
						// get file name
						String filePath=((EditText)findViewById(R.id.fname_edit)).getText().toString();
						// save message
						store.addMessage(msgNumber,msgTextEdit.getText().toString(),filePath);
					}
					else
					{
						showToast(getResources().getString(R.string.set_values_error_msg));
					}
				}
				else if(mode==2)
				{
					// get file name
					String filePath=((EditText)findViewById(R.id.fname_edit)).getText().toString();
					// save message
					store.addSpokenMessage(contactId,msgTextEdit.getText().toString(),
							contactName,filePath);
				}
				
				// act ok
				Intent result=new Intent();
				setResult(RESULT_OK,result);
				finish();
			}});// end ok_btn listener
		
		// cancel button	
		cancelButton=(ImageButton)findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{					
				Intent result=new Intent();
				setResult(RESULT_CANCELED,result);
				finish();
			}});// end cancel_btn listener
		
		// create all 3 buttons and add them to the linear layout 
        LinearLayout.LayoutParams buttonParams=new LinearLayout.LayoutParams(		// set layout
    			LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,0);			
		buttonParams.topMargin=activity.getResources().getDimensionPixelSize(R.dimen.playRecBtns_marginTopBottom);
		buttonParams.bottomMargin=activity.getResources().getDimensionPixelSize(R.dimen.playRecBtns_marginTopBottom);
		buttonParams.leftMargin=activity.getResources().getDimensionPixelSize(R.dimen.playRecBtns_marginLR);
		buttonParams.rightMargin=activity.getResources().getDimensionPixelSize(R.dimen.playRecBtns_marginLR);
		// Weight 1 on the shared params makes the three buttons split the leftover row width
		// equally. It overrides the 0 given to the constructor.
		buttonParams.weight=1f;
        
        recordButton = new RecordButton(this);
        // set background drawable
        recordButton.setBackgroundResource(ThemeHelper.resolveThemeResourceId(activity,R.attr.formButtonBackground));
        ((LinearLayout)findViewById(R.id.playRec_ll)).addView(recordButton,buttonParams);
        
        playButton = new PlayButton(this);
        // set background drawable
        playButton.setBackgroundResource(ThemeHelper.resolveThemeResourceId(activity,R.attr.formButtonBackground));
        ((LinearLayout)findViewById(R.id.playRec_ll)).addView(playButton,buttonParams);
        
        speakButton=new SpeakButton(this);
        // set background drawable
        speakButton.setBackgroundResource(ThemeHelper.resolveThemeResourceId(activity,R.attr.formButtonBackground));
        speakButton.setOnClickListener(new View.OnClickListener(){				
			public void onClick(View v){
				// no engine until the voice data check has passed
				if(tts==null) return;
				// get file name
				String fName=((EditText)findViewById(R.id.fname_edit)).getText().toString().trim();
				if(fName.length()==0)
				{
					showToast(activity.getString(R.string.set_values_error_msg));
					return;					
				}
				
				// fix name of file
				if(fName.endsWith(".wav")==false) fName+=".wav";
				// show the name used for saving
				((EditText)findViewById(R.id.fname_edit)).setText(fName);	
				// store the file name
				CreateEditPlayableItemActivity.fileName=fName;
				// get text to speak
				String textToSpeech=((EditText)findViewById(R.id.msg_text_edit)).getText().toString().trim();
				if(textToSpeech.length()==0)
				{
					showToast(activity.getString(R.string.set_values_error_msg));
					return;
				}
				
				HashMap<String,String> map=new HashMap<String,String>();
				// "utteranceId" is the text-to-speech parameter key for the utterance id. Without
				// it no completion callback fires. The spoken text itself serves as the id.
				map.put("utteranceId",textToSpeech);
				
				// disable speak button
				speakButton.setImageResource(R.drawable.weels_gray);
				if(mode==1)// save in message directory
					tts.synthesizeToFile(textToSpeech, map,recordingsDir+"/"+fName);
				else if(mode==2)// save in contact message directory
					tts.synthesizeToFile(textToSpeech, map,contactRecordingsDir+"/"+fName);
				else return;
		}});
        
        ((LinearLayout)findViewById(R.id.playRec_ll)).addView(speakButton,buttonParams);	
        
        // disable text to speech
        if(ttsEnabled==false)
        {
        	speakButton.setImageResource(R.drawable.weels_gray);
        	speakButton.setEnabled(false);
        }
        
        // get reference to audio manager
        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // get current volume
        savedVolume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        
        volumeBar=(SeekBar)findViewById(R.id.vol_sb);
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));				
		volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));				
		// The listener is attached after setProgress, so filling in the initial value does not
		// call setStreamVolume.
		volumeBar.setOnSeekBarChangeListener(volumeListener); // set the listener
	}// end onCreate()
		
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
        /*restore volume*/
        if(savedVolume!=-1)
        {
        	// get reference to audio manager
        	AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        	// Flags 0 means no system volume UI is shown.
        	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,savedVolume,0);
        }
        
        // release text to speech
        if(tts!=null)
        	tts.shutdown();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// onStart refills the text field from messageText when the activity comes back
		CreateEditPlayableItemActivity.messageText=msgTextEdit.getText().toString();
		
		// release the recorder
		if (recorder != null) 
		{
			// Releasing frees the microphone and decoder while the activity is paused. The button
			// flags are not touched here.
			recorder.release();
			recorder = null;
		}

		// and the player
		if (player != null) 
		{
			player.release();
			player = null;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[],int[] grantResults)
	{
		if(PermissionHelper.handlePermissionResult(this.activity,this.handler,requestCode,permissions,grantResults)!=0)
			finish();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();		
	}
		
	@Override
	public void onStart(){
		super.onStart();
		// The static values, not saved instance state, refill the fields. Setting the file name
		// text also runs the watcher again.
		if(CreateEditPlayableItemActivity.messageText!=null)			// get message
			((EditText)findViewById(R.id.msg_text_edit)).setText(CreateEditPlayableItemActivity.messageText);
		
		if(CreateEditPlayableItemActivity.fileName!=null)
			((EditText)findViewById(R.id.fname_edit)).setText(CreateEditPlayableItemActivity.fileName);
	}
	
	class SpeakButton extends AppCompatImageButton 													// Speak button
	{
		boolean active = true;
		
		/* constructor */
		public SpeakButton(final Context ctx){
			super(ctx);
			setImageResource(R.drawable.weels);
			setClickable(true);
			int vPadding=activity.getResources().getDimensionPixelSize(R.dimen.listItem_padding);
			setPadding(vPadding*3, vPadding, vPadding*3, vPadding);
		}
	}// end of SpeakButton class	
		
	/** Listens for volume changes. If the volume is changed the application
	 * calls the setStreamVolume() method of AudioManager class. */
	class VolumeChangeListener implements SeekBar.OnSeekBarChangeListener							// seekbar listener
	{
			// not used
			public void	onStartTrackingTouch(SeekBar seekBar){}

			// not used
			public void onStopTrackingTouch(SeekBar seekBar){};

			// set volume no matter if fromUser==true or fromUser==false
			public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
			{									
	        	// get reference to audio manager
	        	AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
	        	
	        	// set new volume
	        	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,progress,0);
			}
	}
	
	private SeekBar volumeBar=null;
	private VolumeChangeListener volumeListener=new VolumeChangeListener();	
	
	/**
	 * This must differ from ttsCheckRequestCode, because onActivityResult tells the two results
	 * apart only by code.
	 */
	private final int pickRequestCode=2001;									// used to pick a file
	
	/**
	 * arg1 carries the id of the dialog button that was pressed. Mode 2 removes the entry by
	 * contactId and mode 1 by msgNumber.
	 */
	final Handler.Callback messageCallback=new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			switch(msg.arg1)
			{
			case R.id.ok_btn:
				if(CreateEditPlayableItemActivity.this.mode==1)
				{
					//remove message 
					store.removeMessage(msgNumber);
				}
				else if(CreateEditPlayableItemActivity.this.mode==2)
				{
					// remove spoken message
					store.removeMessage(contactId);					
				}
				
				// act ok
				Intent result=new Intent();
				setResult(RESULT_OK,result);
				finish();
				return true;
			default:return false;
			}
		}
	};// end fragment callback
}// end CreateEditPlayableItemActivity class
