/*
 * Drives QuickSmsNoteActivity under Robolectric the way a user would: permission grants on first
 * start, taps, long presses with one to four fingers, and the options, volume, speaker and
 * auto-reply buttons. The helpers share state through the qsnp preferences and through statics
 * that noCallYet resets before each test. BackgroundTest also uses start and noCallYet. A long
 * press only records a started CsLibSmsSrvc intent; runSmsService then runs that service, answers
 * the radio's send reports and returns the result notification text, so SMS outcomes are checked
 * end to end.
 */
package gmin.app.quicksmsnote.free;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import gmin.app.quicksmsnote.free.msg.CsLibSmsSrvc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static gmin.app.quicksmsnote.free.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void noCallYet() {
        // CallStateListener and PhoneReceiver keep the last caller, its time and millis, and the
        // registered listener in statics that outlive a test. Emptying them means each test starts
        // with no last caller and no listener left from an earlier test.
        ReflectionHelpers.setStaticField(CallStateListener.class, "lastNumber", "");
        ReflectionHelpers.setStaticField(CallStateListener.class, "lastCallTime", "");
        ReflectionHelpers.setStaticField(CallStateListener.class, "lastCallMillis", 0L);
        ReflectionHelpers.setStaticField(PhoneReceiver.class, "phoneListener", null);
    }

    static QuickSmsNoteActivity start() throws Exception {
        // Granting before setup lets the screen skip the permission request. setup runs create,
        // start and resume.
        grantAll();
        return Robolectric.buildActivity(QuickSmsNoteActivity.class).setup().get();
    }

    static Button bigButton(Activity a) {
        return a.findViewById(R.id.ok_btn);
    }

    static void saveRecipient(String name, String number) {
        // commit writes before the screen is built, so the next start reads this recipient.
        prefs().edit().putString("name", name).putString("phoneNumber", number).commit();
    }

    static int iconOf(ImageView view) {
        // Icons are compared by the resource id Robolectric remembers for a drawable loaded from
        // resources.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Runs CsLibSmsSrvc on the intent as the platform does, on its worker thread; the radio reports
     * each part with the given result, or sent. Returns the text of the result notification, after
     * the service has stopped.
     */
    static String runSmsService(Intent intent, int... partResults) throws Exception {
        ServiceController<CsLibSmsSrvc> service = Robolectric.buildService(CsLibSmsSrvc.class, intent).create().startCommand(0, 1);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Up to 500 polls 10 ms apart give the service's worker about 5 s to send and post its
        // result.
        for (int i = 0; i < 500; i++) {
            // Each send the worker hands to SmsManager appears here once, as multipart params.
            ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
            if (sent != null) {
                List<android.app.PendingIntent> reports = sent.getSentIntents();
                for (int part = 0; part < reports.size(); part++)
                    reports.get(part).send(app(), part < partResults.length ? partResults[part] : Activity.RESULT_OK, null);
                // Cleared so the same send is not reported again on the next pass.
                sms.clearLastSentMultipartTextMessageParams();
            }
            // The reports are broadcasts; idling delivers them so the service can post its result.
            idle();
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
                // The result notification is recognised by " / " between name and number in its
                // text; other notifications are skipped.
                if (text != null && text.toString().contains(" / ")) {
                    // Destroyed before returning, so the service does not outlive the test.
                    service.destroy();
                    return text.toString();
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no result notification");
    }

    @Test
    public void launcherEntryStartsTheMainScreenShowingTheFirstSelectedMessage() throws Exception {
        // The launcher activity is looked up through the package manager instead of being named,
        // so the test follows what the manifest declares.
        grantAll();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(PKG);
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals(message(0), bigButton(main).getText().toString());
    }

    @Test
    public void firstStartAsksPermissionsAndGrantingMakesFoldersAndSeedsSelection() throws Exception {
        // No grantAll: the first start must ask, and SEND_SMS must be among the requested
        // permissions.
        QuickSmsNoteActivity first = Robolectric.buildActivity(QuickSmsNoteActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.SEND_SMS));
        // Nothing is seeded before the answer arrives.
        assertFalse(prefs().contains(str(R.string.selected_msgs)));

        // Robolectric's grants are set as well as the result array, so the app sees the
        // permissions as granted however it checks them.
        grantAll();
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

        // The app folder lies under the first external files dir, and its path is stored under
        // cfgName_appFilesDir.
        File appDir = new File(ContextCompat.getExternalFilesDirs(app(), null)[0], str(R.string.appFilesDir_name));
        assertEquals(appDir.getPath(), prefs().getString(str(R.string.cfgName_appFilesDir), ""));
        assertTrue(new File(appDir, str(R.string.msgRecordingsSubDir_name)).isDirectory());
        assertTrue(new File(appDir, str(R.string.cnameRecordingsSubDir_name)).isDirectory());
        // The default selection holds messages 0, 2, 3, 7, 8, 12, 14 and 15, stored as ids
        // separated by single spaces.
        assertEquals("0 2 3 7 8 12 14 15", prefs().getString(str(R.string.selected_msgs), ""));
        // After the grant the screen finishes and starts itself again; the restarted screen shows
        // the first selected message.
        assertTrue(first.isFinishing());

        Intent restart = nextStartedActivity();
        assertEquals(QuickSmsNoteActivity.class.getName(), restart.getComponent().getClassName());
        Activity again = Robolectric.buildActivity(QuickSmsNoteActivity.class, restart).setup().get();
        assertEquals(message(0), bigButton(again).getText().toString());
    }

    @Test
    public void tapsPlayTheShownMessageThenStepThroughTheSelectionAndWrap() throws Exception {
        // Every played source gets a 100 ms clip, and the list keeps them in play order.
        List<DataSource> played = recordPlayback();
        Button big = bigButton(start());
        String[] clips = app().getResources().getStringArray(R.array.msgs_audio_array);

        // The first tap plays the shown message, message 0 with clip 0, without moving on.
        press(big, 1, 100);
        assertEquals(message(0), big.getText().toString());
        assertEquals(rawClip(clips[0]), played.get(played.size() - 1));

        // Later taps step through the default selection and wrap from 15 back to 0. Clip i of
        // msgs_audio_array belongs to message i.
        for (int id : new int[]{2, 3, 7, 8, 12, 14, 15, 0}) {
            press(big, 1, 100);
            assertEquals(message(id), big.getText().toString());
            assertEquals(rawClip(clips[id]), played.get(played.size() - 1));
        }
    }

    @Test
    public void aSelectionWithADoubledSpaceStillStepsThroughItsMessages() throws Exception {
        // Ids out of order, with two spaces between them.
        prefs().edit().putString(str(R.string.selected_msgs), "3  0").commit();
        Button big = bigButton(start());
        // Message 0 shows first although 3 is written first. The first tap plays it and the second
        // steps to 3, so the empty entry between the spaces adds no step.
        assertEquals(message(0), big.getText().toString());
        press(big, 1, 100);
        press(big, 1, 100);
        assertEquals(message(3), big.getText().toString());
    }

    @Test
    public void playingInSilentModeLeavesTheMusicVolumeAsItWas() throws Exception {
        recordPlayback();
        Button big = bigButton(start());
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Volume 5 with the ringer in normal mode; playback must leave it at 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        press(big, 1, 100);
        // 200 ms covers the 100 ms clip that recordPlayback reports, so playback is over before
        // the check.
        idleFor(200);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        // In silent mode, the music volume must again read 9 once playback is over.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        press(big, 1, 100);
        idleFor(200);

        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void longPressTextsTheShownMessageToTheRecipientAndNotifies() throws Exception {
        saveRecipient("Ann", "5551234567");
        phone();
        Button big = bigButton(start());
        // The recipient's name sits in the button's parent layout.
        assertEquals("Ann", ((TextView) ((View) big.getParent()).findViewById(R.id.recipient_name)).getText().toString());

        // 800 ms is past the 700 ms long-press threshold.
        press(big, 1, 800);

        Intent sms = nextStartedService();
        assertEquals(CsLibSmsSrvc.class.getName(), sms.getComponent().getClassName());
        String result = runSmsService(sms);
        // The result reads status, name, " / ", number, " : ", message. For a send from the main
        // screen the name part reads "?", while the batch below that passes "cn" shows Ann.
        assertEquals(str(R.string.text_message_sent) + " ? / 5551234567 : " + message(0), result);
    }

    @Test
    public void twoFingerLongPressTextsTheShownMessageToTheLastCaller() throws Exception {
        saveRecipient("Ann", "5551234567");
        phone();
        Button big = bigButton(start());
        // The ring sets the last caller, whom two fingers text instead of the saved recipient.
        ring("5559876543");

        press(big, 2, 800);

        Intent sms = nextStartedService();
        assertEquals(Arrays.asList("5559876543"), sms.getStringArrayListExtra("tn"));
        assertEquals(Arrays.asList(message(0)), sms.getStringArrayListExtra("ts"));
    }

    @Test
    public void threeFingerLongPressMakesTheShownMessageTheAutoReply() throws Exception {
        List<DataSource> played = recordPlayback();
        Button big = bigButton(start());
        // The first tap plays message 0 and the second steps to message 2, which is shown when the
        // three fingers press.
        press(big, 1, 100);
        press(big, 1, 100);
        // Drained so the dialog this press starts is the next activity recorded.
        drainStartedActivities();

        press(big, 3, 800);

        // The stored auto-reply index is the message id, 2, not its position in the selection,
        // which is 1.
        assertEquals(2, prefs().getInt(str(R.string.selected_automsg_idx), -1));
        // The press also plays the chosen message's clip.
        assertEquals(rawClip("msg02"), played.get(played.size() - 1));
        Intent shown = nextStartedActivity();
        assertEquals(InfoDialogManager.class.getName(), shown.getComponent().getClassName());
        Activity dialog = Robolectric.buildActivity(InfoDialogManager.class, shown).setup().get();
        assertEquals(str(R.string.text_currentAutReplyMessage), ((TextView) dialog.findViewById(R.id.title_tv)).getText());
        TextView auto = dialog.findViewById(R.id.smsAuto_tv);
        assertEquals(View.VISIBLE, auto.getVisibility());
        assertEquals(message(2), auto.getText().toString().trim());
        // Setting the auto-reply texts nobody.
        assertNull(nextStartedService());
    }

    @Test
    public void speakerButtonSwitchesIconAndSettingAndTheNextStartKeepsIt() throws Exception {
        ImageView speaker = start().findViewById(R.id.speaker_btn);
        // speaker1 is the icon shown on a first start, before any click.
        assertEquals(R.drawable.speaker1, iconOf(speaker));

        speaker.performClick();

        assertEquals(R.drawable.speaker12, iconOf(speaker));
        // The default of true lets this pass only if false was actually stored.
        assertFalse(prefs().getBoolean("speaker_on", true));
        assertEquals(R.drawable.speaker12, iconOf(start().findViewById(R.id.speaker_btn)));
    }

    @Test
    public void autoReplyButtonCyclesModesSettingIconsWidgetAndAlarm() throws Exception {
        Activity a = start();
        Map<ComponentName, RemoteViews> home = homeScreen(a);
        ComponentName widget = new ComponentName(app(), MyAppWidgetProvider.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Each row holds the mode after a click, the button's icon and the widget's icon. Clicks
        // cycle from mode 1 to 2, 3 and back to 1.
        int[][] cycle = {{2, R.drawable.p_red, R.drawable.red45}, {3, R.drawable.ping_red, R.drawable.ping_red},
                {1, R.drawable.p_green, R.drawable.green45}};

        for (int[] step : cycle) {
            // Cleared so each step is judged only by the alarm its own click sets.
            alarms.getScheduledAlarms().clear();
            a.findViewById(R.id.auto_btn_ll).performClick();

            assertEquals(step[0], prefs().getInt("ars", -1));
            assertEquals(step[1], iconOf(a.findViewById(R.id.auto_btn)));
            assertEquals(step[2], widgetIcon(home.get(widget)));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            // Mode 1 leaves no alarm; modes 2 and 3 set one for AlarmReceiver, 2 to 3 s ahead.
            if (step[0] == 1) {
                assertNull(alarm);
            } else {
                long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
                assertTrue(ahead > 2000 && ahead <= 3000);
                assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            }
        }
    }

    @Test
    public void lastCallButtonShowsNoDataThenTheLastCallsTimeAndNumber() throws Exception {
        Activity a = start();
        a.findViewById(R.id.recipients_btn_ll).performClick();
        // The button starts InfoDialogManager for a result, and the dialog is built from that
        // intent.
        Activity dialog = Robolectric.buildActivity(InfoDialogManager.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
        // Before any call the dialog reads text_No_data.
        assertEquals(str(R.string.text_No_data), ((TextView) dialog.findViewById(R.id.lastCalling_tv)).getText().toString().trim());

        ring("5559876543");
        a.findViewById(R.id.recipients_btn_ll).performClick();
        dialog = Robolectric.buildActivity(InfoDialogManager.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
        // After a ring, the title is the call's time and the body is the caller's number.
        assertEquals(CallStateListener.getLastCallTime(), ((TextView) dialog.findViewById(R.id.title_tv)).getText().toString());
        assertTrue(CallStateListener.getLastCallTime().matches("\\d{1,2}:\\d\\d"));
        assertEquals("5559876543", ((TextView) dialog.findViewById(R.id.lastCalling_tv)).getText().toString().trim());
    }

    @Test
    public void infoButtonShowsTheUsageDialog() throws Exception {
        Activity a = start();
        // Drained first so the usage dialog's intent is the next activity recorded.
        drainStartedActivities();
        a.findViewById(R.id.info_btn).performClick();

        Activity dialog = Robolectric.buildActivity(InfoDialogManager.class, nextStartedActivity()).setup().get();
        assertEquals(str(R.string.text_Usage), ((TextView) dialog.findViewById(R.id.title_tv)).getText());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.info_ll).getVisibility());
    }

    static Dialog openOptions(Activity a) {
        a.findViewById(R.id.options_btn).performClick();
        // The options dialog is the latest Dialog that Robolectric saw.
        return ShadowDialog.getLatestDialog();
    }

    static void choose(Dialog options, int button) {
        options.findViewById(button).performClick();
        // Idling runs any work the click posted to the main looper before the test checks.
        idle();
    }

    @Test
    public void optionsButtonAndMenuKeyOpenOptionsWhoseButtonsOpenTheirScreens() throws Exception {
        Activity a = start();
        Dialog options = openOptions(a);
        assertEquals(str(R.string.text_app_options), shadowOf(options).getTitle().toString());
        // The contacts entry closes the dialog and starts ContactsActivity for a result with
        // request code 1002.
        choose(options, R.id.rcpt_btn);
        assertFalse(options.isShowing());
        ShadowActivity.IntentForResult contacts = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ContactsActivity.class.getName(), contacts.intent.getComponent().getClassName());
        assertEquals(1002, contacts.requestCode);

        // The menu key, down then up, opens a new options dialog rather than showing the old one
        // again.
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(options != ShadowDialog.getLatestDialog());
        options = ShadowDialog.getLatestDialog();
        assertTrue(options.isShowing());
        // The messages entry starts SetMessagesActivity with request code 1003; the volume entry
        // opens the dialog holding vol_sb.
        choose(options, R.id.cfg_btn);
        ShadowActivity.IntentForResult messages = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SetMessagesActivity.class.getName(), messages.intent.getComponent().getClassName());
        assertEquals(1003, messages.requestCode);

        choose(openOptions(a), R.id.volume_btn);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.vol_sb));
    }

    @Test
    public void volumeDialogSavesLevelShowsPercentAndSwitchesTextToSpeech() throws Exception {
        Activity a = start();
        choose(openOptions(a), R.id.volume_btn);
        Dialog volume = ShadowDialog.getLatestDialog();
        SeekBar bar = volume.findViewById(R.id.vol_sb);

        // Moving the bar stores the raw progress as the level.
        bar.setProgress(3);

        assertEquals(3, prefs().getInt(str(R.string.audio_volume_level_dataname), -1));
        // The title ends in three spaces and the level as a whole percent of the bar's maximum, by
        // integer division. With a maximum of 10, progress 3 gives "   30 %".
        assertTrue(shadowOf(volume).getTitle().toString().endsWith("   " + (300 / bar.getMax()) + " %"));
        CheckBox tts = volume.findViewById(R.id.tts_cb);
        // Each click flips the stored speech setting; the opposite defaults passed to getBoolean
        // show that a value was written each time.
        tts.performClick();
        assertTrue(prefs().getBoolean(str(R.string.tts_enabled_dataname), false));
        tts.performClick();
        assertFalse(prefs().getBoolean(str(R.string.tts_enabled_dataname), true));
    }

    // rules of the big button

    @Test
    public void aPressUnder700msIsATapAndFrom700msALongPress() throws Exception {
        phone();
        saveRecipient("Ann", "5551234567");
        Button big = bigButton(start());

        // A 500 ms press counts as a tap and sends nothing; a press of exactly 700 ms is already a
        // long press.
        press(big, 1, 500);
        assertNull(nextStartedService());
        press(big, 1, 700);
        assertEquals(Arrays.asList("5551234567"), nextStartedService().getStringArrayListExtra("tn"));
    }

    @Test
    public void fourFingersDoNothing() throws Exception {
        phone();
        saveRecipient("Ann", "5551234567");
        Button big = bigButton(start());
        drainStartedActivities();

        // Four fingers send nothing and open nothing. The auto-reply index is not stored either,
        // so it reads as the -1 default.
        press(big, 4, 800);

        assertNull(nextStartedService());
        assertNull(nextStartedActivity());
        assertEquals(-1, prefs().getInt(str(R.string.selected_automsg_idx), -1));
    }

    @Test
    public void withTheSpeakerOffEveryTapStepsOnAndNothingPlays() throws Exception {
        List<DataSource> played = recordPlayback();
        Activity a = start();
        // With the speaker off, the first tap steps straight to message 2 instead of playing
        // message 0.
        a.findViewById(R.id.speaker_btn).performClick();
        Button big = bigButton(a);

        press(big, 1, 100);
        assertEquals(message(2), big.getText().toString());
        press(big, 1, 100);
        assertEquals(message(3), big.getText().toString());
        assertTrue(played.isEmpty());
    }

    @Test
    public void numbersUnderFiveCharactersAreNotTexted() throws Exception {
        phone();
        Button big = bigButton(start());
        // No recipient is saved, so the one-finger long press has no number to text.
        press(big, 1, 800);
        assertNull("recipient ?", nextStartedService());
        // No call has rung, so the two-finger press has no last caller either.
        press(big, 2, 800);
        assertNull("no last caller", nextStartedService());

        // A four-character number is below the five-character minimum. start is called again so
        // the new recipient is read.
        saveRecipient("Short", "1234");
        big = bigButton(start());
        press(big, 1, 800);
        assertNull(nextStartedService());
    }

    @Test
    public void withNoNetworkOperatorTheNumberIsShownInTheNotSentDialog() throws Exception {
        saveRecipient("Ann", "5551234567");
        // phone() is not called, so there is no network operator and no send is attempted.
        Button big = bigButton(start());
        drainStartedActivities();

        press(big, 1, 800);

        assertNull(nextStartedService());
        Activity dialog = Robolectric.buildActivity(InfoDialogManager.class, nextStartedActivity()).setup().get();
        assertEquals(str(R.string.text_message_not_sent), ((TextView) dialog.findViewById(R.id.title_tv)).getText());
        // The dialog names the number that could not be texted.
        assertEquals("5551234567", ((TextView) dialog.findViewById(R.id.smsError_tv)).getText().toString().trim());
    }

    @Test
    public void aLongTextWithAFailedPartIsReportedNotSent() throws Exception {
        phone();
        // 32 characters repeated 6 times make 192, more than the 160 characters of one GSM 7-bit
        // SMS, so the text goes out in two parts.
        String text = "Running late, start without me. ".repeat(6);
        // This is the batch form CsLibSmsSrvc takes: "an" for the app name, then parallel lists of
        // contact names, numbers and texts.
        Intent batch = new Intent(app(), CsLibSmsSrvc.class).putExtra("an", str(R.string.app_name))
                .putStringArrayListExtra("cn", new ArrayList<>(Arrays.asList("Ann")))
                .putStringArrayListExtra("tn", new ArrayList<>(Arrays.asList("5551234567")))
                .putStringArrayListExtra("ts", new ArrayList<>(Arrays.asList(text)));

        // Part 0 is reported sent and part 1 failed. One failed part is enough for the whole
        // message to be reported not sent, under the name Ann from "cn".
        String result = runSmsService(batch, Activity.RESULT_OK, SmsManager.RESULT_ERROR_GENERIC_FAILURE);

        assertEquals(str(R.string.text_message_not_sent) + " Ann / 5551234567 : " + text, result);
    }

    @Test
    public void aNumberThatIsNotAPhoneNumberIsReportedNotSent() throws Exception {
        phone();
        // The saved number holds letters and a space.
        saveRecipient("Desk", "desk phone");
        press(bigButton(start()), 1, 800);

        String result = runSmsService(nextStartedService());

        // The service reports the message not sent, with the number as it was saved.
        assertEquals(str(R.string.text_message_not_sent) + " ? / desk phone : " + message(0), result);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
    }
}
