/*
 * Shows a bottom-anchored options dialog with three buttons and reports the tapped one to a
 * caller-supplied Handler.Callback. Every button click goes through dismissAndSendMessage, which
 * posts a Message whose arg1 is the clicked view's id and then dismisses the dialog. The callback
 * therefore runs later on the caller's looper, not inside the click handler. applyTitleTextSize
 * changes the title text size only on extra-large screens.
 */
package gmin.app.quicksmsnote.free;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class AppOptionsDialog {

    /**
     * new Handler(callback) binds to the current thread's looper, so the message is queued and the
     * callback runs after this method has returned. Always returns true.
     */
    public static boolean dismissAndSendMessage(View v, Dialog dlg, Handler.Callback callback){

        Handler h=new Handler(callback);
        Message msg=new Message();
        msg.arg1=v.getId();
        h.sendMessage(msg);
        dlg.dismiss();

        return true;
    }

    /**
     * Returns early when the dialog has no standard title view. Only SCREENLAYOUT_SIZE_XLARGE gets
     * the R.dimen.dialog_btn_textSize value, applied in pixels. Large, normal and other sizes keep
     * the default title size.
     */
    public static void applyTitleTextSize(Dialog dialog){

        if(dialog.findViewById( android.R.id.title) == null) return;

        if( (dialog.getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ){

            ((TextView)dialog.findViewById( android.R.id.title)).setTextSize( TypedValue.COMPLEX_UNIT_PX, dialog.getContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_textSize) );

        }else if( (dialog.getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ){

        }else if( (dialog.getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL ){

        }else{
            return;
        }


    }

    public static void showAppOptionsDialog(View v, String title, final Handler.Callback callback){

        final Dialog dialog = new Dialog(v.getContext());

        dialog.setContentView(R.layout.app_options_dialog);
        dialog.setTitle(v.getContext().getResources().getText(R.string.text_app_options));

        applyTitleTextSize(dialog);

        ((TextView)dialog.findViewById(android.R.id.title)).setBackgroundColor( dialog.getContext().getResources().getColor(R.color.dialog_title_bgColor) );
        dialog.setCancelable(true);

        Window dialogWin = dialog. getWindow();
        WindowManager.LayoutParams lp = dialogWin.getAttributes();

        // Gravity.BOTTOM anchors the dialog at the screen bottom. Clearing FLAG_BLUR_BEHIND keeps
        // the content behind it unblurred.
        lp.gravity=Gravity.BOTTOM;
        lp.flags&=~ WindowManager.LayoutParams.FLAG_BLUR_BEHIND;

        dialogWin.setAttributes(lp);

        dialog.show();

        // Each of the three listeners forwards its own view. The callback can tell them apart by
        // comparing arg1 with R.id.volume_btn, R.id.rcpt_btn or R.id.cfg_btn.
        Button btn = dialog.findViewById(R.id.volume_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissAndSendMessage(v, dialog, callback);
            }
        });

        btn=dialog.findViewById(R.id.rcpt_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissAndSendMessage(v, dialog, callback);
            }
        });

        btn=dialog.findViewById(R.id.cfg_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissAndSendMessage(v, dialog, callback);
            }
        });

        // Tapping outside, like pressing back, closes the dialog without sending any message.
        dialog.setCanceledOnTouchOutside(true);

    }
}
