/*
 * Gives push tests what they need around the app. freshProcess clears the app's process-wide
 * singletons and active notifications, because Robolectric keeps statics between tests.
 * deliverPush and renewPushToken send the broadcasts the push transport sends, check that the
 * receiver started PushAuthenticationFMS, and run it. The answer's PushAuthenticationService is
 * run the same way. Both work on their own threads, so runToEnd waits until a service stops itself
 * and then drains the main looper. Other helpers read posted notifications and lay out history
 * rows.
 */
package com.evlatia.authenticator.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

import com.evlatia.authenticator.otp.db.OtpAccountDbHelper;
import com.evlatia.authenticator.push.db.PushRequestDbHelper;
import com.evlatia.authenticator.push.db.PushTokenDbHelper;
import com.evlatia.authenticator.push.notification.PushRequestNotificationManager;
import com.evlatia.authenticator.push.service.PushAuthenticationFMS;
import com.evlatia.authenticator.push.service.PushAuthenticationService;
import com.google.firebase.iid.FirebaseInstanceId;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/**
 * What a push run needs around the app: a fresh process for each test (Robolectric keeps the app's
 * statics between tests), a push message delivered the way the push transport delivers it, and the
 * push services run to their end.
 */
public final class PushRun {

    private PushRun() {
    }

    /** The app's process singletons as a new process has them: nothing opened, nothing pending. */
    public static void freshProcess() throws ReflectiveOperationException {
        // A private static field, reached by reflection because nothing outside the notification
        // manager exposes it.
        Field map = PushRequestNotificationManager.class.getDeclaredField("ACTIVE_NOTIFICATION_MAP");
        map.setAccessible(true);
        SparseArray<?> active = (SparseArray<?>) map.get(null);
        int[] ids;
        // The ids are copied under the map's lock and cancelled afterwards, so the cancels below
        // never change the map while it is being iterated.
        synchronized (active) {
            ids = new int[active.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = active.keyAt(i);
            }
        }
        // The database helpers are initialised only when there is something to cancel, and before
        // any cancel, since cancelling is done with them available.
        if (ids.length > 0) {
            PushRequestDbHelper.initInstance(RuntimeEnvironment.getApplication());
            PushTokenDbHelper.initInstance(RuntimeEnvironment.getApplication());
            for (int id : ids) {
                new PushRequestNotificationManager().cancelNotification(id);
            }
        }
        // Every static field whose type is the class itself is set to null. After that, the next
        // use builds a new instance, as in a new process. This comes after the cancels, which
        // still use the helpers.
        for (Class<?> c : new Class<?>[] { PushRequestDbHelper.class, PushTokenDbHelper.class,
                OtpAccountDbHelper.class, FirebaseInstanceId.class }) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Opens a drawer item of a navigation screen. */
    public static void openDrawerItem(android.app.Activity activity, int id) {
        // idle() runs what the click posted, such as the fragment change, before the caller reads
        // the screen.
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Sends a push message as the push transport does (broadcast com.google.android.c2dm.intent.RECEIVE
     * with the data as String extras) and runs the messaging service that the receiver starts.
     * Data: key, value, key, value, ...
     */
    public static void deliverPush(String... data) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Data must come in key and value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < data.length; i += 2) {
            push.putExtra(data[i], data[i + 1]);
        }
        transport(push, "com.google.firebase.MESSAGING_EVENT");
    }

    /**
     * The push transport renews the app's registration (broadcast
     * com.google.android.c2dm.intent.REGISTRATION): the app gets a new push token, and the
     * messaging service that the receiver starts runs.
     */
    public static void renewPushToken() {
        transport(new Intent("com.google.android.c2dm.intent.REGISTRATION"), "com.google.firebase.messaging.NEW_TOKEN");
    }

    private static void transport(Intent broadcast, String serviceAction) {
        Application app = RuntimeEnvironment.getApplication();
        // idle() lets the receiver handle the broadcast. Only then is the service it started
        // recorded and available to read.
        app.sendBroadcast(broadcast);
        idle();
        Intent event = shadowOf(app).getNextStartedService();
        // Fails the test if the receiver started anything other than PushAuthenticationFMS with
        // the expected action.
        assertEquals(serviceAction, event.getAction());
        assertEquals(PushAuthenticationFMS.class.getName(), event.getComponent().getClassName());
        // Builds the started service from the recorded intent, with start flags 0 and start id 1,
        // and waits until it stops itself.
        runToEnd(Robolectric.buildService(PushAuthenticationFMS.class, event).create().startCommand(0, 1).get());
    }

    /** Runs the service intent that the app started last (the answer to a push request). */
    public static void runStartedAuthenticationService() {
        // Takes the oldest started service not yet read, which must be PushAuthenticationService.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PushAuthenticationService.class.getName(), intent.getComponent().getClassName());
        runAuthenticationService(intent);
    }

    public static void runAuthenticationService(Intent intent) {
        runToEnd(Robolectric.buildService(PushAuthenticationService.class, intent).create().startCommand(0, 1).get());
    }

    /** Waits until a service that works on its own thread has stopped itself, then runs the UI's posts. */
    public static void runToEnd(Service service) {
        // The service's work finishes off the main thread, so stopping itself is the sign that it
        // is done. The idle that follows runs the UI updates it posted.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        idle();
    }

    /** Waits up to 20 seconds for what another thread does, running the UI's posts meanwhile. */
    public static void waitFor(java.util.function.BooleanSupplier done) {
        try {
            // An interrupt becomes an AssertionError, so callers do not have to declare
            // InterruptedException.
            stubs.authserver.MainLooper.idleUntil(done);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Application.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    public static String text(Notification n, String extra) {
        // String.valueOf gives "null" for a missing extra, so an assertion then fails on the text
        // instead of throwing.
        return String.valueOf(n.extras.getCharSequence(extra));
    }

    /** The row view at position in a RecyclerView on screen, laid out. */
    public static View row(RecyclerView list, int position) {
        // Pending adapter updates are applied first, so the row reflects the latest data.
        idle();
        // Measured and laid out at a fixed 1080×1920, the list binds view holders for its visible
        // positions. A position beyond them has no holder, and this throws NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
