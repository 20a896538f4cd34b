/*
 * Tracks the last print time in a static field shared by every instance, and reports whether more
 * than 5000 ms have passed since then.
 */
package app.remote;

public class PrintCooldown {

    private static PrintCooldown instance;
    private static long lastPrintTime = 0;

    public PrintCooldown() {
    }

    public synchronized static PrintCooldown getInstance() {
        if (instance == null) {
            instance = new PrintCooldown();
        }
        return instance;
    }

    public boolean isCooldownElapsed() {

        long now = System.currentTimeMillis();
        return now - lastPrintTime > 5000;

    }

    public void reset() {

        // A zero timestamp makes the next isCooldownElapsed return true at once.
        lastPrintTime = 0;

    }

    public void markPrinted() {

        lastPrintTime = System.currentTimeMillis();

    }

}
