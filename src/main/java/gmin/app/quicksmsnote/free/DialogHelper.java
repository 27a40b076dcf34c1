/*
 * Shows a dialog listing one button per phone entry and hands the chosen number back through a
 * Handler.Callback. showContactPicker fills the dialog's list layout with styled buttons. A click
 * routes through sendSelection, which queues a Message carrying the number and then dismisses the
 * dialog. applyTitleTextSize changes the title only on extra-large screens.
 */
package gmin.app.quicksmsnote.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class DialogHelper {
    /**
     * Adds one button per entry. A click hands that entry's number to callback and closes
     * the dialog. Back or outside taps just cancel, without a callback.
     */
    public static void showContactPicker(
            final Activity act,
            HashMap<Integer, SpokenMessage> phones,
            String contactName,
            final Handler.Callback callback)
    {
        // A new Dialog is built on every call from the tn_select_dlg layout, which has to contain
        // dlg_tns_ll and cancel_btn for the lookups below.
        final Dialog dialog = new Dialog(act);
        dialog.setContentView(R.layout.tn_select_dlg);
// Set the dialog title
        dialog.setTitle(contactName);
        applyTitleTextSize(dialog);
        dialog.setCancelable(true);
        ((LinearLayout)dialog.findViewById(R.id.dlg_tns_ll)).removeAllViews();
        // Children already in the list layout are removed above so only the generated buttons
        // show; one LayoutParams with equal margins on all sides is shared by every button.
        android.widget.LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(
                dialog.getContext().getResources().getDimensionPixelSize(R.dimen.listItem_padding),
                dialog.getContext().getResources().getDimensionPixelSize(R.dimen.listItem_padding),
                dialog.getContext().getResources().getDimensionPixelSize(R.dimen.listItem_padding),
                dialog.getContext().getResources().getDimensionPixelSize(R.dimen.listItem_padding));

        // Buttons follow the HashMap's iteration order, which is not necessarily the order the
        // entries were put in.
        for (final Map.Entry<Integer, SpokenMessage> entry : phones.entrySet()) {
            Button btnTag = new Button(act);
            // Shows only the number when the type label is empty, otherwise "number - label".
            btnTag.setText(entry.getValue().typeLabel.isEmpty()
                    ? entry.getValue().number
                    : entry.getValue().number + " - " +entry.getValue().typeLabel);
            ThemeHelper.setTextAppearanceCompat(act, btnTag, R.style.dlg_sel_tn_item_style);
            btnTag.setSingleLine();
            btnTag.setEllipsize(TextUtils.TruncateAt.END);
            btnTag.setBackgroundResource(R.drawable.dlg_sel_tn_item_selector);
            // Horizontal padding is twice the vertical, e.g. a listItem_padding of 8 px gives 16
            // px left and right and 8 px top and bottom.
            btnTag.setPadding(
                    dialog.getContext().getResources().getDimensionPixelSize(R.dimen.listItem_padding) *2,
                    dialog.getContext().getResources().getDimensionPixelSize(R.dimen.listItem_padding),
                    dialog.getContext().getResources().getDimensionPixelSize(R.dimen.listItem_padding) *2,
                    dialog.getContext().getResources().getDimensionPixelSize(R.dimen.listItem_padding));
            // The final loop entry is captured, so each button sends its own number.
            btnTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendSelection(v, dialog, callback, entry.getValue().number);
                }
            });
            ((LinearLayout)dialog.findViewById(R.id.dlg_tns_ll)).addView(btnTag, layoutParams);
        }
        // The cancel button only dismisses, so like back or outside taps it never reaches the
        // callback.
        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        dialog.show();
    }

    private static void applyTitleTextSize(Dialog dialog){
        // Masking screenLayout keeps only the size class; only the extra-large class sets the
        // title to the dialog_btn_textSize dimension in pixels, and the other branches leave it as
        // the theme draws it.
        int screenSize = dialog.getContext().getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            // on a large screen device ...
            ((TextView)dialog.findViewById(android.R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    dialog.getContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_textSize));
        } else if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL)
        {
            // on a normal device ...
        } else {
            // on a small device ...
        }
    }

    public static boolean sendSelection(View v, Dialog dialog, Handler.Callback callback, String sText)
    {
        // Handler(callback) binds to the calling thread's looper, so the message is queued and the
        // callback runs after this method has dismissed the dialog, finding the number in msg.obj;
        // the return value is always true.
        Handler lastNotifyHandler = new Handler(callback);
        Message lastMsg = new Message();
        lastMsg.obj = sText;
        lastNotifyHandler.sendMessage(lastMsg);
        dialog.dismiss();
        return true;
    }
}
