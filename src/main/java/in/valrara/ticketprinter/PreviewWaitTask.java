package in.valrara.ticketprinter;

import android.app.AlertDialog;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;

import app.remote.RouteData;

class PreviewWaitTask implements Runnable {

    final MainActivity activity;
    final boolean autoPrint;
    final String receiptText;
    final AlertDialog.Builder dialogBuilder;
    final Date date;
    final int ticketType, ticketKind, paymentType, quantity, passCount;
    final double amount;
    final String label;
    final EditText inputField;
    final TextView messageView;
    final Button positiveButton, negativeButton;

    PreviewWaitTask(MainActivity act, boolean autoPrintFlag, String text, AlertDialog.Builder builder, Date d, int type, int kind, int payment, int qty, int passes, double amt, String lbl, EditText input, TextView msg, Button positive, Button negative) {
        this.activity = act;
        this.autoPrint = autoPrintFlag;
        this.receiptText = text;
        this.dialogBuilder = builder;
        this.date = d;
        this.ticketType = type;
        this.ticketKind = kind;
        this.paymentType = payment;
        this.quantity = qty;
        this.passCount = passes;
        this.amount = amt;
        this.label = lbl;
        this.inputField = input;
        this.messageView = msg;
        this.positiveButton = positive;
        this.negativeButton = negative;
    }

    @Override
    public void run() {
        // Wait until the printer is no longer busy or has failed
        while (true) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (Thread.interrupted() || !MainActivity.getPrinter(this.activity).testRunning || MainActivity.getPrinter(this.activity).hasError) {
                break;
            }
        }
        if (MainActivity.getPrinter(this.activity).testRunning || MainActivity.getPrinter(this.activity).hasError) {
            Log.wtf("onPrintClick", "ERROR");
            try {
                Thread.sleep(250);
                if (!RouteData.usbPrinter) {
                    MainActivity.getPrinter(this.activity).stopTest();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!MainActivity.getPrinter(this.activity).hasError) {
                MainActivity.getPrinter(this.activity).hasError = true;
                MainActivity.getPrinter(this.activity).errorMessage = this.activity.getString(R.string.msg_print_failed);
            }
        } else if (this.autoPrint && MainActivity.getExtraOptionChecked(this.activity)) {
            MainActivity.getPrinter(this.activity).printData(this.receiptText);
        }
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.activity.runOnUiThread(new PreviewDialogTask(this));
    }
}
