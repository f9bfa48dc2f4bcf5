/*
 * Builds styled AlertDialog builders in DialogTheme without showing them, leaving create or show
 * to the caller. basic sets an optional bold purple title and an optional message. Each warn
 * overload lays out a red bold header over a dark body text in a vertical LinearLayout and adds
 * one button whose click starts another screen. The three warn variants differ only in how they
 * start it: an explicit class, an action string, or a ready Intent.
 */
package com.belledor.textxposed.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belledor.textxposed.R;

public class MaterialDialog {

    public static AlertDialog.Builder basic(Context context, int title, int message, boolean isLight) {

        // default is empty string
        String t = "";
        String m = "";

        // unless a valid id is set
        if (title != -1) {
            t = context.getString(title);
        }
        if(message != -1) {
            m = context.getString(message);
        }

        // -1 marks an absent resource: basic(ctx, -1, msgId, ...) passes an empty title, so the
        // String overload adds no custom title and shows only the message.
        return basic(context, t, m, isLight);
    }

    public static AlertDialog.Builder basic(Context context, String title, String message, boolean isLight) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);

        // An empty string skips that part; title and message must be non-null, since equals is
        // called on them.
        if(!title.equals("")) {

            TextView t = new TextView(context);
            // Padding is 20 left, 20 top and 5 bottom, each converted through Util.px, with no
            // right padding.
            t.setPadding(Util.px(20, context), Util.px(20, context),
                    0, Util.px(5, context));
            t.setTypeface(null, Typeface.BOLD);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            // Opaque ARGB colour; the title is also forced to all caps at 21sp whatever text is
            // passed.
            t.setTextColor(0xFF7E57C2);
            t.setAllCaps(true);
            t.setText(title);

            builder.setCustomTitle(t);
        }

        if(!message.equals("")) {
            builder.setMessage(message);
        }

        return builder;
    }

    public static AlertDialog.Builder warn(final Context context, final Class<?> cls, int title, int body, int button) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView messageHeader = new TextView(context);
        messageHeader.setPadding(Util.px(20, context), Util.px(20, context),
                Util.px(20, context), Util.px(10, context));
        messageHeader.setTextColor(0xFFd32f2f);
        // setTextSize with a plain number uses sp units, so the header is 16sp and the body 15sp.
        messageHeader.setTextSize(16);
        messageHeader.setTypeface(null, Typeface.BOLD);
        // title and body are resource ids here, resolved by setText(int).
        messageHeader.setText(title);

        TextView messageBody = new TextView(context);
        messageBody.setPadding(Util.px(20, context), 0, Util.px(20, context),
                Util.px(5, context));
        messageBody.setTextColor(0xFF303030);
        messageBody.setTextSize(15);
        messageBody.setText(body);

        layout.addView(messageHeader);
        layout.addView(messageBody);
        builder.setView(layout);

        // The click starts cls from the given context; the standard AlertDialog button also
        // dismisses the dialog.
        builder.setPositiveButton(button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, cls);
                context.startActivity(intent);
            }
        });
        return builder;
    }

    public static AlertDialog.Builder warn(final Context context, final String action, int title, int body, int button) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView messageHeader = new TextView(context);
        messageHeader.setPadding(Util.px(20, context), Util.px(20, context),
                Util.px(20, context), Util.px(10, context));
        messageHeader.setTextColor(0xFFd32f2f);
        messageHeader.setTextSize(16);
        messageHeader.setTypeface(null, Typeface.BOLD);
        messageHeader.setText(title);

        TextView messageBody = new TextView(context);
        messageBody.setPadding(Util.px(20, context), 0, Util.px(20, context),
                Util.px(5, context));
        messageBody.setTextColor(0xFF303030);
        messageBody.setTextSize(15);
        messageBody.setText(body);

        layout.addView(messageHeader);
        layout.addView(messageBody);
        builder.setView(layout);

        builder.setPositiveButton(button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // FLAG_ACTIVITY_NEW_TASK lets the intent start even when context is not an
                // Activity.
                Intent intent = new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        return builder;
    }

    public static AlertDialog.Builder warn(final Context context, final Intent intent, int title, int body, int button) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView messageHeader = new TextView(context);
        messageHeader.setPadding(Util.px(20, context), Util.px(20, context),
                Util.px(20, context), Util.px(10, context));
        messageHeader.setTextColor(0xFFd32f2f);
        messageHeader.setTextSize(16);
        messageHeader.setTypeface(null, Typeface.BOLD);
        messageHeader.setText(title);

        TextView messageBody = new TextView(context);
        messageBody.setPadding(Util.px(20, context), 0, Util.px(20, context),
                Util.px(5, context));
        messageBody.setTextColor(0xFF303030);
        messageBody.setTextSize(15);
        messageBody.setText(body);

        layout.addView(messageHeader);
        layout.addView(messageBody);
        builder.setView(layout);

        // Unlike the other two overloads this uses the neutral button and starts the caller's
        // Intent as given, adding no flags.
        builder.setNeutralButton(button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(intent);
            }
        });
        return builder;
    }
}
