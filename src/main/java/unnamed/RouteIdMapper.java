/*
 * Maps a media route descriptor to the string returned by its getId().
 */
package unnamed;

import androidx.mediarouter.media.MediaRouteDescriptor;

import java.util.function.Function;

public final class RouteIdMapper implements Function {
    public static final RouteIdMapper INSTANCE = new RouteIdMapper();

    @Override
    public final Object apply(Object obj) {
        // The cast fails with ClassCastException for any other type.
        MediaRouteDescriptor descriptor = (MediaRouteDescriptor) obj;
        return descriptor.getId();
    }
}
