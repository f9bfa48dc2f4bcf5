// Stand-in for the location add-on app (com.belledor.textaidelocation/.Main). Started with "which"
// (0: last known location, 1: a fresh fix), "timeout" (seconds to wait for the fix) and "messenger",
// it replies with a Message whose data holds "location" (null when none came in time).
package com.belledor.textaidelocation;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class Main extends Activity implements LocationListener {
    private final Handler handler = new Handler();
    private LocationManager manager;
    private Messenger messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        messenger = getIntent().getParcelableExtra("messenger");
        if (getIntent().getIntExtra("which", 0) == 0) {
            reply(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            return;
        }
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reply(null);
            }
        }, getIntent().getIntExtra("timeout", 10) * 1000L);
    }

    @Override
    public void onLocationChanged(Location location) {
        reply(location);
    }

    private void reply(Location location) {
        manager.removeUpdates(this);
        handler.removeCallbacksAndMessages(null);
        Message message = Message.obtain();
        message.getData().putParcelable("location", location);
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            Log.e("Location", e.toString());
        }
        finish();
    }
}
