/*
 * Runnable that sets a group route controller's mOptimisticVolume field to -1 when it runs.
 */
package unnamed;

import androidx.mediarouter.media.MediaRoute2Provider;

public final class OptimisticVolumeResetter implements Runnable {
    public final MediaRoute2Provider.GroupRouteController controller;

    public OptimisticVolumeResetter(MediaRoute2Provider.GroupRouteController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public final void run() {
        // The write happens on whatever thread runs this task.
        this.controller.mOptimisticVolume = -1;
    }
}
