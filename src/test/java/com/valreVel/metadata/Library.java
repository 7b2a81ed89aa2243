package com.valreVel.metadata;

import android.app.Application;
import android.os.Environment;

import androidx.fragment.app.FragmentActivity;

import com.valreVel.start.Launcher;

import java.io.File;

/** The device's media (src/test/resources/media), then the program's start, which imports it into the library. */
final class Library {

    private Library() {}

    static File music() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
    }

    static FragmentActivity start(Application app) throws Exception {
        Launcher.copyMedia();
        FragmentActivity home = Launcher.start(app, Launcher.launcherIntent(app));
        Launcher.awaitLibrary();
        return home;
    }
}
