/*
 * Runs off the UI thread after a print has started. It polls the printer every 250 ms until the
 * printer stops printing, reports an error, or the thread is interrupted. If the print failed, it
 * makes sure the printer holds an error message; if an extra copy was requested and the extra
 * option is still checked, it sends the ticket text to the printer. After a last pause it passes
 * itself, with the values captured in the constructor, to PreviewDialogTask on the UI thread.
 */
package in.valrara.ticketprinter;

import android.app.AlertDialog;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;

import app.remote.RouteData;

/**
 * Every field is fixed at construction so that PreviewDialogTask can read the print request's
 * details later, after this background wait has finished.
 */
class PreviewWaitTask implements Runnable {

    final MainActivity activity;
    final boolean extraRequested;
    final String ticketText;
    final AlertDialog.Builder dialogBuilder;
    final Date date;
    final int passIndex, fromStage, toStage, adultCount, childCount;
    final double totalFare;
    final String note;
    final EditText commentInput;
    final TextView statusView;
    final Button printButton, cancelLastButton;

    PreviewWaitTask(MainActivity activity, boolean extraRequested, String ticketText, AlertDialog.Builder dialogBuilder, Date date, int passIndex, int fromStage, int toStage, int adultCount, int childCount, double totalFare, String note, EditText commentInput, TextView statusView, Button printButton, Button cancelLastButton) {
        this.activity = activity;
        this.extraRequested = extraRequested;
        this.ticketText = ticketText;
        this.dialogBuilder = dialogBuilder;
        this.date = date;
        this.passIndex = passIndex;
        this.fromStage = fromStage;
        this.toStage = toStage;
        this.adultCount = adultCount;
        this.childCount = childCount;
        this.totalFare = totalFare;
        this.note = note;
        this.commentInput = commentInput;
        this.statusView = statusView;
        this.printButton = printButton;
        this.cancelLastButton = cancelLastButton;
    }

    @Override
    public void run() {
        // Wait until the printer is no longer busy or has failed
        while (true) {
            // An InterruptedException from this sleep is only logged, and the loop then goes on to
            // the check below.
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The printer is looked up again on each check, so its printing and hasError flags are
            // read fresh on every 250 ms pass.
            if (Thread.interrupted() || !MainActivity.getPrinter(this.activity).printing || MainActivity.getPrinter(this.activity).hasError) {
                break;
            }
        }
        // If the loop ended while printing was still set (only possible through an interrupt), or
        // if an error was reported, the print is treated as failed.
        if (MainActivity.getPrinter(this.activity).printing || MainActivity.getPrinter(this.activity).hasError) {
            Log.wtf("onPrintClick", "ERROR");
            try {
                Thread.sleep(250);
                // stopPrinting is called only for non-USB printers, and only after a further 250
                // ms pause.
                if (!RouteData.usbPrinter) {
                    MainActivity.getPrinter(this.activity).stopPrinting();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // An error message the printer already recorded is kept; the generic failed-print text
            // is set only when no error was flagged.
            if (!MainActivity.getPrinter(this.activity).hasError) {
                MainActivity.getPrinter(this.activity).hasError = true;
                MainActivity.getPrinter(this.activity).errorMessage = this.activity.getString(R.string.msg_print_failed);
            }
        } else if (this.extraRequested && MainActivity.getExtraOptionChecked(this.activity)) {
            // Reached only when the print succeeded, the extra copy was requested by the caller,
            // and the option is still checked at this moment.
            MainActivity.getPrinter(this.activity).printData(this.ticketText);
        }
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Dialog work must run on the main thread, so the next step is posted through
        // runOnUiThread.
        this.activity.runOnUiThread(new PreviewDialogTask(this));
    }
}
