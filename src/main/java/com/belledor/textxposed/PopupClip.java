/*
 * Shows a small bottom-anchored popup of four action buttons for a word taken from the launching
 * intent: enhanced selection, browser search, speech and definition. onCreate first loads the
 * multi-process preferences, then styles and wires the view through setIcon, setBackground and
 * setClick. Only after that does it read the word. The listeners read the word field when tapped,
 * so they see the value stored at the end of onCreate. Each action starts its target with that
 * word and then finishes, and finish plays the slide-down exit animation.
 */
package com.belledor.textxposed;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belledor.textxposed.core.helper.MultiProcessSharedPreferences;
import com.belledor.textxposed.define.DictAide;
import com.belledor.textxposed.define.DispPopup;
import com.belledor.textxposed.define.SpeakerService;
import com.belledor.textxposed.define.EnhancedSelection;
import com.belledor.textxposed.macro.PreferenceReceiver;
import com.belledor.textxposed.search.Browser;

public class PopupClip extends AppCompatActivity {

    String word;
    MultiProcessSharedPreferences pref;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setIcon and setBackground, which both read colour keys from pref.
        pref = PreferenceReceiver.getSharedPreferences();

        // The slide-in here pairs with the slide-down played in finish.
        this.overridePendingTransition(R.anim.slide_bottom_in, 0);
        // Window features have to be requested before setContentView, which comes later in this
        // method.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.background_light);
        getWindow().setGravity(Gravity.BOTTOM);
        // Inflated with a null parent, so the root's XML layout attributes are ignored. The size
        // comes from the LayoutParams given to setContentView below.
        View view = LayoutInflater.from(this).inflate(R.layout.notification_define_2, null);

        // The first action slot stays hidden; only actions 2 to 5 get icons and listeners.
        view.findViewById(R.id.clip_action1_parent).setVisibility(View.GONE);
        setIcon(view);
        setBackground(view);
        setClick(view);

        setContentView(view,
                new LinearLayout.LayoutParams(DictAide.width(this, 400, 400),
                        DictAide.height(this, 70, 70)));

        // getStringExtra returns null when the extra is absent, and every action then forwards
        // that null word.
        if (getIntent() != null) {
            word = getIntent().getStringExtra(Common.INTENT_DATA_WORD);
        }
    }

    /**
     * Each listener builds an intent carrying the current word, launches it, then calls finish, so
     * the popup closes after a single choice.
     */
    void setClick(View view) {
        RelativeLayout relativeLayout2 =
                (RelativeLayout) view.findViewById(R.id.clip_action2_parent);
        RelativeLayout relativeLayout3 =
                (RelativeLayout) view.findViewById(R.id.clip_action3_parent);
        RelativeLayout relativeLayout4 =
                (RelativeLayout) view.findViewById(R.id.clip_action4_parent);
        RelativeLayout relativeLayout5 =
                (RelativeLayout) view.findViewById(R.id.clip_action5_parent);

        relativeLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // CLEAR_TOP together with NEW_TASK brings an existing EnhancedSelection forward,
                // clearing activities above it, instead of stacking another copy. This target is
                // the only one that receives the word under INTENT_DATA_TEXT.
                Intent intent = new Intent(PopupClip.this, EnhancedSelection.class)
                        .putExtra(Common.INTENT_DATA_TEXT, word)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            }
        });

        relativeLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(PopupClip.this, Browser.class)
                        .putExtra(Common.INTENT_DATA_WORD, word)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            }
        });

        relativeLayout4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Speech goes to a service through startService, so no activity task flags apply
                // to this action.
                Intent intent = new Intent(PopupClip.this, SpeakerService.class)
                        .putExtra(Common.INTENT_DATA_WORD, word);
                startService(intent);
                finish();

            }
        });

        relativeLayout5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(PopupClip.this, DispPopup.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(Common.INTENT_DATA_WORD, word);
                startActivity(intent);
                finish();

            }
        });

    }

    void setBackground(View view) {
        // The colour defaults to 0xFFF9F9F9 when the user has not picked one.
        int color = pref.getInt(Common.PREF_COPY_NOTI_COLOR_BACK, 0xFFF9F9F9);

        View lin = view.findViewById(R.id.noti_buttons);
        lin.setBackgroundColor(color);
    }

    private void setIcon(View view) {
        ImageView imageView2 = (ImageView) view.findViewById(R.id.clip_action2);
        ImageView imageView3 = (ImageView) view.findViewById(R.id.clip_action3);
        ImageView imageView4 = (ImageView) view.findViewById(R.id.clip_action4);
        ImageView imageView5 = (ImageView) view.findViewById(R.id.clip_action5);

        // One tint is applied to all four icons, so they always share a single colour.
        int color = pref.getInt(Common.PREF_COPY_NOTI_BUBBLE_COLOR, 0xFF6A6A6A);
        imageView2.setColorFilter(color);
        imageView3.setColorFilter(color);
        imageView4.setColorFilter(color);
        imageView5.setColorFilter(color);

        imageView2.setImageResource(R.drawable.ic_noti_enhanced);
        imageView3.setImageResource(R.drawable.ic_pref_search);
        imageView4.setImageResource(R.drawable.ic_pref_speak);
        imageView5.setImageResource(R.drawable.ic_pref_define);
    }

    /**
     * Overriding finish means every close path, including each action's finish call, plays the
     * slide-down. overridePendingTransition has to follow super.finish for the exit animation to
     * take effect.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.slide_bottom);
    }
}
