/*
 * Shows a draggable floating icon over other apps. A tap on it opens WidgetActivity and hides the
 * icon until a FLOAT_SHOW start command makes it visible again. onCreate builds the icon only when
 * overlays are allowed; otherwise it sends the user to the system overlay permission screen and
 * stops. The icon's position and alpha are read from the shared preferences, and drag moves are
 * written back, so the icon reappears where it was left. With the "persist" preference set, the
 * service also runs in the foreground with a low-priority notification that opens the settings
 * screen.
 */
package com.belledor.textxposed;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.belledor.textxposed.core.helper.MultiProcessSharedPreferences;
import com.belledor.textxposed.macro.PreferenceReceiver;
import com.belledor.textxposed.util.Util;

import java.io.FileInputStream;
import java.io.IOException;

public class ServiceFloat extends Service {

	/**
	 * Values of the "action" int extra handled by onStartCommand; WidgetActivity sends FLOAT_SHOW
	 * when it closes.
	 */
	public static final int FLOAT_HIDE = 1;
	public static final int FLOAT_SHOW = 2;

	MultiProcessSharedPreferences pref;
	WindowManager windowManager;
	ImageView button;
	InputMethodManager inputMethodManager;

	@Override
	public void onCreate () {
		super.onCreate ();

		pref = PreferenceReceiver.getSharedPreferences ();
		inputMethodManager = (InputMethodManager) getSystemService (INPUT_METHOD_SERVICE);

		// Before Android M the overlay permission is granted at install, so only M and later need
		// the runtime check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays (this)) {

			windowManager = (WindowManager) getSystemService (WINDOW_SERVICE);
			button = new ImageView (this);

			try {
				// A user-chosen icon stored in the app's private files is used first; if it cannot
				// be opened, the launcher icon is shown instead.
				FileInputStream icon = openFileInput ("float_icon");
				button.setImageDrawable (Drawable.createFromResourceStream (getResources (), null, icon, null));
				icon.close ();
			} catch (IOException e) {
				button.setImageResource (R.mipmap.ic_launcher);
			}

			button.setAlpha (pref.getFloat ("float_alpha", 1f));

			// FLAG_NOT_FOCUSABLE keeps key input going to the app underneath, so the floating icon
			// does not take the keyboard away from it.
			final WindowManager.LayoutParams params = new WindowManager.LayoutParams (WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
			// Saved position, or (0, 100) the first time.
			params.x = pref.getInt ("float_x", 0);
			params.y = pref.getInt ("float_y", 100);

			button.setOnTouchListener (new View.OnTouchListener () {

				// Window position and raw finger position captured at ACTION_DOWN; every later
				// move is measured from these.
				private int initialX;
				private int initialY;
				private float initialTouchX;
				private float initialTouchY;

				@Override
				public boolean onTouch (View v, MotionEvent event) {

					boolean consumed = false;

					switch (event.getAction ()) {
						case MotionEvent.ACTION_DOWN:
							initialX = params.x;
							initialY = params.y;
							initialTouchX = event.getRawX ();
							initialTouchY = event.getRawY ();
							consumed = true;
							break;
						case MotionEvent.ACTION_MOVE:
							// The new position is the start position plus the finger's offset,
							// e.g. start (0, 100) with the finger moving from (50, 300) to (80,
							// 320) gives (30, 120).
							params.x = initialX + (int) (event.getRawX () - initialTouchX);
							params.y = initialY + (int) (event.getRawY () - initialTouchY);

							// The position is saved on every move so it survives a restart of the
							// service.
							MultiProcessSharedPreferences.Editor editor = pref.edit ();
							editor.putInt ("float_x", params.x);
							editor.putInt ("float_y", params.y);
							editor.apply ();

							// updateViewLayout throws IllegalArgumentException when the view is
							// not attached to the window manager.
							try {
								windowManager.updateViewLayout (button, params);
							} catch (IllegalArgumentException ignore) {
								// Layout update failures are ignored
							}

							consumed = true;
							break;
						case MotionEvent.ACTION_UP:
							// A release close to the press point counts as a tap rather than the
							// end of a drag.
							if (notFar (event)) {
								startActivity (new Intent (ServiceFloat.this, WidgetActivity.class).setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
								// Hidden rather than removed; WidgetActivity.finish sends
								// FLOAT_SHOW to bring it back.
								button.setVisibility (View.GONE);
							}
							consumed = true;
							break;
					}

					return consumed;

				}

				private boolean notFar (MotionEvent event) {
					// Both axes must stay strictly inside the tolerance from Util.px for 15.0; a
					// larger move on either axis is treated as a drag.
					int tolerance = Util.px (15.0, ServiceFloat.this);
					return (Math.abs (initialTouchX - event.getRawX ()) < tolerance)
							&& (Math.abs (initialTouchY - event.getRawY ()) < tolerance);
				}

			});

			windowManager.addView (button, params);

			// The notification opens the settings screen through request code 1 with
			// FLAG_UPDATE_CURRENT.
			if (pref.getBoolean ("persist", false)) {
				PendingIntent pIntent = PendingIntent.getActivity (this, 1, new Intent (this, com.belledor.textxposed.ui.Settings.class), PendingIntent.FLAG_UPDATE_CURRENT);
				Notification n;
				NotificationCompat.Builder builder = new NotificationCompat.Builder (this)
						.setSmallIcon (R.mipmap.ic_launcher).setTicker (getResources ().getString (R.string.float_aide))
						.setContentTitle (getString (R.string.app_name))
						.setContentText (getString (R.string.float_running))
						.setContentIntent (pIntent);
				// The priority field exists only from Jelly Bean on, so older releases take the
				// deprecated getNotification path without it.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					//noinspection deprecation
					n = builder.getNotification ();
				} else {
					n = builder.build ();
					n.priority = Notification.PRIORITY_MIN;
				}
				startForeground (852, n);
			}
		} else {
			// Without the permission no view is added, so button and windowManager stay null,
			// which onStartCommand and onDestroy check for.
			startActivity (new Intent (Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse ("package:" + getPackageName ())).setFlags (Intent.FLAG_ACTIVITY_NEW_TASK));
			stopSelf ();
		}

	}

	@Nullable
	@Override
	public IBinder onBind (Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// button is null when onCreate lacked overlay permission; intents without an "action"
		// extra only keep the service running.
		if (button != null && intent != null && intent.hasExtra ("action")) {
			if (intent.getIntExtra ("action", -1) == FLOAT_HIDE)
				button.setVisibility (View.GONE);
			if (intent.getIntExtra ("action", -1) == FLOAT_SHOW)
				button.setVisibility (View.VISIBLE);
		}
		// START_STICKY asks the system to recreate the service after it is killed, and the
		// recreated start arrives with a null intent, which the check above allows for.
		return START_STICKY;
	}

	@Override
	public void onDestroy () {
		super.onDestroy ();
		// windowManager is set only on the path that adds the view, so this check skips removal
		// when permission was missing.
		if (windowManager != null)
			windowManager.removeView (button);
	}

}
