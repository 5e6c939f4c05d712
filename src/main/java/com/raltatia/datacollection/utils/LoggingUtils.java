/*
 * Builds one-line log descriptions of a JobParameters, an Intent and a Bundle. The first two hand
 * their extras to describeBundle. Each of the three returns a fixed marker string instead of
 * failing when given null.
 */
package com.raltatia.datacollection.utils;

import android.app.job.JobParameters;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;

import java.util.Set;

public class LoggingUtils {
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static String describeJobParameters(JobParameters jobParameters) {
        return jobParameters != null ?
                " JobParameters [ \nId: " + jobParameters.getJobId() + describeBundle(jobParameters.getTransientExtras()) :
                "null JobParameters ";
    }

    public static String describeIntent(Intent intent) {
        return intent != null ?
                " Intent [{action: " + intent.getAction() + "}, {" + describeBundle(intent.getExtras()) + "}]" :
                "null Intent ";
    }

    public static String describeBundle(Bundle bundle) {
        if (bundle != null) {
            StringBuilder extrasString = new StringBuilder().append(" Bundle extras: [");
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                // Values go through string concatenation, so a null value prints as {key:null}.
                // For example, extras a=1 and b="x" add " {a:1}  {b:x} " after the prefix.
                extrasString.append(" {").append(key).append(':').append(bundle.get(key)).append('}').append(' ');
            }
            return extrasString.toString();
        }

        return "null PersistableBundle ";
    }
}
