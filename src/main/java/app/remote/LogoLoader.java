/*
 * Finds an attached USB printer, connects to its bulk OUT endpoint and prints text preceded by a
 * shared header. print calls scanDevices, which registers permissionReceiver and then either
 * reconnects the known device or requests permission for each attached device. A grant comes back
 * as a broadcast that runs setupDevice, which opens the connection and unregisters the receiver.
 * The connection, device and endpoint fields carry this state, and sendBytes writes only while a
 * connection exists. The header comes from load, which decodes backslash escapes through unescape.
 */
package app.remote;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import in.valrara.ticketprinter.App;
import in.valrara.ticketprinter.R;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class LogoLoader
{
    /**
     * This value must match between the IntentFilter in scanDevices and the PendingIntent built in
     * the constructor, or the grant never reaches permissionReceiver.
     */
    private final static String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private UsbManager usbManager;
    private UsbDeviceConnection connection;
    /**
     * Holds the last device given to setupDevice, so scanDevices can set it up again without
     * asking for permission.
     */
    private UsbDevice device;
    private UsbEndpoint endpoint;
    private Context context;
    private static PendingIntent permissionIntent;

    public LogoLoader(Context context)
    {
        this.context = context;
        usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        // The PendingIntent is static, so each new instance replaces it. The grant or denial comes
        // back as a broadcast to permissionReceiver, which scanDevices registers. It is mutable so
        // that the system can add the device and the grant, and kept to this app's package.
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
    }

    /**
     * A grant that carries a device runs setupDevice. A grant without one closes any connection
     * and sets the stored device to null. A denial is only logged and changes no state.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Inside the anonymous class, this is the receiver object, so this block and
                // sendBytes hold different locks.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            setupDevice(device);
                        } else {
                            LogoLoader.this.closeConnection();
                            LogoLoader.this.device = device;
                        }
                    } else {
                        Log.d("UsbPrinter", "Permission denied for device " + device);
                    }
                }
            }
        }
    };
    
    /**
     * Takes the first printer-class interface that has a bulk OUT endpoint. If no interface
     * qualifies, it returns before closing the old connection and before unregistering the
     * receiver. The stored device is replaced in either case.
     */
    private void setupDevice(UsbDevice device) {
        int interface_count = device.getInterfaceCount();
        this.device = device;
        UsbInterface intf = null;
        UsbEndpoint ep = null;
        int j;
        for (j = 0; j < interface_count; j++) {
            //get interface of device
            intf = device.getInterface(j);
            Log.i("UsbPrinter", "Interface:" + j + " Class:" + intf.getInterfaceClass());
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                int endpoints_count = intf.getEndpointCount();
                int k;
                for (k = 0; k < endpoints_count; k++) {
                    //get endpoint of interface (in/out)
                    ep = intf.getEndpoint(k);
                    Log.i("UsbPrinter", "Endpoint:" + k + " Direction:" + ep.getDirection() + " Type:" + ep.getType());
                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        Log.i("UsbPrinter", "Interface:" + j + " Endpoint:" + k);
                        break;
                    }
                }
                if (k != endpoints_count) { // a bulk OUT endpoint was found
                    break;
                }
            }
        }
        // j reaches interface_count only when no interface broke out of the loop, and intf and ep
        // then hold whatever the scan last looked at.
        if (j == interface_count) {
            Log.i("UsbPrinter", "No usable USB interface");
            return;
        }
        this.endpoint = ep;
        // The connection of an earlier setup is closed before the device is opened again.
        closeConnection();
        UsbDeviceConnection theConnection = usbManager.openDevice(device);
        // Passing true for force lets Android detach a kernel driver from the interface. On
        // failure the opened handle is closed, so isConnected reports false.
        if( theConnection != null && theConnection.claimInterface(intf, true) )
        {
            Log.i("UsbPrinter", "Connected");
            connection = theConnection;
        } else
        {
            Log.i("UsbPrinter", "Connection failed");
            if (theConnection != null) theConnection.close();
            connection = null;
        }
        try
        {
            // scanDevices registers the receiver on every call. Unregistering a receiver that is
            // not registered throws IllegalArgumentException, which is swallowed here.
            context.unregisterReceiver(permissionReceiver);
        } catch (Exception ignore) {}
    }

    private static byte[] headerBytes;
    /**
     * The header is static, so every instance shares it, and print sends it before each text.
     * A null or empty result sends no header.
     */
    public synchronized static void load(String encoded_header)
    {
        headerBytes = unescape(encoded_header);
    }

    private static byte[] unescape(String str) {
        if (str == null) {
            return null;
        }
        // Each character adds at most one byte, so twice the length always fits before the final
        // trim.
        byte[] out = new byte[str.length() * 2];
        int outoff = 0;
        boolean is_escaped = false;
        for (int i = 0; i < str.length(); i++) {
            int codepoint = str.codePointAt(i);
            try {
                // This check runs before the escape state is looked at, so such a character after
                // a backslash is written out and the escape stays pending. For example, U+20AC
                // becomes the single byte 0xAC.
                if (codepoint > 0xFF) {
                    // outside Latin-1: each UTF-16 unit is truncated to a byte
                    char[] char_out = Character.toChars(codepoint);
                    out[outoff] = (byte) char_out[0];
                    outoff++;
                    if (char_out.length == 2) {
                        out[outoff] = (byte) char_out[1];
                        outoff++;
                        i++;
                    }
                    continue;
                }
            } catch (Exception ignored) {
                // handled below like any other character
            }
            if (!is_escaped) {
                if (codepoint == '\\') {
                    is_escaped = true;
                } else {
                    out[outoff++] = (byte) codepoint;
                }

                continue;
            }
            // The byte chosen here is committed by the outoff++ after the switch. For example,
            // "A\tB" gives 0x41, 0x09, 0x42.
            switch (codepoint) {
                case 'f':
                    out[outoff] = 0x0C;
                    break;
                case 'n':
                    out[outoff] = 0x0A;
                    break;
                case 'r':
                    out[outoff] = 0x0D;
                    break;
                case 't':
                    out[outoff] = 0x09;
                    break;
                case '\\':
                    out[outoff] = (byte) '\\';
                    break;
                case 'x':
                case 'X':
                    // For example, "ab\x4" ends here and returns the two bytes of "ab".
                    if (i + 2 >= str.length()) {
                        //we don't have space left to parse out escape. This isn't valid. strip it.
                        //This means the backslash and the character are dropped.
                        return java.util.Arrays.copyOfRange(out, 0, outoff);
                    }
                    int firstHexChar = str.codePointAt(i + 1);
                    int secondHexChar = str.codePointAt(i + 2);
                    if (((firstHexChar >= 0x30) && (firstHexChar <= 0x39)) ||
                            ((firstHexChar >= 0x61) && (firstHexChar <= 0x66)) ||
                            ((firstHexChar >= 0x41) && (firstHexChar <= 0x46))) {
                        if (((secondHexChar >= 0x30) && (secondHexChar <= 0x39)) ||
                                ((secondHexChar >= 0x61) && (secondHexChar <= 0x66)) ||
                                ((secondHexChar >= 0x41) && (secondHexChar <= 0x46))) {
                            // valid escape
                            try {
                                out[outoff] = (byte) Integer.parseInt(str.substring(i + 1, i + 3), 16);
                            } catch (NumberFormatException err) {
                                // should not happen, the digits were checked above
                                return out;
                            }
                            // Skips both hex digits, so "\x1B" writes the byte 0x1B.
                            i += 2;
                            break;
                        }
                    }
                    // invalid hex digit: stop and return what was decoded so far
                    return java.util.Arrays.copyOfRange(out, 0, outoff);
                case 'u':
                case 'U':
                    if (i + 4 >= str.length()) {
                        //we don't have space left to parse out escape. This isn't valid. strip it.
                        return java.util.Arrays.copyOfRange(out, 0, outoff);
                    }
                    for (int j = 0; j < 4; j++) {
                        int hex_part = str.codePointAt(i + j + 1);
                        if (!(((hex_part >= 0x30) && (hex_part <= 0x39)) ||
                                ((hex_part >= 0x61) && (hex_part <= 0x66)) ||
                                ((hex_part >= 0x41) && (hex_part <= 0x46)))) {
                            return java.util.Arrays.copyOfRange(out, 0, outoff);
                        }
                    }
                    try {
                        out[outoff] = (byte) Integer.parseInt(str.substring(i + 1, i + 5), 16);
                    } catch (NumberFormatException err) {
                        // should not happen, the digits were checked above
                        return java.util.Arrays.copyOfRange(out, 0, outoff);
                    }
                    i += 4;
                    break;
                default:
                    // unknown escape: leaves a zero byte
                    break;
            }
            outoff++;
            is_escaped = false;
        }
        return java.util.Arrays.copyOfRange(out, 0, outoff);
    }
    
    public void closeConnection()
    {
        if(connection != null)
        {
            connection.close();
            connection = null;
        }
    }
    
    public boolean isConnected()
    {
        return connection != null;
    }
    
    /**
     * A missing device and a device that could not be opened both give the same no_printer_found
     * text.
     */
    public String getLastError()
    {
        if(this.device == null)
        {
            return App.getInstance().getApplicationContext().getString(R.string.no_printer_found);
        }
        if(connection == null )
        {
            return App.getInstance().getApplicationContext().getString(R.string.no_printer_found);
        }
        return App.getInstance().getApplicationContext().getString(R.string.printer_found);
    }
    
    /**
     * With a known device it reconnects directly, and requests permission for every attached
     * device only if that gives no connection. Without a known device it requests permission for
     * all of them. The grant arrives asynchronously, so a connection made through it is not in
     * place when this method returns.
     */
    public void scanDevices()
    {
        context.registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        if( this.device != null )
        {
            setupDevice(this.device);
            if( this.connection == null )
            {
                for (UsbDevice currentDevice : usbManager.getDeviceList().values()) {
                    usbManager.requestPermission(currentDevice, permissionIntent);
                }
            }
        }else {
            for (UsbDevice currentDevice : usbManager.getDeviceList().values()) {
                usbManager.requestPermission(currentDevice, permissionIntent);
            }
        }

    }
    
    /**
     * Returns true only if a connection exists after scanDevices and the transfer succeeds. When a
     * header is set, the payload is the header and "\n\r", then the prepared text and "\n\r". Any
     * exception is printed and gives false.
     */
    public boolean print(String tmpTxt)
    {
    	try
    	{
	        scanDevices();
	    	if( this.isConnected() )
	    	{
                ByteArrayOutputStream dataOutput = new ByteArrayOutputStream(  );
                if (headerBytes != null && headerBytes.length > 0) {
                    dataOutput.write( headerBytes );
                    dataOutput.write( "\n\r".getBytes() );
                }
                byte[] dataToPrint;
                String printText = App.prepareForPrint( tmpTxt );
				try {
                    Log.d( "USB-PRINTING", printText);
					// Falls back to CP437, and then to the platform default, when a charset name
					// is unsupported.
					dataToPrint = printText.getBytes( RouteData.printCharset );
				} catch (UnsupportedEncodingException e) {
					try {
						dataToPrint = printText.getBytes("CP437");
					} catch (UnsupportedEncodingException shant) {
						dataToPrint = printText.getBytes();
					}
				}
                dataOutput.write( dataToPrint );
                dataOutput.write( "\n\r".getBytes() );
	            return sendBytes(dataOutput.toByteArray());
	    	}
    	}
    	catch(Exception ex )
    	{
    		ex.printStackTrace();
    	}
    	return false;

    }
    
    /**
     * Sends everything in one bulk transfer with a 10000 ms timeout. bulkTransfer returns a
     * negative value on failure, and without a connection outLength stays -1, so both cases return
     * false.
     */
    public boolean sendBytes( byte[] dataIn )
    {
    	synchronized( this )
    	{
    		int outLength = -1;
    		if( this.connection != null )
    		{
    			outLength = connection.bulkTransfer( endpoint, dataIn, dataIn.length, 10000 );
    		}
    		if( outLength < 0 )
    		{
    			Log.i("UsbPrinter","send() error: " + outLength);
    			return false;
    		} else
    		{
    			Log.i("UsbPrinter","send() length: "+outLength+" bytes");
    			return true;
    		}
    	}
    }
}
