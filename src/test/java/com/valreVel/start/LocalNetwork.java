package com.valreVel.start;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Multicast DNS on this machine's loopback is one network for every test JVM: the tests that announce stand-in devices
 * on it take turns, so that no test sees another test's devices.
 */
public final class LocalNetwork {

    private static FileChannel channel;
    private static FileLock lock;

    private LocalNetwork() {}

    /** Waits until no other test JVM announces devices, and holds the network until {@link #release()}. */
    public static synchronized void take() throws IOException {
        channel = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "valreVel-mdns.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        lock = channel.lock();
    }

    public static synchronized void release() throws IOException {
        if (channel != null) {
            lock.release();
            channel.close();
            channel = null;
        }
    }
}
