/*
 * Robolectric tests drive the message list screen, the message editor, the recordings picker, the
 * theme button and the message store, checking both the screens and what lands in preferences and
 * files. The helpers chain together: showMessages starts the main screen if needed, clicks the
 * options' messages button, keeps the started intent in opened and builds the list from it.
 * newMessage keeps that list in the list field, clicks add, and editor() builds the editor from
 * the list's next started intent. back() hands the editor's result to the list, so tests that call
 * back(list, …) must first call newMessage to set that field.
 */
package gmin.app.quicksmsnote.free;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.speech.tts.TextToSpeech;
import android.view.ContextThemeWrapper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static gmin.app.quicksmsnote.free.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Null until a test or showMessages sets it; showMessages reuses an existing one, so a test
     * that started the main screen itself opens the list from that same activity.
     */
    QuickSmsNoteActivity main;
    /**
     * The main screen's request for the list, kept so a test can later deliver the list's result
     * back to the main screen under the same intent.
     */
    ShadowActivity.IntentForResult opened;
    /**
     * Set only by newMessage; tests that create a local variable with the same name hide this
     * field.
     */
    SetMessagesActivity list;

    /** From the main screen's options, the messages button opens the message list. */
    ActivityController<SetMessagesActivity> showMessages() throws Exception {
        // Lazily creates the main screen so later calls skip the startup.
        if (main == null)
            main = MainScreenTest.start();
        MainScreenTest.choose(MainScreenTest.openOptions(main), R.id.cfg_btn);
        // Takes the request the options click just started, so it must run right after the click.
        opened = shadowOf(main).getNextStartedActivityForResult();
        // Returns the controller rather than the activity so a test can recreate the list
        // afterwards.
        return Robolectric.buildActivity(SetMessagesActivity.class, opened.intent).setup();
    }

    /**
     * Same as showMessages when only the running list is needed.
     */
    SetMessagesActivity openMessages() throws Exception {
        return showMessages().get();
    }

    /** The list's add button opens the editor for a new message. */
    CreateEditPlayableItemActivity newMessage() throws Exception {
        // Stored in the field so back(list, …) can later deliver the editor's result to this same
        // list.
        list = openMessages();
        list.findViewById(R.id.add_btn).performClick();
        return editor(list);
    }

    /**
     * Each child of msgs_list_layout is one message row; row i is the i-th message shown.
     */
    static LinearLayout row(Activity list, int i) {
        return (LinearLayout) ((LinearLayout) list.findViewById(R.id.msgs_list_layout)).getChildAt(i);
    }

    /**
     * The row's first child is its tick box.
     */
    static CheckBox tick(Activity list, int i) {
        return (CheckBox) row(list, i).getChildAt(0);
    }

    /**
     * The row's second child is the message button carrying the text and id.
     */
    static MessageButton entry(Activity list, int i) {
        return (MessageButton) row(list, i).getChildAt(1);
    }

    static File appDir() {
        // Reads the app's files folder from preferences; an unset key gives an empty path.
        return new File(prefs().getString(str(R.string.cfgName_appFilesDir), ""));
    }

    static File recordings() {
        // The recordings subfolder inside the app folder, where recorded and spoken files go.
        return new File(appDir(), str(R.string.msgRecordingsSubDir_name));
    }

    /** Opens the editor the list's intent names, as the platform would. */
    static CreateEditPlayableItemActivity editor(Activity from) {
        // Consumes the request the list just started, so each editor() call pairs with one click.
        Intent edit = shadowOf(from).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(CreateEditPlayableItemActivity.class, edit).setup().get();
    }

    /** The editor closes and its result goes back to the list. */
    static void back(Activity list, Activity editor) {
        // Passes the editor's own starting intent as the request so the list matches the result to
        // the request it made.
        shadowOf(list).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    static void type(Activity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
    }

    static String alert() {
        // Reads only the most recent dialog, so a test that opens several dialogs resets
        // ShadowDialog between them.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_text1)).getText().toString();
    }

    static String text(Activity a, int view) {
        return ((TextView) a.findViewById(view)).getText().toString();
    }

    static LinearLayout playRec(Activity editor) {
        return editor.findViewById(R.id.playRec_ll);
    }

    /**
     * Adding the message before opening the list makes it the 17th row, after the 16 built-in
     * messages.
     */
    @Test
    public void tickedMessagesAreSavedAndTheMainScreenRestartsWithThem() throws Exception {
        main = MainScreenTest.start();
        new MessageStore(app(), 1).addMessage(-1, "Back at five", "five");
        SetMessagesActivity list = openMessages();
        for (int i = 0; i < 16; i++)
            assertEquals(message(i), entry(list, i).getText().toString());
        assertEquals("Back at five", entry(list, 16).getText().toString());
        // These eight rows are the default selection, the same one kept in the blank-selection
        // test.
        for (int i : new int[]{0, 2, 3, 7, 8, 12, 14, 15})
            assertTrue(tick(list, i).isChecked());

        for (int i : new int[]{2, 7, 8, 12, 14, 15})
            tick(list, i).setChecked(false);
        // Leaves rows 0 and 3 plus the custom row ticked; the custom row is saved by its id 17,
        // giving "0 3 17".
        tick(list, 16).setChecked(true);
        list.findViewById(R.id.ok_btn).performClick();

        assertEquals("0 3 17", prefs().getString(str(R.string.selected_msgs), ""));
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Hands the list's result to the main screen the way the platform would after the list
        // closes.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        // Lets the main screen's delayed finish and restart run.
        idleFor(300);
        assertTrue(main.isFinishing());
        Activity restarted = Robolectric.buildActivity(QuickSmsNoteActivity.class, nextStartedActivity()).setup().get();
        Button big = MainScreenTest.bigButton(restarted);
        restarted.findViewById(R.id.speaker_btn).performClick();
        // With the speaker on, each press shows the next selected message in the order 3, the
        // custom one, 0.
        for (String shown : new String[]{message(3), "Back at five", message(0)}) {
            press(big, 1, 100);
            assertEquals(shown, big.getText().toString());
        }
    }

    /**
     * With all 16 rows unticked, OK only shows the notice; the list stays open and the stored
     * selection is unchanged.
     */
    @Test
    public void okWithNothingTickedShowsTheNoticeAndKeepsTheSelection() throws Exception {
        SetMessagesActivity list = openMessages();
        for (int i = 0; i < 16; i++)
            tick(list, i).setChecked(false);

        list.findViewById(R.id.ok_btn).performClick();

        assertEquals(str(R.string.no_messages_selected), alert());
        assertFalse(list.isFinishing());
        assertEquals("0 2 3 7 8 12 14 15", prefs().getString(str(R.string.selected_msgs), ""));
    }

    /**
     * Row 1 is ticked and row 2 unticked against the defaults, so after recreation rows 0, 1 and 3
     * are ticked and rows 2 and 4 are not.
     */
    @Test
    public void eachRowKeepsItsOwnTickWhenTheListIsRecreated() throws Exception {
        ActivityController<SetMessagesActivity> shown = showMessages();
        tick(shown.get(), 1).setChecked(true);
        tick(shown.get(), 2).setChecked(false);

        // Recreating goes through the full teardown and rebuild, so the ticks must survive it, not
        // just stay on the old views.
        SetMessagesActivity again = shown.recreate().get();

        for (int i = 0; i < 5; i++)
            assertEquals("row " + i, i == 0 || i == 1 || i == 3, tick(again, i).isChecked());
    }

    @Test
    public void aMessageIsAddedEditedAndDeleted() throws Exception {
        CreateEditPlayableItemActivity edit = newMessage();
        type(edit, R.id.msg_text_edit, "Back at five");
        type(edit, R.id.fname_edit, "five");
        edit.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Saving writes both the data file and a readable backup file.
        assertTrue(new File(appDir(), str(R.string.customMsgs_data_fileName)).isFile());
        assertTrue(Files.readString(new File(appDir(), str(R.string.customMsgs_rawBcp_fileName)).toPath()).contains("five  Back at five"));
        back(list, edit);
        assertEquals("Back at five", entry(list, 16).getText().toString());
        assertEquals(17, (int) entry(list, 16).getMessageId());

        entry(list, 16).performClick();
        edit = editor(list);
        assertEquals("Back at five", text(edit, R.id.msg_text_edit));
        assertEquals("five", text(edit, R.id.fname_edit));
        type(edit, R.id.msg_text_edit, "Back at six");
        edit.findViewById(R.id.ok_btn).performClick();
        back(list, edit);
        assertEquals("Back at six", entry(list, 16).getText().toString());
        assertEquals(17, (int) entry(list, 16).getMessageId());

        entry(list, 16).performClick();
        edit = editor(list);
        edit.findViewById(R.id.delete_btn).performClick();
        // Delete asks for confirmation first; only the dialog's OK deletes.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        // The deletion and the editor's result finish only after queued work runs.
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        back(list, edit);
        assertEquals(16, ((LinearLayout) list.findViewById(R.id.msgs_list_layout)).getChildCount());
    }

    @Test
    public void blankTextShowsTheNoticeAndStoresNothing() throws Exception {
        CreateEditPlayableItemActivity edit = newMessage();
        type(edit, R.id.msg_text_edit, "   ");
        type(edit, R.id.fname_edit, "five");

        edit.findViewById(R.id.ok_btn).performClick();

        assertEquals(str(R.string.set_values_error_msg), alert());
        assertFalse(edit.isFinishing());
        assertTrue(new MessageStore(app(), 1).getMessages().isEmpty());
    }

    @Test
    public void theEditorRecordsToANamedFileAndPlaysIt() throws Exception {
        // Collects every source played, so the last entry is the file the play button chose.
        List<DataSource> played = recordPlayback();
        CreateEditPlayableItemActivity edit = newMessage();
        type(edit, R.id.fname_edit, "note");
        // Children of playRec are record (0), play (1) and speak (2).
        CreateEditPlayableItemActivity.RecordButton record = (CreateEditPlayableItemActivity.RecordButton) playRec(edit).getChildAt(0);

        record.performClick();
        idle();

        // The recorder is read straight from the editor's field to check its output path and
        // state.
        MediaRecorder recorder = ReflectionHelpers.getField(edit, "recorder");
        String path = new File(recordings(), "note.3gp").getPath();
        assertEquals(path, shadowOf(recorder).getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // Recording rewrites the name field to include the extension.
        assertEquals("note.3gp", text(edit, R.id.fname_edit));
        assertEquals(R.drawable.rec_b, shadowOf(record.getDrawable()).getCreatedFromResId());
        record.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals(R.drawable.rec_r, shadowOf(record.getDrawable()).getCreatedFromResId());

        playRec(edit).getChildAt(1).performClick();
        assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));
    }

    @Test
    public void withNoFileNameRecordAndPlayShowTheNotice() throws Exception {
        CreateEditPlayableItemActivity edit = newMessage();

        for (int button = 0; button < 2; button++) {
            // Clears earlier dialogs so alert() reads the one this click opened.
            ShadowDialog.reset();
            playRec(edit).getChildAt(button).performClick();
            assertEquals(str(R.string.set_values_error_msg), alert());
        }
    }

    @Test
    public void speakWritesTheTextToAWavFileAndPlaysItWhenDone() throws Exception {
        prefs().edit().putBoolean(str(R.string.tts_enabled_dataname), true).commit();
        CreateEditPlayableItemActivity edit = newMessage();
        ShadowActivity.IntentForResult check = shadowOf(edit).getNextStartedActivityForResult();
        // The editor starts the voice data check as soon as it opens.
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        // Answering with a pass is what enables speaking.
        shadowOf(edit).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        type(edit, R.id.msg_text_edit, "Back at five");
        type(edit, R.id.fname_edit, "five");

        playRec(edit).getChildAt(2).performClick();

        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        File wav = new File(recordings(), "five.wav");
        assertEquals("Back at five", tts.getLastSynthesizeToFileText());
        assertEquals(wav, tts.getLastSynthesizeToFile());
        // Like recording, speaking rewrites the name field to include the extension.
        assertEquals("five.wav", text(edit, R.id.fname_edit));
        // Simulates the engine finishing the utterance; playback starts only after this callback
        // and the queued work.
        tts.getUtteranceProgressListener().onDone("Back at five");
        idle();
        MediaPlayer player = ReflectionHelpers.getField(edit, "player");
        assertEquals(DataSource.toDataSource(wav.getPath()), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void speakBeforeTheVoiceDataCheckAnswersDoesNothing() throws Exception {
        prefs().edit().putBoolean(str(R.string.tts_enabled_dataname), true).commit();
        CreateEditPlayableItemActivity edit = newMessage();
        type(edit, R.id.msg_text_edit, "Back at five");
        type(edit, R.id.fname_edit, "five");

        playRec(edit).getChildAt(2).performClick();

        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void withTextToSpeechOffTheSpeakButtonIsDisabled() throws Exception {
        assertFalse(playRec(newMessage()).getChildAt(2).isEnabled());
    }

    @Test
    public void typedTextStaysWhenTheEditorIsLeftAndReturnedTo() throws Exception {
        CreateEditPlayableItemActivity edit = newMessage();
        type(edit, R.id.msg_text_edit, "Running late");
        Instrumentation platform = InstrumentationRegistry.getInstrumentation();

        platform.callActivityOnPause(edit);
        platform.callActivityOnStop(edit);
        platform.callActivityOnRestart(edit);
        platform.callActivityOnStart(edit);
        platform.callActivityOnResume(edit);

        assertEquals("Running late", text(edit, R.id.msg_text_edit));
    }

    @Test
    public void thePickButtonListsTheRecordingsAndThePickedNameLandsInTheEditor() throws Exception {
        CreateEditPlayableItemActivity edit = newMessage();
        // The created file is the only entry in the folder, so it becomes the picker's only row.
        assertTrue(new File(recordings(), "hello.3gp").createNewFile());
        type(edit, R.id.msg_text_edit, "Running late");

        edit.findViewById(R.id.pick_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        // the picker covers the editor, which starts again when it closes
        Instrumentation platform = InstrumentationRegistry.getInstrumentation();
        platform.callActivityOnPause(edit);
        platform.callActivityOnStop(edit);
        // The picker learns its start folder from the "sd" extra.
        assertEquals(recordings().getPath(), pick.intent.getStringExtra("sd"));
        FileManagerActivity files = Robolectric.buildActivity(FileManagerActivity.class, pick.intent).setup().get();
        ListView rows = files.getListView();
        assertEquals(1, rows.getCount());
        assertEquals("hello.3gp", rows.getItemAtPosition(0));
        shadowOf(rows).performItemClick(0);

        assertTrue(files.isFinishing());
        platform.callActivityOnRestart(edit);
        platform.callActivityOnStart(edit);
        // The result arrives between start and resume, in the platform's order, so the editor must
        // not overwrite the picked name when it resumes.
        shadowOf(edit).receiveResult(pick.intent, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        platform.callActivityOnResume(edit);
        assertEquals("Running late", text(edit, R.id.msg_text_edit));
        assertEquals("hello.3gp", text(edit, R.id.fname_edit));
        edit.findViewById(R.id.ok_btn).performClick();
        assertTrue(Files.readString(new File(appDir(), str(R.string.customMsgs_rawBcp_fileName)).toPath()).contains("hello.3gp  Running late"));
    }

    @Test
    public void aFolderThatCannotBeListedShowsNoRows() throws Exception {
        newMessage();
        File old = new File(recordings(), "old");
        assertTrue(old.mkdir());
        Intent pick = new Intent().putExtra("sd", recordings().getPath()).putExtra("md", FileManagerActivity.MODE_PICK_FILE);
        FileManagerActivity files = Robolectric.buildActivity(FileManagerActivity.class, pick).setup().get();
        // Row 0 is the subfolder; entering it gives rows beginning with "/" and "../".
        shadowOf(files.getListView()).performItemClick(0);
        assertEquals(Arrays.asList("/", "../"), Arrays.asList(files.getListView().getItemAtPosition(0), files.getListView().getItemAtPosition(1)));

        // the folders go while the picker is open; "/" leads back to the start folder
        assertTrue(old.delete() && recordings().delete());
        shadowOf(files.getListView()).performItemClick(0);

        // The start folder no longer exists, so listing it yields no rows rather than an error.
        assertEquals(0, files.getListView().getCount());
    }

    @Test
    public void theThemeButtonCyclesTheThemesAndRestartsInEach() throws Exception {
        Activity list = openMessages();
        int[] names = {R.string.text_uiTheme6_name, R.string.text_uiTheme0_name, R.string.text_uiTheme1_name,
                R.string.text_uiTheme2_name, R.string.text_uiTheme3_name, R.string.text_uiTheme4_name};
        int[] themes = {R.style.Theme_CUSTOM_LIGHT_BLUE3, R.style.Theme_CUSTOM_BLACK, R.style.Theme_CUSTOM_DARK_BLUE,
                R.style.Theme_CUSTOM_DARK_GREEN, R.style.Theme_CUSTOM_DARK_PURPLE, R.style.Theme_CUSTOM_LIGHT_BLUE};
        assertEquals(str(R.string.text_uiTheme4_name), text(list, R.id.uiThemeSel_btn));

        for (int i = 0; i < names.length; i++) {
            list.findViewById(R.id.uiThemeSel_btn).performClick();
            // Lets the delayed finish and restart run before checking.
            idleFor(300);
            assertTrue(list.isFinishing());
            // Builds the restarted list from the intent the old one started, the way the platform
            // would.
            list = Robolectric.buildActivity(SetMessagesActivity.class, nextStartedActivity()).setup().get();
            assertEquals(str(names[i]), text(list, R.id.uiThemeSel_btn));
            assertEquals(themes[i], ((ContextThemeWrapper) list).getThemeResId());
        }
    }

    // rules of MessageStore
    @Test
    public void newMessagesGetIdsAboveTheBuiltInOnesAndExistingIdsAreReplaced() throws Exception {
        // The main screen is started first so the store has the app's files folder set up.
        MainScreenTest.start();
        MessageStore store = new MessageStore(app(), 1);
        // Passing -1 asks for a new id. The first two get 17 and 18, an explicit 30 is kept, the
        // next new id is 31 (one above the highest), and passing 18 again replaces that entry.
        store.addMessage(-1, "First", "a");
        store.addMessage(-1, "Second", "b");
        store.addMessage(30, "Thirtieth", "c");
        store.addMessage(-1, "Next", "d");
        store.addMessage(18, "Second again", "e");

        HashMap<Integer, String[]> reloaded = new MessageStore(app(), 1).getMessages();
        assertEquals(Arrays.asList(17, 18, 30, 31), reloaded.keySet().stream().sorted().toList());
        // Index 1 of each stored value holds the message text.
        assertEquals("Second again", reloaded.get(18)[1]);
        assertEquals("e", new MessageStore(app(), 1).getFileName(18));
        // An unknown id gives an empty file name, not an error.
        assertEquals("", new MessageStore(app(), 1).getFileName(99));
    }

    @Test
    public void spokenNamesAreKeptPerContactFromZero() throws Exception {
        MainScreenTest.start();
        MessageStore store = new MessageStore(app(), 2);
        store.addSpokenMessage(-1, "Ann", null, "ann.3gp");
        store.addSpokenMessage(4, "Bob", null, "bob.3gp");
        store.addSpokenMessage(-1, "Cy", null, "cy.3gp");

        MessageStore reloaded = new MessageStore(app(), 2);
        assertEquals(Arrays.asList(0, 4, 5), reloaded.getMessages().keySet().stream().sorted().toList());
        assertEquals("bob.3gp", reloaded.getFileName(4));
    }
}
