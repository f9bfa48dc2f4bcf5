/*
 * Expands shortcuts typed into a text field and records where the cursor should land afterwards.
 * replaceText is the entry point. In password fields it decrypts a stored replacement with the
 * text typed before a key. Otherwise it checks a fixed sequence of built-in keys (date, time, time
 * zone, clipboard, device and network values, location), and most of these return as soon as one
 * is found. It then applies the user's macro list under the auto-shift, ignore-case and
 * ignore-contained preferences. Results stay in replacementText, cursor and index for the caller,
 * while location keys get their text later through one of the two Handler classes.
 */
package com.belledor.textxposed.macro;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import com.belledor.textxposed.R;
import com.belledor.textxposed.core.data.RecyclerItem;
import com.belledor.textxposed.core.helper.MultiProcessSharedPreferences;
import com.belledor.textxposed.util.Crypt;
import com.belledor.textxposed.util.Res;
import com.belledor.textxposed.util.Util;

import de.robv.android.xposed.XSharedPreferences;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Exactly one of prefs and prefsXposed is set, depending on the constructor used, and every
 * setting is read through the three get helpers below. Each replaceText call overwrites the shared
 * result fields, so getCursor and getIndex describe only the most recent call.
 */
@SuppressWarnings("deprecation")
class Engine {
    /**
     * index is where the last matched key starts in the input text, and cursor is index plus the
     * length of what replaced that key. Neither is reset when replaceText starts, so a call that
     * matches nothing leaves the values from an earlier call.
     */
    private int cursor, index;
    /**
     * Starts each replaceText call as the untouched input and is rewritten step by step as keys
     * and macros are expanded.
     */
    private String replacementText;

    /**
     * Each entry pairs a typed key (actual) with its expansion (replacement). The substring(0, 1)
     * calls below expect both strings to be non-empty.
     */
    private List<RecyclerItem> macroList;
    /**
     * Set only by the first constructor. When it is non-null it takes priority over prefsXposed in
     * every lookup.
     */
    private MultiProcessSharedPreferences prefs;
    private XSharedPreferences prefsXposed;
    /**
     * Used only when handing a location reply to the accessibility path. The clipboard macro reads
     * the system clipboard through the context instead.
     */
    private ClipboardManager clipManager;

    /**
     * Constructor for the accessibility side. It supplies the multi-process preferences and the
     * clipboard manager used by location replies.
     */
    Engine(MultiProcessSharedPreferences prefs, ClipboardManager clipManager,  List<RecyclerItem> macroList) {
        this.prefs = prefs;
        this.macroList = macroList;
        this.clipManager = clipManager;
    }

    /**
     * Constructor for the Xposed side. clipManager stays null here.
     */
    Engine(XSharedPreferences prefsXposed, List<RecyclerItem> macroList) {
        this.prefsXposed = prefsXposed;
        this.macroList = macroList;
    }

    /**
     * Start of the last matched key. getLocation also captures it so the location reply can place
     * the selection.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Caller reads this after replaceText to place the selection.
     */
    int getCursor() {
        return cursor;
    }

    /**
     * Lets getLocation capture the text as it stood when the location request was sent.
     */
    private String getReplacementText() {
        return replacementText;
    }

    /**
     * Reads from prefs when set, otherwise from prefsXposed. With neither object it returns false
     * whatever defValue is.
     */
    private boolean getBoolean(String key, boolean defValue) {
        return prefs != null ? prefs.getBoolean(key, defValue) : (prefsXposed != null ? prefsXposed.getBoolean(key, defValue) : false);
    }

    /**
     * Same lookup order as getBoolean. With neither object it returns -1, which matches no case in
     * the date switches.
     */
    private int getInt(String key, int defValue) {
        return prefs != null ? prefs.getInt(key, defValue) : (prefsXposed != null ? prefsXposed.getInt(key, defValue) : -1);
    }

    /**
     * Same lookup order. With neither object it returns the empty string.
     */
    private String getString(String key, String defValue) {
        return prefs != null ? prefs.getString(key, defValue) : (prefsXposed != null ? prefsXposed.getString(key, defValue) : "");
    }

