package com.valreVel.start;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;


/**
 * Starts the program outside the tests, as Android would (App, then the launcher intent), prints
 * the activity shown and its visible text, and writes a PNG of the screen. Run with
 * mvn -B -o test -Dtest=StartRunner -Dsurefire.failIfNoSpecifiedTests=false
 * System properties: start.png (PNG path, default target/start.png); start.action, start.data,
 * start.type, start.class, start.extras (key=value,key=value) for an intent to send instead of the
 * launcher intent (without start.class the activity is resolved as Android resolves it);
 * start.media (a folder whose files and subfolders are copied into the device's Music folder first).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String media = System.getProperty("start.media");
        if (media != null && !media.isEmpty()) {
            copyTree(new File(media), new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC));
        }
        Intent intent = Launcher.launcherIntent(app);
        String action = System.getProperty("start.action");
        if (action != null && !action.isEmpty()) {
            intent = new Intent(action).setPackage(app.getPackageName());
            String data = System.getProperty("start.data", "");
            String type = System.getProperty("start.type", "");
            intent.setDataAndType(data.isEmpty() ? null : Uri.parse(data), type.isEmpty() ? null : type);
            String cls = System.getProperty("start.class", "");
            if (!cls.isEmpty()) intent.setClassName(app.getPackageName(), cls);
            String extras = System.getProperty("start.extras");
            if (extras != null && !extras.isEmpty()) {
                for (String kv : extras.split(",")) {
                    String[] p = kv.split("=", 2);
                    intent.putExtra(p[0], p.length > 1 ? p[1] : "");
                }
            }
        }
        FragmentActivity activity = Launcher.start(app, intent);
        Launcher.awaitLibrary();

        System.out.println("START activity: " + activity.getClass().getName());
        System.out.println("START title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        for (String t : Launcher.shownText(root)) System.out.println("START text: " + t);

        int w = root.getWidth() > 0 ? root.getWidth() : 1080;
        int h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START png: " + png + " (" + w + "x" + h + ")");
    }

    static void copyTree(File from, File to) throws java.io.IOException {
        to.mkdirs();
        for (File f : from.listFiles()) {
            if (f.isDirectory()) copyTree(f, new File(to, f.getName()));
            else Files.copy(f.toPath(), new File(to, f.getName()).toPath());
        }
    }
}
