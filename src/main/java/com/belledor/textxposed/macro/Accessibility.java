/*
 * Watches editable fields in other apps through accessibility events and rewrites their text. On
 * each text change in a non-password field, the field's text goes through Engine.replaceText, and
 * process writes the result back when it differs. For password fields, when enabled, a click or
 * focus starts and binds PasswordService, whose listener later hands text to process for the
 * remembered node. Local "TAMacroLocal" broadcasts reload the macro list or blacklist or end the
 * password session, and MacroReceiver forwards outside broadcasts onto that channel. The service
 * stays passive while the Xposed module is active and not disabled in preferences.
 */
package com.belledor.textxposed.macro;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import com.belledor.textxposed.R;
import com.belledor.textxposed.core.data.RecyclerItem;
import com.belledor.textxposed.core.helper.MultiProcessSharedPreferences;
import com.belledor.textxposed.ui.SettingsFragment;
import com.belledor.textxposed.util.GsonUtils;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class Accessibility extends AccessibilityService {

    Engine engine;
    PasswordService passwordService;
    MultiProcessSharedPreferences pref;
    Context context;
    /**
     * Created once in onCreate and handed to Engine, so the same object must be kept for Engine to
     * see later changes.
     */
    ArrayList<RecyclerItem> macroList;
    AccessibilityNodeInfo source;
    /**
     * Node that receives written text; kept across the password service round trip so the later
     * callback knows where to write.
     */
    AccessibilityNodeInfo original;
    ClipboardManager clipManager;

    /**
     * Tracks the password service binding so unbindService runs only while bound.
     */
    boolean isBound;
    private static BlacklistHelper blacklistHelper;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent!=null){
                if (intent.getStringExtra("COMMAND").equals("DONE")){
                    if (isBound) {
                        isBound=false;
                        // Unbinding before stopService matters: a service that is both started and
                        // bound keeps running until it is unbound as well as stopped.
                        unbindService(serviceConnection);
                    }
                    stopService(new Intent(context,PasswordService.class));
                } else if (intent.getStringExtra("COMMAND").equals("LIST")){
                    // Refilled in place rather than replaced, since Engine holds a reference to
                    // this list.
                    macroList.clear();
                    macroList.addAll(GsonUtils.loadList(pref));
                } else if (intent.getStringExtra("COMMAND").equals("BLACKLIST")){
                    blacklistHelper.reload();
                }
            }

        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                isBound=true;

                PasswordService.LocalBinder binder = (PasswordService.LocalBinder) iBinder;
                passwordService = binder.getService();
                passwordService.init(new PasswordListener() {
                    @Override
                    public void onProcessed(String text) {
                        // No cut is requested, so on Lollipop and later the text replaces the
                        // whole field and on older versions it is pasted at the cursor.
                        process(context, original, clipManager, text, 0, false);
                    }
                });


        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            isBound=false;
        }
    };

    public interface PasswordListener{
        void onProcessed(String text);
    }

    /**
     * True while this service does the macro work itself; onCreate sets it false when the Xposed
     * module is active and not disabled, and every event is then skipped.
     */
    boolean isXposedDisabled=true;
    @Override
    public void onCreate() {
        super.onCreate();
        context=this;
        pref= PreferenceReceiver.getSharedPreferences();
        // The helpers, the macro list and the receiver below are set up whether or not macros
        // are enabled yet, so switching them on later needs no restart of the service.
        if (SettingsFragment.isModuleActive() && !pref.getBoolean("prefXposedDisable", false)){
            Toast.makeText(context, R.string.expand_access_xposed_warning, Toast.LENGTH_LONG).show();
            isXposedDisabled=false;
        } else {
            blacklistHelper = new BlacklistHelper(pref);
            blacklistHelper.reload();
            macroList = GsonUtils.loadList(pref);
            engine = new Engine(pref, clipManager, macroList);

            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("TAMacroLocal"));
            clipManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (pref.getBoolean("prefEnableMacro",false) && isXposedDisabled) {
            source = event.getSource();
            // Skips events with no source node or package, non-editable nodes, packages the
            // blacklist filter excludes, and this app's own fields.
            if (source == null || source.getPackageName() == null || !source.isEditable() ||
                    blacklistHelper.shouldIgnore(source.getPackageName().toString()) ||
                    source.getPackageName().equals("com.belledor.textxposed"))
                return;

            if (source.isPassword()) {
                if (pref.getBoolean("prefEnablePassword", false)) {
                    Intent intent = new Intent(context, PasswordService.class);
                    switch (event.getEventType()) {
                        // Click and focus are handled alike: the node is remembered, and the
                        // service is started as well as bound so it keeps running after unbinding
                        // until a DONE command stops it.
                        case AccessibilityEvent.TYPE_VIEW_CLICKED: {
                            original=source;
                            startService(intent);
                            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                            break;
                        }
                        case AccessibilityEvent.TYPE_VIEW_FOCUSED: {
                            original = source;
                            startService(intent);
                            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                            break;
                        }
                    }
                }
            } else {
                switch (event.getEventType()) {
                    case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED: {
                        original = source;
                        String actualString = getEventText(event);
                        String result = engine.replaceText(context, null, original, actualString, false);
                        // Writes only when the engine changed the text, so the text-change event
                        // raised by the write-back ends the cycle once nothing more is replaced.
                        if (!actualString.equals(result))
                            process(this, source, clipManager, result, actualString.length(), true);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onInterrupt() {

    }
    /**
     * Joins all text parts of the event in order; an event with none yields an empty string.
     */
    private String getEventText(AccessibilityEvent event) {
        StringBuilder sb = new StringBuilder();
        for (CharSequence s : event.getText()) {
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * From Lollipop on, ACTION_SET_TEXT replaces the whole field, so lengthToCut and shouldCut are
     * not used. From Jelly Bean MR2 up to that, the text is pasted, and with shouldCut the first
     * lengthToCut characters are selected and cut first. For example, a field holding "brb" with
     * result "be right back" gets 0 to 3 selected and cut, then the result pasted. Older versions
     * and a null node leave the field unchanged.
     */
    static void process(Context context, AccessibilityNodeInfo source , ClipboardManager clipManager, String result, int lengthToCut, boolean shouldCut){
        if (source!=null){
            AccessibilityNodeInfo node = source;


            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                Bundle arguments = new Bundle();
                arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                        result);
                node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Paste through the clipboard, then put the previous clip back
                String original="";
                try {
                    // Any failure reading the clip, such as there being none, leaves the saved
                    // text empty, so an empty clip is put back afterwards.
                    original=clipManager.getPrimaryClip().getItemAt(0).coerceToText(context).toString();
                } catch (Exception e){
                }
                if (shouldCut) {
                    Bundle arguments = new Bundle();
                    arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, 0);
                    arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, lengthToCut);
                    node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, arguments);
                    // The cut puts the old text on the clipboard, but the result clip replaces it
                    // right away.
                    node.performAction(AccessibilityNodeInfo.ACTION_CUT);
                }
                ClipData clip = ClipData.newPlainText("text_aide_macro", result);
                clipManager.setPrimaryClip(clip);
                node.performAction(AccessibilityNodeInfo.ACTION_PASTE);
                ClipData killclip = ClipData.newPlainText("text_aide_macro_original", original);
                clipManager.setPrimaryClip(killclip);
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (isBound){
            unbindService(serviceConnection);
        }
        isBound=false;
    }
    /**
     * Relays only the LIST and BLACKLIST commands from outside broadcasts to the local channel the
     * service's receiver listens on; DONE is not relayed.
     */
    public static class MacroReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("COMMAND").equals("LIST")){
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("TAMacroLocal").putExtra("COMMAND","LIST"));

            } else if (intent.getStringExtra("COMMAND").equals("BLACKLIST")){
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("TAMacroLocal").putExtra("COMMAND","BLACKLIST"));
            }
        }
    }

}
