package gmin.app.quicksmsnote.free;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists writable entries under a start directory and returns a chosen readable file's full path in
 * the audio_path_dataname extra.
 */
public class FileManagerActivity extends ListActivity
{
	/**
	 * In MODE_BROWSE, clicks on folders do not navigate.
	 */
	public static int MODE_PICK_FILE=1;
	public static int MODE_PICK_DIR=2;
	public static int MODE_BROWSE=3;
	
	Activity activity=this;
	private List<String> displayNames=null;			// visible names
	private List<String> fullPaths=null;			// full file paths
	private String rootDir="/mnt";
	private TextView pathView;
	private int mode=-1;							// received from the calling intent
			
	private void loadDirectory(String startDir)
	{
		// Example: "/mnt/sdcard/x" is shown as "/sdcard/x: ".
		this.pathView.setText(startDir.replace("/mnt","")+": ");	
		this.displayNames=new ArrayList<String>();
		this.fullPaths=new ArrayList<String>();
		
		File fileStartDir=new File(startDir);
		File[] files=fileStartDir.listFiles();
		// listFiles() gives null for a path that is not a readable directory. The list then shows
		// no rows.
		if(files==null)
		{
			setListAdapter(new ArrayAdapter<String>(this,R.layout.fm_row,displayNames));
			return;
		}
				
		// add "/"
		if(startDir.equals(this.rootDir)==false || startDir.equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
		{
			this.displayNames.add("/");
			this.fullPaths.add(this.rootDir);
			this.displayNames.add("../");
			this.fullPaths.add(fileStartDir.getParent());
		}
		
		for(int i=0; i<files.length;i++)
		{
			File file=files[i];
			// Entries the app cannot write are never listed.
			if(file.isDirectory()==true && file.canWrite()==true)
			{
				this.fullPaths.add(file.getPath());
				this.displayNames.add(file.getName()+"/");
			}
			else
			{
				if(file.canWrite()==true)
				{
					this.fullPaths.add(file.getPath());
					this.displayNames.add(file.getName());
				}
			}
		}
		
		setListAdapter(new ArrayAdapter<String>(this,R.layout.fm_row,displayNames));
	} 
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ThemeHelper.applySavedTheme(this);
		this.rootDir=getIntent().getStringExtra("sd");	// starting directory
		this.mode=getIntent().getIntExtra("md", -1);		// activity mode
		
		if(this.rootDir==null) this.rootDir="/mnt";
		if(this.rootDir.trim().length()==0) this.rootDir="/mnt";
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fm_layout);
		
		this.pathView=(TextView)findViewById(R.id.fm_path);		
		loadDirectory(this.rootDir);
	}
	
	protected void onListItemClick(ListView l,View v,int position,long id)
	{
		File file=new File(fullPaths.get(position));		
		// The root entry always navigates, even when its folder is not writable; so does any
		// readable folder, such as a read-only parent, since a folder is never the picked file.
		if(fullPaths.get(position).equals(this.rootDir) || (file.isDirectory()==true && file.canRead()==true))
		{
			if(this.mode!=MODE_BROWSE) loadDirectory(fullPaths.get(position)); 
		}
		else if(file.canRead()==true)									// readable file
		{	
			Intent result=new Intent();
			result.putExtra(getResources().getString(R.string.audio_path_dataname),file.toString());
			setResult(Activity.RESULT_OK,result);
			finish();
		}
	}
}
