/*
 * Launches the player activity under Robolectric with native graphics, prints the visible texts
 * and saves a numbered screenshot. The app's files directory is filled from target/app-files
 * before the start and copied back after it. State written to private files therefore carries over
 * to the next run, as app data does on a device.
 */
package com.garnerix.dj_remix_nonstop_offline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: AudioplayerActivity in Robolectric, the Android host here. It prints the texts
 * on the screen and writes a PNG of it. The app's private files are kept under target/app-files
 * from one start to the next, as a device keeps them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private static final File KEPT_FILES = new File("target/app-files");

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Copied before the activity is built, so the app finds the previous run's files at
        // startup.
        copyFiles(KEPT_FILES, host.app.getFilesDir());
        host.bindCache();
        // setup() takes the activity through create, start and resume and makes it visible;
        // host.run then lets the services it started do their work.
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        host.run();
        System.out.println("Playlist service status: " + AudioplayerPlaylistManager.readStatus(activity));
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Numbered after the start PNGs already in target: with start-1.png and start-2.png
        // present, this run writes start-3.png.
        File png = new File("target/start-" + (countStarts() + 1) + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getPath());
        // Copied back only when everything before it succeeded; an exception earlier leaves the
        // kept files as they were.
        copyFiles(host.app.getFilesDir(), KEPT_FILES);
    }

    private static int countStarts() {
        String[] pngs = new File("target").list((dir, name) -> name.matches("start-\\d+\\.png"));
        return pngs != null ? pngs.length : 0;
    }

    private static void printTexts(View view) {
        // Button and EditText extend TextView, so their labels print too; isShown skips views that
        // are hidden themselves or through an ancestor.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void copyFiles(File from, File to) throws IOException {
        File[] files = from.listFiles();
        to.mkdirs();
        // Only top-level entries are copied, each replacing a file of the same name; a missing
        // source directory copies nothing.
        for (File file : files != null ? files : new File[0]) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
