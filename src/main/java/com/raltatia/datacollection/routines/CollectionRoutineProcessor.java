/*
 * Turns the current Config into named routines held by the shared RoutineManager, each pairing a
 * measurement with a schedule of trigger events. startDataCollection is the entry point. Method 2
 * goes through startCollectionSession to startRoutines, which adds or removes each feature's
 * routine (cancelling its alarm by name), then always adds the daily routine and sends a
 * base-routine refresh. Method 0, a failed start, or an installation that should not run calls
 * stopDataCollection, which clears every routine and alarm. Config is loaded lazily and cached
 * until reloadAndStart or setConfig replaces it.
 */
package com.raltatia.datacollection.routines;


import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.configurations.Config;
import com.raltatia.datacollection.configurations.ConfigManager;
import com.raltatia.datacollection.interrupters.Session;
import com.raltatia.datacollection.measurements.CoreMeasurement;
import com.raltatia.datacollection.measurements.CoreSpeedMeasurement;
import com.raltatia.datacollection.measurements.base.EmptyMeasurement;
import com.raltatia.datacollection.measurements.base.LocationMeasurement;
import com.raltatia.datacollection.measurements.invariable.Installation;
import com.raltatia.datacollection.measurements.udptest.CoreUdpMeasurement;
import com.raltatia.datacollection.schedules.ScheduleManager.Event;
import com.raltatia.datacollection.schedules.ScheduleOneShot;
import com.raltatia.datacollection.schedules.SchedulePeriodic;
import com.raltatia.datacollection.schedules.TimeBasedSchedule;
import com.raltatia.datacollection.schedules.timebased.AlarmDatabase;
import com.raltatia.datacollection.schedules.timebased.OneShotReceiver;
import com.raltatia.datacollection.schedules.timebased.PeriodicReceiver;
import com.raltatia.datacollection.sending.DailySendingConfig;
import com.raltatia.datacollection.utils.PreferenceManager;

public class CollectionRoutineProcessor {

  /**
   * Cached configuration. When it is null, getConfig loads it from ConfigManager on the next call,
   * so setConfig(null) forces a reload.
   */
  public Config config;
  public final RoutineManager routineManager;

  public CollectionRoutineProcessor(){
    routineManager = RoutineManager.SingletonHolder.instance;
  }

  public static final class InstanceHolder{
    /**
     * Shared processor, created the first time InstanceHolder is used. It works on the
     * RoutineManager singleton.
     */
    public static CollectionRoutineProcessor instance = new CollectionRoutineProcessor();
  }

  public final Config getConfig() {
    if (config == null) {
      config = ConfigManager.getInstance().getConfig();
    }
    return config;
  }

  @VisibleForTesting
  @NonNull public TimeBasedSchedule createPeriodicSchedule(int start, int interval) {
    TimeBasedSchedule schedule = new SchedulePeriodic(
        Event.SCREEN_ON,
        start,
        interval
    );
    if (requiresBatteryOkay()) {
      schedule.addTriggerEvent(Event.BATTERY_OKAY);
    }
    return schedule;
  }

  /**
   * Fetches the config again instead of reusing the cached one, so the routines built by
   * startDataCollection follow the latest config.
   */
  public void reloadAndStart(int method) {
    Config configOrNull = ConfigManager.getInstance().getConfig();
    setConfig(configOrNull);
    startDataCollection(method);
  }

  @VisibleForTesting
  public void setConfig(Config config) {
    this.config = config;
  }

  @VisibleForTesting
  public void addRoutine(Routine routine) {
    routineManager.addRoutine(routine);
  }

  @VisibleForTesting
  public void runRoutine(String name) {
    routineManager.removeRoutine(name);
  }

  /**
   * Builds a location-only companion routine with the same start and period as the speed or UDP
   * routine it accompanies. Unlike the other routines here, it is interrupted by the SCREEN_OFF
   * session and built with doNotSave.
   */
  public final void addScheduledRoutine(String name, int first, int delay) {
    LocationMeasurement coreLocationMeasurement = new LocationMeasurement();
    TimeBasedSchedule schedule = new SchedulePeriodic(
        Event.DEVICE_BOOT,
        first,
        delay
    );
    schedule.addTriggerEvent(Event.SCREEN_ON)
        .addTriggerEvent(Event.CALL_ENDED)
        .addTriggerEvent(Event.WIFI_DISCONNECTED)
        .addTriggerEvent(Event.INTENSIVE_DATA_TRANSFER_OFF);
    Session session = Session.get(Event.SCREEN_OFF);
    Routine routine = Routine.getBuilder()
        .setName(name)
        .setMeasurementSchedule(coreLocationMeasurement, schedule)
        .addInterrupter(session)
        .doNotSave()
        .build();
    addRoutine(routine);
  }

