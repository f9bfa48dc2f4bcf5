/*
 * Runs as an accessibility service that, while the uni_state preference is true, shows a toast
 * describing the source node of each incoming event, plus a short toast when a touch interaction
 * starts.
 */
package com.belledor.textxposed;

import android.accessibilityservice.AccessibilityService;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import com.belledor.textxposed.core.helper.MultiProcessSharedPreferences;
import com.belledor.textxposed.macro.PreferenceReceiver;

public class ServiceCopy extends AccessibilityService {
	Context	context;
	MultiProcessSharedPreferences pref;
	ClipboardManager	clipboardManager;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;

		pref = PreferenceReceiver.getSharedPreferences();

		clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// The preference is read on every event, so changing uni_state takes effect without
		// restarting the service.
		if (pref.getBoolean("uni_state", false)) {
			AccessibilityNodeInfo source = event.getSource();

			if (source == null)
				return;

			Toast.makeText(this, source.toString(), Toast.LENGTH_LONG).show();

			switch (event.getEventType()) {
			case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START:
				Toast.makeText(this, "Got", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	@Override
	public void onInterrupt() {
	}

	// Walks up the tree and returns the node whose parent is a TextView
	private AccessibilityNodeInfo getParent(AccessibilityNodeInfo source) {
		AccessibilityNodeInfo t = source;
		AccessibilityNodeInfo temp = null;

		// Each node passed on the way up is recycled before moving to its parent; the loop ends
		// either at the child of the first TextView ancestor or with null once the root is
		// reached.
		while (true) {
			if ((temp = t.getParent()) != null) {
				if (temp.getClassName().toString()
						.contains("android.widget.TextView")) {
					return t;
				} else {
					t.recycle();
					t = temp;
				}
			} else {
				return null;
			}
		}
	}
}
