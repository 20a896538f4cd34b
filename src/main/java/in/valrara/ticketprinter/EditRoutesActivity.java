package in.valrara.ticketprinter;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.remote.RouteData;

/**
 * Edits the route data file as text; leaving the screen saves it and reloads the route data.
 */
public class EditRoutesActivity extends AppCompatActivity {
    private EditText editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editor = new EditText(this);
        editor.setTypeface(Typeface.MONOSPACE);
        editor.setGravity(Gravity.TOP);
        try {
            editor.setText(new String(Files.readAllBytes(RouteData.getRouteFile().toPath()), StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
        setContentView(editor);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            Files.write(RouteData.getRouteFile().toPath(), editor.getText().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
        RouteData.getInstance().load();
    }
}
