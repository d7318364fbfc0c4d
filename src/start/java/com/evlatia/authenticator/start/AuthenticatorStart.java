/*
 * Runs the authenticator's launcher under Robolectric and records what a user sees. The launcher
 * class is read from the package's launch intent and loaded by name, so the activity the manifest
 * marks MAIN/LAUNCHER is the one started. Each screen is printed and rendered after the main
 * looper idles, and the two renders are joined into one PNG. Native graphics mode makes draw
 * produce real pixels, and the fixed qualifiers keep the screen size, and so the image size, the
 * same on every run.
 */
package com.evlatia.authenticator.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlatia.authenticator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * README start of the authenticator: launches the app's MAIN/LAUNCHER activity on a fresh
 * install, prints the texts on screen, then opens the drawer from the toolbar button as a user
 * would and prints again. target/authenticator-start.png shows both screens side by side.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AuthenticatorStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("Launcher: " + launch.getComponent().getClassName());

        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible; leaving the block
        // closes the controller.
        try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup()) {
            Activity activity = controller.get();
            // Runs work posted to the main thread during setup, so views are laid out and hold
            // their texts before being printed or drawn.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();

            System.out.println("== Launch screen ==");
            printTexts(screen);
            Bitmap launched = draw(screen);

            // The drawer slides in as frames are drawn: one second on, a frame ends the slide.
            clickDrawerButton(screen, activity.getString(R.string.navigation_drawer_open));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // This bitmap is thrown away; the idle after it runs what that frame scheduled before
            // the render kept as withDrawer.
            draw(screen);
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap withDrawer = draw(screen);
            DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
            System.out.println("== Drawer " + (drawer.isDrawerOpen(GravityCompat.START) ? "open" : "closed") + " ==");
            printTexts(screen);

            // Places the two shots side by side with an 8-pixel dark gray gap; for a
            // 720-pixel-wide screen the image is 1448 pixels wide and the second shot starts at x
            // 728.
            Bitmap both = Bitmap.createBitmap(launched.getWidth() * 2 + 8, launched.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(both);
            canvas.drawColor(Color.DKGRAY);
            canvas.drawBitmap(launched, 0, 0, null);
            canvas.drawBitmap(withDrawer, launched.getWidth() + 8, 0, null);
            // The path is relative to the working directory, and the target directory must already
            // exist, or FileOutputStream throws FileNotFoundException.
            File png = new File("target/authenticator-start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                both.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }
    }

    /**
     * Needs a laid-out view, since Bitmap.createBitmap rejects a width or height of 0.
     */
    private static Bitmap draw(View screen) {
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Walks the tree depth first and clicks every view whose content description matches, without
     * searching a matched view's children. A null description is compared as an empty string, so
     * contentEquals is never passed null.
     */
    private static void clickDrawerButton(View view, String description) {
        if (description.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clickDrawerButton(group.getChildAt(i), description);
            }
        }
    }

    /** The text of every shown TextView (buttons included), in layout order. */
    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
