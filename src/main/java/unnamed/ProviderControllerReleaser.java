/*
 * Callback that releases route controllers. When a registered provider reports one of its
 * controllers released, it tells the watcher's callback to release that controller for the
 * provider captured at construction.
 */
package unnamed;

import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.RegisteredMediaRouteProvider;
import androidx.mediarouter.media.RegisteredMediaRouteProviderWatcher;

public final class ProviderControllerReleaser implements RegisteredMediaRouteProvider.ControllerCallback {
    public final RegisteredMediaRouteProviderWatcher watcher;
    /**
     * The provider is stored here because the callback argument carries only the controller.
     */
    public final RegisteredMediaRouteProvider provider;

    public ProviderControllerReleaser(RegisteredMediaRouteProviderWatcher registeredMediaRouteProviderWatcher, RegisteredMediaRouteProvider registeredMediaRouteProvider) {
        super();
        this.watcher = registeredMediaRouteProviderWatcher;
        this.provider = registeredMediaRouteProvider;
    }

    @Override
    public final void onControllerReleasedByProvider(MediaRouteProvider.RouteController routeController) {
        // The watcher's mCallback is read at call time, not at construction.
        this.watcher.mCallback.releaseProviderController(this.provider, routeController);
    }
}
