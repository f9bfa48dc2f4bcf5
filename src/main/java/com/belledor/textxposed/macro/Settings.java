/*
 * Builds the screen in code: a vertical layout with the inflated toolbar, whose title text copies
 * the activity title, above a frame with the id content_frame. The fragment returned by fragment()
 * is placed in that frame, so a subclass only chooses which settings fragment appears.
 */
package com.belledor.textxposed.macro;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belledor.textxposed.R;

/**
 * Hosts a settings fragment under a toolbar whose arrow closes the screen.
 */
public class Settings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = (Toolbar) getLayoutInflater().inflate(R.layout.toolbar, root, false);
        ((TextView) toolbar.findViewById(R.id.title)).setText(getTitle());
        toolbar.findViewById(R.id.nav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        root.addView(toolbar);
        FrameLayout content = new FrameLayout(this);
        // The id must be set before the transaction below, which finds the container by this id.
        content.setId(R.id.content_frame);
        root.addView(content);
        setContentView(root);
        // replace runs on every onCreate, including recreation, so any fragment already in the
        // frame is swapped for a new one.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment()).commit();
    }

    protected Fragment fragment() {
        return new SettingsFragment();
    }
}
