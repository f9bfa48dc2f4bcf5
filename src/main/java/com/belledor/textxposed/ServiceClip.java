/*
 * Runs as a sticky background service that reacts to clipboard changes by opening a definition
 * popup, an enhanced-selection screen, a browser search or a speech service, depending on one
 * active mode. With copy_mode 0 it posts an ongoing notification (id 261) whose five buttons send
 * action extras back to onStartCommand. onStartCommand then toggles the mode flags, swaps the
 * registered clipboard listener, persists clip_state or play_clip, and redraws the notification.
 * With any other copy_mode it skips the notification and only registers the popup listener. The
 * flags, clipOn and mode are shared state read by listener registration, the notification builders
 * and onDestroy.
 */
package com.belledor.textxposed;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.belledor.textxposed.core.helper.MultiProcessSharedPreferences;
import com.belledor.textxposed.define.DispPopup;
import com.belledor.textxposed.define.SpeakerService;
import com.belledor.textxposed.define.EnhancedSelection;
import com.belledor.textxposed.macro.PreferenceReceiver;
import com.belledor.textxposed.search.Browser;
import com.belledor.textxposed.ui.Settings;

public class ServiceClip extends Service {
	/**
	 * Action codes carried in the "action" extra of the button intents built in setIntent and
	 * dispatched in onStartCommand; they must stay distinct from each other and from -1, which
	 * onStartCommand treats as no action.
	 */
	private static final int	STARTSTOP		= 0;
	private static final int	STARTSTOP_DEFINE	= 3;
	private static final int	STARTSTOP_SEARCH	= 4;
	private static final int	STARTSTOP_SPEAK		= 5;
	private static final int	STARTSTOP_ENHANCED	= 6;

	/**
	 * Public action codes not attached to any notification button here; onStartCommand uses them
	 * to add or remove the current mode's listener without changing clipOn or the saved state.
	 */
	public static final int		START_ENHANCED		= 7;
	public static final int		STOP_ENHANCED		= 8;

	/**
	 * Registered only in the copy_mode 0 branch of onCreate, for the "TACopy" action; any such
	 * broadcast rebuilds the notification from the current preferences and flags.
	 */
	BroadcastReceiver			receiver			= new BroadcastReceiver() {
														@Override
														public void onReceive(
																Context context,
																Intent intent) {
															updateNotification();
														}
													};

	private Context					context;

	MultiProcessSharedPreferences	pref;
	MultiProcessSharedPreferences.Editor	prefEdit;

	/**
	 * At most one of these is true at a time: the onCreate switch sets one or none, each startX
	 * sets its own and clears the rest, and each stopX clears only its own. The true one decides
	 * which listener start() registers and which button is highlighted.
	 */
	boolean							speak, search, define, enhanced;
	/**
	 * True while the active mode's listener is meant to be registered; persisted as play_clip by
	 * actionStartStop and shown as the pause or play icon.
	 */
	boolean							clipOn;

	private NotificationManager notificationManager;
	/**
	 * Read once from copy_mode in onCreate and never reassigned, so onDestroy undoes exactly what
	 * onCreate set up even if the preference changes meanwhile.
	 */
	private int					mode	= 0;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;

		clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		pref = PreferenceReceiver.getSharedPreferences();
		prefEdit = pref.edit();

		// Set here and cleared in onDestroy, so this flag in the multi-process preferences mirrors
		// the service's lifetime.
		prefEdit.putBoolean("running_clip", true).apply();

		mode = pref.getInt("copy_mode", 0);

