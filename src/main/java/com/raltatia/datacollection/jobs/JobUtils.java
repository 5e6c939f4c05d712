package com.raltatia.datacollection.jobs;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;

import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.utils.LoggingUtils;

import java.util.List;

public class JobUtils {

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void scheduleUnique(JobInfo toSchedule, JobScheduler scheduler, BundleEquality matching) {
        Bundle toScheduleExtras = toSchedule.getTransientExtras();
        List<JobInfo> jobsToSchedule = scheduler.getAllPendingJobs();
        boolean is_present = false;
        try {
            for (JobInfo job : jobsToSchedule) {
                // Stops at the first match; comparison is on transient extras only, not on job
                // ids.
                if (matching.areEqual(job.getTransientExtras(), toScheduleExtras)) {
                    is_present = true;
                    break;
                }
            }
        } catch (Exception e) {
            // Pending jobs could not be checked: cancel all jobs
            RoutineManager.SingletonHolder.instance.cancelAllJobs();
            RoutineService.reset();
        }

        if (!is_present) {
            try {
                // A failed schedule call is swallowed, so callers get no signal that the job was
                // not queued.
                int returnCode = scheduler.schedule(toSchedule);
                String message = "schedule() with Id: [" + toSchedule.getId() + "] returned: " + returnCode;
            } catch (Exception e) {

            }
        } else {
            // A duplicate is dropped silently apart from building this description.
            Object[] mmpAuthParams = {"schedule() is rejected due to an existing Job scheduled for the same action "+ LoggingUtils.describeBundle(toScheduleExtras)};
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void logPendingJobs(JobScheduler scheduler) {
        StringBuilder stringBuilderDequeue = new StringBuilder("schedule() pending job [");


        List<JobInfo> ids_pd = scheduler.getAllPendingJobs();
        StringBuilder logStringBuilder =
                new StringBuilder("PendingJobs: [").append(ids_pd.size()).append("]  {");
        for (JobInfo id : ids_pd) {
            logStringBuilder.append(id.getId()).append(", ");
        }
        logStringBuilder.append("}");
        stringBuilderDequeue.append(logStringBuilder.toString()).append("] ");

        stringBuilderDequeue.toString();
    }

}
