package app.remote;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;

/**
 * The remote-management state that the settings screen drives, with the one RemoteClient. The
 * static lastSync is the time of the last successful exchange with the server.
 */
public class ClockState {
    public static Date lastSync = new Date(0);

    public final RemoteClient client;
    public volatile boolean remoteEnabled;
    public volatile boolean syncRunning = false;
    public volatile boolean syncFailed = false;
    public volatile String status = "";

    public ClockState(Context context) {
        client = new RemoteClient(context, false);
        remoteEnabled = client.registered;
        if (remoteEnabled) {
            client.initLocationTracker();
        }
    }

    public void setStatus(String text) {
        status = text;
    }

    /**
     * Registers with the serial, then fetches the routes and settings, on its own thread.
     * syncRunning stays true until both are done; syncFailed tells that the device is not
     * registered afterwards.
     */
    public void enableRemote(final String serial) {
        syncRunning = true;
        syncFailed = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                client.registerDevice(serial);
                waitForClient();
                if (client.registered) {
                    client.fetchRoutes(TicketList.getInstance().getRoutesModified());
                    waitForClient();
                    // Location updates come on the looper of the thread that asks for them.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            client.initLocationTracker();
                        }
                    });
                }
                // The status comes first: once remote management is on, the sync dialog's task
                // replaces it with the time the routes were modified.
                setStatus(client.statusMessage);
                remoteEnabled = client.registered;
                syncFailed = !client.registered;
                syncRunning = false;
            }
        }).start();
    }

    /**
     * The client works on a thread of its own: this waits up to a second for that run to be seen,
     * then until it ends, for 20 s at most.
     */
    private void waitForClient() {
        long start = System.currentTimeMillis();
        try {
            while (syncRunning && !client.busy && System.currentTimeMillis() - start < 1000) {
                Thread.sleep(10);
            }
            while (syncRunning && client.busy && System.currentTimeMillis() - start < 20000) {
                Thread.sleep(50);
            }
        } catch (InterruptedException ignored) {
        }
    }

    public void disableRemote() {
        client.resetDevice();
        remoteEnabled = false;
    }
}
