/*
 * Matches phone numbers against the device contacts through the ContactsContract phone table.
 * findContactMatch walks every entry from loadContacts, fetches that contact's numbers with
 * getContactNumbers and compares them by caller-ID minimum match. It returns either the contact
 * name or the stored number that matched. loadContactPhones separately builds SpokenMessage
 * entries for one contact, each with a number and its type label. Every method runs its own query
 * and closes its cursor, and a null cursor gives an empty result rather than an error.
 */
package gmin.app.quicksmsnote.free;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.HashMap;
import java.util.Map;

public class ContactLookup {
    /**
     * Find contact match.
     *
     * @param context  the context
     * @param phone    the phone
     * @param nGetType 1 回傳聯絡人姓名，2 回傳比對到的號碼
     * @return 找到的姓名或號碼，沒找到時為空白
     */
//只取號碼的末段比對是否相同(解決同一號碼不同的表示法比對)
public static String findContactMatch(Context context, String phone, int nGetType){

    // loadContacts reads the phone table, so a contact with two numbers appears twice and its
    // numbers are fetched and compared twice; a repeated match writes the same value again.
    HashMap<Integer, TaggedValue> contacts = loadContacts(context);
    String lookup = "";

    if(contacts == null) return lookup;
    for (Map.Entry<Integer, TaggedValue> entry : contacts.entrySet()) {
        //把每個聯絡人所有號碼轉出來比對，只要有一個號碼相同就行
        String[] phones = getContactNumbers(context, entry.getValue().code);
        for (String ph: phones){
            // Only the trailing digits, up to seven, are compared, so +44 20 7946 0000 and 020
            // 7946 0000 match because both end in 9460000.
            if(PhoneNumberUtils.toCallerIDMinMatch(ph).equals(PhoneNumberUtils.toCallerIDMinMatch(phone)) ) {
                // Type 1 gives the contact name, type 2 the number as stored in the contact; any
                // other type leaves the result "" even on a match.
                if(nGetType == 1){
                    lookup = entry.getValue().label;
                } else if(nGetType == 2){
                    lookup = ph;
                }

                // The break leaves only this contact's number loop, so the outer loop goes on and
                // a later matching contact overwrites the result; the last match in iteration
                // order wins, and no match returns "".
                break;
            }
        }

    }

    return lookup;
}

    /**
     * Keys are a running count 0, 1, 2… over rows sorted by display name; rows with a null name
     * are skipped without using up a key, so the keys stay contiguous. Each value is built from
     * the display name and contact id.
     */
    public static HashMap<Integer, TaggedValue> loadContacts(Context context){
        HashMap<Integer, TaggedValue> contacts = new HashMap<Integer, TaggedValue>();

        final String[] PROJECTION_PHONE = new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};


        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION_PHONE,
                null,
                null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

        int i = 0;
        if (cursor != null && cursor.moveToFirst()) {

            do {
                if (cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) != null) {
                    //transfer contact name and id
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    contacts.put(i, new TaggedValue(name, id));
                    i++;
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null){cursor.close();}


        return contacts;
    }

    /**
     * Returns every stored number of one contact, or a zero-length array when it has none, so
     * findContactMatch's inner loop simply does nothing. Example: rows "0912" and "0223" are
     * joined to "0912;0223" and split back into two elements.
     */
    public static String[] getContactNumbers(Context context, int id){

        String[] phones = new String[0];

        final String[] PROJECTION_PHONE = new String[] {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER};


        // The id is passed as a bound "?" argument rather than pasted into the selection text.
        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
        String[] selectionArgs = new String[] { id+"" };


        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION_PHONE,
                selection,
                selectionArgs,
                null);

        String strNumber = "";
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) != null) {
                    // A ';' goes only between numbers, never before the first one.
                    if (strNumber.isEmpty() != true){
                        strNumber += ";";
                    }
                    strNumber += cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null){
            cursor.close();
        }

        if (strNumber.isEmpty() != true){
            phones = strNumber.split(";");
        }

        return phones;
    }

    /**
     * Lists one contact's phone rows ordered by type and then number, keyed 0, 1, 2… in that
     * order; each entry gets the display name, the phone row id, a type label and the number.
     */
    public static HashMap<Integer, SpokenMessage> loadContactPhones(Context context, int contactID){
        HashMap<Integer, SpokenMessage> phones = new HashMap<Integer, SpokenMessage>();

        final String[] PROJECTION = new String[] {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE};
        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
        String[] selectionArgs = new String[] { contactID+"" };

        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION,
                selection,
                selectionArgs,
                ContactsContract.CommonDataKinds.Phone.TYPE + "," + ContactsContract.CommonDataKinds.Phone.NUMBER);
        if (cursor != null && cursor.moveToFirst()) {
            int i=0;
            do {

                int phoneType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                // Get the label (what the user chose - 'Mobile', 'Home', etc) to display as the phone type instead of the elusive "custom" type.
                CharSequence phoneTypeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), phoneType, "");
                String type = "";
                if (phoneTypeLabel.toString() != null && !phoneTypeLabel.toString().isEmpty()) {
                    type = phoneTypeLabel.toString().trim();
                }
                // Else check to see if it was a custom label specified by the user
                if (type.isEmpty()) {
                    // DATA3 is the column that holds the user's own label for a custom-typed
                    // number.
                    type = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA3));
                }

                phones.put(i, new SpokenMessage(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)),
                        cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)),
                        type,
                        cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                ));
                i++;
            } while (cursor.moveToNext());
        }
        if (cursor != null){cursor.close();}
        return phones;
    }

}
