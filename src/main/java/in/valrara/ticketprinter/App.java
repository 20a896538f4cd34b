package in.valrara.ticketprinter;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import app.remote.BluetoothPrinter;
import app.remote.ClockState;
import app.remote.LogoLoader;
import app.remote.RouteData;

/**
 * The application: holds the printers and the remote-management state for every screen.
 */
public class App extends Application {
    private static App instance;

    public ClockState state;
    public BluetoothPrinter printer;
    public LogoLoader externalPrinter;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        RouteData.loadPreferences();
        String logo = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_logo", "");
        BluetoothPrinter.setPrintData(logo);
        LogoLoader.load(logo);
        externalPrinter = new LogoLoader(this);
        state = new ClockState(this);
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * Turns the backslash escapes of the text (\n, \r, \t, \f, \\, \xHH, \\uHHHH) into the
     * characters they stand for, ready to be encoded in RouteData.printCharset.
     */
    public static String prepareForPrint(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 == text.length()) {
                out.append(c);
                continue;
            }
            char escape = text.charAt(++i);
            int digits = (escape == 'x' || escape == 'X') ? 2 : (escape == 'u' || escape == 'U') ? 4 : 0;
            if (digits > 0 && i + digits < text.length() && text.substring(i + 1, i + 1 + digits).matches("[0-9a-fA-F]+")) {
                out.append((char) Integer.parseInt(text.substring(i + 1, i + 1 + digits), 16));
                i += digits;
            } else {
                out.append(escape == 'n' ? '\n' : escape == 'r' ? '\r' : escape == 't' ? '\t' : escape == 'f' ? '\f' : escape);
            }
        }
        return out.toString();
    }
}
