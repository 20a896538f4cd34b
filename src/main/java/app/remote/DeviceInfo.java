package app.remote;

import android.os.Build;
import android.provider.Settings;

import in.valrara.ticketprinter.App;

/**
 * The identity of this device as printed on tickets and sent to the remote-management server.
 */
public class DeviceInfo {

    /**
     * The device id (ANDROID_ID), or an empty string when the system has none.
     */
    public static String getDeviceId() {
        String id = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getDevice() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The id the server would push notifications to. No push service is used, so it is empty.
     */
    public static String getNotificationId() {
        return "";
    }
}
