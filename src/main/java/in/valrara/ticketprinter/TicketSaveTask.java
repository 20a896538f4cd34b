/*
 * Runs on the UI thread after PrintWaitTask has waited out a print, and either reports the failure
 * or records the ticket. When the shared printer object has an error and
 * RouteData.printIgnoreError is off, it shows the error with the ticket text in the prepared
 * dialog, posts FitTextSizeTask to size its font, and beeps. Otherwise it saves the ticket, resets
 * the fare controls, updates the status line and menu, and may upload stats. Both paths end by
 * restoring the print and cancel-last buttons.
 */
package in.valrara.ticketprinter;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import java.util.Locale;

import app.remote.BluetoothPrinter;
import app.remote.ReportBuilder;
import app.remote.RouteData;

class TicketSaveTask implements Runnable {
    final PrintWaitTask waitTask;

    TicketSaveTask(PrintWaitTask waitTask) {
        this.waitTask = waitTask;
    }

    @Override
    public void run() {
        // With printIgnoreError set, the ticket is saved even after a failed print.
        if (MainActivity.getPrinter(waitTask.listener.activity).hasError && RouteData.printIgnoreError == false) {
            // The dialog shows fallbackText, the ticket without a comment line, framed by
            // printWidth dashes under the error text, even when the printed text had a comment.
            waitTask.dialogBuilder.setMessage(BluetoothPrinter.stripEscapes(waitTask.listener.activity.getString(R.string.Err) + " " + MainActivity.getPrinter(waitTask.listener.activity).errorMessage + BluetoothPrinter.lineSeparator + BluetoothPrinter.lineSeparator
                    + BluetoothPrinter.padCenter("", RouteData.printWidth, '-') + BluetoothPrinter.lineSeparator
                    + waitTask.listener.fallbackText + BluetoothPrinter.lineSeparator
                    + BluetoothPrinter.padCenter("", RouteData.printWidth, '-')));
            Dialog errorDialog = waitTask.dialogBuilder.create();
            errorDialog.show();
            // The message view can be missing, and then no font fitting is done. Monospace is
            // applied before measuring so width and height match the displayed glyphs.
            final TextView view = errorDialog.findViewById(android.R.id.message);
            if (view != null) {
                view.setTypeface(Typeface.MONOSPACE);
                Rect r = new Rect();
                view.getPaint().getTextBounds("abcdefghijklmnopqrstuvwxyz", 0, 26, r);
                // Average character width is the bounds width of all 26 lowercase letters divided
                // by 26, e.g. 312 px gives 12 px.
                float charWidth = r.width() / 26.0F;
                float textHeight = r.height();
                // Posting defers the fit until the dialog has been laid out, so the view reports a
                // real width.
                view.post(new FitTextSizeTask(this, view, textHeight, charWidth));
            }

            MainActivity.triggerBeep(waitTask.listener.activity);
        } else {

            // save data
            long currentMsTime = waitTask.listener.date.getTime();
            // 0 marks an unset selection time; an existing time is left alone.
            if (MainActivity.getFareSelection(waitTask.listener.activity).time == 0) MainActivity.getFareSelection(waitTask.listener.activity).time = currentMsTime;
            // Note and comment are joined by a newline, trimmed, and every newline becomes "|",
            // e.g. note "A" and comment "B" are stored as "A|B".
            boolean result = MainActivity.getSession(waitTask.listener.activity).issueTicket(currentMsTime, waitTask.listener.fromStage, waitTask.listener.toStage,
                    waitTask.listener.adultCount, waitTask.listener.childCount, waitTask.listener.extraRequested, waitTask.listener.passIndex, waitTask.listener.totalFare, MainActivity.getFareSelection(waitTask.listener.activity),
                    ((waitTask.listener.note.trim() + "\n" + waitTask.listener.commentInput.getText().toString().trim()).trim().replaceAll("\n", "|")));
            // A failed save shows ERR_903 but does not stop the status, fare or stats updates
            // below.
            if (!result) {
                Log.wtf("TICKET", "Failed to save");
                waitTask.listener.activity.showMessage(waitTask.listener.activity.getString(R.string.ERR_903));
            }

            // The fare selection is reset for the next ticket unless the fare editing flag is on.
            if (!MainActivity.getFareEditing(waitTask.listener.activity)) MainActivity.triggerResetFareSelection(waitTask.listener.activity);

            // Shows the next number, totalIssued + 1, zero-padded to six digits after the ticket
            // prefix.
            waitTask.listener.statusView.setText(waitTask.listener.activity.getString(R.string.status_text,
                    waitTask.listener.activity.getString(R.string.ticket_number_prefix),
                    waitTask.listener.activity.getString(R.string.saved),
                    String.format(
                            Locale.getDefault(),
                            " " + MainActivity.getSession(waitTask.listener.activity).getTicketPrefix() + "%06d",
                            MainActivity.getSession(waitTask.listener.activity).getTotalIssued() + 1)
            ));

            MainActivity.triggerRefreshFareOptions(waitTask.listener.activity);

            MainActivity.getOptionsMenu(waitTask.listener.activity).findItem(R.id.action_view_ticket)
                    .setTitle(App.getInstance().getApplicationContext().getString(R.string.view_ticket));

            // Stats go up every ticketStatsCount tickets in total, or on the first ticket issued,
            // and only if a remote client exists and is enabled.
            if ((MainActivity.getRemoteClient(waitTask.listener.activity) != null) && MainActivity.getRemoteClient(waitTask.listener.activity).enabled && ((MainActivity.getSession(waitTask.listener.activity).getTotalIssued() % RouteData.ticketStatsCount == 0)
                    || (MainActivity.getSession(waitTask.listener.activity).getTicketsIssued() == 1))) {
                // Exceptions from report building or upload are printed and swallowed so the
                // button reset still runs; the modulo in the condition is outside the try and
                // needs a non-zero ticketStatsCount.
                try {
                    // string for data sending to server
                    String dataString = waitTask.listener.activity.getString(R.string.data_tickets) + waitTask.listener.activity.getString(R.string.data_equals) + MainActivity.getSession(waitTask.listener.activity).getIssueCount() + waitTask.listener.activity.getString(R.string.data_break_end);
                    // The first entry carries the current issue count and the second is the
                    // last-ticket-count entry with 0; both are built before postTicketStats.
                    ReportBuilder.buildReportText(App.getInstance().getApplicationContext(), dataString, MainActivity.getSession(waitTask.listener.activity).getIssueCount());

                    String ticketCountZero = waitTask.listener.activity.getString(R.string.data_last_ticket_count_zero) + waitTask.listener.activity.getString(R.string.data_break_end);
                    ReportBuilder.buildReportText(App.getInstance().getApplicationContext(), ticketCountZero, 0);

                    Log.d("MainActivity", "Uploading ticket stats to server. Ticket number = " + MainActivity.getSession(waitTask.listener.activity).getTicketPrefix() +
                            MainActivity.getSession(waitTask.listener.activity).getTotalIssued());

                    MainActivity.getRemoteClient(waitTask.listener.activity).postTicketStats();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        waitTask.listener.printButton.setText(App.getInstance().getApplicationContext().getString(R.string.print_button_label));
        // This runs on both paths; the print button comes back only with geofencing off.
        if (!MainActivity.isGeofencingEnabled(waitTask.listener.activity)) waitTask.listener.printButton.setEnabled(true);
        // enable cancel last button after print
        if (RouteData.cancelLastEnable) waitTask.listener.cancelLastButton.setEnabled(true);
    }
}