		if (mode == 0) {
			clipOn = pref.getBoolean("play_clip", true);

			// clip_state uses the codes written by saveState: 0 none, 1 define, 2 enhanced, 3
			// search, 4 speak; a missing value defaults to define, and an unknown code leaves
			// every flag false.
			switch (pref.getInt("clip_state", 1)) {
			case 0:
				speak = false;
				search = false;
				enhanced = false;
				define = false;
				break;

			case 1:
				speak = false;
				search = false;
				enhanced = false;
				define = true;
				break;

			case 2:
				speak = false;
				search = false;
				enhanced = true;
				define = false;
				break;

			case 3:
				speak = false;
				search = true;
				enhanced = false;
				define = false;
				break;

			case 4:
				speak = true;
				search = false;
				enhanced = false;
				define = false;
				break;

			default:
				break;
			}

			RemoteViews contentViewSet = new RemoteViews("com.belledor.textxposed", R.layout.notification_define_2);
			NotificationCompat.Builder builder = getBuilder(contentViewSet);

			setBackground(contentViewSet);
			setIcon(contentViewSet);
			setIntent(contentViewSet);

			Notification noti = getNotification(builder);

			/* Notification Manager */
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Posting under the same id 261 that updateNotification uses means later redraws
			// replace this notification instead of adding a second one.
			notificationManager.notify(261, noti);

			registerReceiver(receiver, new IntentFilter("TACopy"));

			// Registration waits until the flags are set; if clip_state was 0, start() registers
			// nothing but still marks clipOn true.
			if (clipOn) start();
		}
		// Popup Clip
		else {
			// In popup mode no notification or receiver is created, which is why onDestroy only
			// cancels and unregisters when mode is 0.
			clipboardManager.addPrimaryClipChangedListener(popupClipListener);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system recreate the service after it is killed and call this with
		// a null intent, so the null check is required.
		if (intent != null) {
			int action = intent.getIntExtra("action", -1);

			if (action != -1) {
				if (action == STARTSTOP) {
					actionStartStop();
				} else if (action == STARTSTOP_DEFINE) {
					actionDefine();
				} else if (action == STARTSTOP_ENHANCED) {
					actionEnhanced();
				} else if (action == STARTSTOP_SEARCH) {
					actionSearch();
				} else if (action == STARTSTOP_SPEAK) {
					actionSpeak();
				} else if (action == START_ENHANCED) {
					// Only the listener for the current mode is added, and only while clipOn is true.
					// When mode is not 0 the flags are all false, so only the mode 1 check below
					// has any effect.
					if (clipOn && define) {
						clipboardManager.addPrimaryClipChangedListener(defineClipListener);
					} else if (clipOn && enhanced) {
						clipboardManager.addPrimaryClipChangedListener(enhancedClipListener);
					} else if (clipOn && search) {
						clipboardManager.addPrimaryClipChangedListener(searchClipListener);
					} else if (clipOn && speak) {
						clipboardManager.addPrimaryClipChangedListener(speakClipListener);
					}

					if (mode == 1) {
						clipboardManager.addPrimaryClipChangedListener(popupClipListener);
					}
				} else if (action == STOP_ENHANCED) {
					// Removes only the listener for the current flag, leaving clipOn, the flags
					// and the saved state untouched.
					if (define) {
						clipboardManager.removePrimaryClipChangedListener(defineClipListener);
					} else if (enhanced) {
						clipboardManager.removePrimaryClipChangedListener(enhancedClipListener);
					} else if (search) {
						clipboardManager.removePrimaryClipChangedListener(searchClipListener);
					} else if (speak) {
						clipboardManager.removePrimaryClipChangedListener(speakClipListener);
					}

					if (mode == 1) {
						clipboardManager.removePrimaryClipChangedListener(popupClipListener);
					}
				}
			}
		}

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Both start and stop set clipOn before returning, so the value saved afterwards is the new
	 * state; for example, pressing pause while on saves play_clip as false.
	 */
	private void actionStartStop() {
		if (clipOn) {
			stop();
		} else {
			start();
		}

		prefEdit.putBoolean("play_clip", clipOn).apply();
	}

	/**
	 * Registers the listener of the single true flag, checked in the order define, enhanced,
	 * search, speak; with no flag true nothing is registered but clipOn still becomes true.
	 */
	private void start() {
		if (define) {
			clipboardManager.addPrimaryClipChangedListener(defineClipListener);
		} else if (enhanced) {
			clipboardManager.addPrimaryClipChangedListener(enhancedClipListener);
		} else if (search) {
			clipboardManager.addPrimaryClipChangedListener(searchClipListener);
		} else if (speak) {
			clipboardManager.addPrimaryClipChangedListener(speakClipListener);
		}

		clipOn = true;
		updateNotification();
	}

	private void stop() {
		// All four are removed regardless of the active mode; the flags themselves stay set, so
		// the next start() restores the same mode.
		clipboardManager.removePrimaryClipChangedListener(defineClipListener);
		clipboardManager.removePrimaryClipChangedListener(enhancedClipListener);
		clipboardManager.removePrimaryClipChangedListener(searchClipListener);
		clipboardManager.removePrimaryClipChangedListener(speakClipListener);

		clipOn = false;
		updateNotification();
	}

	/**
	 * While clipOn is false the mode buttons do nothing, so the selection can only change while
	 * clipboard handling is on; the enhanced, search and speak actions follow the same pattern.
	 */
	private void actionDefine() {
		// check if the clip is on
		if (clipOn) {
			// toggle off if current mode has been pressed again
			if (define) {
				stopDefine();
			} else {
				startDefine();
			}
		}
	}

	// Define Previously NOT ON
	private void startDefine() {
		// unregister other listeners
		clipboardManager.removePrimaryClipChangedListener(enhancedClipListener);
		clipboardManager.removePrimaryClipChangedListener(searchClipListener);
		clipboardManager.removePrimaryClipChangedListener(speakClipListener);

		// register define
		clipboardManager.addPrimaryClipChangedListener(defineClipListener);
		// The flags are rewritten after the listeners are swapped so the at-most-one-true rule
		// holds, and saveState(1) matches the define case in onCreate's switch.
		define = true;
		speak = false;
		search = false;
		enhanced = false;

		saveState(1);
		updateNotification();
	}

	// Define Previously ON
	private void stopDefine() {
		clipboardManager.removePrimaryClipChangedListener(defineClipListener);

		// Saving 0 means a later onCreate comes back with no mode selected, while clipOn stays
		// unchanged.
		define = false;

		saveState(0);
		updateNotification();
	}

	// Enhanced Selection
	private void actionEnhanced() {
		// check if the clip is on
		if (clipOn) {
			// toggle off if current mode has been pressed again
			if (enhanced) {
				stopEnhanced();
			} else {
				startEnhanced();
			}
		}
	}

	// Enhanced Selection Previously NOT ON
	private void startEnhanced() {
		// unregister other listeners
		clipboardManager.removePrimaryClipChangedListener(defineClipListener);
		clipboardManager.removePrimaryClipChangedListener(searchClipListener);
		clipboardManager.removePrimaryClipChangedListener(speakClipListener);

		// register enhanced selection
		clipboardManager.addPrimaryClipChangedListener(enhancedClipListener);
		// saveState(2) is the enhanced code read back by onCreate's switch.
		enhanced = true;
		speak = false;
		search = false;
		define = false;

		saveState(2);
		updateNotification();
	}

	// Enhanced Selection Previously ON
	private void stopEnhanced() {
		clipboardManager.removePrimaryClipChangedListener(enhancedClipListener);

		enhanced = false;

		saveState(0);
		updateNotification();
	}

	// Search
	private void actionSearch() {
		// check if the clip is on
		if (clipOn) {
			// toggle off if current mode has been pressed again
			if (search) {
				stopSearch();
			} else {
				startSearch();
			}
		}
	}

	// Search Previously NOT ON
	private void startSearch() {
		// unregister other listeners
		clipboardManager.removePrimaryClipChangedListener(defineClipListener);
		clipboardManager.removePrimaryClipChangedListener(enhancedClipListener);
		clipboardManager.removePrimaryClipChangedListener(speakClipListener);

		// register search
		clipboardManager.addPrimaryClipChangedListener(searchClipListener);
		// saveState(3) is the search code read back by onCreate's switch.
		search = true;
		speak = false;
		enhanced = false;
		define = false;

		saveState(3);
		updateNotification();
	}

	// Search Previously ON
	private void stopSearch() {
		clipboardManager.removePrimaryClipChangedListener(searchClipListener);

		search = false;

		saveState(0);
		updateNotification();
	}

	// Speak
	private void actionSpeak() {
		// check if the clip is on
		if (clipOn) {
			// toggle off if current mode has been pressed again
			if (speak) {
				stopSpeak();
			} else {
				startSpeak();
			}
		}
	}

	// Speak Previously NOT ON
	private void startSpeak() {
		// unregister other listeners
		clipboardManager.removePrimaryClipChangedListener(defineClipListener);
		clipboardManager.removePrimaryClipChangedListener(enhancedClipListener);
		clipboardManager.removePrimaryClipChangedListener(searchClipListener);

		// register speak
		clipboardManager.addPrimaryClipChangedListener(speakClipListener);
		// saveState(4) is the speak code read back by onCreate's switch.
		speak = true;
		search = false;
		enhanced = false;
		define = false;

		saveState(4);
		updateNotification();
	}

	// Speak Previously ON
	private void stopSpeak() {
		clipboardManager.removePrimaryClipChangedListener(speakClipListener);

		speak = false;

		saveState(0);
		updateNotification();
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void updateNotification() {
		// A fresh RemoteViews is built on each call and every view state (highlight, icons, click
		// intents) is set again, since the posted notification shows only what this object
		// carries.
		RemoteViews contentViewSet = new RemoteViews("com.belledor.textxposed", R.layout.notification_define_2);
		NotificationCompat.Builder builder = getBuilder(contentViewSet);

		setBackground(contentViewSet);
		setIcon(contentViewSet);
		setIntent(contentViewSet);

		Notification noti = getNotification(builder);

		// The field is assigned in onCreate only when mode is 0, so it is fetched here if still
		// null.
		if (notificationManager == null) notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		notificationManager.notify(261, noti);
	}

	private NotificationCompat.Builder getBuilder(RemoteViews contentViewSet) {
		Intent clickNotification = new Intent(context, Settings.class);
		// Tapping the notification body opens Settings; request code 0 with FLAG_UPDATE_CURRENT
		// reuses one pending intent across redraws.
		PendingIntent pIntentClickNotification = PendingIntent.getActivity(this, 0, clickNotification, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_pref_define)
				.setTicker(getResources().getString(R.string.copy)).setContentIntent(pIntentClickNotification)
				.setContent(contentViewSet);

		return builder;
	}

	private Notification getNotification(NotificationCompat.Builder builder) {
		Notification noti;
		// Notification.priority exists only from API 16, so it is set only on that branch; older
		// versions take the deprecated getNotification path.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			noti = builder.getNotification();
		} else {
			noti = builder.build();
			noti.priority = Notification.PRIORITY_MIN;
		}

		// Assigning rather than OR-ing replaces any flags the builder set; the result is shown as
		// ongoing and is not removed by clear-all.
		noti.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

		return noti;
	}

	void setBackground(RemoteViews contentViewSet) {
		int colorActiveIndicator = R.drawable.ic_noti_indicator_active;
		// Colors are stored as packed ARGB ints and passed straight to setBackgroundColor and
		// setColorFilter.
		int colorBackground = pref.getInt("pref_copy_noti_color_back", -394759);
		int colorBubble = pref.getInt("pref_copy_noti_color_bubble", -9737365);

		// Every indicator is cleared first and at most one is then drawn, so no button shows as
		// active while clipOn is false. Mapping: action5 define, action2 enhanced, action4 search,
		// action3 speak; action1 never gets one.
		contentViewSet.setImageViewResource(R.id.clip_action1_back, android.R.color.transparent);
		contentViewSet.setImageViewResource(R.id.clip_action2_back, android.R.color.transparent);
		contentViewSet.setImageViewResource(R.id.clip_action3_back, android.R.color.transparent);
		contentViewSet.setImageViewResource(R.id.clip_action4_back, android.R.color.transparent);
		contentViewSet.setImageViewResource(R.id.clip_action5_back, android.R.color.transparent);

		if (clipOn && define) {
			contentViewSet.setImageViewResource(R.id.clip_action5_back, colorActiveIndicator);
			contentViewSet.setInt(R.id.clip_action5_back, "setColorFilter", colorBubble);
		}

		if (clipOn && enhanced) {
			contentViewSet.setImageViewResource(R.id.clip_action2_back, colorActiveIndicator);
			contentViewSet.setInt(R.id.clip_action2_back, "setColorFilter", colorBubble);
		}

		if (clipOn && search) {
			contentViewSet.setImageViewResource(R.id.clip_action4_back, colorActiveIndicator);
			contentViewSet.setInt(R.id.clip_action4_back, "setColorFilter", colorBubble);
		}

		if (clipOn && speak) {
			contentViewSet.setImageViewResource(R.id.clip_action3_back, colorActiveIndicator);
			contentViewSet.setInt(R.id.clip_action3_back, "setColorFilter", colorBubble);
		}

		contentViewSet.setInt(R.id.noti_buttons, "setBackgroundColor", colorBackground);
	}

	private void setIcon(RemoteViews contentViewSet) {
		// Tints all five icons from the same preference key as the active indicator, so both
		// change together; this default applies only when the key is unset.
		int colorIcon = pref.getInt("pref_copy_noti_color_bubble", -9803158);

		int startStopIcon;
		// action1 is the start/stop button: pause icon while clipOn, play icon while stopped.
		if (clipOn) {
			startStopIcon = R.drawable.ic_noti_pause;
		} else {
			startStopIcon = R.drawable.ic_noti_play;
		}

		contentViewSet.setImageViewResource(R.id.clip_action1, startStopIcon);
		contentViewSet.setImageViewResource(R.id.clip_action5, R.drawable.ic_pref_define);
		contentViewSet.setImageViewResource(R.id.clip_action2, R.drawable.ic_noti_enhanced);
		contentViewSet.setImageViewResource(R.id.clip_action3, R.drawable.ic_pref_speak);
		contentViewSet.setImageViewResource(R.id.clip_action4, R.drawable.ic_pref_search);

		contentViewSet.setInt(R.id.clip_action1, "setColorFilter", colorIcon);
		contentViewSet.setInt(R.id.clip_action2, "setColorFilter", colorIcon);
		contentViewSet.setInt(R.id.clip_action3, "setColorFilter", colorIcon);
		contentViewSet.setInt(R.id.clip_action4, "setColorFilter", colorIcon);
		contentViewSet.setInt(R.id.clip_action5, "setColorFilter", colorIcon);
	}

	private void setIntent(RemoteViews contentViewSet) {
		Intent objIntentStartStop = new Intent(this, ServiceClip.class);
		objIntentStartStop.putExtra("action", STARTSTOP);
		// Intents that differ only in extras count as equal for PendingIntent matching, so the
		// distinct request codes 1 to 5 keep five separate pending intents; with a shared code,
		// FLAG_UPDATE_CURRENT would overwrite the action extra and every button would send the
		// last one.
		PendingIntent pIntentStartStop = PendingIntent.getService(this, 1, objIntentStartStop, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent objIntentDefine = new Intent(this, ServiceClip.class);
		objIntentDefine.putExtra("action", STARTSTOP_DEFINE);
		PendingIntent pIntentDefine = PendingIntent.getService(this, 2, objIntentDefine, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent objIntentEnhanced = new Intent(this, ServiceClip.class);
		objIntentEnhanced.putExtra("action", STARTSTOP_ENHANCED);
		PendingIntent pIntentEnhanced = PendingIntent.getService(this, 3, objIntentEnhanced, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent objIntentSearch = new Intent(this, ServiceClip.class);
		objIntentSearch.putExtra("action", STARTSTOP_SEARCH);
		PendingIntent pIntentSearch = PendingIntent.getService(this, 4, objIntentSearch, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent objIntentSpeak = new Intent(this, ServiceClip.class);
		objIntentSpeak.putExtra("action", STARTSTOP_SPEAK);
		PendingIntent pIntentSpeak = PendingIntent.getService(this, 5, objIntentSpeak, PendingIntent.FLAG_UPDATE_CURRENT);

		// Button ids must line up with setIcon and setBackground: action5 define, action2
		// enhanced, action3 speak, action4 search.
		contentViewSet.setOnClickPendingIntent(R.id.clip_action1, pIntentStartStop);
		contentViewSet.setOnClickPendingIntent(R.id.clip_action5, pIntentDefine);
		contentViewSet.setOnClickPendingIntent(R.id.clip_action2, pIntentEnhanced);
		contentViewSet.setOnClickPendingIntent(R.id.clip_action3, pIntentSpeak);
		contentViewSet.setOnClickPendingIntent(R.id.clip_action4, pIntentSearch);
	}

	// Clipboard listener for define
	private ClipboardManager	clipboardManager;
	/**
	 * Each clipboard listener reads the first clip item as text, ignores it when empty, and hands
	 * the text to its target. FLAG_ACTIVITY_NEW_TASK is required because the activity is started
	 * from a service context, and CLEAR_TOP clears anything above an existing instance of the
	 * target in its task.
	 */
	private ClipboardManager.OnPrimaryClipChangedListener	defineClipListener	= new ClipboardManager.OnPrimaryClipChangedListener() {
																					public void onPrimaryClipChanged() {
																						// clipboardManager is assigned in onCreate before
																						// any listener is registered, so it is set by the
																						// time a callback runs.
																						if (clipboardManager.hasPrimaryClip() && !clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(context).toString()
																								.equalsIgnoreCase("")) {
																							Intent objIntent = new Intent(context, DispPopup.class)
																									.putExtra("word", clipboardManager.getPrimaryClip()
																											.getItemAt(0).coerceToText(context).toString())
																									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
																											| Intent.FLAG_ACTIVITY_NEW_TASK);
																							context.startActivity(objIntent);
																						}
																					}
																				};

	// Clipboard listener for enhanced selection
	private ClipboardManager.OnPrimaryClipChangedListener enhancedClipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
		public void onPrimaryClipChanged() {
			if (clipboardManager.hasPrimaryClip() && !clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(context).toString().equalsIgnoreCase("")) {
				Intent objIntent = new Intent(context, EnhancedSelection.class)
						.putExtra("text", clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(context).toString())
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(objIntent);
			}
		}
	};

	// Clipboard listener for search
	private ClipboardManager.OnPrimaryClipChangedListener searchClipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
		public void onPrimaryClipChanged() {
			if (clipboardManager.hasPrimaryClip() && !clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(context).toString().equalsIgnoreCase("")) {
				Intent objIntent = new Intent(context, Browser.class)
						.putExtra("word", clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(context).toString())
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(objIntent);
			}
		}
	};

	// Clipboard listener for speak
	private ClipboardManager.OnPrimaryClipChangedListener speakClipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
		public void onPrimaryClipChanged() {
			if (clipboardManager.hasPrimaryClip() && !clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(context).toString().equalsIgnoreCase("")) {
				// Speech goes to a service rather than an activity, so no task flags are added.
				Intent objIntent = new Intent(context, SpeakerService.class).putExtra("word",
						clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(context).toString());
				context.startService(objIntent);
			}
		}
	};

	// Clipboard listener for popup
	private ClipboardManager.OnPrimaryClipChangedListener popupClipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
		public void onPrimaryClipChanged() {
			if (clipboardManager.hasPrimaryClip() && !clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(context).toString().equalsIgnoreCase("")) {
				// Registered independently of clipOn and the mode flags: by onCreate for any
				// non-zero copy_mode and by START_ENHANCED when mode is 1.
				Intent objIntent = new Intent(context, PopupClip.class)
						.putExtra("word", clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(context).toString())
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(objIntent);
			}
		}
	};

	/**
	 * Writes the mode code that onCreate's switch reads back; the stopX methods pass 0 for no
	 * mode.
	 */
	private void saveState(int state) {
		prefEdit.putInt("clip_state", state).apply();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (clipboardManager != null) {
			// Removes every listener without consulting the flags, covering whichever combination
			// onCreate, start, the mode actions or START_ENHANCED added.
			clipboardManager.removePrimaryClipChangedListener(defineClipListener);
			clipboardManager.removePrimaryClipChangedListener(enhancedClipListener);
			clipboardManager.removePrimaryClipChangedListener(speakClipListener);
			clipboardManager.removePrimaryClipChangedListener(searchClipListener);
			clipboardManager.removePrimaryClipChangedListener(popupClipListener);
		}

		prefEdit.putBoolean("running_clip", false).apply();

		// The receiver and notification exist only in copy_mode 0, and unregisterReceiver throws
		// IllegalArgumentException for a receiver that was never registered, so the mode check is
		// needed.
		if (mode == 0) {
			if (notificationManager != null) notificationManager.cancel(261);
			unregisterReceiver(receiver);
		}
	}
}
