/*
 * Downloads the remote configuration at most once per 24 hours and writes it to
 * default_config.json in the app's files directory. It then reloads the config manager and points
 * the collection routine at the installation's routine id. fetchConfig builds the repository from
 * process-wide singletons and delegates to fetchAndApply, which is synchronized so that concurrent
 * calls cannot interleave the delete, write and reload steps. The outcome is a ConfigResponse
 * code: 1 applied, 2 config unavailable, -1 other failure or caught exception, -2 not yet due, -3
 * no context, -4 write failed.
 */
package com.raltatia.datacollection.configurations;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.raltatia.datacollection.exceptions.Exceptions;
import com.raltatia.datacollection.measurements.invariable.Installation;
import com.raltatia.datacollection.routines.CollectionRoutineProcessor;
import com.raltatia.datacollection.utils.PreferenceManager;
import com.raltatia.datacollection.utils.Utils;

import java.io.IOException;

/**
 * Downloads a remote config, saves it and applies it to the SDK.
 */

public class RemoteConfigDownloader {

    public ConfigResponse fetchConfig(Context context, ConfigManager configManager) {
        PreferenceManager prefs = PreferenceManager.InstanceHolder.instance;
        Exceptions exceptions = Exceptions.fromPreferences(PreferenceManager.InstanceHolder.instance);
        ConfigRepositoryImpl configRepository = new ConfigRepositoryImpl(context.getApplicationContext(), exceptions, new NetworkConfigImpl(), Installation.getInstance());

        return fetchAndApply(context.getApplicationContext(), configRepository, configManager, prefs);
    }

    public synchronized ConfigResponse fetchAndApply(Context applicationContext,
                                              @NonNull ConfigurationRepository configurationRepository,
                                              ConfigManager configManager,
            PreferenceManager preferenceManager) {

        if (applicationContext == null) {
            return new ConfigResponse(-3);
        }

        // The 24-hour gate is checked before any file or network work, so a call that is not due
        // leaves the saved file untouched.
        if (!isDownloadDue(preferenceManager)) {
            return new ConfigResponse(-2);
        }

        // The saved file is removed before fetching, so after a failed or unavailable response no
        // default_config.json exists until a later successful download.
        deleteDefaultConfigFile(applicationContext);

        try {
            ResponseWrapper response = configurationRepository.fetchConfig();

            if (response.isSuccess()) {
                if (saveDefaultConfig(applicationContext, response.getContent())) {
                    // The timestamp is stored only after the write succeeds, so a failed write
                    // returns -4 and the next call retries at once instead of waiting a day.
                    saveLastDownloadTime();
                    // The reload must follow the write so the config manager reads the new file,
                    // and the routine update comes after the reload.
                    configManager.reloadConfig();
                    updateCollectionRoutine();

                    return new ConfigResponse(1);
                } else {
                    return new ConfigResponse(-4);
                }

            } else if (response.isConfigUnavailable()) {
                // An unavailable config still restarts the 24-hour timer, so the next attempt
                // waits a full day.
                saveLastDownloadTime();
                return new ConfigResponse(2);
            }

        } catch (IllegalStateException | IOException | NullPointerException e) {
            // any failure falls through to the error response below
        }

        // Reached for unsuccessful responses other than unavailable and for the caught exceptions;
        // no timestamp is saved, so the next call retries.
        return new ConfigResponse(-1);
    }

    @VisibleForTesting
    public void updateCollectionRoutine() {
        Installation installation = Installation.getInstance();
        final int routineId = installation.getRoutineId();
        CollectionRoutineProcessor.InstanceHolder.instance.setRoutine(routineId);
    }

    @VisibleForTesting
    public void deleteDefaultConfigFile(Context context) {
        String filePath = context.getFilesDir().getAbsolutePath() + "/default_config.json";

        Utils.deleteFile(filePath);
    }

    @VisibleForTesting
    public boolean saveDefaultConfig(Context context, String defaultConfigStr) {
        return Utils.writeToFile(context, "default_config.json", defaultConfigStr);
    }

    @VisibleForTesting
    public boolean isDownloadDue(PreferenceManager prefs) {
        // Due when more than 86400000 ms (24 hours) have passed; for example, a stored 1,000 and a
        // current time of 86,401,001 give 86,401,000 < 86,401,001, so the download is due.
        return prefs.getConfigDownloadTime() + 86400000L < System.currentTimeMillis();
    }

    @VisibleForTesting
    public void saveLastDownloadTime() {
        // Writes through the singleton, not through the preferenceManager argument that
        // isDownloadDue reads.
        PreferenceManager.InstanceHolder.instance.setConfigDownloadTime(System.currentTimeMillis());
    }

    public static class SingletonHolder {
        public static final RemoteConfigDownloader instance = new RemoteConfigDownloader();
    }
}
