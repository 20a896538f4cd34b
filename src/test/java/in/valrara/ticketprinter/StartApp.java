/*
 * Runs the app once against a local RemoteServer and has no assertions. The server takes port 0,
 * so the system chooses a free port. Its URL and a fixed ANDROID_ID are written before
 * MainActivity is built, so the activity starts with them. The screen is dumped as text by a
 * depth-first walk of visible views and then drawn into a bitmap, which needs the native graphics
 * mode set on the class.
 */
package in.valrara.ticketprinter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import remote.RemoteServer;

/**
 * Starts the app the way it runs here, with Robolectric as its host: the remote-management
 * stand-in on 127.0.0.1, the app pointed at it, MainActivity launched; it prints what the screen
 * shows and saves target/screenshot.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // ABC123 is the only key this server's register-device accepts; the data file is what
        // get-routes serves.
        RemoteServer server = new RemoteServer(0, "ABC123", new File("stubs/remote/server-data.csv"));
        System.out.println("Remote-management stand-in: " + server.getUrl() + " (serial ABC123)");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_server_url", server.getUrl()).commit();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        AppTestCase.pairPrinter();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestCase.waitFor(() -> true);
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // The bitmap takes the decor view's size after setup() has laid it out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        server.stop();
    }

    private static void print(View view) {
        // Invisible or gone views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Spinner is tested before ViewGroup because it is one; a spinner with a selection prints
        // as [item v], and one without falls through to the ViewGroup case and prints its
        // children.
        if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            System.out.println("[" + ((Spinner) view).getSelectedItem() + " v]");
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons and edit fields are TextViews too; text wins over hint, a hint shows in
            // parentheses, and an empty view with no hint prints nothing.
            if (text.getText().length() > 0 || text.getHint() != null) {
                System.out.println(text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
