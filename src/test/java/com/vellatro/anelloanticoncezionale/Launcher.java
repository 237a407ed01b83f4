/*
 * Runs one Robolectric test as a plain program. main hands the class to JUnitCore, prints each
 * failure's trace and exits with 0 on success or 1 otherwise. launch builds the activity and, if
 * asked, drives the date picker. show then prints the visible texts, gathered by collect, and
 * renders the window to a PNG.
 */
package com.vellatro.anelloanticoncezionale;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in its host here (see README.md): Robolectric creates MainActivity as Android's
 * launcher would, prints what the screen holds and saves it as target/screen.png (a dialog on top
 * as target/dialog.png). Each start is a first launch; with -Dstart=d-M-yyyy the start-date picker
 * gets that date and Set is pressed, so the calendar built from it is shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // AsyncTask work runs on the calling thread, so the app's background step finishes inside
        // the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        String start = System.getProperty("start", "");
        // If -Dstart is missing, or the latest dialog is not the date picker, the screen is
        // captured as first built.
        if (ShadowDialog.getLatestDialog() instanceof DatePickerDialog && !start.isEmpty()) {
            String[] date = start.split("-");
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months start at zero. For example, -Dstart=5-3-2026 sets year 2026, month
            // index 2 and day 5.
            picker.getDatePicker().updateDate(Integer.parseInt(date[2]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[0]));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Pressing Set makes the app start another MainActivity. awaitStarted returns that
            // intent, and building from it gives the calendar screen.
            main = Robolectric.buildActivity(MainActivity.class, MainActivityTest.awaitStarted(main)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        show("screen", main.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            show("dialog", dialog.getWindow().getDecorView());
        }
    }

    private static void show(String name, View view) throws Exception {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        System.out.println(name + ": " + String.join(" | ", texts));
        // The bitmap takes the laid-out size of the view. A view with zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The target directory must already exist, and each run overwrites the PNG with the same
        // name.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view is skipped together with its whole subtree, so only visible text is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are left out so the printed line has no blank entries between
        // separators.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
