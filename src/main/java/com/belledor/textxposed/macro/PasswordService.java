/*
 * Shows a floating, untitled password prompt as soon as the service is created, and once the typed
 * text ends with a stored macro's trigger, it uses the characters before the trigger to decrypt
 * that macro's stored replacement. A client binds through LocalBinder, calls init with an
 * Accessibility.PasswordListener, and receives the decrypted text through onProcessed. A local
 * "TAMacroLocal" broadcast with COMMAND "DONE" is sent on a successful decrypt, on release of
 * back, home or app-switch, on cancel, and when the overlay permission is missing, so its
 * receivers can treat the attempt as finished.
 */
package com.belledor.textxposed.macro;

import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belledor.textxposed.R;
import com.belledor.textxposed.core.data.RecyclerItem;
import com.belledor.textxposed.util.Crypt;
import com.belledor.textxposed.util.GsonUtils;
import com.belledor.textxposed.util.Util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

public class PasswordService extends Service {

    /**
     * Returned from onBind so that a client in the same process can reach this instance through
     * getService.
     */
    Binder binder = new LocalBinder();
    WindowManager windowManager;
    /**
     * Must be set through init before a matching password is typed, because afterTextChanged calls
     * onProcessed on it with no null check.
     */
    Accessibility.PasswordListener listener;
    Dialog dialog;
    EditText edit;

    /**
     * Only assigns the callback; the prompt itself is built and shown by onCreate.
     */
    public void init(Accessibility.PasswordListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Settings.canDrawOverlays exists only from Android M, hence the version test; without the
        // permission the settings screen for this package opens and DONE is broadcast at once,
        // leaving windowManager, edit and dialog null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            Intent i = new Intent("TAMacroLocal");
            i.putExtra("COMMAND", "DONE");
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        } else {
            windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            edit = new EditText(this);
            // The same converted 20-unit value from Util.px pads all four sides.
            edit.setPadding(Util.px(20.0, this), Util.px(20.0, this), Util.px(20.0, this), Util.px(20.0, this));
            edit.setHint(R.string.pass_accessiblity);
            edit.setHintTextColor(0xff919191);
            // Combining the text class with the password variation masks what is typed into the
            // prompt.
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            edit.setTextSize(16);
            edit.setTextColor(0xff606060);
            edit.setBackgroundColor(0x00000000);

            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The macro list is reloaded from "my_prefs_macro" on every change, so edited
                    // macros apply without restarting the service; items are tried in list order,
                    // a failed decrypt shows a toast and moves on, and the first success ends the
                    // loop.
                    for (RecyclerItem recyclerItem : GsonUtils.loadList(getSharedPreferences("my_prefs_macro", MODE_WORLD_READABLE | MODE_MULTI_PROCESS))) {
                        if (s.toString().endsWith(recyclerItem.actual)) {
                            // The typed text is the password followed by the macro trigger
                            String password = s.toString().substring(0, s.toString().length() - recyclerItem.actual.length());
                            // Typing the trigger alone leaves an empty prefix, and no decryption
                            // is attempted with it.
                            if (password.length() >= 1) {
                                try {
                                    // The replacement field holds the encrypted form; if parsing
                                    // it throws IllegalArgumentException, that is caught below
                                    // together with the crypto errors.
                                    Crypt.CipherTextIvMac cipherTextIvMac = new Crypt.CipherTextIvMac(recyclerItem.replacement);
                                    // The key is derived from the typed password plus a fixed
                                    // string, so the same password always yields the same key for
                                    // every macro.
                                    String text = Crypt.decryptString(cipherTextIvMac, Crypt.generateKeyFromPassword(password, "9fh4"));
                                    // The dismiss and the broadcast come before the listener call,
                                    // so the prompt is already gone when the text is delivered.
                                    dialog.dismiss();
                                    Intent i = new Intent("TAMacroLocal");
                                    i.putExtra("COMMAND", "DONE");
                                    LocalBroadcastManager.getInstance(PasswordService.this).sendBroadcast(i);
                                    listener.onProcessed(text);
                                    // Stops after the first successful decrypt, so later items
                                    // whose trigger also matches are not tried.
                                    break;
                                } catch (GeneralSecurityException | UnsupportedEncodingException | IllegalArgumentException e) {
                                    // On failure the dialog stays open, so the user can keep
                                    // typing.
                                    Log.e("Text Aide: Macro", e.toString());
                                    Toast.makeText(PasswordService.this, "Something went wrong! Please send an email", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            });

            linearLayout.addView(edit);

            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(linearLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xfffafafa));
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            layoutParams.gravity = Gravity.TOP;
            layoutParams.x = 0;
            layoutParams.y = 20;
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.horizontalMargin = 0;
            layoutParams.verticalMargin = 0;
            // This window type lets a service-owned dialog appear without an activity, which is
            // why the overlay permission is checked first.
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            // Keeps the soft keyboard visible when the prompt appears.
            layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
            // A 40% dim only takes effect together with FLAG_DIM_BEHIND, added on the next line.
            layoutParams.dimAmount = (float) 0.4;
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // The edits above change the attribute object that getAttributes returned; they take
            // effect when it is set back here.
            dialog.getWindow().setAttributes(layoutParams);

            dialog.show();

            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // The key-down events for back, home and app switch are consumed, so the
                    // dialog's own handling never sees them; their key-up then dismisses and
                    // broadcasts DONE, while any other key passes through by returning false.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_HOME || event.getKeyCode() == KeyEvent.KEYCODE_APP_SWITCH)) {
                        return true;
                    } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        return false;
                    } else if (event.getAction() == KeyEvent.ACTION_UP && (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_HOME || event.getKeyCode() == KeyEvent.KEYCODE_APP_SWITCH)) {
                        dialog.dismiss();
                        Intent i = new Intent("TAMacroLocal");
                        i.putExtra("COMMAND", "DONE");
                        LocalBroadcastManager.getInstance(PasswordService.this).sendBroadcast(i);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // Covers cancellations not intercepted by the key listener, so DONE is still sent.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Intent i = new Intent("TAMacroLocal");
                    i.putExtra("COMMAND", "DONE");
                    LocalBroadcastManager.getInstance(PasswordService.this).sendBroadcast(i);
                }
            });
        }
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all have
        // unbound.
        return true;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        PasswordService getService() {
            return PasswordService.this;
        }
    }
}
