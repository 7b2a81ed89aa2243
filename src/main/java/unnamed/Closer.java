/*
 * Releases one object according to its type: AutoCloseable objects are closed, executor services
 * are shut down and awaited through ExecutorServices, TypedArrays are recycled, and anything else
 * is rejected by ThrowingHelper. Any throwable raised on the way propagates unchanged, even a
 * checked one.
 */
package unnamed;

import android.content.res.TypedArray;

import java.util.concurrent.ExecutorService;

public abstract class Closer {
    public static void closeQuietly(Object object) {
        try {
            // The AutoCloseable test comes first, so an object matching several of these types is
            // only closed.
            if (object instanceof AutoCloseable)
                ((AutoCloseable) object).close();
            else if (object instanceof ExecutorService)
                ExecutorServices.shutdownAndAwait((ExecutorService) object);
            else if (object instanceof TypedArray)
                ((TypedArray) object).recycle();
            else
                ThrowingHelper.throwIllegal(object);
        } catch (Throwable throwable) {
            // rethrowUnchecked never returns normally; the throw only satisfies the compiler's
            // flow rules.
            throw rethrowUnchecked(throwable);
        }
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so it never fails and the original throwable propagates as it
        // is.
        throw (T) thrown;
    }
}
