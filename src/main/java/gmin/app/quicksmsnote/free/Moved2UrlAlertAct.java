/*
 * Shows a themed, titleless dialog with two buttons: one opens the web address stored in a string
 * resource through the system's view action and finishes with RESULT_OK, the other finishes with
 * RESULT_CANCELED.
 */
package gmin.app.quicksmsnote.free;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class Moved2UrlAlertAct extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applySavedDialogTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.moved2url_info);

        findViewById(R.id.url_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// ACTION_VIEW lets the system choose an app for the address; the result is set
            	// after the launch and before finishing.
            	startActivity(new Intent(
				        Intent.ACTION_VIEW,
				        Uri.parse(getString(R.string.text_move2url_ref))));
            	setResult(RESULT_OK);
            	finish();
            }
        });
        
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	setResult(RESULT_CANCELED);
            	finish();
            }
        });
    }
}
