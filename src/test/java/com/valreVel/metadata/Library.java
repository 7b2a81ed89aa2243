package com.valreVel.metadata;

import android.app.Application;
import android.os.Environment;

import androidx.fragment.app.FragmentActivity;

import com.valreVel.start.Launcher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** The device's media (src/test/resources/media), then the program's start, which imports it into the library. */
final class Library {

    private Library() {}

    static File music() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
    }

    static FragmentActivity start(Application app) throws Exception {
        Path from = Paths.get("src/test/resources/media");
        Path to = Environment.getExternalStorageDirectory().toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        FragmentActivity home = Launcher.start(app, Launcher.launcherIntent(app));
        Launcher.awaitLibrary();
        return home;
    }
}
