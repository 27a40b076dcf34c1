/*
 * Shows a centered confirmation dialog with OK and Cancel buttons and reports the choice to a
 * Handler.Callback. The choice arrives as a Message whose arg1 is the tapped button's id. An extra
 * row, R.id.del_pbook_also_rl, is visible only when isMessageDialog is true.
 */
package gmin.app.quicksmsnote.free;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import gmin.app.lib.modcsappcommon.ThemedDialog;

public class ConfirmDeleteDialog {

    /**
     * The message is queued on the current thread's looper before the dialog is dismissed, so the
     * callback runs after this returns. Always returns true.
     */
    public static boolean sendCallbackAndDismiss(View v, Dialog dlg, Handler.Callback callback){

        Handler h=new Handler(callback);
        Message msg=new Message();
        msg.arg1=v.getId(); // receiving button ID as result for Dialog
        h.sendMessage(msg);
        dlg.dismiss();

        return true;
    }

    public static void showConfirmDeleteDialog(View v, String title, final Handler.Callback callback, boolean isMessageDialog){

        final ThemedDialog dlg=new ThemedDialog(v.getContext(), R.style.custom_dialog_style);

        dlg.setContentView(R.layout.confirm_delete_dialog);

        dlg.setTitle(title);
        ThemeHelper.setTitleAppearance(dlg);

        dlg.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons use the same path; only the id in arg1 tells R.id.ok_btn from
                // R.id.cancel_btn.
                sendCallbackAndDismiss(v, dlg, callback);
            }
        });

        dlg.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCallbackAndDismiss(v, dlg, callback);
            }
        });

        // Cancelling with back sends no message, so the callback hears only about the two buttons.
        dlg.setCancelable(true);
        Window dw=dlg.getWindow();
        WindowManager.LayoutParams wlp = dw.getAttributes();

        wlp.gravity=Gravity.CENTER;
        wlp.flags&=~ WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        dw.setAttributes(wlp);

        if(isMessageDialog){
            dlg.findViewById(R.id.del_pbook_also_rl).setVisibility(View.VISIBLE);
        }else{
            // GONE also removes the row's space from the layout, unlike INVISIBLE.
            dlg.findViewById(R.id.del_pbook_also_rl).setVisibility(View.GONE);
        }

        dlg.show();

    }



}