  @VisibleForTesting
  public PreferenceManager getPreferenceManager() {
    return PreferenceManager.InstanceHolder.instance;
  }

  public void startDataCollection(int method) {
    // Runs only while the stored first-use flag is set: it marks the SDK as initialised and clears
    // the flag, whatever the method.
    if (getPreferenceManager().getNdcFirstUse()) {
      getPreferenceManager().setIsSdkInitialised(true);
      getPreferenceManager().setNdcFirstUse(false);
    }

    boolean notifyListeners = false;
    // 0 stops everything and records collection as not running. 2 starts the session and routines
    // and records collection as running when that start succeeds. 1, 3, 4 and any other value only
    // record collection as running.
    switch (method) {
      case 0:
        stopDataCollection();
        break;
      case 2:
        notifyListeners = startCollectionSession();
        break;
      case 1:
      case 3:
      case 4:
        notifyListeners = true;
        break;
      default:
        notifyListeners = true;
    }
    getPreferenceManager().setCollectionRunning(notifyListeners);
  }

  // Adds a periodic alarm to collect cells only
  @VisibleForTesting
  public void addCellsRoutine(int collectionStart, int collectionPeriod) {
    CoreMeasurement cellMeasurement = new CoreMeasurement();
    TimeBasedSchedule schedule = createPeriodicSchedule(collectionStart, collectionPeriod);
    Session session = Session.get(Event.SCREEN_OFF);
    Routine routine = Routine.getBuilder()
        .setName("cells")
        .setMeasurementSchedule(cellMeasurement, schedule)
        .addInterrupter(session)
        .build();
    addRoutine(routine);
  }

  @VisibleForTesting
  public void startRoutines(int first, int repeating) {
    startSessionRoutines();
    stopWifiRoutine();
    runRoutine("in_call");

    if (!isInstalled()) {
      stopDataCollection();
      return;
    }

    // Start CoreMeasurement
    if (shouldCollectCells()) {
      addCellsRoutine(first, repeating);
    } else {
      // Cells are off, so the cells routine is removed along with the session and wifi routines.
      startCellRoutines();
    }


    if (shouldCollectSpeeds()) {
      addSpeedsRoutine();
    } else {
      stopSpeedRoutines();
    }


    if (getConfig().isSpeedsOneShotEnabled()) {
      long speedOneShot = getConfig().getSpeedsOneShotDelay();
      // A delay of zero or less adds no one-shot routine and, unlike the disabled branch, leaves
      // any existing one in place.
      if (speedOneShot > 0) {

        ScheduleOneShot schedule =
            (ScheduleOneShot) new ScheduleOneShot(Event.DEVICE_BOOT, speedOneShot)
                .addTriggerEvent(Event.SCREEN_ON)
                .addTriggerEvent(Event.CALL_ENDED)
                .addTriggerEvent(Event.WIFI_DISCONNECTED)
                .addTriggerEvent(Event.HAS_RECENT_LOCATION)
                .addTriggerEvent(Event.INTENSIVE_DATA_TRANSFER_OFF);

        CoreSpeedMeasurement speedMeasurement = new CoreSpeedMeasurement();
        Routine routine = Routine.getBuilder()
            .setName("speeds_oneshot")
            .setMeasurementSchedule(speedMeasurement, schedule)
            .build();
        addRoutine(routine);

      }
    } else {
      removeOneShotSpeeds();
    }

    if (shouldCollectWifiSpeeds()) {
      addSpeedsWifiRoutine();
    } else {
      stopSpeedsWifiRoutines();
    }

    if (shouldCollectUdp()) {
      addUdpRoutine();
    } else {
      stopUdpRoutines();
    }

    if (shouldCollectUdpWifi()) {
      addUdpWifiRoutine();
    } else {
      stopUdpWifiRoutines();
    }

    // The daily routine is added on every start, whatever the feature flags say.
    addDailyRoutine();

    // Sent last, so RoutineManager refreshes after every add and remove above.
    refreshBaseRoutines();
  }

  @VisibleForTesting
  public boolean shouldCollectCells() {
    return getConfig().isCellsEnabled();
  }

  @VisibleForTesting
  public boolean shouldCollectSpeeds() {
    return getConfig().isSpeedsEnabled();
  }

  @VisibleForTesting
  public boolean shouldCollectWifiSpeeds() {
    return getConfig().isSpeedsWifiEnabled();
  }

  @VisibleForTesting
  public boolean shouldCollectUdp() {
    return getConfig().isUdpEnabled();
  }

