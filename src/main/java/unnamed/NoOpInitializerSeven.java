/*
 * Provides a static run method whose body is empty, doing nothing.
 */
package unnamed;

public abstract class NoOpInitializerSeven {
    public static void run() {}
}
