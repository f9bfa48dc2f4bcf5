/*
 * Settings screen for text macros. It loads its widgets from an XML resource and wires each one in
 * an init method called from onCreate. Custom values go through the shared store from
 * PreferenceReceiver via one reused editor. The macro list and its parallel list of encryption
 * flags are rewritten by the password, user-dictionary and import flows, which must keep both
 * lists aligned by index. Import and export follow one chain: a format dialog, then the file
 * picker started for a result, then onActivityResult, then a background task, then a result
 * dialog, and after an import the process restarts.
 */
package com.belledor.textxposed.macro;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.UserDictionary;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belledor.textxposed.R;
import com.belledor.textxposed.core.data.RecyclerItem;
import com.belledor.textxposed.core.helper.MultiProcessSharedPreferences;
import com.belledor.textxposed.core.view.PreferenceCategoryCustom;
import com.belledor.textxposed.core.view.PreferenceSwitchCompat;
import com.belledor.textxposed.ui.picker.FilePicker;
import com.belledor.textxposed.util.Crypt;
import com.belledor.textxposed.util.GsonUtils;
import com.belledor.textxposed.util.MaterialDialog;
import com.belledor.textxposed.util.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.nononsenseapps.filepicker.Utils;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the macro preferences. The four format constants below also serve as activity request
 * codes, so the picker result tells import from export.
 */
public class SettingsFragment extends PreferenceFragment {

	/**
	 * All four values differ, so a request code alone names both the direction and the format.
	 * Example: choosing JSON in the export dialog starts the picker with request code 1, and
	 * onActivityResult routes code 1 to ExportTask.
	 */
	private static final int IMPORT_FORMAT_JSON = 3;
	private static final int IMPORT_FORMAT_AHK = 2;
	private static final int EXPORT_FORMAT_JSON = 1;
	private final static int EXPORT_FORMAT_AHK = 0;
	/**
	 * Log tag used by the import and export error paths.
	 */
	private static String TAG = SettingsFragment.class.getSimpleName();

	/**
	 * Holds the hosting Activity from getActivity(); the user-dictionary thread casts it back to
	 * Activity to post toasts on the UI thread.
	 */
	Context context;

	/**
	 * Cross-process store and a single editor shared by every listener in this fragment; each
	 * write path ends with apply().
	 */
	MultiProcessSharedPreferences pref;
	MultiProcessSharedPreferences.Editor prefEdit;

	/**
	 * Kept as fields so onPreferenceTreeClick can match the clicked preference by identity.
	 */
	private Preference prefImportMacros;
	private Preference prefExportMacros;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();

		PreferenceManager prefManager = getPreferenceManager();
		// Preferences inflated from XML read and write the file named here, in private mode, while
		// pref and prefEdit go through PreferenceReceiver's store.
		prefManager.setSharedPreferencesName("my_prefs_macro");
		prefManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

		pref = PreferenceReceiver.getSharedPreferences();
		// The editor is created once and reused; anything put into it is only published by a later
		// apply().
		prefEdit = pref.edit();

		// Must run before any findPreference call, otherwise the lookups below and in the init
		// methods return null.
		addPreferencesFromResource(R.xml.frag_settings_macro);

		prefImportMacros = findPreference("prefImportMacros");
		prefExportMacros = findPreference("prefExportMacros");

		initPrefEnableMacroSwitch();
		initPrefPassword();
		initPrefSwitchDependence();
		initPrefDisableXposed();
		initPrefDateFormat();
		initPrefDateSeparator();
		initPrefDynamicList();
		initPrefImportUserDicitionary();

