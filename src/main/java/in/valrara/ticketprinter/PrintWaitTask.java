package in.valrara.ticketprinter;

import android.app.AlertDialog;
import android.util.Log;

import app.remote.RouteData;

/**
 * Background task that polls the printer, prints the extra copy if one was asked for, and then
 * hands off to TicketSaveTask on the UI thread.
 */
class PrintWaitTask implements Runnable {
    final PrintClickListener listener;
    final String ticketText;
    final AlertDialog.Builder dialogBuilder;

    PrintWaitTask(PrintClickListener listener, String ticketText, AlertDialog.Builder dialogBuilder) {
        this.listener = listener;
        this.ticketText = ticketText;
        this.dialogBuilder = dialogBuilder;
    }

    @Override
    public void run() {
        // wait until printing has finished or failed
        do {
            try {
                // Polls every 250 ms; the loop ends on interrupt, once printing stops, or
                // as soon as an error is flagged.
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while ((!Thread.interrupted()) && (MainActivity.getPrinter(listener.activity).printing) && (MainActivity.getPrinter(listener.activity).hasError == false));

        // Success means printing finished with no error; only then is a second copy printed when
        // the extra option is requested and checked.
        if ((MainActivity.getPrinter(listener.activity).printing == false) && (MainActivity.getPrinter(listener.activity).hasError == false)) {
            if ((listener.extraRequested) && (MainActivity.getExtraOptionChecked(listener.activity))) {
                MainActivity.getPrinter(listener.activity).printData(ticketText);
            }
        } else {
            Log.wtf("onPrintClick", "ERROR");
            try {
                // Short pause before stopping the print; stopPrinting is called only for the
                // non-USB printer.
                Thread.sleep(250);
                if (RouteData.usbPrinter == false) MainActivity.getPrinter(listener.activity).stopPrinting();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Leaving the loop while printing still ran, with no error, counts as lost signal; an
            // error already recorded keeps its own message.
            if (MainActivity.getPrinter(listener.activity).hasError == false) {
                MainActivity.getPrinter(listener.activity).hasError = true;
                MainActivity.getPrinter(listener.activity).errorMessage = listener.activity.getString(R.string.printer_no_signal);
            }
        }

        try {
            // Final pause before switching to the UI thread.
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // All view updates happen in TicketSaveTask, because this thread must not touch views.
        listener.activity.runOnUiThread(new TicketSaveTask(this));
    }
}
