package app.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.provider.Settings;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import in.valrara.ticketprinter.App;
import in.valrara.ticketprinter.AppTestCase;
import in.valrara.ticketprinter.MainActivity;
import in.valrara.ticketprinter.R;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest extends AppTestCase {

    private static byte[] escapeToBytes(String text) {
        return ReflectionHelpers.callStaticMethod(BluetoothPrinter.class, "escapeToBytes", ReflectionHelpers.ClassParameter.from(String.class, text));
    }

    private static byte[] unescape(String text) {
        return ReflectionHelpers.callStaticMethod(LogoLoader.class, "unescape", ReflectionHelpers.ClassParameter.from(String.class, text));
    }

    private static MainActivity startOnRoute() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.route_spinner)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.to_spinner)).setSelection(1);
        waitFor(() -> true);
        return activity;
    }

    @Test
    public void theSelectedPrinterPassesItsTest() throws Exception {
        setUp(ROUTES);
        ByteArrayOutputStream printer = pairPrinter();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_select_printer);
        // The adapter is switched off and on; the system's broadcast of the new state, which Android
        // hands to the activity that registered for it, opens the list.
        android.content.BroadcastReceiver stateReceiver = ReflectionHelpers.getField(App.getInstance().printer, "stateReceiver");
        for (int state : new int[] {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            stateReceiver.onReceive(activity, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(list.getListView().getAdapter().getItem(0).toString().contains("Printer (00:11:22:33:44:55)"));
        list.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL) != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("Test passed on Printer"));
        assertTrue(text(printer), text(printer).contains("START OF TEST"));
        assertTrue(text(printer).contains("Address: 00:11:22:33:44:55"));
    }

    @Test
    public void rescanOpensTheBluetoothSettingsAndLeavesTheAdapterToTheUser() throws Exception {
        setUp(ROUTES);
        pairPrinter();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_select_printer);
        android.content.BroadcastReceiver stateReceiver = ReflectionHelpers.getField(App.getInstance().printer, "stateReceiver");
        stateReceiver.onReceive(activity, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        BluetoothAdapter.getDefaultAdapter().disable();
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        waitFor(() -> true);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void aReportPrintsItsExactBytesOverBluetooth() throws Exception {
        setUp(ROUTES, "pref_print_header", "\\x1b@", "pref_print_footer", "\\n\\n\\x1dV\\x01");
        ByteArrayOutputStream printer = pairPrinter();
        BluetoothPrinter.setPrintData("\\x1b\\x61\\x01");
        MainActivity activity = startOnRoute();
        activity.findViewById(R.id.print_button).performClick();
        waitFor(() -> TicketList.getInstance().getTotalIssued() == 1);
        byte[] ticket = text(printer).getBytes(StandardCharsets.ISO_8859_1);
        assertArrayEquals(new byte[] {0x1b, 0x61, 0x01, 0x1b, '@', ' '}, java.util.Arrays.copyOf(ticket, 6));
        assertTrue(text(printer).endsWith("\n\n\u001dV\u0001"));
        ReportBuilder.showReport(activity, "Day", 0, true);
        waitFor(() -> text(printer).contains("DAY"));
        waitFor(() -> text(printer).endsWith("\u001dV\u0001") && text(printer).contains("TOTAL                      10.00"));
    }

    @Test
    public void aTicketPrintsOnTheUsbPrinterOnceAllowed() throws Exception {
        setUp(ROUTES, "pref_usb_printer", "true");
        UsbEndpoint out = new UsbEndpoint(0x01, 2, 64, 0);
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printerInterface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 64, 0), out});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {new UsbInterface(1, 0, "other", 3, 0, 0), printerInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Maker", "Receipt", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        MainActivity activity = startOnRoute();

        activity.findViewById(R.id.print_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("No USB printer found"));
        assertEquals(0, TicketList.getInstance().getTotalIssued());

        // The system answers the request through the app's pending intent, filling in the device and the grant.
        PendingIntent answer = ReflectionHelpers.getStaticField(LogoLoader.class, "permissionIntent");
        answer.send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        waitFor(() -> App.getInstance().externalPrinter.isConnected());
        activity.findViewById(R.id.print_button).performClick();
        waitFor(() -> TicketList.getInstance().getTotalIssued() == 1);
        Object connection = ReflectionHelpers.getField(App.getInstance().externalPrinter, "connection");
        InputStream sent = shadowOf((android.hardware.usb.UsbDeviceConnection) connection).getOutgoingDataStream();
        byte[] bytes = new byte[sent.available()];
        sent.read(bytes);
        assertTrue(new String(bytes, StandardCharsets.ISO_8859_1).contains("City to Market"));
    }

    @Test
    public void bluetoothOffAndALostLinkAreReported() throws Exception {
        setUp(ROUTES);
        pairPrinter();
        MainActivity activity = startOnRoute();
        BluetoothPrinter printer = App.getInstance().printer;
        BluetoothAdapter.getDefaultAdapter().disable();
        printer.printData("x");
        assertTrue(printer.hasError);
        assertEquals("Bluetooth is off or not available. ", printer.errorMessage);
        printer.printing = true;
        printer.hasError = false;
        BluetoothPrinter.handler.obtainMessage(5).sendToTarget();
        waitFor(() -> true);
        assertTrue(printer.hasError);
        assertTrue(printer.errorMessage.startsWith("Connection lost to"));
        printer.printing = false;
        printer.hasError = false;
        BluetoothPrinter.handler.obtainMessage(5).sendToTarget();
        waitFor(() -> true);
        assertFalse(printer.hasError);
        BluetoothPrinter.handler.obtainMessage(6).sendToTarget();
        waitFor(() -> true);
        assertTrue(printer.errorMessage.startsWith("Unable to connect to"));
    }

    @Test
    public void escapesTurnIntoBytes() {
        for (boolean usb : new boolean[] {false, true}) {
            java.util.function.Function<String, byte[]> convert = usb ? PrinterTest::unescape : PrinterTest::escapeToBytes;
            assertArrayEquals(new byte[] {'A', 0x1b, 'B', '\n', '\\'}, convert.apply("A\\x1b\\u0042\\n\\\\"));
            assertArrayEquals(new byte[] {'A'}, convert.apply("A\\x4"));
            assertArrayEquals(new byte[] {'A'}, convert.apply("A\\u00"));
            assertArrayEquals(new byte[] {'A'}, convert.apply("A\\u00zz9"));
            assertArrayEquals(new byte[] {'A', 0, 'B'}, convert.apply("A\\qB"));
            assertArrayEquals(new byte[] {(byte) 0xac, 'x'}, convert.apply("\u20acx"));
            assertArrayEquals(new byte[] {0x3d, 0x00, 'x'}, convert.apply("\ud83d\ude00x"));
        }
        assertEquals("\u001b@A\u20ac\n\\q", App.prepareForPrint("\\x1b@A\\u20ac\\n\\\\q"));
        assertEquals("x4", App.prepareForPrint("\\x4"));
    }

    @Test
    public void paddingAndStrippingIgnoreControlCodes() {
        assertEquals("---abc----", BluetoothPrinter.padCenter("abc", 10, '-'));
        assertEquals(" ab \n cd ", BluetoothPrinter.padCenter("ab\ncd", 4, ' '));
        assertEquals("toolong", BluetoothPrinter.padCenter("toolong", 4, ' '));
        assertEquals(" \\x1b!\\x10AB", BluetoothPrinter.padCenter("\\x1b!\\x10AB", 6, ' '));
        assertEquals("Hello\n", BluetoothPrinter.stripEscapes("\u001b@\\u001B!\\u0010Hello\\n"));
    }
}