		// When the location add-on package is not installed, the "location" entry stays visible
		// but is disabled, with a summary saying the add-on is missing.
		if (!Util.isPackageInstalled("com.belledor.textaidelocation", getActivity())) {
			final Preference preference = findPreference("location");
			preference.setEnabled(false);
			preference.setSummary(R.string.addon_missing);
		}
	}

	/**
	 * Opens the format dialogs for import and export. It returns false so the framework's own
	 * handling continues, including nested screens.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen prefScreen,
	                                     Preference pref) {
		if (pref == prefImportMacros) {
			importFormatDialog();
		} else if (pref == prefExportMacros) {
			exportFormatDialog();
		}

		// getDialog() is used without a null check, so this relies on the nested screen's dialog
		// already existing when this callback runs. It then gets the same background and divider
		// styling as the main list.
		if (pref != null && pref instanceof PreferenceScreen) {
			Dialog dialog = ((PreferenceScreen) pref).getDialog();
			dialog.getWindow().getDecorView().setBackgroundResource(R.color.background);
			ListView listView = (ListView) dialog.findViewById(android.R.id.list);
			listView.setDivider(new ColorDrawable(0xffdbdbdb));
			listView.setDividerHeight(2);
		}

		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView() can be null if no view was created; in that case the divider styling is
		// skipped.
		if (getView() != null) {
			ListView listView = (ListView) getView().findViewById(android.R.id.list);
			listView.setDivider(new ColorDrawable(0xffdbdbdb));
			listView.setDividerHeight(2);
		}
	}

	/**
	 * Sets up the macro on/off switch, the blacklist/whitelist toggle and the filter list entry.
	 * The accessibility warnings apply only when the Xposed module is inactive: below JB MR2 the
	 * switch is disabled, otherwise a change shows a dialog.
	 */
	private void initPrefEnableMacroSwitch() {
		final PreferenceSwitchCompat enableMacro = (PreferenceSwitchCompat) findPreference("prefEnableMacro");
		final PreferenceSwitchCompat macroFilterType = (PreferenceSwitchCompat) findPreference("prefMacroFilterType");
		final Preference macroFilter = findPreference("prefMacroFilter");

		if (!com.belledor.textxposed.ui.SettingsFragment.isModuleActive()) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				enableMacro.setEnabled(false);
				enableMacro.setSummary(R.string.macro_warning_jb);
			} else {
				enableMacro
						.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(Preference preference, Object newValue) {
								// newValue is the state being requested. The listener returns
								// true, so that state is stored whatever the user picks. The
								// negative button only re-sets the switch to the same value.
								if ((Boolean) newValue) {

									AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.DialogTheme);
									alert.setMessage(R.string.macro_warning_acc);
									alert.setPositiveButton(context.getString(R.string.enable),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													// Opens the system accessibility settings, where the
													// service is actually switched on or off; NEW_TASK
													// allows starting it from this context.
													context.startActivity(new Intent(
															"android.settings.ACCESSIBILITY_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
												}
											});
									alert.setNegativeButton(R.string.okk, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											enableMacro.setChecked(true);
										}
									});
									alert.show();
								} else {
									AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.DialogTheme);
									alert.setMessage(R.string.macro_warning_acc_disable);
									alert.setPositiveButton(R.string.disable,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													context.startActivity(new Intent(
															"android.settings.ACCESSIBILITY_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
												}
											});
									alert.setNegativeButton(R.string.okk, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											enableMacro.setChecked(false);
										}
									});
									alert.show();
								}

								return true;
							}
						});
			}
		}

		// filterType defaults to "blacklist" when missing, so a fresh install shows blacklist
		// wording for both the switch summary and the filter entry.
		if (pref.getString("filterType", "blacklist").equals("blacklist")) {
			macroFilterType.setSummary(R.string.filter_summary_blacklist);
			macroFilter.setTitle(R.string.macro_blacklist);
		} else {
			macroFilterType.setSummary(R.string.filter_summary_whitelist);
			macroFilter.setTitle(R.string.macro_whitelist);
		}

		macroFilterType
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// Checked maps to "blacklist" and unchecked to "whitelist". The string is
						// written to pref separately from the switch's own boolean, and the
						// wording is updated at the same time.
						if ((Boolean) newValue) {
							prefEdit.putString("filterType", "blacklist");
							preference.setSummary(R.string.filter_summary_blacklist);
							macroFilter.setTitle(R.string.macro_blacklist);
						} else {
							prefEdit.putString("filterType", "whitelist");
							preference.setSummary(R.string.filter_summary_whitelist);
							macroFilter.setTitle(R.string.macro_whitelist);
						}

						prefEdit.apply();

						return true;
					}
				});

		macroFilter
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The same Blacklist activity is opened in either mode.
						// overridePendingTransition(0, 0) suppresses the window animation.
						context.startActivity(new Intent(context, Blacklist.class));

						getActivity().overridePendingTransition(0, 0);

						return false;
					}
				});
	}

	/**
	 * Only turning the switch on opens a dialog; turning it off just stores false. With no stored
	 * "pass" the dialog asks for a new password. With one stored it offers Reset (change it and
	 * re-encrypt) or Remove (replace it and delete encrypted macros).
	 */
	private void initPrefPassword() {
		Preference enablePass = findPreference("prefEnablePassword");
		enablePass.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if ((Boolean) newValue) {
					final AlertDialog.Builder builder = MaterialDialog.basic(context, -1, -1, true);

					final View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_macro_password, null);
					final TextView desc = (TextView) view.findViewById(R.id.text);
					final EditText edit = (EditText) view.findViewById(R.id.edit);
					// Whether "pass" exists decides the mode: the field is disabled and shows a
					// "set" hint, and edit.isEnabled() is checked below to pick the buttons.
					if (pref.getString("pass", null) != null) {
						edit.setEnabled(false);
						edit.setHint(R.string.pass_set);
						edit.setTextSize(15.5f);
					}

					final ImageView image = (ImageView) view.findViewById(R.id.image);
					image.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							desc.setVisibility(desc.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
						}
					});

					builder.setView(view);
					if (edit.isEnabled()) {
						builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// A password is accepted only if it is non-empty and has no
									// spaces. Example: "ab c" is rejected with a toast and nothing
									// is stored, though the switch itself stays on.
									if (!edit.getText().toString().equals("") &&
											!edit.getText().toString().contains(" ")) {
										// The password is encrypted with a key derived from itself
										// and the fixed salt string. The ciphertext is serialized
										// with toString() so it can be parsed back by the
										// CipherTextIvMac constructor when it is checked later.
										prefEdit.putString("pass", Crypt.encrypt(edit.getText().toString(),
												Crypt.generateKeyFromPassword(edit.getText().toString(), "9fh4")).toString()).apply();
									} else {
										Toast.makeText(context, R.string.pass_invalid, Toast.LENGTH_LONG).show();
									}
								} catch (UnsupportedEncodingException | GeneralSecurityException e) {
									e.printStackTrace();
								}
							}
						});
						builder.show();
					} else {
						// Both buttons get null listeners here and are replaced through
						// getButton() after show(). Clicks on them then no longer dismiss the
						// dialog automatically, and getButton() only returns the buttons once the
						// dialog is shown.
						builder.setPositiveButton(R.string.reset, null);
						builder.setNeutralButton(R.string.remove, null);

						final AlertDialog dialog1 = builder.create();
						dialog1.show();
						final Button button = dialog1.getButton(AlertDialog.BUTTON_POSITIVE);
						final Button buttonNeutral = dialog1.getButton(AlertDialog.BUTTON_NEUTRAL);
						// Remove path: the dialog turns into a single new-password field. Saving
						// drops every encrypted macro and stores the new password.
						buttonNeutral.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final EditText edit = (EditText) view.findViewById(R.id.edit);
								edit.setEnabled(true);
								edit.setHint(R.string.pass_reset_hint_new);
								view.findViewById(R.id.image).setVisibility(View.GONE);
								desc.setVisibility(View.GONE);
								buttonNeutral.setVisibility(View.GONE);
								button.setText(R.string.save);
								button.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The macro list and the check list are parallel by index.
										// The loop runs backwards so each removal only shifts
										// entries already visited. Example: with three entries
										// flagged crypt at 0 and 2, index 2 is removed first, then
										// index 0.
										ArrayList<RecyclerItem> list = GsonUtils.loadList(pref);
										ArrayList<Macro.Check> listCheck = GsonUtils.loadlistCheck(pref);
										Log.e("as", String.valueOf(listCheck.size()));
										for (int i = listCheck.size() - 1; i > -1; i--) {
											if (listCheck.get(i).crypt) {
												list.remove(i);
												listCheck.remove(i);
											}
										}
										String passNew = "";
										try {
											passNew = Crypt.encrypt(edit.getText().toString(),
													Crypt.generateKeyFromPassword(edit.getText().toString(), "9fh4")).toString();
										} catch (GeneralSecurityException | UnsupportedEncodingException e1) {
											e1.printStackTrace();
										}
										prefEdit.putString("pass", passNew);
										GsonUtils.saveList(list, prefEdit);
										GsonUtils.saveListCheck(listCheck, prefEdit);

										prefEdit.apply();
										// Tells receivers of the "TAMacro" action to reload the
										// macro list. It is sent after apply() so the new list is
										// already in the store.
										context.sendBroadcast(new Intent("TAMacro").putExtra("COMMAND", "LIST"));
										dialog1.dismiss();
										Toast.makeText(context, R.string.done_button, Toast.LENGTH_SHORT).show();
									}
								});
							}
						});
						// Reset path: the single field is hidden and the current/new pair is
						// shown; Save then checks the old password and re-encrypts under the new
						// one.
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								view.findViewById(R.id.edit).setVisibility(View.GONE);

								view.findViewById(R.id.image).setVisibility(View.GONE);
								desc.setVisibility(View.GONE);
								buttonNeutral.setVisibility(View.GONE);

								final LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_reset);
								layout.setVisibility(View.VISIBLE);
								final EditText editCurrent = (EditText) layout.findViewById(R.id.edit_pass_current);
								final EditText editNew = (EditText) layout.findViewById(R.id.edit_pass_new);
								editCurrent.requestFocus();
								button.setText(R.string.save);
								button.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// An empty current-password field makes Save do nothing.
										if (editCurrent.getText().length() > 0) {
											String pass = "";
											try {
												// Checks the current password by decrypting the
												// stored one with a key derived from the typed text.
												// If decryption throws, pass stays "", which can
												// never equal the non-empty input, so the check
												// fails.
												pass = Crypt.decryptString(new Crypt.CipherTextIvMac(pref.getString("pass", "")),
														Crypt.generateKeyFromPassword(editCurrent.getText().toString(), "9fh4"));
											} catch (GeneralSecurityException | UnsupportedEncodingException e) {
												e.printStackTrace();
											}
											// A wrong current password clears that field. A valid
											// current password with an empty or spaced new one
											// clears the new field instead. Either way the dialog
											// stays open.
											if (editCurrent.getText().toString().equals(pass)) {
												if (!editNew.getText().toString().equals("") &&
														!editNew.getText().toString().contains(" ")) {
													ArrayList<RecyclerItem> list = GsonUtils.loadList(pref);
													List<Macro.Check> listCheck = GsonUtils.loadlistCheck(pref);
													// Each crypt-flagged replacement is decrypted with
													// the old key and re-encrypted with the new one. An
													// entry that fails is logged and keeps its old
													// ciphertext. Only the list is saved afterwards,
													// since the flags do not change.
													for (int i = 0; i < listCheck.size(); i++) {
														if (listCheck.get(i).crypt) {
															try {
																String item = Crypt.decryptString(new Crypt.CipherTextIvMac(list.get(i).replacement),
																		Crypt.generateKeyFromPassword(editCurrent.getText().toString(), "9fh4"));
																list.get(i).replacement = Crypt.encrypt(item,
																		Crypt.generateKeyFromPassword(editNew.getText().toString(), "9fh4")).toString();
															} catch (UnsupportedEncodingException | GeneralSecurityException e) {
																Log.e("TA", e.getMessage());
															}
														}
													}
													String passNew = "";
													try {
														passNew = Crypt.encrypt(editNew.getText().toString(),
																Crypt.generateKeyFromPassword(editNew.getText().toString(), "9fh4")).toString();
													} catch (GeneralSecurityException | UnsupportedEncodingException e) {
														e.printStackTrace();
													}
													prefEdit.putString("pass", passNew);
													GsonUtils.saveList(list, prefEdit);
													prefEdit.apply();
													context.sendBroadcast(new Intent("TAMacro").putExtra("COMMAND", "LIST"));
													dialog1.dismiss();
													Toast.makeText(context, R.string.done_button, Toast.LENGTH_SHORT).show();
												} else {
													editNew.setText("");
												}
											} else {
												editCurrent.setText("");
											}
										}
									}
								});
							}
						});
					}
				}
				return true;
			}
		});
	}

	/**
	 * Keeps "ignore case" and "auto shift" from being on together. Turning either on unchecks the
	 * other, while turning one off leaves the other as it is.
	 */
	private void initPrefSwitchDependence() {
		final PreferenceSwitchCompat ignoreCase = (PreferenceSwitchCompat) findPreference("prefIgnoreCase");
		final PreferenceSwitchCompat autoShift = (PreferenceSwitchCompat) findPreference("prefAutoShift");

		ignoreCase.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if ((Boolean) newValue) {
					autoShift.setChecked(false);
				}

				return true;
			}
		});

		autoShift.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if ((Boolean) newValue) {
					ignoreCase.setChecked(false);
				}

				return true;
			}
		});
	}

	/**
	 * The Xposed-disable switch is removed from its category unless the module is active and the
	 * SDK is JB MR2 or newer. Its warning listener is attached whenever the module is active.
	 */
	private void initPrefDisableXposed() {
		final PreferenceCategoryCustom catMacroBehaviour = (PreferenceCategoryCustom) findPreference("prefCatMacroBehaviour");
		final PreferenceSwitchCompat xposedDisable = (PreferenceSwitchCompat)findPreference("prefXposedDisable");

		if (!com.belledor.textxposed.ui.SettingsFragment.isModuleActive() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			catMacroBehaviour.removePreference(findPreference("prefXposedDisable"));
		}

		if (com.belledor.textxposed.ui.SettingsFragment.isModuleActive()) {
			xposedDisable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if ((Boolean) newValue) {

						AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.DialogTheme);
						alert.setMessage(R.string.macro_warning_acc);
						alert.setPositiveButton(context.getString(R.string.enable),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										context.startActivity(new Intent(
												"android.settings.ACCESSIBILITY_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
									}
								});
						alert.setNegativeButton(R.string.okk, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								xposedDisable.setChecked(true);
							}
						});
						alert.show();
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.DialogTheme);
						alert.setMessage(R.string.macro_warning_acc_disable);
						alert.setPositiveButton(R.string.disable,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										context.startActivity(new Intent(
												"android.settings.ACCESSIBILITY_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
									}
								});
						alert.setNegativeButton(R.string.okk, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								xposedDisable.setChecked(false);
							}
						});
						alert.show();
					}

					return true;
				}
			});
		}
	}


	private void initPrefDateFormat() {
		final Preference dateFormat = findPreference("prefDateFormat");
		dateFormat.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// -1 means nothing chosen yet, so the list opens with no preselected row.
				final int intDateFormat = pref.getInt("intDateFormat", -1);
				AlertDialog.Builder chooser = MaterialDialog.basic(context, R.string.macro_date_format, -1, false);
				chooser.setSingleChoiceItems(R.array.dateFormatArray, intDateFormat,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The chosen row index is stored under two keys. intDateFormat
								// drives the preselection and dateFormat holds the value used
								// elsewhere. Rows 0 to 3 map to the same number, and any other row
								// only updates intDateFormat.
								prefEdit.putInt("intDateFormat", which);
								switch (which) {
									case 0:
										prefEdit.putInt("dateFormat", 0);
										break;
									case 1:
										prefEdit.putInt("dateFormat", 1);
										break;
									case 2:
										prefEdit.putInt("dateFormat", 2);
										break;
									case 3:
										prefEdit.putInt("dateFormat", 3);
										break;
								}
								prefEdit.apply();
								dialog.dismiss();
							}
						});
				chooser.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				chooser.show();
				return false;
			}
		});
	}

	private void initPrefDateSeparator() {
		final Preference dateSeparator = findPreference("prefDateSeparator");
		dateSeparator.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Same pattern as the date format chooser, with two rows: rows 0 and 1 also set
				// dateSeparator, and any other index updates only intDateSeparator.
				final int intDateSeparator = pref.getInt("intDateSeparator", -1);
				AlertDialog.Builder chooser = MaterialDialog.basic(context, R.string.macro_date_separator, -1, false);
				chooser.setSingleChoiceItems(R.array.dateSeparatorArray, intDateSeparator,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								prefEdit.putInt("intDateSeparator", which);
								switch (which) {
									case 0:
										prefEdit.putInt("dateSeparator", 0);
										break;
									case 1:
										prefEdit.putInt("dateSeparator", 1);
										break;
								}
								prefEdit.apply();
								dialog.dismiss();
							}
						});
				chooser.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				chooser.show();
				return false;
			}
		});
	}

	/**
	 * Builds one help dialog, holding a WebView, for the dynamic-token list, then binds each token
	 * preference to its stored key and default token through editDynamicMacro.
	 */
	private void initPrefDynamicList() {
		Preference macroListDate = findPreference("prefMacroListDate");
		final Preference prefMacroDay = findPreference("prefMacroDay");
		final Preference prefMacroDayTrim = findPreference("prefMacroDayTrim");
		final Preference prefMacroMonth = findPreference("prefMacroMonth");
		final Preference prefMacroMonthTrim = findPreference("prefMacroMonthTrim");
		final Preference prefMacroYear = findPreference("prefMacroYear");
		final Preference prefMacroTime12 = findPreference("prefMacroTime12");
		final Preference prefMacroTime24 = findPreference("prefMacroTime24");
		final Preference prefMacroDateFull = findPreference("prefMacroDateFull");
		final Preference prefMacroDateShort = findPreference("prefMacroDateShort");
		final Preference prefMacroDateAlpha = findPreference("prefMacroDateAlpha");
		final Preference prefMacroDateAlphaTrim = findPreference("prefMacroDateAlphaTrim");
		final Preference prefMacroDateAlphaShort = findPreference("prefMacroDateAlphaShort");
		final Preference prefMacroDateAlphaShortTrim = findPreference("prefMacroDateAlphaShortTrim");
		final Preference prefMacroTimezone = findPreference("prefMacroTimezone");
		final Preference prefMacroTimezoneShort = findPreference("prefMacroTimezoneShort");
		final Preference prefMacroPaste = findPreference("prefMacroPaste");
		final Preference prefMacroPhone = findPreference("prefMacroPhone");
		final Preference prefMacroIP4 = findPreference("prefMacroIP4");
		final Preference prefMacroIP6 = findPreference("prefMacroIP6");
		final Preference prefMacroMacW = findPreference("prefMacroMacW");
		final Preference prefMacroMacE = findPreference("prefMacroMacE");
		final Preference prefMacroIEMI = findPreference("prefMacroIEMI");
		final Preference prefMacroIMSI = findPreference("prefMacroIMSI");
		final Preference prefMacroLocationCached = findPreference("prefMacroLocationCached");
		final Preference prefMacroLocation = findPreference("prefMacroLocation");

		AlertDialog.Builder builderList = MaterialDialog.basic(context, R.string.macro_date_time, -1, false);
		LinearLayout layoutList = new LinearLayout(context);
		layoutList.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(Util.px(15.0, context), Util.px(5.0, context), Util.px(15.0, context), Util.px(5.0, context));
		// The WebView and the dialog around it are created once. Each click reloads the bundled
		// HTML asset and shows the same dialog again.
		final WebView webView = new WebView(context);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setLayoutParams(params);
		layoutList.addView(webView);

		builderList
				.setView(layoutList)
				.setPositiveButton(R.string.okk, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		final AlertDialog dialogList = builderList.create();
		macroListDate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				webView.loadUrl("file:///android_asset/html/macro_dynamic_date.html");
				dialogList.show();
				return false;
			}
		});
		// Each call passes the preference, the key its custom token is stored under, the default
		// token and the dialog title. Example: with nothing stored, the day entry shows "!d" as
		// its summary.
		editDynamicMacro(prefMacroDay, "prefValueMacroDay", "!d", R.string.macro_day);
		editDynamicMacro(prefMacroDayTrim, "prefValueMacroDayTrim", "!td", R.string.macro_day_trim);
		editDynamicMacro(prefMacroMonth, "prefValueMacroMonth", "!m", R.string.macro_month);
		editDynamicMacro(prefMacroMonthTrim, "prefValueMacroMonthTrim", "!tm", R.string.macro_month_trim);
		editDynamicMacro(prefMacroYear, "prefValueMacroYear", "!y", R.string.macro_year);
		editDynamicMacro(prefMacroTime12, "prefValueMacroTime12", "!t12", R.string.macro_time_12);
		editDynamicMacro(prefMacroTime24, "prefValueMacroTime24", "!t24", R.string.macro_time_24);
		editDynamicMacro(prefMacroDateFull, "prefValueMacroDateFull", "!fd", R.string.macro_date_full);
		editDynamicMacro(prefMacroDateShort, "prefValueMacroDateShort", "!sd", R.string.macro_date_short);
		editDynamicMacro(prefMacroDateAlpha, "prefValueMacroDateAlpha", "!ad", R.string.macro_date_alpha);
		editDynamicMacro(prefMacroDateAlphaTrim, "prefValueMacroDateAlphaTrim", "!ta", R.string.macro_date_alpha_trim);
		editDynamicMacro(prefMacroDateAlphaShort, "prefValueMacroDateAlphaShort", "!sa", R.string.macro_date_alpha_short);
		editDynamicMacro(prefMacroDateAlphaShortTrim, "prefValueMacroDateAlphaShortTrim", "!tsa", R.string.macro_date_alpha_short_trim);
		editDynamicMacro(prefMacroTimezone, "prefValueMacroTimezone", "!zt", R.string.macro_timezone);
		editDynamicMacro(prefMacroTimezoneShort, "prefValueMacroTimezoneShort", "!szt", R.string.macro_timezone_short);
		editDynamicMacro(prefMacroPaste, "prefValueMacroPaste", "!c", R.string.macro_paste);
		editDynamicMacro(prefMacroPhone, "prefValueMacroPhone", "!phone", R.string.macro_phone);
		editDynamicMacro(prefMacroIP4, "prefValueMacroIP4", "!ip4", R.string.macro_ip4);
		editDynamicMacro(prefMacroIP6, "prefValueMacroIP6", "!ip6", R.string.macro_ip6);
		editDynamicMacro(prefMacroMacW, "prefValueMacroMacW", "!wmac", R.string.macro_wlan);
		editDynamicMacro(prefMacroMacE, "prefValueMacroMacE", "!emac", R.string.macro_eth);
		editDynamicMacro(prefMacroIEMI, "prefValueMacroIEMI", "!iemi", R.string.macro_iemi);
		editDynamicMacro(prefMacroIMSI, "prefValueMacroIMSI", "!imsi", R.string.macro_imsi);
		editDynamicMacro(prefMacroLocationCached, "prefValueMacroLocationCached", "!lloc", R.string.location_cache);
		editDynamicMacro(prefMacroLocation, "prefValueMacroLocation", "!loc", R.string.location_new);
	}

	/**
	 * Shows a preference's current token as its summary. A click opens an editor prefilled with
	 * the stored value or the default. OK saves the raw text, including an empty string, and
	 * updates the summary; Cancel changes nothing.
	 */
	private void editDynamicMacro(final Preference preference, final String key, final String defValue, final int id) {
		if (!key.contains("prefMacroLocation")) {
			preference.setSummary(pref.getString(key, defValue));
		}
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = MaterialDialog.basic(context, id, -1, false);
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(Util.px(17.0, context), Util.px(10.0, context), Util.px(10.0, context), Util.px(5.0, context));
				final EditText editText = new EditText(context);
				editText.setLayoutParams(params);
				editText.setBackgroundColor(Color.TRANSPARENT);
				editText.setTextColor(0xff575757);
				editText.setHintTextColor(0xff919191);
				editText.setHint(R.string.macro_add_dynamic);
				editText.setText(pref.getString(key, defValue));
				// Puts the cursor at the end of the prefilled text; the length is read again from
				// the same key, so it matches the text set just above.
				editText.setSelection(pref.getString(key, defValue).length());
				layout.addView(editText);

				builder
						.setView(layout)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// An empty entry is saved as "", so later reads of this key return
								// "" rather than the default token.
								prefEdit.putString(key, editText.getText().toString());
								prefEdit.apply();
								preference.setSummary(editText.getText().toString());
								dialog.cancel();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});

				AlertDialog dialog = builder.create();
				dialog.show();
				return false;
			}
		});
	}

	/**
	 * The SHORTCUT column of the user dictionary exists from JellyBean on, so older devices get a
	 * disabled entry. The query and merge run on a new thread, away from the UI thread.
	 */
	private void initPrefImportUserDicitionary() {
		Preference preference = findPreference("prefImportUD");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							final String[] projection = new String[]{UserDictionary.Words.WORD,
									UserDictionary.Words.SHORTCUT};

							Cursor cursor = context.getContentResolver()
									.query(UserDictionary.Words.CONTENT_URI, projection,
											null, null, null);

							// A null cursor ends the thread with no toast and no restart.
							if (cursor != null) {
								if (cursor.moveToFirst()) {
									ArrayList<RecyclerItem> list = GsonUtils.loadList(pref);
									Type type = new TypeToken<List<Macro.Check>>() {
									}.getType();
									List<Macro.Check> listCheck;
									// When "list_check" is missing, an empty check list is started
									// so it can be appended to in step with the macro list.
									if (pref.getString("list_check", null) == null) {
										listCheck = new ArrayList<>();
									} else {
										listCheck = new Gson().fromJson(pref.getString("list_check", ""), type);
									}
									// temp holds every trigger already present, plus those added
									// during this run, so duplicates are skipped. Example: two
									// dictionary rows with shortcut "brb" add one macro. Rows
									// whose shortcut is null or empty are ignored.
									List<String> temp = new ArrayList<>();
									for (RecyclerItem item : list) {
										temp.add(item.actual);
									}
									int indexShortcut = cursor.getColumnIndex(UserDictionary.Words.SHORTCUT);
									int indexWord = cursor.getColumnIndex(UserDictionary.Words.WORD);
									do {
										String shortcut = cursor.getString(indexShortcut);
										String word = cursor.getString(indexWord);
										if (shortcut != null && !shortcut.isEmpty()) {
											if (!temp.contains(shortcut)) {
												temp.add(shortcut);
												// The shortcut becomes the trigger and the word the
												// replacement. A matching unencrypted flag is
												// appended at the same time so both lists stay the
												// same length.
												list.add(new RecyclerItem(shortcut, word));
												listCheck.add(new Macro.Check(shortcut, false));
											}
										}
									} while (cursor.moveToNext());
									// The merged list is written directly under "json", and the
									// check list under "list_check".
									prefEdit.putString("json", GsonUtils.listRecyclerToJson(list));
									prefEdit.putString("list_check", new Gson().toJson(listCheck)).apply();
									prefEdit.apply();

									((Activity) context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, R.string.done_button, Toast.LENGTH_SHORT).show();
										}
									});
								} else {
									((Activity) context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
										}
									});
								}
								cursor.close();
								// After the cursor is closed, the process is restarted into the
								// main Settings activity. This also happens when the dictionary
								// had no rows and the error toast was posted.
								ProcessPhoenix.triggerRebirth(context, new Intent(context, com.belledor.textxposed.ui.Settings.class));

							}
						}
					}).start();
					return false;
				}
			});
		} else {
			preference.setEnabled(false);
			preference.setSummary("Android JellyBean +");
		}
	}

	/**
	 * Row 0 (AutoHotKey) maps to IMPORT_FORMAT_AHK and row 1 (JSON) to IMPORT_FORMAT_JSON. That
	 * constant becomes the picker's request code.
	 */
	private void importFormatDialog() {
		CharSequence[] items = {"AutoHotKey", "JSON"};
		AlertDialog.Builder alert = MaterialDialog.basic(context, R.string.macro_import_dialog_title, -1, false);
		alert.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						importFileChooser(IMPORT_FORMAT_AHK);
						break;
					case 1:
						importFileChooser(IMPORT_FORMAT_JSON);
						break;
				}
				dialog.dismiss();
			}
		});
		alert.show();
	}

	/**
	 * Starts the bundled picker in single-file mode at the external storage root; the format is
	 * passed on as the request code.
	 */
	private void importFileChooser(int format) {
		Intent intent = new Intent(context, FilePicker.class);
		intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
		intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
		// Mode 0: pick a file
		intent.putExtra("nononsense.intent.MODE", FilePicker.MODE_FILE);
		intent.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());

		if (format == IMPORT_FORMAT_AHK) {
			sendIntent(intent, IMPORT_FORMAT_AHK);

		} else if (format == IMPORT_FORMAT_JSON) {
			sendIntent(intent, IMPORT_FORMAT_JSON);
		}
	}

	//export dialog
	private void exportFormatDialog() {
		CharSequence[] items = {"AutoHotKey", "JSON"};
		AlertDialog.Builder alert = MaterialDialog.basic(context, R.string.macro_export_dialog_title, -1, false);
		alert.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						exportFileChooser(EXPORT_FORMAT_AHK);
						break;
					case 1:
						exportFileChooser(EXPORT_FORMAT_JSON);
						break;
				}
				dialog.dismiss();
			}
		});
		alert.show();
	}


	/**
	 * Export uses directory mode, since the task writes a fixed file name into the chosen folder.
	 */
	private void exportFileChooser(int format) {
		Intent intent = new Intent(context, FilePicker.class);
		intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
		intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
		// Mode 1: pick a directory
		intent.putExtra("nononsense.intent.MODE", FilePicker.MODE_DIR);
		intent.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());

		if (format == EXPORT_FORMAT_AHK) {
			sendIntent(intent, EXPORT_FORMAT_AHK);
		} else if (format == EXPORT_FORMAT_JSON) {
			sendIntent(intent, EXPORT_FORMAT_JSON);
		}
	}

	/**
	 * Started from the fragment, so the result comes back to this fragment's onActivityResult. If
	 * no activity can handle it, the exception is swallowed and nothing happens.
	 */
	private void sendIntent(Intent intent, int format) {
		try {
			startActivityForResult(intent, format);

		} catch (ActivityNotFoundException e) {
			// No compatible file manager was found.
		}
	}

	/**
	 * Handles only RESULT_OK results that carry data. The picker's Uri is turned into a File path,
	 * then import codes go through a confirmation dialog while export codes start ExportTask at
	 * once with the chosen directory.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker's content Uri is turned back into the chosen file's path.
		if (resultCode == Activity.RESULT_OK && data != null) {
			final Uri uri = data.getData();
			String path = Utils.getFileForUri(uri).getPath();

			if (requestCode == IMPORT_FORMAT_AHK || requestCode == IMPORT_FORMAT_JSON) {
				try {
					importConfirmDialog(path, requestCode);
				} catch (Exception e) {
					Log.e(TAG, "File select error:", e);
				}
			} else if (requestCode == EXPORT_FORMAT_AHK || requestCode == EXPORT_FORMAT_JSON) {
				new ExportTask(requestCode).execute(new String[]{path});
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Overwrite starts ImportTask; Cancel does nothing. Imported macros replace the stored list
	 * rather than merging with it.
	 */
	private void importConfirmDialog(final String path, final int format) {
		AlertDialog.Builder alert = MaterialDialog.basic(context, R.string.macro_import_dialog_overwrite_title, R.string.macro_import_dialog_overwrite, false);
		alert.setPositiveButton(context.getString(R.string.overwrite),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						new ImportTask(format).execute(new String[]{path});
					}
				}).setNegativeButton(context.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		alert.show();
	}

	/**
	 * Parses the picked file on a background thread and saves the macros. It returns the text
	 * shown in the result dialog, which then restarts the process.
	 */
	class ImportTask extends AsyncTask<String, Void, String> {
		int mFormat;

		public ImportTask(int format) {
			mFormat = format;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String path = params[0];
			String result;
			StringBuilder json = new StringBuilder();
			StringBuilder log = new StringBuilder();
			// pass mirrors the password switch. checked records whether a "list_check" line from
			// the file was applied, which decides below whether the flags are rebuilt.
			boolean pass = pref.getBoolean("prefEnablePassword", false);
			boolean checked = false;
			ArrayList<RecyclerItem> macroList = new ArrayList<>();

			try {
				BufferedReader bufferedReader = new BufferedReader(new FileReader(path));
				String line;

				while ((line = bufferedReader.readLine()) != null) {

					// Marker line written by ExportTask: the five-character prefix "#$@% "
					// followed by the "list_check" JSON. It is applied only while password
					// protection is on, and it never goes into the macro list.
					if (line.startsWith("#$@% ")) {
						if (pass) {
							prefEdit.putString("list_check", line.substring(line.indexOf("#$@% ") + 5)).apply();
							checked = true;
						}
					} else if (mFormat == IMPORT_FORMAT_JSON) { // Import as json
						// JSON lines are joined with no separator and parsed once after the loop.
						json.append(line);
						log.append("Import json: " + line + "\n");
					} else if (mFormat == IMPORT_FORMAT_AHK) { // Import AHK file


						// In AHK mode any line that is not pure ASCII is skipped and noted in the
						// log.
						if (!Util.isPureAscii(line)) {
							log.append("Skipping non-ascii line:: [" + line + "]\n");
							continue;
						}

						if (line.startsWith("::")) {
							// Example: "::brb::be right back" splits into "", "brb" and "be right
							// back", which is three parts. "::brb::" gives two parts, because
							// trailing empty strings are dropped, and a replacement containing
							// "::" gives more than three; both are skipped.
							String[] split = line.split("::");
							if (split.length != 3) {
								log.append("Invalid format. Skipping line: [" + line + "]\n");
								continue;
							}

							String macro = split[1];
							String replacement = split[2];
							// Text after the first ";" is dropped and the rest trimmed. Example:
							// "be right back ; note" becomes "be right back". Without a ";" the
							// replacement is kept untrimmed.
							if (replacement.contains(";")) {
								replacement = replacement.split(";")[0].trim();
							}

							RecyclerItem recyclerItem = new RecyclerItem(macro, replacement);
							log.append("Import Macro: [" + recyclerItem.toString() + "]\n");
							macroList.add(recyclerItem);
						} else {
							log.append("Invalid format. Skipping line: [" + line + "]\n");
						}
					}
				}
				bufferedReader.close();

				// Loaded JSON string into memory, now parse it.
				if (mFormat == IMPORT_FORMAT_JSON) {
					// The parsed list replaces macroList; a parse failure ends in the catch below.
					macroList = GsonUtils.jsonToListRecycler(json.toString());
				}

				// If we have any valid entries, save the list
				if (macroList.size() > 0) {
					// Without password protection, or without a marker line, list_check is rebuilt
					// with one unencrypted flag per imported macro so that it stays parallel to the
					// new list. With protection, a list_check read from the marker line is kept.
					if (!pass || !checked) {
						List<Macro.Check> listCheck = new ArrayList<>();
						for (RecyclerItem item : macroList) {
							listCheck.add(new Macro.Check(item.actual, false));
						}
						prefEdit.putString("list_check", new Gson().toJson(listCheck)).apply();
					}
					// Reached only when at least one macro was found. An empty import leaves the
					// stored list untouched and reports the empty message instead.
					GsonUtils.saveList(macroList, prefEdit);
					prefEdit.apply();
					result = context.getString(R.string.macro_import_success) + macroList.size() + " macro(s) from " + path;
				} else {
					result = context.getString(R.string.macro_import_empty) + path;
				}

				// With import debugging on, the log is written next to the source file as path +
				// ".log". A failure while writing it falls into the same catch, so the result
				// becomes an error message even though the macros were already saved.
				if (pref.getBoolean("prefImportDebug", false)) { // Write debug logs to file
					FileOutputStream fileOutputStream = new FileOutputStream(path + ".log");
					OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
					outputStreamWriter.append(log);
					outputStreamWriter.close();
					fileOutputStream.close();

					result += "\n\nDebug log output to " + path + ".log";
				}
			} catch (Exception e) {
				// Any exception turns the result into an error message. The result dialog still
				// restarts the process.
				Log.e(TAG, "File import error:", e);
				result = "File import error:" + e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			importResultDialog(result);
		}
	}

	/**
	 * The dialog cannot be cancelled, so it can only be closed with OK, which restarts the process
	 * into the main Settings activity.
	 */
	private void importResultDialog(String log) {
		AlertDialog.Builder alert = MaterialDialog.basic(context, R.string.macro_import_result, -1, false);
		alert.setMessage(log)
				.setCancelable(false)
				.setPositiveButton(R.string.okk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ProcessPhoenix.triggerRebirth(context, new Intent(context, com.belledor.textxposed.ui.Settings.class));
					}
				});
		alert.show();
	}

	/**
	 * Writes the stored macro list on a background thread into the chosen directory as macros.ahk
	 * or macros.json. FileOutputStream truncates an existing file of that name.
	 */
	class ExportTask extends AsyncTask<String, Void, String> {
		int mFormat;

		public ExportTask(int format) {
			mFormat = format;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String path = params[0];
			String result;
			ArrayList<RecyclerItem> macroList = GsonUtils.loadList(pref);

			// With no stored macros, no file is opened and only a message is returned.
			if (macroList == null || macroList.isEmpty()) {
				result = context.getString(R.string.macro_export_empty);
			} else {
				FileOutputStream fileOutputStream = null;
				OutputStreamWriter outputStreamWriter = null;
				try {
					switch (mFormat) {
						case EXPORT_FORMAT_AHK:
							String file = path + "/macros.ahk";
							fileOutputStream = new FileOutputStream(file);
							outputStreamWriter = new OutputStreamWriter(fileOutputStream);

							for (RecyclerItem macro : macroList) {
								// Each macro becomes "::trigger::replacement", the shape the AHK
								// importer splits on. Encrypted replacements are written as their
								// stored ciphertext strings.
								outputStreamWriter.append("::" + macro.actual + "::" + macro.replacement + "\n");
							}
							if (pref.getBoolean("prefEnablePassword", false)) {
								// The marker line comes last, without a newline, and only while
								// password protection is on; the importer recognizes it by its
								// prefix.
								outputStreamWriter.append("#$@% " + pref.getString("list_check", ""));
							}
							break;
						case EXPORT_FORMAT_JSON:
							file = path + "/macros.json";
							fileOutputStream = new FileOutputStream(file);
							outputStreamWriter = new OutputStreamWriter(fileOutputStream);

							// The whole list is one JSON line ending in a newline, so a following
							// marker sits on its own line and is kept out of the JSON text on
							// import.
							outputStreamWriter.append(GsonUtils.listRecyclerToJson(macroList) + "\n");
							if (pref.getBoolean("prefEnablePassword", false)) {
								outputStreamWriter.append("#$@% " + pref.getString("list_check", ""));
							}
							break;
					}
					// The writer is set only by the two cases above; mFormat comes from an export
					// request code, so it is always one of them.
					outputStreamWriter.close();
					fileOutputStream.close();

					result = context.getString(R.string.macro_export_success) + macroList.size() + " macro(s) to " + path;
				} catch (Exception e) {
					Log.e(TAG, "File export error: ", e);
					result = "File export error: " + e;
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			exportResultDialog(result);
		}
	}

	/**
	 * Shows the export outcome. OK only closes the dialog; unlike import, nothing is restarted.
	 */
	private void exportResultDialog(String log) {
		AlertDialog.Builder alert = MaterialDialog.basic(context, R.string.macro_export_result, -1, false);
		alert.setMessage(log)
				.setCancelable(false)
				.setPositiveButton(R.string.okk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
		;
		alert.show();
	}
}
