/*
 * Static helpers used across the app: comparators that order strings and list items by their text,
 * dp-to-pixel conversion, a package-installed check, reading selected text and raw resources,
 * recursive deletion, a value sort for string maps, cookie clearing, and lookups of the device's
 * IP and MAC addresses. None of them keeps state; each works only on its arguments and on platform
 * services. The two path methods read the preference store passed in and fall back to a folder on
 * external storage, with IDX_PATH falling back through BASE_PATH.
 */
package com.belledor.textxposed.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import com.belledor.textxposed.core.data.RecyclerItem;
import com.belledor.textxposed.define.PreferenceReceiver;
import com.belledor.textxposed.macro.Macro;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class Util {

    /**
     * Orders by String.compareTo, which compares UTF-16 code units, so uppercase ASCII letters
     * sort before lowercase ones: "Zebra" comes before "apple".
     */
    public static final Comparator<String> ALPHABETICAL_STRING = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            return a.compareTo(b);
        }
    };

    /**
     * Orders list items by their actual text, using the string order above.
     */
    public static final Comparator<RecyclerItem> ALPHABETICAL_RECYCLER_ITEM = new Comparator<RecyclerItem>() {
        @Override
        public int compare(RecyclerItem a, RecyclerItem b) {
            return ALPHABETICAL_STRING.compare(a.actual, b.actual);
        }
    };

    /**
     * Orders macro checks by their macro text, using the same string order.
     */
    public static final Comparator<Macro.Check> ALPHABETICAL_CHECK_ITEM = new Comparator<Macro.Check>() {
        @Override
        public int compare(Macro.Check a, Macro.Check b) {
            return ALPHABETICAL_STRING.compare(a.macro, b.macro);
        }
    };

    public static int px(double dp, Context context) {
        // Scales density-independent units by the display density and rounds to the nearest pixel:
        // 16 dp at density 2.75 gives 44.
        return (int) Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isPackageInstalled(String pkg, Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that isn't installed, and
            // that exception is the only path to false.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String selectedText(TextView textView) {
        int start = textView.getSelectionStart();
        int end = textView.getSelectionEnd();
        // min and max let a selection made backwards read the same as a forward one: start 7 and
        // end 3 both give characters 3 to 6.
        return textView.getText().subSequence(Math.min(start, end), Math.max(start, end)).toString();
    }

    public static String readHtml(Context context, int rawResId) {
        // The \A delimiter matches only at the start of input, so the first token is the whole raw
        // resource decoded as UTF-8; an empty resource has no token and gives an empty string.
        Scanner scanner = new Scanner(context.getResources().openRawResource(rawResId), "UTF-8").useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        return text;
    }

    public static boolean[] toPrimitiveBooleanArray(Boolean[] array) {
        boolean[] result = new boolean[array.length];
        for (int i = 0; i < array.length; i++) {
            // Each element is unboxed, so a null entry throws NullPointerException.
            result[i] = array[i];
        }
        return result;
    }

    public static void deleteRecursive(String path) {
        deleteRecursive(new File(path));
    }

    public static void deleteRecursive(File file) {
        // listFiles returns null for a plain file or an unreadable folder, which ends the
        // recursion there. Children are deleted first because File.delete removes only empty
        // folders, and a failed delete is not reported.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    public static LinkedHashMap<String, String> sortByValues(Map<String, String> map) {
        List<Map.Entry<String, String>> entries = new ArrayList<>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b) {
                // Values are compared with String.compareTo, and Collections.sort is stable, so
                // entries with equal values keep the input map's iteration order: {a=z, b=m}
                // becomes {b=m, a=z}.
                return a.getValue().compareTo(b.getValue());
            }
        });
        // A LinkedHashMap keeps insertion order, which here is the sorted order.
        LinkedHashMap<String, String> sorted = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }

    public static void clearCookies(Context context) {
        // The sync manager is created before CookieManager is used, as older platform versions
        // expect.
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();
    }

    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // instanceof binds tighter than ==, so this tests whether the address's
                    // IPv4-ness equals useIPv4; the first non-loopback match across all interfaces
                    // is returned.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address == useIPv4) {
                        // Drops an IPv6 scope suffix: "fe80::1%wlan0" becomes "fe80::1".
                        return address.getHostAddress().split("%")[0];
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when no address matches or when enumeration throws.
        return "";
    }

    public static String getMACAddress(String interfaceName) {
        StringBuilder mac = new StringBuilder();
        try {
            // An unknown interface name, or an interface with no hardware address, makes this loop
            // throw, so the builder stays empty and an empty string is returned.
            for (byte b : NetworkInterface.getByName(interfaceName).getHardwareAddress()) {
                // Each byte becomes two uppercase hex digits, with a colon before every byte but
                // the first. %X formats a negative byte as unsigned, so {0x0A, (byte) 0xBC} gives
                // "0A:BC".
                mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02X", b));
            }
        } catch (Exception ignored) {
        }
        return mac.toString();
    }

    /**
     * The folder holding Dict Aide's dictionaries, one sub-folder each, from its preferences.
     */
    public static String BASE_PATH(PreferenceReceiver.SharedPreferences prefs, Context context) {
        // When basePath isn't stored, the default is a DictAide folder at the root of external
        // storage.
        return prefs.getString("basePath", Environment.getExternalStorageDirectory().getPath() + File.separator + "DictAide");
    }

    /**
     * The folder holding the dictionaries' .idx files, laid out like BASE_PATH, which it defaults to.
     */
    public static String IDX_PATH(PreferenceReceiver.SharedPreferences prefs, Context context) {
        // The default argument is evaluated before the lookup, so BASE_PATH is read on every call,
        // even when idxPath is stored.
        return prefs.getString("idxPath", BASE_PATH(prefs, context));
    }

    public static boolean isPureAscii(String text) {
        // matches requires the whole string to be ASCII characters: "cafe" passes and "café"
        // fails.
        return text.matches("\\p{ASCII}*");
    }
}
