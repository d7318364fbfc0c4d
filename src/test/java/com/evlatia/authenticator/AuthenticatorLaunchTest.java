package com.evlatia.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.evlatia.authenticator.otp.fragment.OtpAuthenticatorFragment;
import com.evlatia.authenticator.otp_push.activity.OtpPushNavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A launch from the home screen on a fresh install shows the drawer screen with the empty OTP list.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorLaunchTest {

    @Test
    public void launcherShowsToolbarDrawerAndEmptyOtpList() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(OtpPushNavigationActivity.class.getName(), launch.getComponent().getClassName());

        try (ActivityController<OtpPushNavigationActivity> controller =
                     Robolectric.buildActivity(OtpPushNavigationActivity.class, launch).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            AppCompatActivity activity = controller.get();

            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            assertTrue(toolbar.isShown());
            assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
            assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
            for (int id : new int[] { R.id.nav_otp, R.id.nav_scan_qr_code, R.id.nav_cloud_download,
                    R.id.nav_push, R.id.nav_manage_push_accounts, R.id.nav_about }) {
                assertTrue(activity.findViewById(id).isClickable());
            }

            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof OtpAuthenticatorFragment);
            assertEquals(View.GONE, ((RecyclerView) activity.findViewById(R.id.otp_account_list)).getVisibility());
            assertTrue(activity.findViewById(R.id.empty_view).isShown());
            assertTrue(((Button) activity.findViewById(R.id.btn_scan_qr_code)).isShown());
            assertTrue(((Button) activity.findViewById(R.id.btn_cloud_download)).isShown());
        }
    }
}
