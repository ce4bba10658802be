/*
 * Renders the launch screen for a person to look at: it launches SRActivity, lets posted work run,
 * then prints every visible text of the window and of each showing dialog and paints them all into
 * one bitmap saved as a PNG.
 */
package com.torrania.cardgame;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Run by Launcher: launches SRActivity with the launcher intent, prints what the screen shows and
 * writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void show() throws Exception {
        SRActivity activity = Screens.launch().get();
        Screens.idle();
        View decor = activity.getWindow().getDecorView();
        StringBuilder screen = new StringBuilder("Screen:\n").append(Screens.texts(decor));
        // Both sides are clamped to at least 1 because Bitmap.createBitmap rejects a zero size,
        // which a decor with no layout would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : Screens.dialogs()) {
            screen.append("Dialog ").append(dialog.getClass().getSimpleName()).append(":\n");
            screen.append(Screens.texts(Screens.decor(dialog)));
            // Each dialog window is drawn from the canvas origin over the activity, in the order
            // the dialogs were shown.
            Screens.decor(dialog).draw(canvas);
        }
        System.out.print(screen);
        // The path is relative to the working directory, so a missing target directory makes
        // FileOutputStream throw.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }
}
