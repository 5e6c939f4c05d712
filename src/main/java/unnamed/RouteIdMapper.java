package unnamed;

import androidx.mediarouter.media.MediaRoute2ProviderServiceAdapter;
import androidx.mediarouter.media.MediaRouteDescriptor;

import java.util.function.Function;

/**
 * Stateless mapper shared through INSTANCE; it turns a route descriptor into its id.
 */
public final class RouteIdMapper implements Function {
    public static final RouteIdMapper INSTANCE = new RouteIdMapper();

    @Override
    public final Object apply(Object obj) {
        MediaRouteDescriptor descriptor = (MediaRouteDescriptor) obj;
        // The DEBUG read has no effect on the result.
        boolean debug = MediaRoute2ProviderServiceAdapter.DEBUG;
        return descriptor.getId();
    }
}
