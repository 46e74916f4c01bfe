/*
 * Launches the app's launcher activity under Robolectric with native graphics, dumps the visible
 * text of its window and of any showing dialog to a text file, then renders the window into a PNG.
 * The text file is written and closed before drawing starts, so a failure while rendering still
 * leaves the text dump behind.
 */
package com.pribeza.lightalarm;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Starts the app as its host does: resolves the launcher activity through the package manager,
 * starts it, and writes what the screen shows to target/screen.png and target/screen.txt.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry, and its class name is loaded
        // by reflection, so the same activity the system would start is the one built.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are measured and laid out before they are read or drawn.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        try (PrintWriter out = new PrintWriter("target/screen.txt", "UTF-8")) {
            out.println("Started " + launch.getComponent().flattenToShortString());
            View root = activity.getWindow().getDecorView();
            write(root, out);
            // Only the most recent dialog is checked, and only while it is still showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                out.println("Dialog:");
                write(dialog.getWindow().getDecorView(), out);
            }
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either dimension
        // is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private static void write(View view, PrintWriter out) {
        // isShown is false when the view or any ancestor is hidden, so a hidden view ends the walk
        // for its whole subtree. Text views with empty text are skipped, and the rest print
        // depth-first in child order.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                write(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
