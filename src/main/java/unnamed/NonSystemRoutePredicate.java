/*
 * Passes MediaRoute2Info entries that are not system routes and rejects those that are.
 */
package unnamed;

import android.media.MediaRoute2Info;

import java.util.function.Predicate;

public final class NonSystemRoutePredicate implements Predicate {
    public static final NonSystemRoutePredicate INSTANCE = new NonSystemRoutePredicate();

    @Override
    public final boolean test(Object mediaRoute2Info) {
        // The cast fails with ClassCastException for any other type.
        MediaRoute2Info info = (MediaRoute2Info) mediaRoute2Info;
        return !info.isSystemRoute();
    }
}
