/*
 * Shows a centered volume dialog and forwards changes to the hosting QuickSmsNoteActivity. Its
 * seek bar spans the music stream's volume range, and its check box toggles text-to-speech. The
 * activity and the dialog sit in static fields so that the shared static VolumeSeekListener can
 * reach them. showVolumeDialog must therefore run before the listener fires, and each call
 * replaces both fields. The title shows the volume as a whole percentage of the maximum.
 */
package gmin.app.quicksmsnote.free;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import gmin.app.lib.modcsappcommon.ThemedDialog;

public class AudioVolumeDialog {
    /**
     * Set by each showVolumeDialog call. The listeners cast it to QuickSmsNoteActivity, so it must
     * be that activity.
     */
    static Activity activity;
    static ThemedDialog volumeDialog = null;
    /**
     * One listener instance is shared by every dialog this class shows.
     */
    static VolumeSeekListener volumeListener = new VolumeSeekListener();

    public static void showVolumeDialog(Activity activity, int vol, boolean ttsCbx) {
        AudioVolumeDialog.activity = activity;

        ThemeHelper.applySavedTheme(activity);

        volumeDialog = new ThemedDialog(AudioVolumeDialog.activity, R.style.custom_dialog_style);

        volumeDialog.setContentView(R.layout.audio_cfg_dlg);
        volumeDialog.setTitle(activity.getString(R.string.text_audioVolume));
        ThemeHelper.setTitleAppearance(volumeDialog);
        volumeDialog.setCancelable(true);
        Window volumeDialogWin = volumeDialog.getWindow();
        WindowManager.LayoutParams wlp = volumeDialogWin.getAttributes();

        wlp.gravity = Gravity.CENTER;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;

        volumeDialogWin.setAttributes(wlp);

        AudioManager audioManager = (AudioManager) AudioVolumeDialog.activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        SeekBar seekBar = (SeekBar) volumeDialog.findViewById(R.id.vol_sb);

        // The max is the music stream's maximum volume, so progress counts stream volume steps,
        // not percent.
        seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekBar.setProgress(vol);

        // The listener is attached after setProgress, so setting the initial value does not call
        // setVolume.
        seekBar.setOnSeekBarChangeListener(volumeListener);

        // Integer division truncates: vol 7 with max 15 gives 700 / 15 = 46 %. The max must be
        // above zero.
        int percents = vol * 100 / seekBar.getMax();
        volumeDialog.setTitle(AudioVolumeDialog.activity.getString(R.string.text_audioVolume) + "   " + percents + " %");

        CheckBox ttsCb = (CheckBox) volumeDialog.findViewById(R.id.tts_cb);

        ttsCb.setChecked(ttsCbx);
        // Each toggle goes straight to the activity's setTtsEnabled.
        ttsCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ((QuickSmsNoteActivity) AudioVolumeDialog.activity).setTtsEnabled(b);
            }
        });

        volumeDialog.setCanceledOnTouchOutside(true);
        volumeDialog.show();

    }

    /**
     * fromUser is not checked, so any progress change calls setVolume. The title is refreshed with
     * the same percent formula as showVolumeDialog.
     */
    static class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int volume, boolean fromUser) {
            ((QuickSmsNoteActivity) activity).setVolume(volume);
            int percents = volume * 100 / seekBar.getMax();
            volumeDialog.setTitle(activity.getString(R.string.text_audioVolume) + "   " + percents + " %");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

}
