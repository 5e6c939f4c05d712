/*
 * Holds one battery reading taken from a battery-changed intent and writes it as a database row
 * with one column per SaveableField. It also turns the reading into a schedule event, so a low
 * battery that is not charging and not plugged in can change scheduling.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

@SuppressWarnings("unused")
public class BatteryMeasurementResult implements Saveable {

    /* The battery level */
    public int level;
    /* The maximum battery level */
    public int scale;
    /* Battery health */
    public int health;
    /* Which plugs are connected */
    public int plugged;
    /* Charging status */
    public int status;
    /* Technology of the current battery */
    public String technology;
    /* Temperature */
    public int temperature;
    /* Voltage */
    public int voltage;
    /* True if the battery is present */
    public boolean present;

    @Override
    @NonNull
    public ContentValues toContentValues(@NonNull ContentValues values) {
        // Each value is boxed as it is put; BT_PRESENT goes in as a Boolean, and BT_TECH can be
        // null when the intent lacked that extra.
        for (SaveableField field : SaveableField.values()) {
            String key = field.getKey();
            Object fieldValue = null;

            switch (field) {
                case BT_LEVEL:
                    fieldValue = this.level;
                    break;
                case BT_SCALE:
                    fieldValue = this.scale;
                    break;
                case BT_HEALTH:
                    fieldValue = this.health;
                    break;
                case BT_PLUGGED:
                    fieldValue = this.plugged;
                    break;
                case BT_STATUS:
                    fieldValue = this.status;
                    break;
                case BT_TECH:
                    fieldValue = this.technology;
                    break;
                case BT_TEMP:
                    fieldValue = this.temperature;
                    break;
                case BT_VOLT:
                    fieldValue = this.voltage;
                    break;
                case BT_PRESENT:
                    fieldValue = this.present;
                    break;
            }

            DbUtils.put(values, key, fieldValue);
        }

        return values;
    }

    /**
     * A null intent leaves every field at its Java default of 0, false or null. Extras missing
     * from the intent read as -1, except present, which defaults to true.
     */
    public void populateFrom(@Nullable Intent intent) {

        if (intent == null) {
            return;
        }

        this.level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        this.scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        this.health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
        this.plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        this.status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        this.technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        this.temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        this.voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        this.present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
    }

    /**
     * Compares the raw level with 15 without using scale. Example: level 12, status discharging
     * and plugged 0 give BATTERY_LOW; the same level on USB gives BATTERY_OKAY. A result never
     * populated has level 0, status 0 and plugged 0, which also gives BATTERY_LOW.
     */
    @Override
    public ScheduleManager.Event getEvent() {
        // If the battery is low
        boolean batteryLow =
                (this.level <= 15
                        && this.status != BatteryManager.BATTERY_STATUS_CHARGING
                        && this.status != BatteryManager.BATTERY_STATUS_FULL);

        // Wireless charging counts only from API 17, where that plug constant exists.
        boolean isPluggedIn = this.plugged == BatteryManager.BATTERY_PLUGGED_USB
                || this.plugged == BatteryManager.BATTERY_PLUGGED_AC
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && this.plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);

        return batteryLow && !isPluggedIn
                ? ScheduleManager.Event.BATTERY_LOW
                : ScheduleManager.Event.BATTERY_OKAY;
    }

    /**
     * Names double as column keys through getKey, so renaming a constant renames its stored
     * column; all constants share one category value.
     */
    public enum SaveableField implements DbField {
        BT_LEVEL(3000000, Integer.class),
        BT_SCALE(3000000, Integer.class),
        BT_HEALTH(3000000, Integer.class),
        BT_PLUGGED(3000000, Integer.class),
        BT_STATUS(3000000, Integer.class),
        BT_TECH(3000000, String.class),
        BT_TEMP(3000000, Integer.class),
        BT_VOLT(3000000, Integer.class),
        BT_PRESENT(3000000, Boolean.class);

        public final int category;
        public final Class valueType;

        SaveableField(int category, Class valueType) {
            this.valueType = valueType;
            this.category = category;
        }

        @Override
        public int getCategory() {
            return category;
        }

        @Override
        public String getKey() {
            return name();
        }

        @Override
        public Class getType() {
            return valueType;
        }
    }
}