    /**
     * Returns the whole field text with at most one built-in key expanded, followed by any
     * macro-list expansions, and updates cursor and index as a side effect. Example with default
     * keys: "Today is !d" gives index 9, note "Monday" (6 characters), and cursor 15. A text with
     * no key comes back unchanged.
     */
    String replaceText(Context context, EditText editText, AccessibilityNodeInfo accessibilityNodeInfo, String actualText, boolean isPassword) {
        replacementText = actualText;
        String key;

        // Password fields never reach the built-in keys or the normal macro handling; every path
        // inside this block returns.
        if (isPassword) {
            // In password fields the text typed before a macro key is the password that decrypts its replacement
            if (getBoolean("prefEnablePassword", false)) {
                String note;

                // The first entry whose key ends the text wins. For example, "secret;pw" with key
                // ";pw" yields the password "secret".
                for (RecyclerItem item : macroList) {
                    if (actualText.endsWith(item.actual)) {
                        // indexOf finds the first occurrence, so if the key also appears earlier
                        // in the text, the password is only what comes before that first
                        // occurrence.
                        key = actualText.substring(0, actualText.indexOf(item.actual));
                        // An empty prefix, meaning the key alone was typed, moves on to the next
                        // entry instead of decrypting.
                        if (key.length() >= 1) {
                            try {
                                // The stored replacement is read as cipher text with IV and MAC.
                                // The key is derived from the typed password and a fixed second
                                // argument. Any GeneralSecurityException, UnsupportedEncodingException
                                // or IllegalArgumentException (not cipher text) yields an empty note.
                                note = Crypt.decryptString(new Crypt.CipherTextIvMac(item.replacement), Crypt.generateKeyFromPassword(key, "9fh4"));
                            } catch (GeneralSecurityException | UnsupportedEncodingException | IllegalArgumentException e) {
                                // A failed decryption still returns below, so the field is
                                // replaced with the empty string.
                                note = "";
                                e.printStackTrace();
                            }

                            // The decrypted note replaces the whole field, so the cursor is simply
                            // its length and index is left as it was.
                            cursor = note.length();
                            replacementText = note;
                            return replacementText;
                        }
                    }
                }
            }

            // Reached when the feature is off or no entry matched with a non-empty prefix, so the
            // password text is returned unchanged.
            return replacementText;
        }

        // One Date instance is shared by every format below, so all date and time keys in a call
        // describe the same moment.
        Date date = new Date();
        String macro;
        String note = "";
        String separator = "";
        String capitalized = "";
        SimpleDateFormat simpleDateFormat;

        // Each built-in key is tested in this fixed order and read fresh from the preferences
        // every time. The first key found is the only one expanded. replaceAll changes every
        // occurrence of that key, but index and cursor follow its first occurrence.
        if (actualText.contains(getString("prefValueMacroDay", "!d"))) {
            index = actualText.indexOf(getString("prefValueMacroDay", "!d"));
            // "cccc" is the full stand-alone weekday name in the device locale, such as "Monday"
            // in English.
            simpleDateFormat = new SimpleDateFormat("cccc", Locale.getDefault());
            note = simpleDateFormat.format(date);
            replacementText = replacementText.replaceAll(Pattern.quote(getString("prefValueMacroDay", "!d")), note);
            cursor = index + note.length();
            return replacementText;
        } else if (actualText.contains(getString("prefValueMacroDayTrim", "!td"))) {
            index = actualText.indexOf(getString("prefValueMacroDayTrim", "!td"));
            // "ccc" is the abbreviated weekday, such as "Mon", so a trimmed key gives a shorter
            // note and a smaller cursor offset.
            simpleDateFormat = new SimpleDateFormat("ccc", Locale.getDefault());
            note = simpleDateFormat.format(date);
            replacementText = replacementText.replaceAll(Pattern.quote(getString("prefValueMacroDayTrim", "!td")), note);
            cursor = index + note.length();
            return replacementText;
        } else if (actualText.contains(getString("prefValueMacroMonth", "!m"))) {
            index = actualText.indexOf(getString("prefValueMacroMonth", "!m"));
            // "MMMM" is the full month name in the device locale.
            simpleDateFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
            note = simpleDateFormat.format(date);
            replacementText = replacementText.replaceAll(Pattern.quote(getString("prefValueMacroMonth", "!m")), note);
            cursor = index + note.length();
            return replacementText;
        } else if (actualText.contains(getString("prefValueMacroMonthTrim", "!tm"))) {
            index = actualText.indexOf(getString("prefValueMacroMonthTrim", "!tm"));
            // "MMM" is the abbreviated month name.
            simpleDateFormat = new SimpleDateFormat("MMM", Locale.getDefault());
            note = simpleDateFormat.format(date);
            replacementText = replacementText.replaceAll(Pattern.quote(getString("prefValueMacroMonthTrim", "!tm")), note);
            cursor = index + note.length();
            return replacementText;
        } else if (actualText.contains(getString("prefValueMacroYear", "!y"))) {
            index = actualText.indexOf(getString("prefValueMacroYear", "!y"));
            // Four-digit year. The cursor moves four characters past where the key started.
            simpleDateFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
            note = simpleDateFormat.format(date);
            replacementText = replacementText.replaceAll(Pattern.quote(getString("prefValueMacroYear", "!y")), note);
            cursor = index + note.length();
            return replacementText;
        } else if (actualText.contains(getString("prefValueMacroTime12", "!t12"))) {
            index = actualText.indexOf(getString("prefValueMacroTime12", "!t12"));
            // 12-hour clock with an AM/PM marker. In an English locale a quarter past three in the
            // afternoon gives "03:15 PM", which is 8 characters.
            simpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            note = simpleDateFormat.format(date);
            replacementText = replacementText.replaceAll(Pattern.quote(getString("prefValueMacroTime12", "!t12")), note);
            cursor = index + note.length();
            return replacementText;
        } else if (actualText.contains(getString("prefValueMacroTime24", "!t24"))) {
            index = actualText.indexOf(getString("prefValueMacroTime24", "!t24"));
            // "kk" counts hours 1 to 24, so just after midnight prints as "24:05" rather than
            // "00:05".
            simpleDateFormat = new SimpleDateFormat("kk:mm", Locale.getDefault());
            note = simpleDateFormat.format(date);
            replacementText = replacementText.replaceAll(Pattern.quote(getString("prefValueMacroTime24", "!t24")), note);
            cursor = index + note.length();
            return replacementText;
        } else if (actualText.contains(getString("prefValueMacroDateFull", "!fd")) || actualText.contains(getString("prefValueMacroDateShort", "!sd")) || actualText.contains(getString("prefValueMacroDateAlpha", "!ad")) || actualText.contains(getString("prefValueMacroDateAlphaTrim", "!ta")) || actualText.contains(getString("prefValueMacroDateAlphaShort", "!sa")) || actualText.contains(getString("prefValueMacroDateAlphaShortTrim", "!tsa"))) {
            SimpleDateFormat sdfDate = null;
            SimpleDateFormat sdfDateShort = null;
            SimpleDateFormat sdfDateAlpha = null;
            SimpleDateFormat sdfDateAlphaShort = null;
            SimpleDateFormat sdfDateAlphaM = null;
            SimpleDateFormat sdfDateAlphaShortM = null;

            // 0 gives "-" and 1 gives "/". Any other value leaves separator as the empty string it
            // was given above.
            switch (getInt("dateSeparator", 0)) {
                case 0:
                    separator = "-";
                    break;
                case 1:
                    separator = "/";
                    break;
            }

            // 0 gives day-month-year, 1 gives month-day-year, 2 gives year-month-day and 3 gives
            // year-day-month. The short forms drop the year. With format 1 and separator 1, the
            // fifth of March prints as 03/05 followed by the year in full, or 03/05 for the short
            // key.
            switch (getInt("dateFormat", 0)) {
                case 0:
                    sdfDate = new SimpleDateFormat("dd" + separator + "MM" + separator + "yyyy", Locale.getDefault());
                    sdfDateShort = new SimpleDateFormat("dd" + separator + "MM", Locale.getDefault());
                    sdfDateAlpha = new SimpleDateFormat("dd MMMM, yyyy", Locale.getDefault());
                    sdfDateAlphaShort = new SimpleDateFormat("dd MMMM", Locale.getDefault());
                    sdfDateAlphaM = new SimpleDateFormat("dd MMM, yyyy", Locale.getDefault());
                    sdfDateAlphaShortM = new SimpleDateFormat("dd MMM", Locale.getDefault());
                    break;
                case 1:
                    sdfDate = new SimpleDateFormat("MM" + separator + "dd" + separator + "yyyy", Locale.getDefault());
                    sdfDateShort = new SimpleDateFormat("MM" + separator + "dd", Locale.getDefault());
                    sdfDateAlpha = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
                    sdfDateAlphaShort = new SimpleDateFormat("MMMM dd", Locale.getDefault());
                    sdfDateAlphaM = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                    sdfDateAlphaShortM = new SimpleDateFormat("MMM dd", Locale.getDefault());
                    break;
                case 2:
                    sdfDate = new SimpleDateFormat("yyyy" + separator + "MM" + separator + "dd", Locale.getDefault());
                    sdfDateShort = new SimpleDateFormat("MM" + separator + "dd", Locale.getDefault());
                    sdfDateAlpha = new SimpleDateFormat("yyyy, MMMM dd", Locale.getDefault());
                    sdfDateAlphaShort = new SimpleDateFormat("MMMM dd", Locale.getDefault());
                    sdfDateAlphaM = new SimpleDateFormat("yyyy, MMM dd", Locale.getDefault());
                    sdfDateAlphaShortM = new SimpleDateFormat("MMM dd", Locale.getDefault());
                    break;
                case 3:
                    sdfDate = new SimpleDateFormat("yyyy" + separator + "dd" + separator + "MM", Locale.getDefault());
                    sdfDateShort = new SimpleDateFormat("dd" + separator + "MM", Locale.getDefault());
                    sdfDateAlpha = new SimpleDateFormat("yyyy, dd MMMM", Locale.getDefault());
                    sdfDateAlphaShort = new SimpleDateFormat("dd MMMM", Locale.getDefault());
                    sdfDateAlphaM = new SimpleDateFormat("yyyy, dd MMM", Locale.getDefault());
                    sdfDateAlphaShortM = new SimpleDateFormat("dd MMM", Locale.getDefault());
                    break;
            }

            // This inner order (short, alpha short, full, alpha, alpha trimmed, alpha short
            // trimmed) differs from the outer test. When two date keys are present, only the first
            // one in this order is expanded.
            if (actualText.contains(getString("prefValueMacroDateShort", "!sd"))) {
                index = actualText.indexOf(getString("prefValueMacroDateShort", "!sd"));
                note = sdfDateShort.format(date);
                replacementText = replacementText.replaceAll(Pattern.quote(getString("prefValueMacroDateShort", "!sd")), note);
            } else if (actualText.contains(getString("prefValueMacroDateAlphaShort", "!sa"))) {
                index = actualText.indexOf(getString("prefValueMacroDateAlphaShort", "!sa"));
                note = sdfDateAlphaShort.format(date);
                replacementText = replacementText.replaceAll(Pattern.quote(getString("prefValueMacroDateAlphaShort", "!sa")), note);
            } else if (actualText.contains(getString("prefValueMacroDateFull", "!fd"))) {
                index = actualText.indexOf(getString("prefValueMacroDateFull", "!fd"));
                note = sdfDate.format(date);
                replacementText = replacementText.replaceAll(Pattern.quote(getString("prefValueMacroDateFull", "!fd")), note);
            } else if (actualText.contains(getString("prefValueMacroDateAlpha", "!ad"))) {
                index = actualText.indexOf(getString("prefValueMacroDateAlpha", "!ad"));
                note = sdfDateAlpha.format(date);
                replacementText = replacementText.replaceAll(Pattern.quote(getString("prefValueMacroDateAlpha", "!ad")), note);
            } else if (actualText.contains(getString("prefValueMacroDateAlphaTrim", "!ta"))) {
                index = actualText.indexOf(getString("prefValueMacroDateAlphaTrim", "!ta"));
                note = sdfDateAlphaM.format(date);
                replacementText = replacementText.replaceAll(Pattern.quote(getString("prefValueMacroDateAlphaTrim", "!ta")), note);
            } else if (actualText.contains(getString("prefValueMacroDateAlphaShortTrim", "!tsa"))) {
                index = actualText.indexOf(getString("prefValueMacroDateAlphaShortTrim", "!tsa"));
                note = sdfDateAlphaShortM.format(date);
                replacementText = replacementText.replaceAll(Pattern.quote(getString("prefValueMacroDateAlphaShortTrim", "!tsa")), note);
            }

            // One cursor update serves whichever of the six date keys was expanded.
            cursor = index + note.length();
            return replacementText;
        } else if (actualText.contains(getString("prefValueMacroTimezone", "!zt"))) {
            index = actualText.indexOf(getString("prefValueMacroTimezone", "!zt"));
            // "zzzz" is the full time zone name; the next branch uses "zzz" for the short form.
            simpleDateFormat = new SimpleDateFormat("zzzz", Locale.getDefault());
            note = simpleDateFormat.format(date);
            replacementText = replacementText.replaceAll(Pattern.quote(getString("prefValueMacroTimezone", "!zt")), note);
            cursor = index + note.length();
            return replacementText;
        } else if (actualText.contains(getString("prefValueMacroTimezoneShort", "!szt"))) {
            index = actualText.indexOf(getString("prefValueMacroTimezoneShort", "!szt"));
            simpleDateFormat = new SimpleDateFormat("zzz", Locale.getDefault());
            note = simpleDateFormat.format(date);
            replacementText = replacementText.replaceAll(Pattern.quote(getString("prefValueMacroTimezoneShort", "!szt")), note);
            cursor = index + note.length();
            return replacementText;
        } else if (actualText.contains(getString("prefValueMacroPaste", "!c"))) {
            // Clipboard key. It uses its own note2 so an empty clipboard yields a zero-length
            // insertion.
            index = actualText.indexOf(getString("prefValueMacroPaste", "!c"));
            String note2 = "";

            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager.hasPrimaryClip()) {
                try {
                    // Only the first clip item is used, coerced to text. Any exception leaves
                    // note2 empty, so the key is just removed.
                    note2 = clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(context).toString();
                } catch (Exception ignored) {}
            }
            // Unlike the formatted notes above, clipboard text can hold any characters, so
            // quoteReplacement keeps "$" and "\" literal.
            replacementText = replacementText.replaceAll(Pattern.quote(getString("prefValueMacroPaste", "!c")), Matcher.quoteReplacement(note2));
            cursor = index + note2.length();
            return replacementText;
        } else if (actualText.contains(getString("prefValueMacroPhone", "!phone"))) {
            index = actualText.indexOf(getString("prefValueMacroPhone", "!phone"));
            // Brand and model joined by one space.
            note = Build.BRAND + " " + Build.MODEL;
            replacementText = replacementText.replaceAll(Pattern.quote(getString("prefValueMacroPhone", "!phone")), note);
            cursor = index + note.length();
            return replacementText;
        } else if (actualText.contains(getString("prefValueMacroIP4", "!ip4"))) {
            index = actualText.indexOf(getString("prefValueMacroIP4", "!ip4"));
            // The IPv4 and IPv6 keys differ only in the flag passed to Util.getIPAddress, and the
            // result is inserted as returned.
            note = Util.getIPAddress(true);
            replacementText = replacementText.replaceAll(Pattern.quote(getString("prefValueMacroIP4", "!ip4")), note);
            cursor = index + note.length();
            return replacementText;
        } else if (actualText.contains(getString("prefValueMacroIP6", "!ip6"))) {
            index = actualText.indexOf(getString("prefValueMacroIP6", "!ip6"));
            note = Util.getIPAddress(false);
            replacementText = replacementText.replaceAll(Pattern.quote(getString("prefValueMacroIP6", "!ip6")), note);
            cursor = index + note.length();
            return replacementText;
        } else if (actualText.contains(getString("prefValueMacroMacW", "!wmac"))) {
            index = actualText.indexOf(getString("prefValueMacroMacW", "!wmac"));
            // The Wi-Fi MAC key asks Util for interface wlan0; the Ethernet key below asks for
            // eth0.
            note = Util.getMACAddress("wlan0");
            replacementText = replacementText.replaceAll(Pattern.quote(getString("prefValueMacroMacW", "!wmac")), note);
            cursor = index + note.length();
            return replacementText;
        } else if (actualText.contains(getString("prefValueMacroMacE", "!emac"))) {
            index = actualText.indexOf(getString("prefValueMacroMacE", "!emac"));
            note = Util.getMACAddress("eth0");
            replacementText = replacementText.replaceAll(Pattern.quote(getString("prefValueMacroMacE", "!emac")), note);
            cursor = index + note.length();
            return replacementText;
        } else if (actualText.contains(getString("prefValueMacroIEMI", "!iemi"))) {
            index = actualText.indexOf(getString("prefValueMacroIEMI", "!iemi"));
            // The device id lookup goes through the context's telephony service.
            TelephonyManager systemService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            try {
                // Any exception here, or no device id, leaves note as the empty string, so the key
                // is just removed.
                note = systemService.getDeviceId();
            } catch (Exception ignored) {}
            // The null check keeps note.length() below safe when getDeviceId returns null without
            // throwing.
            if (note == null) note = "";

            replacementText = replacementText.replaceAll(Pattern.quote(getString("prefValueMacroIEMI", "!iemi")), note);
            cursor = index + note.length();
            return replacementText;
        } else if (actualText.contains(getString("prefValueMacroIMSI", "!imsi"))) {
            index = actualText.indexOf(getString("prefValueMacroIMSI", "!imsi"));
            String note2;

            PackageManager packageManager = context.getPackageManager();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // The permission is checked for the package the context belongs to. Without it, or
            // without a subscriber id (no SIM), the key is replaced by an empty string.
            if (packageManager.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                // getSubscriberId can return null, which the next line turns into the empty
                // string.
                note2 = telephonyManager.getSubscriberId();
            } else{
                note2 = "";
            }
            if (note2 == null) note2 = "";
            replacementText = replacementText.replaceAll(Pattern.quote(getString("prefValueMacroIMSI", "!imsi")), note2);
            cursor = index + note2.length();
            return replacementText;
        } else if (actualText.contains(getString("prefValueMacroLocation", "!loc"))) {
            // Location keys neither edit the text nor return here. The helper activity is started
            // and the method continues into the macro list, while the key itself is replaced later
            // when the reply arrives.
            index = actualText.indexOf(getString("prefValueMacroLocation", "!loc"));
            if (editText != null) {
                // An EditText takes priority. The accessibility node is used only when no EditText
                // was passed, and with neither nothing is started.
                getLocation(context, editText, 1, actualText);
            } else if (accessibilityNodeInfo != null) {
                getLocation(context, accessibilityNodeInfo, 1, actualText);
            }
        } else if (actualText.contains(getString("prefValueMacroLocationCached", "!lloc"))) {
            // Cached-location key. It differs only in sending which = 0 instead of 1 and in the
            // key the reply replaces.
            index = actualText.indexOf(getString("prefValueMacroLocationCached", "!lloc"));
            if (editText != null) {
                getLocation(context, editText, 0, actualText);
            } else if (accessibilityNodeInfo != null) {
                getLocation(context, accessibilityNodeInfo, 0, actualText);
            }
        }

