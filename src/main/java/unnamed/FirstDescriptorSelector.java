/*
 * Combines two media route descriptors by keeping the first one.
 */
package unnamed;

import androidx.mediarouter.media.MediaRouteDescriptor;

import java.util.function.BinaryOperator;

public final class FirstDescriptorSelector implements BinaryOperator {
    public static final FirstDescriptorSelector INSTANCE = new FirstDescriptorSelector();

    @Override
    public final Object apply(Object obj, Object obj2) {
        MediaRouteDescriptor first = (MediaRouteDescriptor) obj;
        // The second value is only cast, never used, so its only effect is a ClassCastException
        // when it is not a descriptor.
        MediaRouteDescriptor second = (MediaRouteDescriptor) obj2;
        return first;
    }
}
