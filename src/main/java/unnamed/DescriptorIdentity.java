/*
 * Identity function over media route descriptors.
 */
package unnamed;

import androidx.mediarouter.media.MediaRouteDescriptor;

import java.util.function.Function;

public final class DescriptorIdentity implements Function {
    public static final DescriptorIdentity INSTANCE = new DescriptorIdentity();

    @Override
    public final Object apply(Object obj) {
        // The cast means a non-descriptor argument fails with ClassCastException; otherwise the
        // same object comes back unchanged.
        MediaRouteDescriptor descriptor = (MediaRouteDescriptor) obj;
        return descriptor;
    }
}
