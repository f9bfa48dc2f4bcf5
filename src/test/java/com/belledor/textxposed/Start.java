/*
 * Plays the Android launcher twice. It resolves the app's MAIN/LAUNCHER activity, starts it and
 * follows each activity it starts until Settings or until none is started. Each screen is drawn
 * into target/start-run-screen-Class.png and printed. The intro's AppIntro slides are clicked
 * through to Done, so the second run should go past them.
 */
package com.belledor.textxposed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.belledor.textxposed.ui.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's launcher: starts the MAIN/LAUNCHER activity, follows the activities it starts up
 * to the main screen, saves each screen as target/start-*.png and prints which it reached. The
 * second launch shows that the intro is skipped once done.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppData.link(context);
        // Two runs share one application, so state left by finishing the intro in run 1 is what
        // run 2 starts from.
        for (int run = 1; run <= 2; run++) {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
            // Sets the resolved component explicitly so the loop can read getComponent() for both
            // the first intent and the ones that follow.
            intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            // Ends when an activity starts nothing further, because getNextStartedActivity then
            // returns null.
            for (int screen = 1; intent != null; screen++) {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                // Runs posted work such as layout and delayed starts before the screen is drawn
                // and its next intent read.
                shadowOf(activity.getMainLooper()).idle();
                String name = "target/start-" + run + "-" + screen + "-" + activity.getClass().getSimpleName() + ".png";
                save(activity.getWindow().getDecorView(), name);
                System.out.println("Run " + run + ", screen " + screen + ": " + activity.getClass().getName() + " -> " + name);
                // Settings is the main screen, so the walk stops there.
                if (activity instanceof Settings) break;
                if (activity instanceof com.belledor.textxposed.ui.startup.Activity) {
                    View next = activity.findViewById(com.github.paolorotolo.appintro.R.id.next);
                    // Five Next clicks followed by Done walk an intro of six slides.
                    for (int slide = 1; slide < 6; slide++) next.performClick();
                    activity.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
                }
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    private static void save(View view, String name) throws Exception {
        // The size comes from the laid-out decor view; Bitmap.createBitmap throws if either size
        // is zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a missing target folder makes
        // FileOutputStream throw.
        try (FileOutputStream out = new FileOutputStream(name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
