/*
 * Immutable marker for a calendar day: a colour, a timestamp that CompactCalendarView truncates to
 * its day, and optional data that is drawn as text in place of a dot when it is not null.
 */
package com.ralrovel.docmanager.calendar.domain;

/**
 * 日历上某一时刻的一个标记：颜色、时间和附带数据（如当天的数量）
 */
public class Event {

    private final int color;
    private final long timeInMillis;
    private final Object data;

    public Event(int color, long timeInMillis, Object data) {
        this.color = color;
        this.timeInMillis = timeInMillis;
        this.data = data;
    }

    public int getColor() {
        return color;
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }

    public Object getData() {
        return data;
    }
}
