/*
 * Sets the font of a shown dialog's message view from measured monospace glyph size, so that
 * printWidth plus two characters fill the width inside the view's padding. The caller supplies
 * textHeight and charWidth, measured at the view's size when posted.
 */
package in.valrara.ticketprinter;

import android.util.TypedValue;
import android.widget.TextView;

import app.remote.RouteData;

class PreviewFitTextTask implements Runnable {
    final PreviewDialogTask previewDialogTask;
    final TextView view;
    final float textHeight;
    final float charWidth;

    PreviewFitTextTask(PreviewDialogTask previewDialogTask, TextView view, float textHeight, float charWidth) {
        this.previewDialogTask = previewDialogTask;
        this.view = view;
        this.textHeight = textHeight;
        this.charWidth = charWidth;
    }

    @Override
    public void run() {
        float wAvailable = view.getWidth()
                - view.getTotalPaddingLeft()
                - view.getTotalPaddingRight();
        float fontPx = wAvailable / (RouteData.printWidth + 2.0F) * textHeight / charWidth;
        // Flooring keeps the size from rounding up past the available width, e.g. 19.7 px becomes
        // 19 px.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(fontPx));
    }
}
