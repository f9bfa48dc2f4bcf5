package com.belledor.textxposed.define;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belledor.textxposed.R;
import com.belledor.textxposed.ServiceClip;
import com.belledor.textxposed.core.helper.PreferenceReceiver;
import com.belledor.textxposed.search.Browser;
import com.belledor.textxposed.util.Util;

public class EnhancedSelection extends AppCompatActivity {
	String text;
	Context context;
	PreferenceReceiver.SharedPreferences pref;
	TextView textView;
	EditText editText;
	/**
	 * These are arbitrary but distinct menu item ids; onActionItemClicked switches on them, so
	 * they must stay unique.
	 */
	private static final int ID_DEFINE = 2375;
	private static final int ID_SPEAK = 2376;
	private static final int ID_SEARCH = 2377;
	private static final int ID_COPY = 2384;

	ActionMode.Callback callback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Clearing first removes the default selection items, so only the actions added here
			// are shown.
			menu.clear();
			menu.add(0, ID_DEFINE, 0, R.string.define);
			menu.findItem(ID_DEFINE).setIcon(R.drawable.ic_action_define)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, ID_SPEAK, 0, R.string.speak);
			menu.findItem(ID_SPEAK).setIcon(R.drawable.ic_action_speak)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, ID_SEARCH, 0, R.string.search);
			menu.findItem(ID_SEARCH).setIcon(R.drawable.ic_action_search)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// The copy entry is added only on API 23 and above, while the copy button is
				// always available.
				menu.add(0, ID_COPY, 0, R.string.copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case ID_DEFINE: {
					Intent definition = new Intent();
					// editText being GONE means the read-only TextView is showing, so the
					// selection is taken from that view.
					definition.setClassName("com.belledor.textxposed", DispPopup.class.getName());
					// Get selected text
					definition.putExtra("word", editText.getVisibility() == EditText.GONE ?
							Util.selectedText(textView) : Util.selectedText(editText));
					definition.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(definition);
					break;
				}
				case ID_SPEAK: {
					Intent speak = new Intent();
					speak.setClassName("com.belledor.textxposed", SpeakerService.class.getName());
					// The selected word goes to a service rather than an activity, so no task
					// flags are set here.
					speak.putExtra("word", editText.getVisibility() == EditText.GONE ?
							Util.selectedText(textView) : Util.selectedText(editText));
					context.startService(speak);
					break;
				}
				case ID_SEARCH: {
					Intent search = new Intent();
					search.setClassName("com.belledor.textxposed", Browser.class.getName());
					// Get selected text
					search.putExtra("word", editText.getVisibility() == EditText.GONE ?
							Util.selectedText(textView) : Util.selectedText(editText));
					search.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(search);
					break;
				}
				case ID_COPY: copy();
					break;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_bottom_in, 0);
		Intent receivedIntent = getIntent();
		
		// Handle received text
		String capturedText = null;
		if (receivedIntent.getStringExtra("text") != null){
			capturedText = receivedIntent.getStringExtra("text");
		} else if (receivedIntent.getAction() != null) {
			if (receivedIntent.getAction().equals(Intent.ACTION_SEND)
					&& receivedIntent.getType() != null
					&& receivedIntent.getType().startsWith("text/")) {
				if (receivedIntent.getStringExtra(Intent.EXTRA_TEXT) != null) {
					capturedText = receivedIntent.getStringExtra(Intent.EXTRA_TEXT);
				}
			} else if (receivedIntent.getAction().equals(Intent.ACTION_PROCESS_TEXT)
					&& receivedIntent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
					!= null) {
				capturedText = receivedIntent
						.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT).toString();
			}
		} else {
			Toast.makeText(this, R.string.process_failure, Toast.LENGTH_SHORT).show();
		}

		text = capturedText;

		// context must be set before pref and before the selection callback can run, because both
		// use it.
		context = this;
		pref = PreferenceReceiver.getSharedPreferences(context,
				"com.belledor.textxposed.MacroPrefProvider");
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.background_light);
		getWindow().setGravity(Gravity.BOTTOM);
		setContentView(R.layout.activity_enhanced_selection);
		
		// Adjust dialog size
		LinearLayout dialogLayout = (LinearLayout)findViewById(R.id.layout);
		ViewGroup.LayoutParams params = dialogLayout.getLayoutParams();
		params.height = DictAide.height(context, 250, 300);
		params.width = DictAide.width(context, 400, 400);
		dialogLayout.setLayoutParams(params);
		
		final ImageView edit = (ImageView) findViewById(R.id.edit);
		
		// Toggle between text view and editor
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is copied across on each toggle, so edits made in the EditText reach
				// the TextView when leaving edit mode, and the keyboard is hidden then.
				if (editText.getVisibility() == EditText.GONE) {
					editText.setText(textView.getText().toString(), TextView.BufferType.EDITABLE);
					editText.setVisibility(EditText.VISIBLE);
					textView.setVisibility(TextView.GONE);
				} else {
					textView.setText(editText.getText().toString());
					textView.setVisibility(TextView.VISIBLE);
					editText.setVisibility(EditText.GONE);
					((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
			}
		});
		
		// Unified copy button
		ImageView copyBtn = (ImageView) findViewById(R.id.copy);
		copyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copy();
			}
		});

		// Find tool to replace specific words
		final ImageView find = (ImageView) findViewById(R.id.find);
		final LinearLayout findHolder = (LinearLayout) findViewById(R.id.find_holder);
		final EditText findEdit = (EditText) findViewById(R.id.find_edit);
		final EditText replaceEdit = (EditText) findViewById(R.id.replace_edit);
		final ImageView done = (ImageView) findViewById(R.id.done);
		find.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The find panel is toggled, and focus moves to the find field even when the panel
				// has just been hidden.
				findHolder.setVisibility(findHolder.getVisibility() == LinearLayout.GONE
						? LinearLayout.VISIBLE : LinearLayout.GONE);
				findEdit.requestFocus();
			}
		});

		// Replace words
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String string;
				if (editText.getVisibility() == EditText.VISIBLE) {
					string = editText.getText().toString();
				} else {
					string = textView.getText().toString();
				}
				// String.replace swaps every literal occurrence, not just the first. An empty find
				// string inserts the replacement between every character, so "ab" with "-" becomes
				// "-a-b-".
				string = string.replace(findEdit.getText().toString(),
						replaceEdit.getText().toString());
				if (editText.getVisibility() == EditText.VISIBLE) {
					editText.setText(string);
				} else {
					textView.setText(string);
				}
			}
		});
		
		ImageView close = (ImageView) findViewById(R.id.close);
		// Clear focus or close if close button is clicked
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the TextView's selection is checked. With a selection, focus is cleared
				// first and the activity finishes after 500 ms; otherwise it finishes at once.
				if (textView.hasSelection()) {
					textView.clearFocus();
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
							overridePendingTransition(0, R.anim.slide_bottom);
						}
					}, 500);
				} else {
					finish();
					overridePendingTransition(0, R.anim.slide_bottom);
				}
			}
		});
		
		// The click listeners above read textView and editText only when clicked, so assigning
		// these fields after the listeners are set is enough.
		textView = (TextView)findViewById(R.id.display);
		textView.setLineSpacing(0, (float) 1.2);
		textView.setText(text);
		// Both views share one callback, which picks its source by checking whether editText is
		// visible.
		textView.setCustomSelectionActionModeCallback(callback);
		editText = (EditText)findViewById(R.id.display_edit);
		editText.setLineSpacing(0, (float) 1.2);
		editText.setCustomSelectionActionModeCallback(callback);
	}

	private void copy() {
		// With "running_clip" set, ServiceClip is started with STOP_ENHANCED before the clip is set
		// and with START_ENHANCED after it.
		if (pref.getBoolean("running_clip", false)) {
			// Notify the clipboard service before and after copying
			startService(new Intent(context, ServiceClip.class)
					.putExtra("action", ServiceClip.STOP_ENHANCED));
			String string;
			// The source view is chosen by the TextView's visibility here, while the menu actions
			// check the EditText's visibility; only one is visible at a time, so both tests pick
			// the same view.
			if (textView.getVisibility() == TextView.VISIBLE) {
				string = Util.selectedText(textView);
			} else {
				string = Util.selectedText(editText);
			}
			ClipboardManager clipboardManager =
					(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			ClipData clipData = ClipData.newPlainText("TA", string);
			clipboardManager.setPrimaryClip(clipData);
			startService(new Intent(context, ServiceClip.class)
					.putExtra("action", ServiceClip.START_ENHANCED));
		} else {
			String string;
			if (textView.getVisibility() == TextView.VISIBLE) {
				string = Util.selectedText(textView);
			} else {
				string = Util.selectedText(editText);
			}
			ClipboardManager clipboardManager =
					(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			ClipData clipData = ClipData.newPlainText("TA", string);
			clipboardManager.setPrimaryClip(clipData);
		}
		// Any copy, from the button or the menu, closes the activity after the toast.
		Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
		finish();
		overridePendingTransition(0, R.anim.slide_bottom);
	}

	// Back closes the dialog with the slide-out animation
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void finish() {
		// Every finish call, including the one from the back key, gets the slide-out animation
		// here.
		super.finish();
		overridePendingTransition(0, R.anim.slide_bottom);
	}
}
