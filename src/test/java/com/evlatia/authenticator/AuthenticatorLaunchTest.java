/*
 * Checks under Robolectric what the authenticator's home-screen entries open. The default launch
 * intent must resolve to OtpPushNavigationActivity, whose screen has the toolbar, a drawer with
 * six items and the OTP fragment in its empty state. Every other MAIN/LAUNCHER entry is then
 * started, and its toolbar title is compared with the entry's label. A third test opens three
 * drawer screens in turn and checks that each one covers the OTP list.
 */
package com.evlatia.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.evlatia.authenticator.otp.activity.OtpAuthenticatorActivity;
import com.evlatia.authenticator.otp.activity.OtpNavigationActivity;
import com.evlatia.authenticator.otp.activity.OtpNavigationDrawerActivity;
import com.evlatia.authenticator.otp.fragment.OtpAuthenticatorFragment;
import com.evlatia.authenticator.otp_push.activity.OtpPushNavigationActivity;
import com.evlatia.authenticator.push.PushRun;
import com.evlatia.authenticator.push.activity.PushNavigationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A launch from the home screen on a fresh install shows the drawer screen with the empty OTP list;
 * each flavour's screen has its own home-screen entry.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorLaunchTest {

    /**
     * Runs both before and after every test, so no test sees state left by another, and the last
     * test leaves none behind.
     */
    @Before
    @After
    public void freshProcess() throws Exception {
        PushRun.freshProcess();
    }

    @Test
    public void launcherShowsToolbarDrawerAndEmptyOtpList() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(OtpPushNavigationActivity.class.getName(), launch.getComponent().getClassName());

        try (ActivityController<OtpPushNavigationActivity> controller =
                     Robolectric.buildActivity(OtpPushNavigationActivity.class, launch).setup()) {
            // Lets fragment transactions and other work posted during setup finish before the
            // views are looked up.
            shadowOf(Looper.getMainLooper()).idle();
            AppCompatActivity activity = controller.get();

            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            assertTrue(toolbar.isShown());
            assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
            assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
            // Each of the six drawer item ids must resolve to a clickable view; a missing view
            // makes findViewById return null and the test fail.
            for (int id : new int[] { R.id.nav_otp, R.id.nav_scan_qr_code, R.id.nav_cloud_download,
                    R.id.nav_push, R.id.nav_manage_push_accounts, R.id.nav_about }) {
                assertTrue(activity.findViewById(id).isClickable());
            }

            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof OtpAuthenticatorFragment);
            // A fresh install has no accounts, so the list is GONE and the empty view, with its
            // scan and download buttons, takes its place.
            assertEquals(View.GONE, ((RecyclerView) activity.findViewById(R.id.otp_account_list)).getVisibility());
            assertTrue(activity.findViewById(R.id.empty_view).isShown());
            assertTrue(((Button) activity.findViewById(R.id.btn_scan_qr_code)).isShown());
            assertTrue(((Button) activity.findViewById(R.id.btn_cloud_download)).isShown());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachFlavourScreenOpensFromItsOwnHomeScreenEntry() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        // The explicit package limits the query to this app's launcher activities.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        Set<String> screens = new HashSet<>();
        Set<String> labels = new HashSet<>();
        for (ResolveInfo entry : pm.queryIntentActivities(home, 0)) {
            screens.add(entry.activityInfo.name);
            labels.add(entry.loadLabel(pm).toString());
            // The default launcher is checked in detail by the first test, so here it is only
            // recorded, not started again.
            if (entry.activityInfo.name.equals(OtpPushNavigationActivity.class.getName())) {
                continue;
            }
            // A copy of home with an explicit class gives the same intent the home screen would
            // send to that entry.
            try (ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(
                    (Class<AppCompatActivity>) Class.forName(entry.activityInfo.name), new Intent(home).setClassName(context, entry.activityInfo.name)).setup()) {
                shadowOf(Looper.getMainLooper()).idle();
                Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
                // The activity name is the failure message, so a missing toolbar names the entry
                // that failed.
                assertTrue(entry.activityInfo.name, toolbar.isShown());
                assertEquals(entry.loadLabel(pm).toString(), toolbar.getTitle().toString());
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(OtpPushNavigationActivity.class.getName(),
                OtpNavigationActivity.class.getName(), OtpNavigationDrawerActivity.class.getName(),
                PushNavigationActivity.class.getName(), OtpAuthenticatorActivity.class.getName())), screens);
        // With five entries, a set of five labels shows that no two entries share a label, since
        // the set drops duplicates.
        assertEquals(5, labels.size());
    }

    /** Push accounts, Push requests and the download form are added over the OTP list and hide it. */
    @Test
    public void screensOpenedFromTheDrawerCoverTheOtpList() {
        Context context = RuntimeEnvironment.getApplication();
        try (ActivityController<OtpPushNavigationActivity> controller = Robolectric.buildActivity(OtpPushNavigationActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup()) {
            AppCompatActivity activity = controller.get();
            for (int item : new int[] { R.id.nav_manage_push_accounts, R.id.nav_push, R.id.nav_cloud_download }) {
                // Items open one after another on the same activity, each over the screen before
                // it.
                PushRun.openDrawerItem(activity, item);
                View shown = activity.getSupportFragmentManager().findFragmentById(R.id.flContent).getView();
                // An opaque background means nothing of the OTP list beneath shows through the
                // added screen.
                assertEquals(PixelFormat.OPAQUE, shown.getBackground().getOpacity());
            }
        }
    }
}
