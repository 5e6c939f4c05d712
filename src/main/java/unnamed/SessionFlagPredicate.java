/*
 * Predicate over route-2 adapter session records.
 */
package unnamed;

import androidx.mediarouter.media.MediaRoute2ProviderServiceAdapter;

import java.util.function.Predicate;

public final class SessionFlagPredicate implements Predicate {
    public static final SessionFlagPredicate INSTANCE = new SessionFlagPredicate();

    @Override
    public final boolean test(Object obj) {
        // The mask test checks only the dynamic bit, so a record with other flag bits set still
        // passes as long as that bit is clear; any other type fails the cast.
        MediaRoute2ProviderServiceAdapter.SessionRecord record = (MediaRoute2ProviderServiceAdapter.SessionRecord) obj;
        // Keeps sessions that do not have the dynamic group flag set
        return (record.getFlags() & MediaRoute2ProviderServiceAdapter.SessionRecord.SESSION_FLAG_DYNAMIC) == 0;
    }
}
