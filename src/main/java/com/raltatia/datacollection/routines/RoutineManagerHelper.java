/*
 * Packs routine commands into a Bundle and dispatches them again. createExtras writes the action
 * name plus whichever of routine, event, routine names and SDK method are set. handleRoutineAction
 * reads the action back and calls the matching method of a RoutineManagerInterface wrapped in a
 * RoutineManagerDecorator. Both sides rely on the same string keys, and a missing, empty or
 * unknown action does nothing.
 */
package com.raltatia.datacollection.routines;

import android.os.Bundle;
import android.text.TextUtils;

import com.raltatia.datacollection.schedules.ScheduleManager.Event;
import com.raltatia.datacollection.threading.RunMeasurementManager;
import com.raltatia.datacollection.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class RoutineManagerHelper {

    public static Bundle createExtras(RoutineServiceParams params) {
        Bundle extras = new Bundle(5); // set initial capacity as the max number of elements
        extras.putString("extras_action_name", params.getAction());

        Routine routine = params.getRoutine();
        if (routine != null) {
            extras.putSerializable("extras_routine", routine);
        }

        Event event = params.getEvent();
        if (event != null) {
            extras.putSerializable("extras_event", event);
        }

        List<String> routineNames = params.getRoutineList();
        if (routineNames != null) {
            // The names are copied into a new ArrayList, because putStringArrayList only accepts
            // an ArrayList.
            extras.putStringArrayList("extras_routine_name", new ArrayList<>(routineNames));
        }
        int sdkMethod = params.getSdkMethod();
        // NO_SDK_METHOD (-10) marks an unset method, so the key is left out of the bundle.
        if (sdkMethod != RoutineServiceParams.NO_SDK_METHOD) {
            extras.putInt("extras_sdk_method", sdkMethod);
        }

        return extras;
    }

    /**
     * Used to control routines. All actions available on RoutineManagerInterface can be controlled
     * here.
     * @param extras The parameters of the action - the action is defined by the "actionName"
     *               parameter.
     * @param routineManagerInterface The routine manager the actions are run on, wrapped in a
     *                                {@link RoutineManagerDecorator}.
     */
    public static void handleRoutineAction(Bundle extras, RoutineManagerInterface routineManagerInterface) {
        // Every action goes through this decorator built on RunMeasurementManager, never straight
        // to the passed manager.
        RoutineManagerInterface rm = new RoutineManagerDecorator(RunMeasurementManager
                .getInstance(), routineManagerInterface);
        String actionName = extras.getString("extras_action_name");

        if (TextUtils.isEmpty(actionName)) {
            return;
        }

        switch (actionName) {
        case "ACTION_ADD_ROUTINE":
            // A missing routine entry passes null to addRoutine.
            rm.addRoutine(((Routine) extras.getSerializable("extras_routine")));
            break;

        case "ACTION_DELETE_ROUTINE":
            rm.removeRoutines(extras.getStringArrayList("extras_routine_name"));
            break;

        case "ACTION_NEW_EVENT":
            ArrayList<String> routineName = extras.getStringArrayList("extras_routine_name");
            Event event = (Event) extras.getSerializable("extras_event");
            // Both a missing event and DEVICE_BOOT become REFRESH_BASE_ROUTINES, so a boot is
            // handled as a full refresh.
            if (event == null) {
                event = Event.REFRESH_BASE_ROUTINES;
            } else if (event == Event.DEVICE_BOOT) {
                event = Event.REFRESH_BASE_ROUTINES;
            }
            // Without a routine name list the event is delivered once, with no name. An empty list
            // delivers no event.
            if (routineName == null) {
                rm.onEvent(event, null);
            } else {
                for (String name : routineName) {
                    rm.onEvent(event, name);
                }
            }

            break;

        case "ACTION_CANCEL_ALL_ALARMS":
            rm.cancelAllAlarms();
            break;

        case "ACTION_CANCEL_ALL_JOBS":
            rm.cancelAllJobs();
            break;

        case "ACTION_DELETE_ALL":
            rm.deleteAll();
            break;

        case "ACTION_INIT_SDK":
            // If the key is missing, getInt returns 0, so initSdk receives 0.
            rm.initSdk(extras.getInt("extras_sdk_method"));
            break;
        case "ACTION_REFRESH_SDK_AFTER_UPDATE":
            String uiUpdateTag = "ui_update_routine";
            // Resets the config download time, removes the routine tagged ui_update_routine, runs
            // a full refresh, and re-initialises the SDK with the stored run speed only when data
            // collection is enabled.
            PreferenceManager.InstanceHolder.instance.resetConfigDownloadTime();
            rm.removeRoutine(uiUpdateTag);
            rm.onEvent(Event.REFRESH_BASE_ROUTINES, null);
            PreferenceManager preferenceManager = PreferenceManager.InstanceHolder.instance;
            if (preferenceManager.isDataCollectionEnabled()) {
                rm.initSdk(preferenceManager.getRunSpeed());
            }
            break;

        default:
        }
    }


}
