/*
 * Runs measurement tasks in the background through one shared, lazily built instance. On SDK 18
 * and 19, start gives each Runnable its own named thread. On other versions it submits the task to
 * a thread pool that keeps no queue, and a plain new thread takes the task when the pool is full.
 */
package com.raltatia.datacollection.threading;

import android.os.Build;

import androidx.annotation.NonNull;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RunMeasurementManager {

    //========================================================================================================================================
    // STATIC VALUES
    //========================================================================================================================================

    public static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
    /**
     * Upper bound on pool threads: twice the processor count plus one, so a 4-core device allows
     * 9. It is computed once, when the class loads.
     */
    public static final int MAX_POOL_SIZE = (Runtime.getRuntime().availableProcessors() * 2) + 1;

    //========================================================================================================================================
    // INSTANCE VARIABLES
    //========================================================================================================================================

    @NonNull
    public final ThreadPoolExecutor executor;

    //========================================================================================================================================
    // CONSTRUCTORS
    //========================================================================================================================================

    public RunMeasurementManager() {
        // With zero core threads and a SynchronousQueue, tasks are never queued. Each submission
        // goes to an idle thread or starts a new one, up to MAX_POOL_SIZE. Idle threads end after
        // 60 seconds, so an unused pool holds no threads. The factory is handed
        // Thread.MAX_PRIORITY.
        executor = new ThreadPoolExecutor(0, MAX_POOL_SIZE, 60L, KEEP_ALIVE_UNIT, new SynchronousQueue<Runnable>(), new PriorityThreadFactory(Thread.MAX_PRIORITY));
    }

    //========================================================================================================================================
    // STATIC CONSTRUCTORS
    //========================================================================================================================================

    @NonNull
    public static RunMeasurementManager getInstance() {
        // The holder class is initialised on the first call, so the shared instance and its pool
        // are built lazily and once, under the JVM's class-initialisation locking.
        return SingletonHolder.instance;
    }

    //========================================================================================================================================
    // INTERNAL COMMUNICATION
    //========================================================================================================================================

    public void start(@NonNull Runnable runnable) {

        // These two SDK levels bypass the pool entirely.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2 || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            Thread workerThr = new Thread(runnable);
            workerThr.setName("MEAS_API18_THR");
            try {
                // The thread was created on the line above and not yet started, so this call
                // cannot hit the already-started case the catch handles.
                workerThr.start();
            } catch (IllegalThreadStateException e) {
                // Ignore...
            }
        } else {
            // When all pool threads are busy the runnable gets its own thread, as on SDK 18 and 19;
            // a null runnable is swallowed.
            try {
                // submit wraps the runnable in a Future that is discarded here, so anything the
                // runnable throws stays inside that Future.
                executor.submit(runnable);
            } catch (RejectedExecutionException e) {
                // Reached when all MAX_POOL_SIZE threads are busy; this thread is unnamed and sits
                // outside the pool's limit.
                new Thread(runnable).start();
            } catch (NullPointerException e) {
                // Ignore...
            }
        }
    }

    //========================================================================================================================================
    // STATIC CLASSES
    //========================================================================================================================================

    public static final class SingletonHolder {
        public static final RunMeasurementManager instance = new RunMeasurementManager();
    }
}
