/*
 * Resizes a laid-out TextView's font so that printWidth plus two monospace characters fill the
 * width inside its padding, using glyph sizes measured by the task that posts it.
 */
package in.valrara.ticketprinter;

import android.util.TypedValue;
import android.widget.TextView;

import app.remote.RouteData;

class FitTextSizeTask implements Runnable {
    final TicketSaveTask ticketSaveTask;
    final TextView view;
    final float textHeight;
    final float charWidth;

    FitTextSizeTask(TicketSaveTask ticketSaveTask, TextView view, float textHeight, float charWidth) {
        this.ticketSaveTask = ticketSaveTask;
        this.view = view;
        this.textHeight = textHeight;
        this.charWidth = charWidth;
    }

    @Override
    public void run() {
        float wAvailable = view.getWidth()
                - view.getTotalPaddingLeft()
                - view.getTotalPaddingRight();
        // Example: 680 px of inner width with printWidth 32 gives 20 px per character; with
        // textHeight 18 and charWidth 12 that is 20 × 18 / 12 = 30 px, then floored.
        float fontPx = wAvailable / (RouteData.printWidth + 2.0F) * textHeight / charWidth;
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(fontPx));
    }
}
