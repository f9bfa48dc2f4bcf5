/*
 * A six-slide intro built on AppIntro2 that the user can only leave through the done button.
 * Finishing it clears "startup_donate", so Splash routes later launches straight to Settings.
 */
package com.belledor.textxposed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.belledor.textxposed.startup.StartupFragment;
import com.belledor.textxposed.ui.Settings;
import com.github.paolorotolo.appintro.AppIntro2;

public class Startup extends AppIntro2 {

    /**
     * Left empty so Back does nothing, which keeps the user in the intro until done is pressed.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void init(Bundle savedInstanceState) {

        setFadeAnimation();

        // Each slide is the same StartupFragment type, built around a different layout, and the
        // slides show in the order they are added.
        addSlide(StartupFragment.newInstance(R.layout.fragment_startup_1));
        addSlide(StartupFragment.newInstance(R.layout.fragment_startup_2));
        addSlide(StartupFragment.newInstance(R.layout.fragment_startup_3));
        addSlide(StartupFragment.newInstance(R.layout.fragment_startup_4));
        addSlide(StartupFragment.newInstance(R.layout.fragment_startup_5));
        addSlide(StartupFragment.newInstance(R.layout.fragment_startup_6));
    }

    @Override
    public void onDonePressed() {
        // apply() writes asynchronously. The in-memory preferences change at once, so the next
        // activity already sees "startup_donate" as false. The float stored under "update" is
        // written as a fixed literal.
        SharedPreferences.Editor prefEdit = getSharedPreferences("my_prefs", MODE_PRIVATE).edit();
        prefEdit.putBoolean("startup_donate", false);
        prefEdit.putFloat("update", 8.001f);
        prefEdit.apply();

        startActivity(new Intent(Startup.this, Settings.class));
        finish();
    }
}
