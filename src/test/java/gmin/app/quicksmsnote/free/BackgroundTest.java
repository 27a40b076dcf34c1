/*
 * Drives the app from outside its main screen under Robolectric: ringing calls, arriving SMS, boot
 * and alarm broadcasts, the reminder service, widget taps, and the first-start permission and
 * consent screens. The auto-reply mode stored under "ars" in the qsnp preferences decides the
 * behaviour. installed and freshProcess set that mode after wiping the static state a real process
 * restart would lose. Call endings are counted by the EndedCalls shadow installed through @Config;
 * its static count is zeroed before each test and adds up within one. Robolectric only records
 * started services, so each test runs them by hand from the intents it finds and then idles the
 * main looper.
 */
package gmin.app.quicksmsnote.free;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import gmin.app.quicksmsnote.free.rmd.ReminderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static gmin.app.quicksmsnote.free.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EndedCalls.class)
public class BackgroundTest {

    /**
     * EndedCalls.count is static, so without this reset a test would also count the calls ended by
     * earlier tests in the same run.
     */
    @Before
    public void noCallEndedYet() {
        EndedCalls.count = 0;
    }

    /** What the first start left: the app folder, the selection, and the given mode. */
    static void installed(int mode) throws Exception {
        // MainScreenTest.start grants every requested permission first, so this screen starts
        // without asking and does its first-start setup. finish lets it go before the process
        // state is wiped.
        MainScreenTest.start().finish();
        freshProcess(mode);
    }

    /** In the given mode, only broadcasts start the app: nothing is left from a screen or a call. */
    static void freshProcess(int mode) {
        // Clears the last caller, call time and registered phone listener that CallStateListener
        // and PhoneReceiver keep in statics, as a new process would have them.
        new MainScreenTest().noCallYet();
        // Puts QuickSmsNoteActivity's static message list and auto-reply index back to null and
        // -1, so later steps cannot read what the finished screen loaded.
        ReflectionHelpers.setStaticField(QuickSmsNoteActivity.class, "messages", null);
        ReflectionHelpers.setStaticField(QuickSmsNoteActivity.class, "autoMsgIndex", -1);
        // commit writes before returning, so the mode is in place when the next broadcast or alarm
        // reads the preferences.
        prefs().edit().putInt("ars", mode).commit();
        // Empties Robolectric's queue of started activities, so later nextStartedActivity calls
        // see only activities started after this point.
        drainStartedActivities();
    }

