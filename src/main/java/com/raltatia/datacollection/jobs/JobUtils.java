/*
 * Schedules a JobScheduler job only when no pending job of the app carries matching transient
 * extras, with the match rule supplied by the caller as a BundleEquality. It also assembles a text
 * summary of the pending job count and ids.
 */
package com.raltatia.datacollection.jobs;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;

import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.routines.RoutineService;

import java.util.List;

public class JobUtils {

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void scheduleUnique(JobInfo toSchedule, JobScheduler scheduler, BundleEquality matching) {
        Bundle toScheduleExtras = toSchedule.getTransientExtras();
        List<JobInfo> jobsToSchedule = scheduler.getAllPendingJobs();
        boolean isPresent = false;
        try {
            for (JobInfo job : jobsToSchedule) {
                // Jobs are compared only by their transient extras, not by id, and the scan stops
                // at the first match.
                if (matching.areEqual(job.getTransientExtras(), toScheduleExtras)) {
                    isPresent = true;
                    break;
                }
            }
        } catch (Exception e) {
            // Pending jobs could not be checked: cancel all jobs
            RoutineManager.SingletonHolder.instance.cancelAllJobs();
            // After this recovery isPresent is still false unless a match was found before the
            // failure, so the new job is still scheduled below.
            RoutineService.reset();
        }

        // A duplicate is dropped silently.
        if (!isPresent) {
            try {
                scheduler.schedule(toSchedule);
            } catch (Exception e) {

            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void logPendingJobs(JobScheduler scheduler) {
        StringBuilder stringBuilderDequeue = new StringBuilder("schedule() pending job [");


        List<JobInfo> pendingJobs = scheduler.getAllPendingJobs();
        StringBuilder logStringBuilder =
                new StringBuilder("PendingJobs: [").append(pendingJobs.size()).append("]  {");
        // Ids are joined with ", " and the list is closed with "}", e.g. three jobs 4, 7 and 9
        // give "PendingJobs: [3]  {4, 7, 9, }".
        for (JobInfo job : pendingJobs) {
            logStringBuilder.append(job.getId()).append(", ");
        }
        logStringBuilder.append("}");
        stringBuilderDequeue.append(logStringBuilder.toString()).append("] ");
    }

}
