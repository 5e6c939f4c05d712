/*
 * Listens for dynamic-route changes from a group route controller and passes each one, unchanged,
 * to the route-2 adapter of the API 30 provider service given at construction.
 */
package unnamed;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderService;

import java.util.Collection;

public final class DynamicRoutesForwarder implements MediaRouteProvider.DynamicGroupRouteController.OnDynamicRoutesChangedListener {
    /**
     * Only the service is held, not its adapter, so the adapter is looked up again on every
     * change.
     */
    public final MediaRouteProviderService.MediaRouteProviderServiceImplApi30 serviceImpl;

    public DynamicRoutesForwarder(MediaRouteProviderService.MediaRouteProviderServiceImplApi30 mediaRouteProviderServiceImplApi30) {
        super();
        this.serviceImpl = mediaRouteProviderServiceImplApi30;
    }

    @Override
    public final void onRoutesChanged(MediaRouteProvider.DynamicGroupRouteController dynamicGroupRouteController, MediaRouteDescriptor mediaRouteDescriptor, Collection collection) {
        // Controller, descriptor and route collection go through as received, with no filtering or
        // copying here.
        this.serviceImpl.mMR2ProviderServiceAdapter.setDynamicRouteDescriptor(dynamicGroupRouteController, mediaRouteDescriptor, collection);
    }
}
