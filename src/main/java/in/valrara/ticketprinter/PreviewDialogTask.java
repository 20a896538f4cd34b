/*
 * Finishes a ticket after a wait, choosing one of two paths from the shared printer error state.
 * With no error, or with RouteData.printIgnoreError set, it records the ticket in the session,
 * refreshes the fare controls, status line and menu, and may upload stats. Otherwise it shows the
 * ticket text in an error dialog, fits that dialog's font through PreviewFitTextTask, and beeps.
 * Either way the print and cancel-last buttons are restored at the end.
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

class PreviewDialogTask implements Runnable {
    final PreviewWaitTask waitTask;

    PreviewDialogTask(PreviewWaitTask waitTask) {
        this.waitTask = waitTask;
    }

    @Override
    public void run() {
        // The ignore flag lets a ticket be recorded even when the printer reported an error.
        if (!MainActivity.getPrinter(waitTask.activity).hasError || RouteData.printIgnoreError) {
            long currentMsTime = waitTask.date.getTime();
            // A fare selection time of 0 means unset; only then is it stamped with the ticket's
            // time, so an earlier time is kept.
            if (MainActivity.getFareSelection(waitTask.activity).time == 0) MainActivity.getFareSelection(waitTask.activity).time = currentMsTime;

            // The stored note joins the note and the trimmed comment with a newline, trims the
            // whole, then turns every newline into "|". So note "A" with comment "B" gives "A|B",
            // and an empty comment gives just "A".
            boolean result = MainActivity.getSession(waitTask.activity).issueTicket(currentMsTime, waitTask.fromStage, waitTask.toStage, waitTask.adultCount, waitTask.childCount, waitTask.extraRequested, waitTask.passIndex, waitTask.totalFare, MainActivity.getFareSelection(waitTask.activity),
                    ((waitTask.note.trim() + "\n" + waitTask.commentInput.getText().toString().trim()).trim().replaceAll("\n", "|")));
            // A failed save only logs and shows ERR_903; the steps below still run.
            if (!result) {
                Log.wtf("TICKET", "Failed to save");
                waitTask.activity.showMessage(waitTask.activity.getString(R.string.ERR_903));
            }

            // The fare selection is cleared for the next ticket unless fare editing is on.
            if (!MainActivity.getFareEditing(waitTask.activity)) MainActivity.triggerResetFareSelection(waitTask.activity);

            // The number is read after issueTicket, as totalIssued + 1 zero-padded to six digits
            // after the prefix, e.g. 42 gives the prefix followed by 000043.
            waitTask.statusView.setText(waitTask.activity.getString(R.string.status_text,
                    waitTask.activity.getString(R.string.ticket_number_prefix),
                    waitTask.activity.getString(R.string.saved),
                    String.format(
                            Locale.getDefault(),
                            " " + MainActivity.getSession(waitTask.activity).getTicketPrefix() + "%06d",
                            MainActivity.getSession(waitTask.activity).getTotalIssued() + 1)
            ));

            MainActivity.triggerRefreshFareOptions(waitTask.activity);

            MainActivity.getOptionsMenu(waitTask.activity).findItem(R.id.action_view_ticket)
                    .setTitle(App.getInstance().getApplicationContext().getString(R.string.view_ticket));

            // Stats go up only with a non-null, enabled remote client. They go up when the total
            // is a multiple of ticketStatsCount (with 10: at 10, 20, ...) or on the first ticket.
            // The modulo sits outside the try, so ticketStatsCount must be non-zero.
            if ((MainActivity.getRemoteClient(waitTask.activity) != null) && MainActivity.getRemoteClient(waitTask.activity).enabled && ((MainActivity.getSession(waitTask.activity).getTotalIssued() % RouteData.ticketStatsCount == 0)
                    || (MainActivity.getSession(waitTask.activity).getTicketsIssued() == 1))) {
                // Any exception while building reports or posting is printed and swallowed, so the
                // button reset at the end still runs.
                try {
                    // string for data sending to server
                    String dataString = waitTask.activity.getString(R.string.data_tickets) + waitTask.activity.getString(R.string.data_equals) + MainActivity.getSession(waitTask.activity).getIssueCount() + waitTask.activity.getString(R.string.data_break_end);
                    // Two report entries are built in order: one carrying the issue count, then
                    // the last-ticket-count entry with 0, both before postTicketStats.
                    ReportBuilder.buildReportText(App.getInstance().getApplicationContext(), dataString, MainActivity.getSession(waitTask.activity).getIssueCount());

                    String ticketCountZero = waitTask.activity.getString(R.string.data_last_ticket_count_zero) + waitTask.activity.getString(R.string.data_break_end);
                    ReportBuilder.buildReportText(App.getInstance().getApplicationContext(), ticketCountZero, 0);

                    Log.d("MainActivity", "Uploading ticket stats to server. Ticket number = " + MainActivity.getSession(waitTask.activity).getTicketPrefix() +
                            MainActivity.getSession(waitTask.activity).getTotalIssued());

                    MainActivity.getRemoteClient(waitTask.activity).postTicketStats();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The message is the printer's error text, a blank line, then the ticket text framed
            // above and below by printWidth dashes. All of it is passed through stripEscapes
            // before display.
            waitTask.dialogBuilder.setMessage(BluetoothPrinter.stripEscapes(waitTask.activity.getString(R.string.Err) + " " + MainActivity.getPrinter(waitTask.activity).errorMessage + BluetoothPrinter.lineSeparator + BluetoothPrinter.lineSeparator
                    + BluetoothPrinter.padCenter("", RouteData.printWidth, '-') + BluetoothPrinter.lineSeparator
                    + waitTask.ticketText + BluetoothPrinter.lineSeparator
                    + BluetoothPrinter.padCenter("", RouteData.printWidth, '-')));
            Dialog errorDialog = waitTask.dialogBuilder.create();
            errorDialog.show();
            // The message view may be missing, in which case the text keeps its default size.
            // Monospace is set first so the measurement below matches the shown text.
            final TextView view = errorDialog.findViewById(android.R.id.message);
            if (view != null) {
                view.setTypeface(Typeface.MONOSPACE);
                Rect r = new Rect();
                // Bounds of the 26 lowercase letters give an average character width (bounds width
                // / 26) and a glyph height at the current size.
                view.getPaint().getTextBounds("abcdefghijklmnopqrstuvwxyz", 0, 26, r);
                float charWidth = r.width() / 26.0F;
                float textHeight = r.height();
                // The fit is posted rather than run now, so it runs from the view's queue after
                // the dialog is shown and the view can report its width.
                view.post(new PreviewFitTextTask(this, view, textHeight, charWidth));
            }

            MainActivity.triggerBeep(waitTask.activity);
        }

        // These resets run on both paths. The print button is re-enabled only when geofencing is
        // off, and cancel-last only when RouteData.cancelLastEnable is set.
        waitTask.printButton.setText(App.getInstance().getApplicationContext().getString(R.string.print_button_label));
        if (!MainActivity.isGeofencingEnabled(waitTask.activity)) waitTask.printButton.setEnabled(true);
        if (RouteData.cancelLastEnable) waitTask.cancelLastButton.setEnabled(true);
    }
}
