package app.remote;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The Bluetooth serial link to the printer. It reports to BluetoothPrinter.handler: what=1 with
 * arg1 the state (3 connected, 2 connecting, 0 idle), what=5 when the link is lost and what=6 when
 * it cannot connect.
 */
class PrinterConnection {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private volatile int state = 0;
    private volatile BluetoothSocket socket;

    /**
     * Opens an RFCOMM socket to the serial-port service on its own thread.
     */
    synchronized void connect(final BluetoothDevice device) {
        stop();
        setState(2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    newSocket.connect();
                    socket = newSocket;
                    setState(3);
                } catch (Exception e) {
                    setState(0);
                    BluetoothPrinter.handler.obtainMessage(6).sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Sends the header bytes, if any, then the text in RouteData.printCharset. A failed write
     * reports the link as lost.
     */
    synchronized void write(byte[] header, String text) throws IOException {
        try {
            OutputStream out = socket.getOutputStream();
            if (header != null) {
                out.write(header);
            }
            out.write(text.getBytes(RouteData.printCharset));
            out.flush();
        } catch (IOException | RuntimeException e) {
            stop();
            BluetoothPrinter.handler.obtainMessage(5).sendToTarget();
            throw new IOException(e);
        }
    }

    /**
     * Closes the link; an open one is reported as lost, so the printer connects again next time.
     */
    synchronized void stop() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
            BluetoothPrinter.handler.obtainMessage(5).sendToTarget();
        }
        if (state != 0) {
            setState(0);
        }
    }

    int getState() {
        return state;
    }

    private void setState(int newState) {
        state = newState;
        BluetoothPrinter.handler.obtainMessage(1, newState, -1).sendToTarget();
    }
}
