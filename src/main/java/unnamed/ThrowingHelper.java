package unnamed;

/**
 * Rejects objects that cannot be closed.
 */
public abstract class ThrowingHelper {
    /**
     * Always throws IllegalArgumentException without a message, whatever the argument, null
     * included.
     */
    public static void throwIllegal(Object object) {
        throw new IllegalArgumentException();
    }
}
