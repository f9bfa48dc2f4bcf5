package com.belledor.textxposed.macro;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.belledor.textaidelocation.Main;
import com.belledor.textxposed.XposedHost;
import com.belledor.textxposed.core.data.RecyclerItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import de.robv.android.xposed.XposedBridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Xposed module in a host app's EditText, loaded by the XposedHost example.
 */
@RunWith(RobolectricTestRunner.class)
public class MacroXposedTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void unhook() {
        XposedBridge.unhookAll();
    }

    @Test
    public void hostFieldExpandsUserMacroDateAndPaste() throws Throwable {
        XposedHost.save(Collections.singletonList(new RecyclerItem("pay", "$5 each")),
                "prefEnableMacro", true, "prefValueMacroDateFull", "#full");
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("clip", "C:\\ $HOME"));
        assertField("ok $5 each", 10, XposedHost.type("ok pay", false));
        String date = new SimpleDateFormat("dd-MM", Locale.getDefault()).format(new Date());
        assertField("on " + date, 8, XposedHost.type("on !sd", false));
        assertField("C:\\ $HOME", 9, XposedHost.type("!c", false));
    }

    @Test
    public void passwordFieldGetsTheDecryptedMacro() throws Throwable {
        XposedHost.save(Arrays.asList(XposedHost.encrypted("pin", "1234", "secret"), new RecyclerItem("brb", "be right back")),
                "prefEnableMacro", true, "prefEnablePassword", true);
        assertField("1234", 4, XposedHost.type("secretpin", true));
        assertField("", 0, XposedHost.type("secretbrb", true));
    }

    @Test
    public void locationKeyBecomesTheAddOnsFix() throws Throwable {
        XposedHost.save(Collections.<RecyclerItem>emptyList(), "prefEnableMacro", true);
        EditText field = XposedHost.type("at !loc", false);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Main.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(Main.class, started).setup();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.5);
        fix.setLongitude(2.5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertField("at Latitude: 1.5 Longitude: 2.5", 31, field);
    }

    private static void assertField(String text, int caret, EditText field) {
        assertEquals(text, field.getText().toString());
        assertEquals(caret, field.getSelectionStart());
    }
}
