/*
 * Returns the serviceInfo field of a ResolveInfo; that field is null when the entry does not
 * describe a service.
 */
package unnamed;

import android.content.pm.ResolveInfo;

import java.util.function.Function;

public final class ServiceInfoExtractor implements Function {
    public static final ServiceInfoExtractor INSTANCE = new ServiceInfoExtractor();

    @Override
    public final Object apply(Object obj) {
        return ((ResolveInfo) obj).serviceInfo;
    }
}
