/*
 * Serializable base holding a schedule's name and the events that interrupt it, a list that starts
 * empty; subclasses add measurement or trigger events.
 */
package com.raltatia.datacollection.schedules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Schedule implements Serializable {
    public static final long serialVersionUID = -407696238949008847L;
    public String name;
    public List<ScheduleManager.Event> interrupterEvents = new ArrayList<>();

    @Override
    public String toString() {
        return "Schedule{" +
                "name='" + name + '\'' +
                ", interrupterEvents=" + interrupterEvents +
                '}';
    }
}
