/*
 * WebView that can carry a ProgressWheel, passed to the constructor or through setWheel, so
 * callers can hide the wheel through the view.
 */
package com.belledor.textxposed.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.pnikosis.materialishprogress.ProgressWheel;

public class WebViewCustom extends WebView {
    ProgressWheel wheel;

    public WebViewCustom(Context context) {
        super(context);
    }

    public WebViewCustom(Context context, ProgressWheel wheel) {
        super(context);
        this.wheel = wheel;
    }

    public WebViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setWheel(ProgressWheel wheel) {
        this.wheel = wheel;
    }

    public void hideWheel() {
        // A wheel must be set first: it stays null with the constructors that take none, and
        // destroy() clears it.
        wheel.setVisibility(View.GONE);
    }


    @Override
    public void destroy() {
        // Drops the wheel reference before the WebView itself is torn down.
        wheel = null;
        super.destroy();
    }

}
