/*
 * Provides a static run method whose body is empty, doing nothing.
 */
package unnamed;

public abstract class NoOpInitializerEleven {
    public static void run() {}
}
