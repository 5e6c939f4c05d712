/*
 * Holds a screen on/off and locked reading, maps it to a schedule event and writes it as two
 * database columns. Each setter writes both this object and a shared static instance, so
 * getInstance reflects the latest values set through any result's setters, while each
 * ScreenMeasurement keeps its own copy.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

public class ScreenMeasurementResult implements Saveable {
  public Boolean screenOn;
  public Boolean screenLocked;

  public static ScreenMeasurementResult instance;

  /**
   * Creates the shared instance on the first call and returns that same object on every later
   * call.
   */
  public static ScreenMeasurementResult getInstance() {
    if (instance == null) {
      instance = new ScreenMeasurementResult();
    }

    return instance;
  }

  @Override
  @NonNull
  public ScheduleManager.Event getEvent() {
    // A result whose screen state was never set maps to EMPTY rather than to on or off.
    if (screenOn == null) {
      return ScheduleManager.Event.EMPTY;
    }

    return screenOn ? ScheduleManager.Event.SCREEN_ON : ScheduleManager.Event.SCREEN_OFF;
  }

  @Override
  @NonNull
  public ContentValues fillContentValues(@NonNull ContentValues contentValues) {
    // Columns are named by the enum constant names; a field that was never set is passed to
    // DbUtils.put as null.
    for (DbField field : SaveableField.values()) {
      Object value = null;

      if (field == SaveableField.SCREEN_ON) {
        value = screenOn;
      } else if (field == SaveableField.SCREEN_LOCKED) {
        value = screenLocked;
      }
      DbUtils.put(contentValues, field.getName(), value);
    }
    return contentValues;
  }

  public void setScreenLocked(boolean isLocked) {
    this.screenLocked = isLocked;
    getInstance().screenLocked = isLocked;
  }

  public void setScreenOn(boolean isOn) {
    this.screenOn = isOn;
    getInstance().screenOn = isOn;
  }

  public enum SaveableField implements DbField {
    SCREEN_ON(3000000, Boolean.class),
    SCREEN_LOCKED(3007000, Boolean.class);

    public final Class valueType;
    public final int code;

    SaveableField(int codeValue, Class valueType) {
      this.valueType = valueType;
      this.code = codeValue;
    }

    @Override
    public int getCode() {
      return code;
    }

    @Override
    public String getName() {
      return this.name();
    }

    @Override
    public Class getType() {
      return this.valueType;
    }
  }
}