    /** An SMS-DELIVER PDU from a ten-digit number, as the radio hands it over. */
    static byte[] deliverPdu(String from, String text) throws Exception {
        // The bytes go in this order: a fixed header whose third byte is the sender's digit count,
        // the sender's digits two to a byte, fixed bytes, then the packed text.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0x00, 0x04, (byte) from.length(), (byte) 0x81});
        // Each byte holds two digits with the second one in the high nibble, so "5551234567" gives
        // 0x55, 0x15, 0x32, 0x54, 0x76. from must have an even number of digits; an odd length
        // makes charAt read past the end and throw.
        for (int i = 0; i < from.length(); i += 2)
            pdu.write((from.charAt(i + 1) - '0') << 4 | (from.charAt(i) - '0'));
        pdu.write(new byte[]{0x00, 0x00, 0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00});
        // The text is packed as GSM 7-bit septets, so it may only use characters of that alphabet;
        // others make the call throw.
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(text));
        return pdu.toByteArray();
    }

    static void smsArrives(String from, String text) throws Exception {
        // The extras match what the platform's SMS receivers read: "pdus", an array with one PDU
        // per message part, and "format", naming the 3GPP encoding.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        sms.putExtra("pdus", new Object[]{deliverPdu(from, text)});
        sms.putExtra("format", "3gpp");
        app().sendBroadcast(sms);
        // Idling delivers the broadcast on the main looper, so the receivers' work is done or
        // started before the test looks.
        idle();
    }

    static ShadowAlarmManager alarms() {
        // Robolectric's alarm manager keeps scheduled alarms without firing them; the tests
        // deliver them by hand.
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void aRingingCallIsKeptAndInModes2And3EndedAndInMode3Answered() throws Exception {
        // Mode 1 only records the ringing call: its number and time, with no call ended and no
        // reply started.
        installed(1);
        ring("5559876543");
        assertEquals("5559876543", CallStateListener.getLastNumber());
        // One or two hour digits, so both 9:05 and 21:05 match.
        assertTrue(CallStateListener.getLastCallTime().matches("\\d{1,2}:\\d\\d"));
        assertEquals(0, EndedCalls.count);
        assertNull(nextStartedService());

        // The count is not reset between steps, so the expected totals grow: 1 after mode 2, 2
        // after mode 3. Clearing the last caller here matters, because the same number rung again
        // within 5 s would otherwise be ignored as a repeat.
        freshProcess(2);
        ring("5559876543");
        assertEquals(1, EndedCalls.count);
        assertNull(nextStartedService());

        freshProcess(3);
        // Index 7 selects the built-in message the reply must carry, checked below through
        // message(7).
        prefs().edit().putInt(str(R.string.selected_automsg_idx), 7).commit();
        ring("5559876543");
        assertEquals(2, EndedCalls.count);
        // The reply is a started service intent whose "tn" and "ts" are parallel lists of numbers
        // and texts, here with one entry each.
        Intent reply = nextStartedService();
        assertEquals(Arrays.asList("5559876543"), reply.getStringArrayListExtra("tn"));
        assertEquals(Arrays.asList(message(7)), reply.getStringArrayListExtra("ts"));
    }

    @Test
    public void aStoredAutoReplyMessageIsTextedFromTheMessageStore() throws Exception {
        installed(3);
        // Adds a message of the user's own. The reply text asserted below shows that index 17 then
        // resolves to this stored message.
        new MessageStore(app(), 1).addMessage(-1, "Back at five", "five");
        prefs().edit().putInt(str(R.string.selected_automsg_idx), 17).commit();

        ring("5559876543");

        assertEquals(Arrays.asList("Back at five"), nextStartedService().getStringArrayListExtra("ts"));
    }

    @Test
    public void aSecondRingFromTheSameNumberWithin5sIsIgnored() throws Exception {
        installed(2);
        // Two rings from one number back to back fall within the 5 s window, so only the first is
        // ended; a different number is ended at once.
        ring("5559876543");
        ring("5559876543");
        assertEquals(1, EndedCalls.count);
        ring("5550001111");
        assertEquals(2, EndedCalls.count);
        // one listener takes every call
        Iterable<?> listeners = ReflectionHelpers.callInstanceMethod(shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)),
                "getListenersForFlags", ReflectionHelpers.ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE));
        // Counts the call-state listeners registered with the shadow TelephonyManager, read by
        // reflection through getListenersForFlags. Each ring sends PHONE_STATE again, so a count
        // above one would show each broadcast adding a listener.
        int listening = 0;
        for (Object listener : listeners)
            listening++;
        assertEquals(1, listening);
    }

    @Test
    public void anSmsInMode2IsAnnouncedBySpeechAndDialog() throws Exception {
        installed(2);
        // Speech and speaker both on. PhoneContacts.install(RecipientTest.ANN) puts in place a
        // contact whose name, Ann, the dialog and the speech use for the sender.
        prefs().edit().putBoolean(str(R.string.tts_enabled_dataname), true).putBoolean("speaker_on", true).commit();
        PhoneContacts.install(RecipientTest.ANN);

        smsArrives("5551234567", "Hello");

        // In mode 2 the SMS starts ReminderService. Robolectric only records that, so the service
        // is built and given its start command here.
        Intent reminder = nextStartedService();
        assertEquals(ReminderService.class.getName(), reminder.getComponent().getClassName());
        Robolectric.buildService(ReminderService.class, reminder).create().startCommand(0, 1);
        // The dialog's start is not yet recorded when startCommand returns, so await polls for it
        // before the dialog is built from that intent.
        Activity dialog = Robolectric.buildActivity(InfoDialogManager.class, await(() -> nextStartedActivity())).setup().get();
        // The title is whatever the service passed as "wot".
        assertEquals(reminder.getStringExtra("wot"), ((TextView) dialog.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("Ann", ((TextView) dialog.findViewById(R.id.smsTo_tv)).getText().toString().trim());

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Robolectric never calls the engine's init listener itself; calling it with SUCCESS is
        // what lets the app speak.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The speech names the contact rather than the number. In place of the body "Hello" it
        // gives the notice that reading texts aloud is only in the full version.
        assertEquals("Text message from Ann.Message: reading texts aloud is in the full version only",
                shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void withTheSpeakerNeverSetTheNoticeAndTheSentNoteAreSpoken() throws Exception {
        installed(2);
        // With "speaker_on" removed, the notice is still spoken, so a missing setting counts as
        // speaker on.
        prefs().edit().putBoolean(str(R.string.tts_enabled_dataname), true).remove("speaker_on").commit();
        smsArrives("5551234567", "Hello");
        Robolectric.buildService(ReminderService.class, nextStartedService()).create().startCommand(0, 1);
        // Here the engine itself is awaited, since it exists only once the service's work has run.
        TextToSpeech tts = await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(shadowOf(tts).getLastSpokenText().startsWith(str(R.string.text_message_receivedFrom)));

        // dm 3 opens the sent-note dialog, which asks for a voice-data check through
        // startActivityForResult. Answering CHECK_VOICE_DATA_PASS makes it create an engine that
        // speaks text_message_sent.
        Activity sent = Robolectric.buildActivity(InfoDialogManager.class, new Intent().putExtra("dm", 3)).setup().get();
        shadowOf(sent).receiveResult(shadowOf(sent).getNextStartedActivityForResult().intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        // Read again, because the check's answer creates a second engine.
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(str(R.string.text_message_sent), shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void aNoteForTheServiceWithNoActionStillShowsItsDialog() {
        // The intent has a component but no action. "dm" 2, "wot" and "pn" are enough for the
        // service to start the dialog, which receives "wot" unchanged.
        Intent note = new Intent(app(), ReminderService.class).putExtra("dm", 2).putExtra("wot", "12:30").putExtra("pn", "5551234567");
        Robolectric.buildService(ReminderService.class, note).create().startCommand(0, 1);
        Intent shown = await(() -> nextStartedActivity());
        assertEquals(InfoDialogManager.class.getName(), shown.getComponent().getClassName());
        assertEquals("12:30", shown.getStringExtra("wot"));
    }

    @Test
    public void anSmsInMode1StartsNothing() throws Exception {
        installed(1);
        // In mode 1 an incoming SMS starts no reminder service.
        smsArrives("5551234567", "Hello");
        assertNull(nextStartedService());
    }

    @Test
    public void aTapOnTheWidgetOpensTheMainScreen() {
        // createWidget binds an instance to MyAppWidgetProvider with the app_widget layout.
        // getViewFor returns its inflated views, and clicking rdr_rl fires the widget's pending
        // intent.
        int widget = addWidget();
        shadowOf(android.appwidget.AppWidgetManager.getInstance(app())).getViewFor(widget).findViewById(R.id.rdr_rl).performClick();
        assertEquals(QuickSmsNoteActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAlarmBlinksTheWidgetInModes2And3AndStopsInMode1() throws Exception {
        installed(2);
        // Captured after the first start, so only updates sent from here on are kept, the latest
        // per provider.
        Map<ComponentName, RemoteViews> home = homeScreen(app());
        ComponentName widget = new ComponentName(app(), MyAppWidgetProvider.class);
        // Boot in mode 2 schedules the first alarm the loop delivers.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Each row holds the mode, the icon right after the alarm, and the icon 500 ms later:
        // grey45 then red45 in mode 2, grey_ar then ping_red in mode 3.
        int[][] blinks = {{2, R.drawable.grey45, R.drawable.red45}, {3, R.drawable.grey_ar, R.drawable.ping_red}};

        for (int[] blink : blinks) {
            prefs().edit().putInt("ars", blink[0]).commit();
            // getNextScheduledAlarm also removes the alarm, so the peek below sees only the one
            // the receiver sets again. The second round delivers the alarm that the first round
            // rescheduled.
            ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
            assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            // The saved intent goes straight to a new receiver instead of being broadcast, so the
            // receiver runs at once.
            new AlarmReceiver().onReceive(app(), shadowOf(alarm.operation).getSavedIntent());
            idle();
            assertEquals(blink[1], widgetIcon(home.get(widget)));
            idleFor(500);
            assertEquals(blink[2], widgetIcon(home.get(widget)));
            // The next alarm is set 2 to 3 s ahead; the comparison with System.currentTimeMillis
            // shows its trigger is in wall-clock time.
            long ahead = alarms().peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
            assertTrue(ahead > 2000 && ahead <= 3000);
        }

        // Switched to mode 1 before the last delivery: the widget turns green45 and the receiver
        // schedules nothing more.
        prefs().edit().putInt("ars", 1).commit();
        new AlarmReceiver().onReceive(app(), shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent());
        idleFor(500);
        assertEquals(R.drawable.green45, widgetIcon(home.get(widget)));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void afterBootTheAlarmIsSetOnlyInModes2And3() throws Exception {
        for (int mode = 1; mode <= 3; mode++) {
            prefs().edit().putInt("ars", mode).commit();
            // Cleared each round so an alarm left by the previous mode is not counted. Mode 1 must
            // leave none; modes 2 and 3 must leave one.
            alarms().getScheduledAlarms().clear();
            app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            idle();
            assertEquals("mode " + mode, mode != 1, alarms().peekNextScheduledAlarm() != null);
        }
    }

    @Test
    public void noteIntentsOpenTheNoteDialogAndChangeNothingElse() throws Exception {
        installed(2);
        Map<ComponentName, RemoteViews> home = homeScreen(app());
        for (int dm = 1; dm <= 2; dm++) {
            // Both note kinds, dm 1 and 2, go to AlarmReceiver with a title, time and number. Each
            // opens InfoDialogManager with the same dm and "wot".
            Intent note = new Intent(app(), AlarmReceiver.class).putExtra("dm", dm).putExtra("tl", "!")
                    .putExtra("wot", "12:30").putExtra("pn", "5551234567");
            new AlarmReceiver().onReceive(app(), note);
            idleFor(500);
            Intent shown = nextStartedActivity();
            assertEquals(InfoDialogManager.class.getName(), shown.getComponent().getClassName());
            assertEquals(dm, shown.getIntExtra("dm", -1));
            assertEquals("12:30", shown.getStringExtra("wot"));
            // No widget update and no alarm: even in mode 2, a note intent is not handled as the
            // blink alarm.
            assertTrue(home.isEmpty());
            assertNull(alarms().peekNextScheduledAlarm());
        }
    }

    @Test
    public void theLinkDialogOpensTheLinkOrCancels() {
        Activity alert = Robolectric.buildActivity(Moved2UrlAlertAct.class).setup().get();
        // url_btn opens text_move2url_ref for viewing and finishes with RESULT_OK. cancel_btn
        // finishes with RESULT_CANCELED.
        alert.findViewById(R.id.url_btn).performClick();
        Intent view = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(str(R.string.text_move2url_ref)), view.getData());
        assertEquals(Activity.RESULT_OK, shadowOf(alert).getResultCode());
        assertTrue(alert.isFinishing());

        alert = Robolectric.buildActivity(Moved2UrlAlertAct.class).setup().get();
        alert.findViewById(R.id.cancel_btn).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(alert).getResultCode());
        assertTrue(alert.isFinishing());
    }

    @Test
    public void consentIsAskedUntilAChoiceIsStoredAndAdsAreNonPersonalisedWithout() throws Exception {
        QuickSmsNoteActivity main = MainScreenTest.start();
        // With no choice stored, the consent form shows while the banner ad still loads. The
        // request carries "npa" = "1" in the AdMob extras, which asks for non-personalised ads.
        assertTrue(main.consentForm.isShowing());
        assertTrue(((AdView) main.findViewById(R.id.adView)).isLoading());
        assertEquals("1", new AdRequestBuilder().buildAdRequest(main).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // Stores a choice under the key ConsentGate looks for, in the preferences named after the
        // package rather than in qsnp. The next start then shows no form and sends no AdMob
        // extras.
        app().getSharedPreferences(PKG, Context.MODE_PRIVATE).edit().putBoolean(str(R.string.appShPref_admobcns_eu), true).commit();
        main = MainScreenTest.start();
        assertNull(main.consentForm);
        assertNull(new AdRequestBuilder().buildAdRequest(main).getNetworkExtrasBundle(AdMobAdapter.class));
    }

    @Test
    public void aDeniedPermissionShowsTheNoticeAndClosesTheScreenAfter4s() {
        // No grantAll here, so the first start asks for its permissions.
        QuickSmsNoteActivity first = Robolectric.buildActivity(QuickSmsNoteActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
        // A new int array is all zeros, which is PERMISSION_GRANTED, so only SEND_SMS ends up
        // denied.
        int[] results = new int[asked.requestedPermissions.length];
        results[Arrays.asList(asked.requestedPermissions).indexOf(Manifest.permission.SEND_SMS)] = PackageManager.PERMISSION_DENIED;

        first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);

        assertEquals(str(R.string.text_PermissionRequired),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_text1)).getText().toString());
        // The screen closes exactly 4 s after the answer: it is still open at 3900 ms and
        // finishing at 4000 ms.
        idleFor(3900);
        assertFalse(first.isFinishing());
        idleFor(100);
        assertTrue(first.isFinishing());
        // No message selection is seeded when the screen closes this way.
        assertFalse(prefs().contains(str(R.string.selected_msgs)));
    }

    @Test
    public void fromApi30DeniedStoragePermissionsDoNotCloseTheScreen() {
        QuickSmsNoteActivity first = Robolectric.buildActivity(QuickSmsNoteActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
        List<String> names = Arrays.asList(asked.requestedPermissions);
        int[] results = new int[names.size()];
        // Only the two storage permissions are denied; every other entry stays 0,
        // PERMISSION_GRANTED.
        results[names.indexOf(Manifest.permission.READ_EXTERNAL_STORAGE)] = PackageManager.PERMISSION_DENIED;
        results[names.indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)] = PackageManager.PERMISSION_DENIED;

        first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);

        // The first-start setup still runs: the default selection is stored and the screen
        // restarts itself.
        assertEquals("0 2 3 7 8 12 14 15", prefs().getString(str(R.string.selected_msgs), ""));
        assertEquals(QuickSmsNoteActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
