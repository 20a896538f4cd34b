/*
 * Keeps the latest GPS fix for a RemoteClient and tells that client when to post it. The
 * constructor asks the system LocationManager for GPS updates, but only when GPS is enabled and
 * fine-location permission is granted. If a last known fix exists it stores it and posts it
 * straight away. After that, onLocationChanged stores every new fix and calls postLocation at most
 * once per ten minutes. Other threads read the fix through getLocation, and setUpdateFrequency can
 * register the listener again with other limits.
 */
package app.remote;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Listens for Location updates.
 * When a new Location is received, notifies the callback at most once every 10 minutes.
 */
public class GPSTracker extends Service implements LocationListener {

    /**
     * Volatile so that getLocation on another thread sees the fix written by onLocationChanged; it
     * is null until a fix arrives.
     */
    public volatile Location location = null; // Location object
    private final Context context;
	private final RemoteClient callback;

    private LocationManager locationManager;

    /**
     * Time of the last postLocation call made by onLocationChanged, in milliseconds. It is static,
     * so all instances share one throttle, and it starts at 0, so the first fix after start posts.
     */
    static long lastUpdateTime;

	public GPSTracker(Context context, RemoteClient clientCallback) {
		super();
		this.context = context;
		this.callback = clientCallback;
		try {
			locationManager = (LocationManager) context
					.getSystemService(LOCATION_SERVICE);
			if (locationManager != null
					&& locationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// trigger upto once in 10 mins or 200m changed
				if (ContextCompat
						.checkSelfPermission(context,
								Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					if (location == null) {
						// Asks for fixes no more often than every 600000 ms (10 * 60 * 1000) and
						// only after a move of 200 m. Without the permission or with GPS off,
						// nothing is registered and location stays null.
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, 10 * 60 * 1000,
								200, this);
						Log.d("GPSTracker", "GPS enabled.");

						if (locationManager != null) {
							Log.d("GPSTracker", "Getting mLocation ...");
							location = locationManager
									.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (location != null) {
								Log.d("GPSTracker",
										"Constructor() Lat: "
												+ location.getLatitude()
												+ " Lon: "
												+ location.getLongitude()
												+ " Bearing: "
                                                + location.getBearing()
                                                + " Accuracy: "
                                                + location.getAccuracy()
                                                + " Speed: "
                                                + location.getSpeed()
                                                + " Altitude: "
												+ location.getAltitude());
                                // This post does not set lastUpdateTime, so the next
                                // onLocationChanged can post again at once if it made no post in
                                // the last ten minutes.
                                clientCallback.postLocation();
							} else {
								Log.d("GPSTracker",
										"Last known mLocation is null.");
							}
						}
					}
				}
			} else {
				Log.d("GPSTracker", "GPS disabled.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * Registers this listener again with new limits, and Android replaces an earlier request made
	 * with the same listener. The provider is not checked here, so this registers even when GPS
	 * was off at construction. The ten-minute post limit in onLocationChanged still applies,
	 * whatever minTime is.
	 */
	public void setUpdateFrequency(long minTime, float minDistance) {
		if (locationManager != null
				&& ContextCompat.checkSelfPermission(context,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					minTime, minDistance, this);
			Log.d("GPSTracker", "setUpdateFrequency minTime="
					+ minTime + "ms minDistance="
					+ minDistance + "m");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d("GPSTracker", "onLocationChanged event called ...");
		if (location != null) {
			this.location = location;
			Log.d("GPSTracker",
					"onLocationChanged() Lat: " + this.location.getLatitude()
							+ " Lon: " + this.location.getLongitude()
                            + " Bearing: " + this.location.getBearing()
                            + " Accuracy: " + this.location.getAccuracy()
                            + " Speed: " + this.location.getSpeed()
                            + " Altitude: " + this.location.getAltitude());

			// check last location update time
			if (System.currentTimeMillis() - lastUpdateTime > 10 * 60 * 1000) {
                // Reached only when more than 600000 ms have passed since the last post. With a
                // post at time t, a fix at t + 9 min is stored but not posted, and a fix at t + 11
                // min is posted and moves lastUpdateTime.
                callback.postLocation();
				// save update time
				lastUpdateTime = System.currentTimeMillis();
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d("GPSTracker", "onProviderDisabled");
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Only logs. Updates are registered only by the constructor and setUpdateFrequency, so
		// enabling GPS later starts nothing by itself.
		Log.d("GPSTracker", "onProviderEnabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d("GPSTracker", "onStatusChanged status = " + status);
	}

}
