/*
 * Drives the choose-a-recipient flow from the main screen through the contacts list and back,
 * seeding the contacts with PhoneContacts.install before each run. openContacts fills the shared
 * main and opened fields, so it must run before returnToMain or shownRecipient. returnToMain hands
 * the list's result code and intent to the main screen under the original request, so the main
 * screen can show and save the chosen name and number. The last test checks ContactLookup matching
 * numbers that are written in different formats.
 */
package gmin.app.quicksmsnote.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static gmin.app.quicksmsnote.free.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecipientTest {

    /**
     * Bob's two rows share contact id 2, so they are one contact with two numbers.
     */
    static final Object[] ANN = {1, "Ann", "5551234567", Phone.TYPE_MOBILE};
    static final Object[] BOB_MOBILE = {2, "Bob", "5550001111", Phone.TYPE_MOBILE};
    static final Object[] BOB_HOME = {2, "Bob", "5550002222", Phone.TYPE_HOME};

    QuickSmsNoteActivity main;
    /**
     * Its intent both builds the list activity and, in returnToMain, identifies which request the
     * result answers.
     */
    ShadowActivity.IntentForResult opened;

    /** From the main screen's options, the recipient button opens the contacts list; it loads. */
    ContactsActivity openContacts() throws Exception {
        main = MainScreenTest.start();
        MainScreenTest.choose(MainScreenTest.openOptions(main), R.id.rcpt_btn);
        opened = shadowOf(main).getNextStartedActivityForResult();
        ContactsActivity list = Robolectric.buildActivity(ContactsActivity.class, opened.intent).setup().get();
        // The condition gives null while the progress layout is showing and true once it is GONE.
        await(() -> list.findViewById(R.id.running_circle_progress_rl).getVisibility() == View.GONE ? true : null);
        return list;
    }

    static LinearLayout row(Activity list, int i) {
        // Each table child is one phone row. Child 1 is the name button; child 0 opens the audio
        // editor, as the spoken-name test shows.
        return (LinearLayout) ((TableLayout) list.findViewById(R.id.contacts_tbl)).getChildAt(i);
    }

    static List<String> names(Activity list) {
        List<String> names = new ArrayList<>();
        TableLayout table = list.findViewById(R.id.contacts_tbl);
        for (int i = 0; i < table.getChildCount(); i++)
            names.add(((Button) row(list, i).getChildAt(1)).getText().toString());
        return names;
    }

    void returnToMain(Activity list) {
        // Without this, the main screen never gets the list's result and never updates the
        // recipient.
        shadowOf(main).receiveResult(opened.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    String shownRecipient() {
        // Name and number joined by a space, e.g. "Ann 5551234567".
        return ((TextView) main.findViewById(R.id.recipient_name)).getText() + " "
                + ((TextView) main.findViewById(R.id.recipient_number)).getText();
    }

    @Test
    public void aContactWithOneNumberBecomesTheRecipient() throws Exception {
        PhoneContacts.install(ANN, BOB_MOBILE, BOB_HOME);
        ContactsActivity list = openContacts();
        assertEquals(Arrays.asList("Ann", "Bob", "Bob"), names(list));

        // Ann has a single number, so one tap picks it and finishes the list with no dialog.
        row(list, 0).getChildAt(1).performClick();

        assertTrue(list.isFinishing());
        returnToMain(list);
        assertEquals("Ann 5551234567", shownRecipient());
        // The choice is also persisted under "name" and "phoneNumber".
        assertEquals("Ann", prefs().getString("name", ""));
        assertEquals("5551234567", prefs().getString("phoneNumber", ""));
    }

    @Test
    public void aContactWithSeveralNumbersOffersThemWithTheirTypes() throws Exception {
        PhoneContacts.install(ANN, BOB_MOBILE, BOB_HOME);
        ContactsActivity list = openContacts();

        // Row 2 is Bob's second row; tapping it lists both of contact 2's numbers.
        row(list, 2).getChildAt(1).performClick();

        Dialog picker = ShadowDialog.getLatestDialog();
        LinearLayout numbers = picker.findViewById(R.id.dlg_tns_ll);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < numbers.getChildCount(); i++)
            offered.add(((Button) numbers.getChildAt(i)).getText().toString());
        // Each button reads "number - type", with the home number first.
        assertEquals(Arrays.asList("5550002222 - Home", "5550001111 - Mobile"), offered);
        // Picks the first button, the home number, so the recipient becomes "Bob 5550002222".
        numbers.getChildAt(0).performClick();
        idle();
        returnToMain(list);
        assertEquals("Bob 5550002222", shownRecipient());
    }

    @Test
    public void twoContactsWithTheSameNameEachGiveTheirOwnNumber() throws Exception {
        // A second contact, id 3, with the same display name but a different number.
        PhoneContacts.install(ANN, new Object[]{3, "Ann", "5557654321", Phone.TYPE_MOBILE});
        ContactsActivity list = openContacts();
        List<String> picked = new ArrayList<>();

        for (int i = 0; i < 2; i++) {
            row(list, i).getChildAt(1).performClick();
            // The result intent is read after each tap, so each entry is the number that row
            // returned.
            picked.add(shadowOf(list).getResultIntent().getStringExtra(str(R.string.contact_number_dataname)));
        }

        // Compared as sets because the order of the two same-named rows is not asserted. The sets
        // still differ if both taps gave the same number.
        assertEquals(new HashSet<>(Arrays.asList("5551234567", "5557654321")), new HashSet<>(picked));
    }

    @Test
    public void cancelReturnsNothingAndTheSavedRecipientStays() throws Exception {
        PhoneContacts.install(ANN);
        // A recipient is saved first, so the test can check that cancelling leaves it untouched.
        prefs().edit().putString("name", "Bob").putString("phoneNumber", "5550001111").commit();
        ContactsActivity list = openContacts();

        list.findViewById(R.id.cancel_btn).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        returnToMain(list);
        assertEquals("Bob 5550001111", shownRecipient());
        assertEquals("5550001111", prefs().getString("phoneNumber", ""));
    }

    @Test
    public void withNoContactsTheListIsEmpty() throws Exception {
        // With no rows, the provider's table stays empty.
        PhoneContacts.install();
        assertTrue(names(openContacts()).isEmpty());
    }

    @Test
    public void aContactsSpokenNameIsSavedAndCarriedIntoTheEditor() throws Exception {
        PhoneContacts.install(ANN);
        ContactsActivity list = openContacts();

        // Child 0 starts the editor for a result instead of choosing the contact.
        row(list, 0).getChildAt(0).performClick();
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity editor = Robolectric.buildActivity(CreateEditPlayableItemActivity.class, edit).setup().get();
        assertEquals(str(R.string.text_Contact), ((TextView) editor.findViewById(R.id.header_tv)).getText().toString());
        // The message field is disabled when the editor is opened for a contact.
        assertFalse(editor.findViewById(R.id.msg_text_edit).isEnabled());
        ((EditText) editor.findViewById(R.id.fname_edit)).setText("ann.3gp");
        editor.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // A fresh main screen and list, so the path found below must come from saved state, not
        // from either earlier activity.
        list = openContacts();
        row(list, 0).getChildAt(0).performClick();
        edit = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("ann.3gp", edit.getStringExtra(str(R.string.audio_path_dataname)));
        // The editor request carries "md" as 2 on this second opening.
        assertEquals(2, edit.getIntExtra("md", -1));
    }

    @Test
    public void numbersWrittenDifferentlyMatchAndGiveNameOrStoredNumber() {
        PhoneContacts.install(ANN, BOB_MOBILE);

        // A third argument of 1 returns the matching contact's name and 2 returns its stored
        // number. Spaces, brackets, dashes and the +1 prefix still match the stored "5551234567".
        // An unknown number or a mode of 3 gives "".
        assertEquals("Ann", ContactLookup.findContactMatch(app(), "+1 555 123 4567", 1));
        assertEquals("5551234567", ContactLookup.findContactMatch(app(), "+1 (555) 123-4567", 2));
        assertEquals("", ContactLookup.findContactMatch(app(), "5559999999", 1));
        assertEquals("", ContactLookup.findContactMatch(app(), "5551234567", 3));
    }
}
