/*
 * Handles the print confirmation: it builds the ticket text, sends it to a USB or Bluetooth
 * printer, and hands the wait for completion to a background PrintWaitTask. That task later posts
 * TicketSaveTask to record the ticket or show the error. The object from MainActivity.getPrinter
 * carries the shared hasError, errorMessage and printing state for both printer kinds, so it is
 * reset before each print and read by the later tasks. buildTicketText lays the ticket out either
 * with separate adult and child lines or with a single total line, chosen by
 * RouteData.groupTicketsEnable.
 */
package in.valrara.ticketprinter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.remote.BluetoothPrinter;
import app.remote.DeviceInfo;
import app.remote.RouteData;
import app.remote.TicketList;

/**
 * All values are captured when the dialog is built and read later by PrintWaitTask and
 * TicketSaveTask through this listener.
 */
class PrintClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final EditText commentInput;
    final Date date;
    final int fromStage;
    final int toStage;
    final int adultCount;
    final double totalFare;
    /**
     * unitFare is the per-person fare multiplied by the counts in the grouped layout; totalFare is
     * printed as the total and stored with the ticket.
     */
    final double unitFare;
    final int childCount;
    final String note;
    final TextView fareNoteView;
    /**
     * Raw list whose elements are cast to RouteData.Note when the ticket text is built.
     */
    final ArrayList noteList;
    /**
     * Ticket text printed when the comment is empty, and shown in TicketSaveTask's error dialog in
     * either case.
     */
    final String fallbackText;
    final boolean extraRequested;
    /**
     * Context for the printer result dialog configured in onClick.
     */
    final Context dialogContext;
    final int passIndex;
    final TextView statusView;
    /**
     * Both buttons are re-enabled by TicketSaveTask when the print cycle ends.
     */
    final Button printButton;
    final Button cancelLastButton;

    PrintClickListener(MainActivity activity, EditText commentInput, Date date, int fromStage, int toStage, int adultCount, double totalFare, double unitFare, int childCount, String note, TextView fareNoteView, ArrayList noteList, String fallbackText, boolean extraRequested, Context dialogContext, int passIndex, TextView statusView, Button printButton, Button cancelLastButton) {
        this.activity = activity;
        this.commentInput = commentInput;
        this.date = date;
        this.fromStage = fromStage;
        this.toStage = toStage;
        this.adultCount = adultCount;
        this.totalFare = totalFare;
        this.unitFare = unitFare;
        this.childCount = childCount;
        this.note = note;
        this.fareNoteView = fareNoteView;
        this.noteList = noteList;
        this.fallbackText = fallbackText;
        this.extraRequested = extraRequested;
        this.dialogContext = dialogContext;
        this.passIndex = passIndex;
        this.statusView = statusView;
        this.printButton = printButton;
        this.cancelLastButton = cancelLastButton;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Ticket number is the ticket prefix plus totalIssued + 1, zero-padded to six digits,
        // e.g. 42 issued gives prefix followed by 000043.
        String ticketNumberText = String.format(MainActivity.getSession(activity).getTicketPrefix() + "%06d", MainActivity.getSession(activity).getTotalIssued() + 1);
        Log.d("onPrintClick", " Ticket no. " + ticketNumberText);

        // assume no print errors occurred
        MainActivity.getPrinter(activity).hasError = false;
        // Clearing the message too keeps an earlier failure's text out of this ticket's error
        // dialog.
        MainActivity.getPrinter(activity).errorMessage = "";

        // build message string to print
        String printString;
        // Only a non-empty comment rebuilds the text with a comment line; otherwise the prebuilt
        // fallback text is printed.
        if (!commentInput.getText().toString().isEmpty()) {
            printString = buildTicketText(activity, date, fromStage, toStage, adultCount, totalFare, unitFare, childCount, note, fareNoteView, noteList, commentInput.getText().toString());
        } else {
            printString = fallbackText;
        }

        // A selected pass with an empty label blocks printing: only a message with the next ticket
        // number and ERR_052 is shown, yet the dialog and wait thread below still start. This
        // number uses TicketList's prefix rather than the session's.
        if ((MainActivity.getPassIndex(activity) >= 0) && (MainActivity.getRoutes(activity).getPasses()[MainActivity.getPassIndex(activity)].label.isEmpty())) {
            activity.showMessage(String.format(Locale.getDefault(), activity.getString(R.string.ticket_number_prefix) + ' ' + TicketList.getInstance().getTicketPrefix() + "%06d " + activity.getString(R.string.ERR_052) + ".", MainActivity.getSession(activity).getTotalIssued() + 1));
        } else if (RouteData.usbPrinter) {
            // USB printer
            if (!MainActivity.getUsbPrinter(activity).print(printString)) {
                // USB failures are written into the shared printer object, so PrintWaitTask and
                // TicketSaveTask see them the same way as Bluetooth errors.
                MainActivity.getPrinter(activity).hasError = true;
                MainActivity.getPrinter(activity).errorMessage = MainActivity.getUsbPrinter(activity).getLastError();
            } else {
                // For USB the extra copy is printed right after a successful first copy; for
                // Bluetooth it is printed by PrintWaitTask once the first print has finished.
                if ((extraRequested) && (MainActivity.getExtraOptionChecked(activity))) {
                    if (!MainActivity.getUsbPrinter(activity).print(printString)) {
                        MainActivity.getPrinter(activity).hasError = true;
                        MainActivity.getPrinter(activity).errorMessage = MainActivity.getUsbPrinter(activity).getLastError();
                    }
                }
            }
        } else {
            // Bluetooth printer
            MainActivity.getPrinter(activity).printData(printString);
        }

        // The dialog is only configured here; TicketSaveTask sets its message and shows it, and
        // only on the error path. The OK button has no listener, so it just closes the dialog,
        // while setCancelable(false) keeps back presses from closing it.
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(dialogContext);
        dialogBuilder.setIcon(R.drawable.ic_action_print);
        dialogBuilder.setTitle(activity.getString(R.string.printer));
        dialogBuilder.setNeutralButton(activity.getString(R.string.ok_upper_case), null);
        dialogBuilder.setCancelable(false);

        // start thread to wait for printer to begin and complete printing
        new Thread(new PrintWaitTask(this, printString, dialogBuilder)).start();
    }

    /**
     * Builds the ticket text; the preview, which is also what prints without confirmation, is the
     * same ticket without the comment line (comment null).
     */
    static String buildTicketText(MainActivity activity, Date date, int fromStage, int toStage, int adultCount, double totalFare, double unitFare, int childCount, String note, TextView fareNoteView, ArrayList noteList, String comment) {
        String passText;
        String printString;
        // Luggage selection picks the luggage label for the passenger line; the single-total
        // layout may replace it below.
        passText = MainActivity.isLuggageSelected(activity) ? activity.getString(R.string.printout_type_luggage) : activity.getString(R.string.printout_type_normal);

        // The grouped layout prints one line per passenger type with its count and amount, then
        // the total and any payment difference. Labels are right-aligned in 15 columns and amounts
        // left-aligned in 14, joined by print_out_form_feed and centred in printWidth.
        if (RouteData.groupTicketsEnable) {
            // Adult amount is totalFare when a pass with both limits 0 is selected, otherwise
            // adultCount × unitFare; child amount is childCount × childRate × unitFare. E.g. 2
            // adults and 1 child at unitFare 15 with childRate 0.5 give 30 and 7.5. The stage line
            // is left out only for a selected pass with both limits 0, unless
            // printPassOriginDestination is set. With a fare index above 0, paying 50 against a
            // total of 37.5 adds an overpayment pair showing 12.5 change, and paying 30 adds an
            // underpayment pair showing 7.5.
            printString = RouteData.printHeader
                    + (MainActivity.getRoutes(activity).getRouteCode().isEmpty() ? "" : RouteData.ticketHeadingStart + BluetoothPrinter.padCenter(MainActivity.getRoutes(activity).getRouteCode(), RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator)
                    + RouteData.ticketHeadingEnd
                    + (RouteData.printId ? RouteData.busNameStart + BluetoothPrinter.padCenter(DeviceInfo.getDeviceId(), RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator + RouteData.busNameEnd : "")
                    + (RouteData.printDeviceName ? RouteData.busNameStart + BluetoothPrinter.padCenter(MainActivity.getSession(activity).getDeviceName(), RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator + RouteData.busNameEnd : "")
                    + RouteData.ticketNumberStart
                    + BluetoothPrinter.padCenter(String.format(Locale.getDefault(), MainActivity.getSession(activity).getTicketPrefix() + "%06d", MainActivity.getSession(activity).getTotalIssued() + 1) + ' ' + MainActivity.getTimeFormat().format(date) + ' ' + DateFormat.getDateFormat(activity.getApplicationContext()).format(date), RouteData.printWidth, ' ')
                    + BluetoothPrinter.lineSeparator
                    + RouteData.ticketNumberEnd
                    + ((RouteData.printPassOriginDestination) || (MainActivity.getPassIndex(activity) < 0) || (MainActivity.getRoutes(activity).getPasses()[MainActivity.getPassIndex(activity)].lowerLimit != 0.0d) || (MainActivity.getRoutes(activity).getPasses()[MainActivity.getPassIndex(activity)].upperLimit != 0.0d)
                    ? BluetoothPrinter.padCenter(MainActivity.getRoutes(activity).getStageNameAt(fromStage) + " " + activity.getString(R.string.to) + " " + MainActivity.getRoutes(activity).getStageNameAt(toStage), RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator
                    : "")
                    + (adultCount > 0 ?
                    new StringBuilder()
                            .append(BluetoothPrinter.padCenter(String.format("%15s", passText + " x " + adultCount) + activity.getString(R.string.print_out_form_feed) + String.format("%-14s", RouteData.formatDecimals((MainActivity.getPassIndex(activity) >= 0 && MainActivity.getRoutes(activity).getPasses()[MainActivity.getPassIndex(activity)].lowerLimit == 0.0d && MainActivity.getRoutes(activity).getPasses()[MainActivity.getPassIndex(activity)].upperLimit == 0.0d ? totalFare : adultCount * unitFare), 7)), RouteData.printWidth, ' '))
                            .append(BluetoothPrinter.lineSeparator).toString() : "")
                    + (childCount > 0 ? BluetoothPrinter.padCenter(String.format("%15s", activity.getString(R.string.ChildFare) + " x " + childCount) + activity.getString(R.string.print_out_form_feed) + String.format("%-14s", RouteData.formatDecimals(childCount * RouteData.childRate * unitFare, 7)), RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator : "")
                    + (MainActivity.getPassIndex(activity) >= 0 ? RouteData.passStart + BluetoothPrinter.padCenter(MainActivity.getRoutes(activity).getPasses()[MainActivity.getPassIndex(activity)].label, RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator + RouteData.passEnd : "")
                    + RouteData.fareTotalStart + BluetoothPrinter.padCenter(String.format("%15s", activity.getString(R.string.total_string)) + activity.getString(R.string.print_out_form_feed) + String.format("%-14s", RouteData.formatDecimals(totalFare, 7)), RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator + RouteData.fareTotalEnd
                    + (note.length() > 0 ? (BluetoothPrinter.padCenter(note, RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator) : "")
                    + ((MainActivity.getFareIndex(activity) > 0) && (MainActivity.getFareSelection(activity).amount > totalFare) ?
                    (BluetoothPrinter.padCenter(MainActivity.getFareOptions(activity).get(MainActivity.getFareSelection(activity).paymentType).name + " Overpayment", RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator
                            + BluetoothPrinter.padCenter(String.format("%15s", activity.getString(R.string.Change)) + activity.getString(R.string.print_out_form_feed) + String.format("%-14s", RouteData.format(MainActivity.getFareSelection(activity).amount - totalFare)), RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator)
                    : "")
                    + ((MainActivity.getFareIndex(activity) > 0) && (MainActivity.getFareSelection(activity).amount < totalFare) ?
                    (BluetoothPrinter.padCenter(MainActivity.getFareOptions(activity).get(MainActivity.getFareSelection(activity).paymentType).name + " Underpayment", RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator
                            + BluetoothPrinter.padCenter(String.format("%15s", activity.getString(R.string.In)) + activity.getString(R.string.print_out_form_feed) + String.format("%-14s", RouteData.format(totalFare - MainActivity.getFareSelection(activity).amount)), RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator)
                    : "")
                    + (MainActivity.getFareIndex(activity) > 0 ? (BluetoothPrinter.padCenter(fareNoteView.getText().toString(), RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator) : "");
            // Only notes with a non-empty suffix and kind "ticket" or "both" are added.
            for (int i = 0; i < noteList.size(); i++) {
                // Each kept suffix becomes its own centred line; kind is compared exactly, so
                // other or differently cased kinds are skipped.
                printString = printString + (((!(((RouteData.Note) noteList.get(i)).suffix.isEmpty()) && ((((RouteData.Note) noteList.get(i)).kind.equals("ticket")) || ((((RouteData.Note) noteList.get(i)).kind.equals("both")))))) ? (BluetoothPrinter.padCenter(((RouteData.Note) noteList.get(i)).suffix, RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator) : "");
            }

            // The comment line, if any, is added with no lineSeparator before the footer.
            printString += (comment == null ? "" : BluetoothPrinter.padCenter(activity.getText(R.string.ticket_comment) + " " + comment, RouteData.printWidth, ' '))
                    + RouteData.printFooter;
        } else {
            // Group tickets disabled
            if (MainActivity.getPassIndex(activity) >= 0) {
                // A selected pass overrides the luggage or normal label, and the child label is
                // used only when no pass is selected, even if adults are also present.
                passText = activity.getString(R.string.Pass);
            } else if (childCount > 0) {
                passText = activity.getString(R.string.ChildFare);
            }

            // This layout prints one total line labelled with passText, with no per-person
            // breakdown or payment difference. Here the pass label comes after the total and note,
            // whereas the grouped layout prints it before the total.
            printString = RouteData.printHeader
                    + (MainActivity.getRoutes(activity).getRouteCode().isEmpty() ? "" : RouteData.ticketHeadingStart + BluetoothPrinter.padCenter(MainActivity.getRoutes(activity).getRouteCode(), RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator)
                    + RouteData.ticketHeadingEnd
                    + (RouteData.printId ? RouteData.busNameStart + BluetoothPrinter.padCenter(DeviceInfo.getDeviceId(), RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator + RouteData.busNameEnd : "")
                    + (RouteData.printDeviceName ? RouteData.busNameStart + BluetoothPrinter.padCenter(MainActivity.getSession(activity).getDeviceName(), RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator + RouteData.busNameEnd : "")
                    + RouteData.ticketNumberStart
                    + BluetoothPrinter.padCenter(String.format(Locale.getDefault(), MainActivity.getSession(activity).getTicketPrefix() + "%06d", MainActivity.getSession(activity).getTotalIssued() + 1) + ' ' + MainActivity.getTimeFormat().format(date) + ' ' + DateFormat.getDateFormat(activity.getApplicationContext()).format(date), RouteData.printWidth, ' ')
                    + BluetoothPrinter.lineSeparator
                    + RouteData.ticketNumberEnd
                    + ((RouteData.printPassOriginDestination) || (MainActivity.getPassIndex(activity) < 0) || (MainActivity.getRoutes(activity).getPasses()[MainActivity.getPassIndex(activity)].lowerLimit != 0.0d) || (MainActivity.getRoutes(activity).getPasses()[MainActivity.getPassIndex(activity)].upperLimit != 0.0d)
                    ? (BluetoothPrinter.padCenter(MainActivity.getRoutes(activity).getStageNameAt(fromStage) + " " + activity.getString(R.string.to) + " " + MainActivity.getRoutes(activity).getStageNameAt(toStage), RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator)
                    : "")
                    + RouteData.fareTotalStart
                    + BluetoothPrinter.padCenter(String.format("%15s", passText) + activity.getString(R.string.print_out_form_feed) + String.format("%-14s", RouteData.format(totalFare)), RouteData.printWidth, ' ')
                    + BluetoothPrinter.lineSeparator
                    + RouteData.fareTotalEnd
                    + (note.length() > 0 ? (BluetoothPrinter.padCenter(note, RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator) : "")
                    + (MainActivity.getPassIndex(activity) >= 0 ? RouteData.passStart + BluetoothPrinter.padCenter(MainActivity.getRoutes(activity).getPasses()[MainActivity.getPassIndex(activity)].label, RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator + RouteData.passEnd : "")
                    + (MainActivity.getFareIndex(activity) > 0 ? BluetoothPrinter.padCenter(fareNoteView.getText().toString(), RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator : "");

            // Same note filter as the group layout: empty suffixes are skipped.
            for (int i = 0; i < noteList.size(); i++) {
                printString += (((!(((RouteData.Note) noteList.get(i)).suffix.isEmpty()) && ((((RouteData.Note) noteList.get(i)).kind.equals("ticket")) || (((RouteData.Note) noteList.get(i)).kind.equals("both"))))))
                        ? (BluetoothPrinter.padCenter(((RouteData.Note) noteList.get(i)).suffix, RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator) : "";
            }

            // Only null leaves out the comment line; an empty comment would still print the label,
            // which onClick avoids by passing a comment only when it is non-empty.
            printString += (comment == null ? "" : BluetoothPrinter.padCenter(activity.getText(R.string.ticket_comment) + " " + comment, RouteData.printWidth, ' '))
                    + RouteData.printFooter;
        }
        return printString;
    }
}
