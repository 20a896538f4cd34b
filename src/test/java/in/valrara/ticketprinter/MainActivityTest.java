package in.valrara.ticketprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import app.remote.TicketList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestCase {

    @Test
    public void printsAndSavesATicketWithoutConfirmation() throws Exception {
        setUp(ROUTES, "pref_child_tickets_enable", "true");
        ByteArrayOutputStream printer = pairPrinter();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.route_spinner)).setSelection(1);
        waitFor(() -> true);
        ((EditText) activity.findViewById(R.id.adult_count)).setText("2");
        ((EditText) activity.findViewById(R.id.child_count)).setText("1");
        ((Spinner) activity.findViewById(R.id.to_spinner)).setSelection(1);
        waitFor(() -> true);
        assertEquals("25.00", ((TextView) activity.findViewById(R.id.fare_text)).getText().toString());
        ((Button) activity.findViewById(R.id.print_button)).performClick();
        waitFor(() -> TicketList.getInstance().getTotalIssued() == 1);
        assertTrue(text(printer), text(printer).contains("City to Market"));
        assertEquals("Next Ticket 000002", ((TextView) activity.findViewById(R.id.status)).getText().toString());
    }
}