  @VisibleForTesting
  public boolean shouldCollectUdpWifi() {
    return getConfig().isUdpWifiEnabled();
  }

  @VisibleForTesting
  public void refreshBaseRoutines() {
    routineManager.handleEvent(Event.REFRESH_BASE_ROUTINES, null);
  }

  @VisibleForTesting
  public void addSpeedsRoutine() {
    int startSpeedSeconds = getConfig().getSpeedsInitialDelay();
    int speedMeasurementPeriod = getConfig().getSpeedsPeriod();

    CoreSpeedMeasurement speedMeasurement = new CoreSpeedMeasurement();
    TimeBasedSchedule schedule =
        new SchedulePeriodic(Event.DEVICE_BOOT, startSpeedSeconds, speedMeasurementPeriod);
    schedule.addTriggerEvent(Event.SCREEN_ON);
    schedule.addTriggerEvent(Event.CALL_ENDED);
    schedule.addTriggerEvent(Event.WIFI_DISCONNECTED);
    schedule.addTriggerEvent(Event.HAS_RECENT_LOCATION);
    schedule.addTriggerEvent(Event.INTENSIVE_DATA_TRANSFER_OFF);

    if (!shouldCollectCells()) {
      // Cells are not active, so need to start location only
      addScheduledRoutine("location", startSpeedSeconds, speedMeasurementPeriod);
    } else {
      // Need to stop it if active
      runRoutine("location");
      PeriodicReceiver.getInstance().cancelAlarm("location");
    }
    Routine routine = Routine.getBuilder()
        .setName("speeds")
        .setMeasurementSchedule(speedMeasurement, schedule)
        .build();

    addRoutine(routine);
  }

  @VisibleForTesting
  public void addDailyRoutine() {
    // The first run waits until the next daily send time computed from now. The period 1440 * 60 *
    // 1000 = 86,400,000 is one day in milliseconds.
    long dailyDelay = DailySendingConfig.getDelayToNextDailySend(System.currentTimeMillis());

    EmptyMeasurement dailyMeasurement = new EmptyMeasurement();
    Routine routine = Routine.getBuilder()
        .setName("daily")
        .setMeasurementSchedule(dailyMeasurement,
            new SchedulePeriodic(
                Event.DEVICE_BOOT,
                dailyDelay,
                1440 * 60 * 1000L
            )
        )
        .build();

    addRoutine(routine);
  }

  @VisibleForTesting
  public void addUdpRoutine() {

    CoreUdpMeasurement udpMeasurement = new CoreUdpMeasurement();
    int startUdpSeconds = getConfig().getUdpInitialDelay();
    int udpMeasurementPeriod = getConfig().getUdpPeriod();

    TimeBasedSchedule schedule =
        new SchedulePeriodic(Event.DEVICE_BOOT, startUdpSeconds, udpMeasurementPeriod);
    schedule.addTriggerEvent(Event.SCREEN_ON);
    schedule.addTriggerEvent(Event.CALL_ENDED);
    schedule.addTriggerEvent(Event.WIFI_DISCONNECTED);
    schedule.addTriggerEvent(Event.HAS_RECENT_LOCATION);
    schedule.addTriggerEvent(Event.INTENSIVE_DATA_TRANSFER_OFF);

    // Mirrors addSpeedsRoutine: a "location_udp" companion is added with the UDP start and period
    // while cells are off; otherwise it is removed and its alarm cancelled.
    if (!shouldCollectCells()) {
      addScheduledRoutine("location_udp", startUdpSeconds, udpMeasurementPeriod);
    } else {
      runRoutine("location_udp");
      PeriodicReceiver.getInstance().cancelAlarm("location_udp");
    }

    Routine routine = Routine.getBuilder()
        .setName("udp")
        .setMeasurementSchedule(udpMeasurement, schedule)
        .build();

    addRoutine(routine);
  }

  @VisibleForTesting
  public void addUdpWifiRoutine() {

    Config config = getConfig();
    int udpInitialWifiScheduledSeconds = config.getUdpWifiInitialDelay();
    int udpWifiFrequency = config.getUdpWifiPeriod();
    TimeBasedSchedule schedule =
        new SchedulePeriodic(
            Event.DEVICE_BOOT,
            udpInitialWifiScheduledSeconds,
            udpWifiFrequency
        );

    schedule.addTriggerEvent(Event.SCREEN_ON);
    // Unlike the cellular speed and UDP schedules, the Wi-Fi variants trigger on WIFI_CONNECTED
    // and have no location companion.
    schedule.addTriggerEvent(Event.WIFI_CONNECTED);
    schedule.addTriggerEvent(Event.INTENSIVE_DATA_TRANSFER_OFF);

    CoreUdpMeasurement udpMeasurement = new CoreUdpMeasurement();
    Routine routine = Routine.getBuilder()
        .setName("udp_wifi")
        .setMeasurementSchedule(udpMeasurement, schedule)
        .build();

    addRoutine(routine);
  }

