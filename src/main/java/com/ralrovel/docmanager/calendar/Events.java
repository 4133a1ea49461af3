/*
 * Pairs a timestamp in milliseconds with a list of Event objects and treats the pair as a value.
 * Equality and the hash code both combine the two fields, so two instances match when their times
 * and list contents are equal.
 */
package com.ralrovel.docmanager.calendar;

import com.ralrovel.docmanager.calendar.domain.Event;

import java.util.List;

/**
 * Holds a list of events together with their timestamp.
 */

class Events {

    private final long timeInMillis;
    private final List<Event> events;

    Events(long timeInMillis, List<Event> events) {
        this.timeInMillis = timeInMillis;
        this.events = events;
    }

    long getTimeInMillis() {
        return timeInMillis;
    }

    List<Event> getEvents() {
        return events;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Events event = (Events) o;

        // The times are compared first. The lists are then compared element by element in order
        // through List.equals, and two null lists count as equal.
        if (timeInMillis != event.timeInMillis) return false;
        return events != null ? events.equals(event.events) : event.events == null;

    }

    @Override
    public int hashCode() {
        int result = events != null ? events.hashCode() : 0;
        // Folds the 64-bit time into an int by XOR-ing its high and low halves, then mixes it with
        // the list hash using the factor 31.
        result = 31 * result + (int) (timeInMillis ^ (timeInMillis >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Events{" +
                "events=" + events +
                ", timeInMillis=" + timeInMillis +
                '}';
    }
}
