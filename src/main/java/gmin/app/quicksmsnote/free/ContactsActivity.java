/*
 * Lets the user pick a contact and one of its phone numbers, and returns both to the caller in the
 * result intent under resource-string keys. Each onStart runs a background task that waits
 * briefly, loads contacts keyed by id, and sorts their labels. It then builds one table row per
 * name, holding an audio button and a name button. The audio button opens
 * CreateEditPlayableItemActivity for that contact. The name button looks up the contact's phones:
 * with a single number it finishes at once, and with several it shows a picker first. The cancel
 * button finishes with RESULT_CANCELED.
 */
package gmin.app.quicksmsnote.free;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class ContactsActivity extends Activity {
	/**
	 * Request code passed when starting the audio editing screen from a row's audio button.
	 */
	private final int requestCode = 1001;
	Activity activity = this;
	/**
	 * Created in onStart with argument 2. It is used to look up a stored file name for each
	 * contact id.
	 */
	MessageStore audioStore = null;
	int mode = 1;
	private AdView adView;
	private String[] contactNames;
	/**
	 * Filled by loadContactNames on the background thread. Each value's label is the displayed
	 * name, and its code is what the phone lookup receives.
	 */
	private HashMap<Integer, TaggedValue> contactsById;
	private Handler handler;

	/**
	 * contactId must be a key present in contactsById, because the label is read from its entry.
	 */
	private void finishWithResult(int contactId, String phone) {
		Intent contactInfo = new Intent();
		contactInfo.putExtra(getResources().getString(R.string.contact_name_dataname), contactsById.get(contactId).label);
		contactInfo.putExtra(getResources().getString(R.string.contact_number_dataname), phone);
		setResult(Activity.RESULT_OK, contactInfo);
		finish();
	}

	/**
	 * Replaces contactsById as a side effect, so the id lookups in onPostExecute depend on it
	 * running first. The sort uses String order, which is case-sensitive: {5:"bob", 2:"Ann"} gives
	 * ["Ann", "bob"]. Duplicate labels are kept.
	 */
	private String[] loadContactNames() {
		contactsById = ContactLookup.loadContacts(this);
		String[] result = new String[contactsById.size()];
		int id = 0;
		for (Integer contactId : contactsById.keySet()) {
			result[id++] = contactsById.get(contactId).label;
		}
		Arrays.sort(result);
		return result;
	}

	private void loadContacts() {
		LoadContactsTask task = new LoadContactsTask();
		task.execute();
	}

	public boolean onContactClicked(View view, final Integer contactId) {

		// Rows that found no id (-1) are ignored, and so is any id not below the map's size.
		if (contactId.intValue() != -1 && contactId.intValue() < contactsById.size()) {
			HashMap<Integer, SpokenMessage> phoneNumbers = ContactLookup.loadContactPhones(activity, contactsById.get(contactId).code);
			// In the single-number case the number is read from the entry at key 0.
			Integer phone = 0;
			if (phoneNumbers != null && phoneNumbers.size() > 1) {
				// multiple numbers, show picker
				DialogHelper.showContactPicker(activity, phoneNumbers, "?", new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						if (msg.obj != null && msg.obj instanceof String) {
							finishWithResult(contactId.intValue(), (String) msg.obj);
						}
						return false;
					}
				});
			} else if (phoneNumbers != null && phoneNumbers.size() > 0)
			{
				// single number, exit activity
				finishWithResult(contactId.intValue(), phoneNumbers.get(phone).number);
			}
		}
		// Always returns false, and the row click listener ignores the value.
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied before the layout is set, so the views below inflate with the saved theme.
		ThemeHelper.applySavedTheme(activity);

		// Window features must be requested before setContentView, otherwise Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.contacts_listview);

		AdRequestBuilder adRequestBuilder = new AdRequestBuilder();
		adView = (AdView) findViewById(R.id.adView);
		// The ad view is paused, resumed and destroyed in step with the lifecycle methods below.
		adView.loadAd(adRequestBuilder.buildAdRequest(activity));

		handler = new Handler();

		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancelling returns no data intent.
				ContactsActivity.this.setResult(RESULT_CANCELED);
				ContactsActivity.this.finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (adView != null)
			adView.destroy();

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (adView != null)
			adView.pause();

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart runs every time the activity becomes visible, for example after the audio screen
		// closes, so the store is recreated and the table rebuilt each time.
		audioStore = new MessageStore(activity, 2);
		loadContacts();
	}

	private class LoadContactsTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// wait() needs the monitor of this task object. The loop runs for i from 0 through
				// 4, so five 150 ms waits delay the load by about 750 ms. Any exception is printed
				// and leaves contactNames as it was, which is null on the first run.
				synchronized (this) {
					for (int i = 0; i <= 4; i++) {
						wait(150);
					}
					// Written on the background thread and read in onPostExecute, which AsyncTask
					// runs afterwards on the UI thread.
					contactNames = loadContactNames();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			TableLayout contactsTable = (TableLayout) findViewById(R.id.contacts_tbl);
			// Clears earlier rows so that a reload does not duplicate them.
			contactsTable.removeAllViews();
			LinearLayout.LayoutParams audioBtnLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			// This params object is shared by every row's audio button, and rowLayoutParams by
			// every name button.
			audioBtnLayoutParams.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2;
			audioBtnLayoutParams.rightMargin = 0;
			audioBtnLayoutParams.topMargin = 0;
			audioBtnLayoutParams.bottomMargin = 0;
			audioBtnLayoutParams.gravity = Gravity.CENTER;

			LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			rowLayoutParams.topMargin = 0;
			rowLayoutParams.bottomMargin = 0;
			rowLayoutParams.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.listItem_marginLR);
			rowLayoutParams.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin);
			rowLayoutParams.gravity = Gravity.CENTER;

			// When the load failed, the spinner is hidden and the table stays empty.
			if (contactNames == null) {
				findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);

				return;
			}

			// Holds the ids already given to a row. For example, two contacts both labelled "Ann"
			// get two separate rows with different ids, in keySet order.
			HashSet<Integer> takenIds = new HashSet<Integer>();
			for (int i = 0; i < contactNames.length; i++) {
				// find the contact id and stored audio path for this sorted name
				String audioPath = null;
				// Stays -1, with audioPath null, when no unused id matches the name.
				Integer contactId = -1;
				// Linear scan per name, so n names cost n*n lookups. With duplicate labels, each
				// row gets the next id that no earlier row took.
				for (Integer tmpContactId : contactsById.keySet()) {
					if (contactNames[i].equals(contactsById.get(tmpContactId).label) && takenIds.add(tmpContactId)) {
						contactId = tmpContactId;
						audioPath = audioStore.getFileName(tmpContactId);
						break;
					}
				}

				// Final copies so that the click listeners created for this row capture this row's
				// values.
				final Integer fContactId = contactId;
				final String audioPath_fin = audioPath;
				final int ii = i;

				LinearLayout rowLinearLayout = new LinearLayout(activity);
				rowLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

				ImageView audioBtn = new ImageView(getApplicationContext());
				audioBtn.setContentDescription("audio_" + i);
				audioBtn.setClickable(true);
				audioBtn.setImageResource(R.drawable.speaker_ico_w);
				audioBtn.setBackgroundResource(R.drawable.td_row_selector);

				audioBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent(activity, CreateEditPlayableItemActivity.class);
						intent.setAction(Intent.ACTION_PICK);
						// Passes mode 2, the contact id, a null "ctn", the contact name as message
						// text and any stored audio path.
						intent.putExtra("md", 2);
						intent.putExtra("cmpi", fContactId);
						intent.putExtra("ctn", (String) null);
						intent.putExtra(getResources().getString(R.string.message_text_dataname), contactNames[ii]);
						intent.putExtra(getResources().getString(R.string.audio_path_dataname), audioPath_fin);
						startActivityForResult(intent, requestCode);
					}
				});

				rowLinearLayout.addView(audioBtn, audioBtnLayoutParams);

				Button nameButton = new Button(getApplicationContext());
				nameButton.setContentDescription("cn_" + i);
				ThemeHelper.setTextAppearanceCompat(getApplicationContext(), nameButton, R.style.list_item_style);
				nameButton.setTextColor(ThemeHelper.resolveThemeColor(activity, R.attr.textWhiteColor));
				nameButton.setSingleLine();
				nameButton.setMaxLines(1);
				nameButton.setEllipsize(TextUtils.TruncateAt.END);
				nameButton.setBackgroundResource(R.drawable.td_row_selector);
				nameButton.setPadding(ContactsActivity.this.activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), 0, 0, 0);
				nameButton.setGravity(Gravity.CENTER_VERTICAL);
				nameButton.setText(contactNames[i]);
				nameButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// May finish the activity, either directly or after the phone picker.
						onContactClicked(view, fContactId);
					}
				});
				rowLinearLayout.addView(nameButton, rowLayoutParams);

				// Inserting at index i keeps the rows in the sorted name order.
				contactsTable.addView(rowLinearLayout, i);

			}

			contactsTable.invalidate();

			// Hides the spinner shown in onPreExecute once all rows have been added.
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
	}

}
