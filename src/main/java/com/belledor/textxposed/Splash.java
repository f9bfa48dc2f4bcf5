/*
 * A launch activity that only routes the user. It goes to the startup screens while
 * "startup_donate" is unset or true, and to Settings otherwise, then finishes itself.
 */
package com.belledor.textxposed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belledor.textxposed.ui.Settings;

public class Splash extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    SharedPreferences pref = this.getSharedPreferences("my_prefs", MODE_PRIVATE);
    // Defaults to true, so a fresh install takes the startup path. Startup's done handler writes
    // false here.
    boolean startup = pref.getBoolean("startup_donate", true);

    setContentView(R.layout.activity_splash);

    if (startup) {
      startActivity(new Intent(this, com.belledor.textxposed.ui.startup.Activity.class));
    } else {
      startActivity(new Intent(this, Settings.class));
    }

    // Finishing right after the launch removes the splash from the back stack, so Back from the
    // next screen doesn't return to it.
    finish();
  }

}