  @VisibleForTesting
  public void addSpeedsWifiRoutine() {
    int speedsWifiInitialDelay = getConfig().getSpeedsWifiInitialDelay();
    int speedsWifiPeriod = getConfig().getSpeedsWifiPeriod();

    TimeBasedSchedule schedule =
        new SchedulePeriodic(Event.DEVICE_BOOT, speedsWifiInitialDelay, speedsWifiPeriod);
    schedule.addTriggerEvent(Event.SCREEN_ON);
    schedule.addTriggerEvent(Event.WIFI_CONNECTED);
    schedule.addTriggerEvent(Event.INTENSIVE_DATA_TRANSFER_OFF);

    CoreSpeedMeasurement speedsWifiMeasurement = new CoreSpeedMeasurement();
    Routine routine = Routine.getBuilder()
        .setName("speeds_wifi")
        .setMeasurementSchedule(speedsWifiMeasurement, schedule)
        .build();

    addRoutine(routine);
  }

  @VisibleForTesting
  public boolean requiresBatteryOkay() {
    return getConfig().requiresBatteryOkay();
  }

  @VisibleForTesting
  public boolean isInstalled() {
    return Installation.getInstance()
        .shouldRunNdc(RaltaTiaNdcSdk.context);
  }

  @VisibleForTesting
  public boolean startCollectionSession() {
    // Collection speed is set before the routines are built. If anything throws, collection is
    // stopped again, so no speed 2 is left with only some routines added, and false is returned.
    try {
      Installation.getInstance()
          .setCollectionSpeed(2);
      int cellInitialDelaySeconds = getConfig().getCellsInitialDelay();
      int cellMeasurementPeriod = getConfig().getCellsPeriod();
      startRoutines(cellInitialDelaySeconds, cellMeasurementPeriod);
      return true;
    } catch (Exception e) {
      stopDataCollection();
      return false;
    }
  }

  @VisibleForTesting
  public void stopDataCollection() {
    // Sets speed 0, cancels jobs and alarms, clears routines and the alarm store, then resets the
    // config download time. An exception skips the remaining steps and is not rethrown, so the
    // call from startCollectionSession's catch block cannot throw.
    try {
      Installation.getInstance()
          .setCollectionSpeed(0);
      routineManager.cancelAllJobs();
      routineManager.cancelAllAlarms();
      routineManager.clearRoutines();
      AlarmDatabase.getInstance().clearAlarms();
      PreferenceManager.InstanceHolder.instance.resetConfigDownloadTime();
    } catch (Exception e) {
    }
  }

  @VisibleForTesting
  public void stopSpeedRoutines() {
    // Removes both the speeds routine and its location companion, cancelling the periodic alarm
    // under each name.
    runRoutine("speeds");
    PeriodicReceiver.getInstance().cancelAlarm("speeds");

    runRoutine("location");
    PeriodicReceiver.getInstance().cancelAlarm("location");
  }

  @VisibleForTesting
  public void startCellRoutines() {
    runRoutine("screen_session");
    runRoutine("calls");
    runRoutine("power_session");
    runRoutine("cells");
    runRoutine("wifi");
  }

  @VisibleForTesting
  public void startSessionRoutines() {
    runRoutine("screen_session");
    runRoutine("calls");
    runRoutine("power_session");
  }

  @VisibleForTesting
  public void removeOneShotSpeeds() {
    runRoutine("speeds_oneshot");
    // The one-shot alarm is cancelled without a name, unlike the periodic alarms.
    OneShotReceiver.getInstance().cancelAlarm();
  }

  @VisibleForTesting
  public void stopUdpRoutines() {
    runRoutine("udp");
    PeriodicReceiver.getInstance().cancelAlarm("udp");

    runRoutine("location_udp");
    PeriodicReceiver.getInstance().cancelAlarm("location_udp");
  }

  @VisibleForTesting
  public void stopUdpWifiRoutines() {
    runRoutine("udp_wifi");
    PeriodicReceiver.getInstance().cancelAlarm("udp_wifi");
  }

  @VisibleForTesting
  public void stopWifiRoutine() {
    runRoutine("wifi");
  }

  @VisibleForTesting
  public void stopSpeedsWifiRoutines() {
    runRoutine("speeds_wifi");
    PeriodicReceiver.getInstance().cancelAlarm("speeds_wifi");
  }

}
