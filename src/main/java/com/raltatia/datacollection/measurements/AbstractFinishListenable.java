package com.raltatia.datacollection.measurements;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An abstract implementation of a {@link FinishListenable}.
 */
public abstract class AbstractFinishListenable implements FinishListenable {
    /**
     * Copy-on-write lets listeners add or remove themselves during notifyFinished without breaking
     * the iteration.
     */
    @NonNull @VisibleForTesting
    public final CopyOnWriteArrayList<OnFinishListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Adds an {@link OnFinishListener} to the list of listeners to be notified when a
     * {@link Measurement} is finished.
     */
    @Override
    public void addOnFinishListener(@Nullable OnFinishListener listener) {
        // Null listeners are ignored rather than stored.
        if (listener == null) {
            return;
        }

        // Keeps each listener at most once, so it is notified once per finish.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes an {@link OnFinishListener} from the list of listeners to be notified when a
     * {@link Measurement} is finished.
     */
    @Override
    public void removeOnFinishListener(@Nullable OnFinishListener listener) {
        if (listener == null) {
            return;
        }

        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Iterates through {@link #listeners} and invokes {@link OnFinishListener#onFinish()} on each.
     */
    public void notifyFinished() {
        // Iterates a snapshot; listeners added during this loop are not called until the next
        // finish.
        for (OnFinishListener listener : listeners) {
            listener.onFinish();
        }
    }
}
