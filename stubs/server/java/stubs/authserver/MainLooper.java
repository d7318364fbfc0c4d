/*
 * Not a stand-in itself: lets a Robolectric run wait for a call to the auth server stand-in. An
 * AsyncTask posts to the server on a background thread and reports in onPostExecute on the main
 * looper, so the run idles the main looper until the result is there.
 */
package stubs.authserver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

public final class MainLooper {

    private MainLooper() {
    }

    /** Idles the main looper until done says true; fails after 20 seconds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no result within 20 s");
            }
            Thread.sleep(10);
        }
    }
}
