/*
 * Runs a six-slide introduction, each slide a StartupFragment built from its own layout, then
 * hands off to Settings.
 */
package com.belledor.textxposed.ui.startup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.belledor.textxposed.Common;
import com.belledor.textxposed.R;
import com.belledor.textxposed.ui.Settings;
import com.belledor.textxposed.startup.StartupFragment;
import com.github.paolorotolo.appintro.AppIntro2;

public class Activity extends AppIntro2 {

    @Override
    public void init(Bundle savedInstanceState) {
        // Slides fade into each other instead of using the default transition.
        setFadeAnimation();
        addSlide(StartupFragment.newInstance(R.layout.fragment_startup_1));
        addSlide(StartupFragment.newInstance(R.layout.fragment_startup_2));
        addSlide(StartupFragment.newInstance(R.layout.fragment_startup_3));
        addSlide(StartupFragment.newInstance(R.layout.fragment_startup_4));
        addSlide(StartupFragment.newInstance(R.layout.fragment_startup_5));
        addSlide(StartupFragment.newInstance(R.layout.fragment_startup_6));
    }

    @Override
    public void onDonePressed() {
        // Done stores startup_donate as false and the current Common.VERSION_UPDATE under update
        // in my_prefs; apply writes them asynchronously.
        SharedPreferences prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = prefs.edit();
        prefEdit.putBoolean("startup_donate", false);
        prefEdit.putFloat("update", Common.VERSION_UPDATE);
        prefEdit.apply();
        Intent intent = new Intent(Activity.this, Settings.class);
        startActivity(intent);
        // Finishing removes the intro from the back stack, so pressing back from Settings does not
        // return here.
        finish();
    }

    /**
     * Empty body, so the back key does nothing while the intro is shown.
     */
    @Override
    public void onBackPressed() {}

}