        // Reached for non-password text when no built-in key returned early, including after a
        // location request. Every entry is applied in list order to the replacementText left by
        // earlier entries, so cursor and index end up describing the last entry that matched.
        if (macroList != null && !macroList.isEmpty()){
            // Both flags are read once, before the loop.
            boolean ignoreContained = getBoolean("prefIgnoreContained", false);
            boolean ignoreCase = getBoolean("prefIgnoreCase", false);

            // In auto-shift mode the replacement's first letter copies the case of the key's first
            // letter as typed, and the ignoreCase preference is not used.
            if (getBoolean("prefAutoShift", false)) {
                for (RecyclerItem entry : macroList) {
                    // A case-insensitive startsWith means the key begins the text, so index here
                    // is always 0.
                    if (actualText.toLowerCase().startsWith(entry.actual.toLowerCase())) {
                        index = actualText.toLowerCase().indexOf(entry.actual.toLowerCase());
                        // Example: entry "brb" to "be right back" and typed "Brb ok" gives key
                        // "Brb", macro "Be right back", text "Be right back ok" and cursor 13. A
                        // first character with no case, such as a digit, keeps both strings as
                        // stored.
                        if (Character.isUpperCase(actualText.charAt(index))) {
                            key = entry.actual.substring(0, 1).toUpperCase() + entry.actual.substring(1);
                            macro = entry.replacement.substring(0, 1).toUpperCase() + entry.replacement.substring(1);
                        } else if (Character.isLowerCase(actualText.charAt(index))) {
                            key = entry.actual.substring(0, 1).toLowerCase() + entry.actual.substring(1);
                            macro = entry.replacement.substring(0, 1).toLowerCase() + entry.replacement.substring(1);
                        } else {
                            key = entry.actual;
                            macro = entry.replacement;
                        }

                        try {
                            // quoteReplacement makes "$" and backslashes reach the text
                            // literally.
                            replacementText = replacementText.replaceFirst(Pattern.quote(key), Matcher.quoteReplacement(macro));
                        } catch (IndexOutOfBoundsException e) {
                            // The text keeps its previous value, but the cursor is still moved by
                            // the macro length on the next line.
                            android.util.Log.e("Text Aide Macro", e.toString());
                            Toast.makeText(context, "Something went wrong with that macro! Please send an email.", Toast.LENGTH_SHORT).show();
                        }

                        // Because index is 0 in this branch, the cursor lands right after the
                        // expansion.
                        cursor = index + macro.length();
                    }

                    // With ignoreContained, keys inside the text are expanded only when preceded
                    // by a space or a newline. Keys glued to other characters stay as typed.
                    if (ignoreContained) {
                        // index points at the space, so the typed key's first letter is at index +
                        // 1.
                        if (actualText.toLowerCase().contains(" " + entry.actual.toLowerCase())) {
                            key = " " + entry.actual;
                            index = actualText.toLowerCase().indexOf(key.toLowerCase());

                            if (index >= 0) {
                                // Example: "ok brb" gives index 2, a lowercase 'b' at 3, key "
                                // brb" and macro " be right back".
                                if (Character.isUpperCase(actualText.charAt(index + 1))) {
                                    key = " " + entry.actual.substring(0, 1).toUpperCase() + entry.actual.substring(1);
                                    macro = " " + entry.replacement.substring(0, 1).toUpperCase() + entry.replacement.substring(1);
                                } else if (Character.isLowerCase(actualText.charAt(index + 1))){
                                    key = " " + entry.actual.substring(0, 1).toLowerCase() + entry.actual.substring(1);
                                    macro = " " + entry.replacement.substring(0, 1).toLowerCase() + entry.replacement.substring(1);
                                } else {
                                    key = " " + entry.actual;
                                    macro = " " + entry.replacement;
                                }

                                try {
                                    // replaceAll changes every occurrence spelled like key, but
                                    // the case choice came from the first occurrence only.
                                    // Occurrences capitalized differently stay unchanged, because
                                    // the quoted pattern is case-sensitive.
                                    replacementText = replacementText.replaceAll(Pattern.quote(key), Matcher.quoteReplacement(macro));
                                } catch (IndexOutOfBoundsException e) {
                                    android.util.Log.e("Text Aide Macro", e.toString());
                                    Toast.makeText(context, "Something went wrong with that macro! Please send an email.", Toast.LENGTH_SHORT).show();
                                }

                                // macro includes the leading space, so "ok brb" gives cursor 2 +
                                // 14 = 16, the end of "ok be right back".
                                cursor = index + macro.length();
                            }
                        }

                        // Newline variant of the check above. A key after a line break is expanded
                        // with the same case rules.
                        if (actualText.toLowerCase().contains("\n" + entry.actual.toLowerCase())) {
                            key = "\n" + entry.actual;
                            index = actualText.toLowerCase().indexOf(key.toLowerCase());

                            if (index >= 0) {
                                if (Character.isUpperCase(actualText.charAt(index + 1))) {
                                    key = "\n" + entry.actual.substring(0, 1).toUpperCase() + entry.actual.substring(1);
                                    macro = "\n" + entry.replacement.substring(0, 1).toUpperCase() + entry.replacement.substring(1);
                                } else if (Character.isLowerCase(actualText.charAt(index + 1))) {
                                    key = "\n" + entry.actual.substring(0, 1).toLowerCase() + entry.actual.substring(1);
                                    macro = "\n" + entry.replacement.substring(0, 1).toLowerCase() + entry.replacement.substring(1);
                                } else {
                                    key = "\n" + entry.actual;
                                    macro = "\n" + entry.replacement;
                                }

                                try {
                                    replacementText = replacementText.replaceAll(Pattern.quote(key), Matcher.quoteReplacement(macro));
                                } catch (IndexOutOfBoundsException e) {
                                    android.util.Log.e("Text Aide Macro", e.toString());
                                    Toast.makeText(context, "Something went wrong with that macro! Please send an email.", Toast.LENGTH_SHORT).show();
                                }

                                cursor = index + macro.length();
                            }
                        }
                    } else {
                        // Without ignoreContained, the key may sit anywhere, even glued to other
                        // characters.
                        key = entry.actual;
                        if (actualText.toLowerCase().contains(key.toLowerCase())) {
                            index = actualText.toLowerCase().indexOf(key.toLowerCase());

                            // A key at position 0 was already handled by the startsWith branch, so
                            // index 0 is skipped. Only the first occurrence's position is tested,
                            // so when the key starts the text, later occurrences are not expanded
                            // here.
                            if (index > 0) {
                                if (Character.isUpperCase(actualText.charAt(index))) {
                                    key = entry.actual.substring(0, 1).toUpperCase() + entry.actual.substring(1);
                                    macro = entry.replacement.substring(0, 1).toUpperCase() + entry.replacement.substring(1);
                                } else if (Character.isLowerCase(actualText.charAt(index))) {
                                    key = entry.actual.substring(0, 1).toLowerCase() + entry.actual.substring(1);
                                    macro = entry.replacement.substring(0, 1).toLowerCase() + entry.replacement.substring(1);
                                } else {
                                    key = entry.actual;
                                    macro = entry.replacement;
                                }

                                try {
                                    // Every occurrence spelled like the adjusted key is replaced.
                                    // The case-sensitive match leaves differently capitalized
                                    // occurrences alone.
                                    replacementText = replacementText.replaceAll(Pattern.quote(key), Matcher.quoteReplacement(macro));
                                } catch (IndexOutOfBoundsException e) {
                                    android.util.Log.e("Text Aide Macro", e.toString());
                                    Toast.makeText(context, "Something went wrong with that macro! Please send an email.", Toast.LENGTH_SHORT).show();
                                }

                                cursor = index + macro.length();
                            }
                        }
                    }
                }
            } else {
                // Without auto-shift, ignoreCase decides whether keys match regardless of case,
                // and capitalization comes from position or a preceding period rather than from
                // what was typed.
                for(RecyclerItem entry : macroList) {
                    if (ignoreCase ? actualText.toLowerCase().startsWith(entry.actual.toLowerCase()) : actualText.startsWith(entry.actual)) {
                        index = ignoreCase ? actualText.toLowerCase().indexOf(entry.actual.toLowerCase()) : actualText.indexOf(entry.actual);
                        // A replacement at the very start of the text always gets an upper-case
                        // first letter. "brb ok" becomes "Be right back ok" with cursor 0 + 13.
                        capitalized = entry.replacement.substring(0, 1).toUpperCase() + entry.replacement.substring(1);

                        try {
                            // "(?i)" before the quoted key makes it match in any case. The quoting
                            // still keeps regex characters in the key literal.
                            if (ignoreCase)
                                replacementText = replacementText.replaceFirst("(?i)" + Pattern.quote(entry.actual), Matcher.quoteReplacement(capitalized));
                            else
                                replacementText = replacementText.replaceFirst(Pattern.quote(entry.actual), Matcher.quoteReplacement(capitalized));
                        } catch (IndexOutOfBoundsException e) {
                            android.util.Log.e("Text Aide Macro", e.toString());
                            Toast.makeText(context, "Something went wrong with that macro! Please send an email.", Toast.LENGTH_SHORT).show();
                        }

                        cursor = index + capitalized.length();
                    }

                    if (ignoreContained) {
                        // A key after a line break is expanded. All such occurrences are replaced,
                        // and the capitalization is chosen from the first one.
                        if (ignoreCase ? actualText.toLowerCase().contains("\n" + entry.actual.toLowerCase()) : actualText.contains("\n" + entry.actual)) {
                            String separatedKey = "\n" + entry.actual;
                            index = ignoreCase ? actualText.toLowerCase().indexOf(separatedKey.toLowerCase()) : actualText.indexOf(separatedKey);
                            // The replacement is capitalized when a period ends the previous line.
                            // "Done.\nbrb" has '\n' at 5 and '.' at 4, giving "\nBe right back"
                            // and cursor 5 + 14 = 19.
                            if (((index - 1) >= 0) && actualText.charAt(index - 1) == '.')
                                note = "\n" + entry.replacement.substring(0, 1).toUpperCase() + entry.replacement.substring(1);
                            else
                                note = "\n" + entry.replacement;

                            // Cursor is computed from the input text's positions before the
                            // replacement is applied.
                            cursor = index + note.length();

                            try {
                                if (ignoreCase)
                                    replacementText = replacementText.replaceAll("(?i)" + Pattern.quote(separatedKey), Matcher.quoteReplacement(note));
                                else
                                    replacementText = replacementText.replaceAll(Pattern.quote(separatedKey), Matcher.quoteReplacement(note));
                            } catch (IndexOutOfBoundsException e) {
                                android.util.Log.e("Text Aide Macro", e.toString());
                                Toast.makeText(context, "Something went wrong with that macro! Please send an email.", Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Same handling for a key after a space. "Done. brb" capitalizes because
                        // the character before the space is a period.
                        if (ignoreCase ? actualText.toLowerCase().contains(" " + entry.actual.toLowerCase()) : actualText.contains(" " + entry.actual)) {
                            String separatedKey = " " + entry.actual;
                            index = ignoreCase ? actualText.toLowerCase().indexOf(separatedKey.toLowerCase()) : actualText.indexOf(separatedKey);
                            if (((index - 1) >= 0) && actualText.charAt(index - 1) == '.')
                                note = " " + entry.replacement.substring(0, 1).toUpperCase() + entry.replacement.substring(1);
                            else
                                note = " " + entry.replacement;

                            // note includes the space, so the cursor lands after the expansion
                            // within the expanded text.
                            cursor = index + note.length();

                            try {
                                if (ignoreCase)
                                    replacementText = replacementText.replaceAll("(?i)" + Pattern.quote(separatedKey), Matcher.quoteReplacement(note));
                                else
                                    replacementText = replacementText.replaceAll(Pattern.quote(separatedKey), Matcher.quoteReplacement(note));
                            } catch (IndexOutOfBoundsException e) {
                                android.util.Log.e("Text Aide Macro", e.toString());
                                Toast.makeText(context, "Something went wrong with that macro! Please send an email.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // Key found anywhere in the text, case-sensitively unless ignoreCase is
                        // on.
                        key = entry.actual;
                        if (ignoreCase ? actualText.toLowerCase().contains(key.toLowerCase()) : actualText.contains(key)) {
                            index = ignoreCase ? actualText.toLowerCase().indexOf(key.toLowerCase()) : actualText.indexOf(key);
                            // Capitalizes when the character two places before the key is a
                            // period, as in "Ok. brb", where the key is at 4 and the period at 2.
                            // The test needs index - 2 above zero.
                            if (((index - 2) > 0) && actualText.charAt(index - 2) == '.')
                                macro = entry.replacement.substring(0, 1).toUpperCase() + entry.replacement.substring(1);
                            else
                                macro = entry.replacement;

                            // Set from the first occurrence even though replaceAll below changes
                            // them all.
                            cursor = index + macro.length();

                            try {
                                if (ignoreCase)
                                    replacementText = replacementText.replaceAll("(?i)" + Pattern.quote(key), Matcher.quoteReplacement(macro));
                                else
                                    replacementText = replacementText.replaceAll(Pattern.quote(key), Matcher.quoteReplacement(macro));
                            } catch (IndexOutOfBoundsException e) {
                                android.util.Log.e("Text Aide Macro", e.toString());
                                Toast.makeText(context, "Something went wrong with that macro! Please send an email.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }

        // Either the input unchanged or the input with every applicable macro-list entry expanded.
        return replacementText;
    }

    /**
     * Starts the location helper activity by explicit class name and gives it a Messenger. The
     * reply later rewrites the EditText. The handler captures the text, the key pattern and index
     * at this moment, so edits made by the macro list after this call are not part of what it
     * writes back.
     */
    private void getLocation(Context context, EditText editText, int which, String actualText) {
        Intent intent = new Intent();
        intent.setClassName("com.belledor.textaidelocation", "com.belledor.textaidelocation.Main");
        // The helper runs as its own task, clearing any earlier task of that activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("which", which);
        // The timeout preference is stored as a string and parsed here. A value that is not an
        // integer throws NumberFormatException out of replaceText.
        intent.putExtra("timeout", Integer.parseInt(getString("prefMacroLocationTimeoutGPS", "10")));
        // which == 1 picks the fresh-location key and 0 the cached one. The key is passed through
        // Pattern.quote because the handler uses it as a regex.
        intent.putExtra("messenger", new Messenger(new LocationHandlerXposed(editText, actualText, getReplacementText(), which == 1 ? Pattern.quote(getString("prefValueMacroLocation", "!loc")) : Pattern.quote(getString("prefValueMacroLocationCached", "!lloc")), getIndex())));
        context.startActivity(intent);
    }

    /**
     * Accessibility variant. It passes the original typed text instead of the expanded text and
     * index, plus the clipboard manager that the reply will need.
     */
    private void getLocation(Context context, AccessibilityNodeInfo original, int which, String actualText) {
        Intent intent = new Intent();
        intent.setClassName("com.belledor.textaidelocation", "com.belledor.textaidelocation.Main");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("which", which);
        intent.putExtra("timeout", Integer.parseInt(getString("prefMacroLocationTimeoutGPS", "10")));
        intent.putExtra("messenger", new Messenger(new LocationHandlerAccessibility(context, original, clipManager, actualText, which == 1 ? Pattern.quote(getString("prefValueMacroLocation", "!loc")) : Pattern.quote(getString("prefValueMacroLocationCached", "!lloc")))));
        context.startActivity(intent);
    }

    /**
     * Receives the location reply on the looper of the thread that created it. It replaces the key
     * in the saved replacement text and writes the result straight into the EditText.
     */
    private static class LocationHandlerXposed extends Handler {
        /**
         * The view may be cleared before the reply arrives; handleMessage checks for that case.
         */
        WeakReference<EditText> editTextWeakReference;
        /**
         * macro holds the quoted key pattern, not the macro expansion.
         */
        String actualText, replacementText, macro;
        /**
         * Start of the key in the original text, used to place the selection after the
         * coordinates.
         */
        int index;

        LocationHandlerXposed(EditText editText, String actualText, String replacementText, String macro, int index) {
            editTextWeakReference = new WeakReference<>(editText);
            this.actualText = actualText;
            this.replacementText = replacementText;
            this.macro = macro;
            this.index = index;
        }

        @Override
        public void handleMessage (Message message) {
            super.handleMessage(message);

            EditText editText = editTextWeakReference.get();
            // The helper puts the Location under "location". A missing one yields null.
            Location location = message.getData().getParcelable("location");
            String note = "";

            // Without a location or a live view, note stays empty and the key is simply removed.
            if (location != null && editText != null) {
                // Builds "Latitude: x Longitude: y" from this module's own string resources, read
                // through Res.getOwnString with the view's context.
                note = Res.getOwnString(editText.getContext(), R.string.latitude) + ": " + location.getLatitude() + " " + Res.getOwnString(editText.getContext(), R.string.longitude) + ": " + location.getLongitude();
            }
            replacementText = replacementText.replaceAll(macro, note);
            // The field is written only when the text really changed.
            if (!actualText.equals(replacementText)) {
                if (editText != null)
                    editText.setText(replacementText);
                // MultiAutoCompleteTextView gets no selection change. Other fields place the
                // cursor right after the coordinates, at index + note.length().
                if (!(editText instanceof MultiAutoCompleteTextView)) {
                    if (editText != null)
                        editText.setSelection(index + note.length());
                }
            }
        }
    }

    /**
     * Accessibility counterpart. It builds the final text from the originally typed text and hands
     * it to Accessibility.process after a short delay.
     */
    private static class LocationHandlerAccessibility extends Handler {
        /**
         * Context, node and clipboard manager are held weakly and read again only when the delayed
         * task runs.
         */
        WeakReference<Context> contextWeakReference;
        WeakReference<AccessibilityNodeInfo> nodeInfoWeakReference;
        WeakReference<ClipboardManager> clipboardManagerWeakReference;
        String actualText, macro;

        LocationHandlerAccessibility(Context context, AccessibilityNodeInfo nodeInfo, ClipboardManager clipboardManager, String actualText, String macro) {
            contextWeakReference = new WeakReference<>(context);
            nodeInfoWeakReference = new WeakReference<>(nodeInfo);
            clipboardManagerWeakReference = new WeakReference<>(clipboardManager);
            this.actualText = actualText;
            this.macro = macro;
        }

        @Override
        public void handleMessage (Message message) {
            super.handleMessage(message);

            // Final so the delayed Runnable can capture it.
            final Location location = message.getData().getParcelable("location");

            // The edit runs 500 ms after the reply, on this handler's looper.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    String note = "";

                    if (location != null) {
                        // Same "Latitude: x Longitude: y" format as the EditText handler, but read
                        // through the context's own getString.
                        note = contextWeakReference.get().getString(R.string.latitude) + ": " + location.getLatitude() + " " + contextWeakReference.get().getString(R.string.longitude) + ": " + location.getLongitude();
                    }
                    // The key is replaced in the text as typed, so macro-list expansions made by
                    // replaceText on the same call are not part of this text.
                    String s = actualText.replaceAll(macro, note);

                    // Passes the new text together with the length of the original typed text and
                    // true to Accessibility.process.
                    Accessibility.process(contextWeakReference.get(), nodeInfoWeakReference.get(), clipboardManagerWeakReference.get(), s, actualText.length(), true);
                }
            }, 500);
        }
    }
}
