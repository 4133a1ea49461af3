/*
 * Draws a month on a 7×7 grid: the top row holds weekday labels starting on Sunday, and the days
 * of the shown month fill the rows below, with the 1st placed in the column of its weekday. Events
 * are grouped in eventsByDay under the midnight timestamp of their day, and onDraw looks each day
 * up by the same key, so every key must come from dayStart. The month and selected calendars are
 * shared by drawing and touch handling. A horizontal swipe of more than 50dp changes the month and
 * selects its 1st; any other release selects the touched day; each change redraws the view and
 * notifies the listener.
 */
package com.ralrovel.docmanager.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralrovel.docmanager.calendar.domain.Event;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 月历：表头一行星期，下面按7列排出当月各天，选中日实心圆、今天空心圆，
 * 每天的事件按天归组（Events），有数据的显示数据（数量），否则显示小圆点。
 * 点一天回调onDayClick，左右滑动换月并回调新月份的1号。
 */
public class CompactCalendarView extends View {

    public interface CompactCalendarViewListener {
        void onDayClick(Date dateClicked);

        void onMonthScroll(Date firstDayOfNewMonth);
    }

    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};

    /**
     * Keyed by local midnight in milliseconds from dayStart; all events of one day share a single
     * Events entry.
     */
    private final Map<Long, Events> eventsByDay = new HashMap<Long, Events>();
    private final Calendar month = Calendar.getInstance();    // 显示月份的1号0点
    private final Calendar selected = Calendar.getInstance(); // 选中日0点
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CompactCalendarViewListener listener;
    private float density;
    private float downX, downY;

    public CompactCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        // Starts on today's month with today selected; no listener is set yet, so no callback
        // fires.
        setCurrentDate(new Date());
    }

    public void setListener(CompactCalendarViewListener listener) {
        this.listener = listener;
    }

    /** 显示该日所在的月份并选中该日 */
    public void setCurrentDate(Date date) {
        // Both calendars hold midnight values, so onDraw can find the selected day and today by
        // exact millisecond equality.
        selected.setTimeInMillis(dayStart(date.getTime()));
        month.setTimeInMillis(selected.getTimeInMillis());
        month.set(Calendar.DAY_OF_MONTH, 1);
        invalidate();
    }

    public void addEvents(List<Event> events) {
        for (Event event : events) {
            // Events at any time of the same day map to one key; for example, 09:30 and 18:00 both
            // land on that day's 00:00.
            long day = dayStart(event.getTimeInMillis());
            Events dayEvents = eventsByDay.get(day);
            if (dayEvents == null) {
                dayEvents = new Events(day, new ArrayList<Event>());
                eventsByDay.put(day, dayEvents);
            }
            // Events are appended in the order given, and onDraw draws only the first three of
            // each day.
            dayEvents.getEvents().add(event);
        }
        invalidate();
    }

    public void removeAllEvents() {
        eventsByDay.clear();
        invalidate();
    }

    public void showCalendarWithAnimation() {
        // Changes visibility only; the show and hide methods run no animation.
        setVisibility(VISIBLE);
    }

    public void hideCalendarWithAnimation() {
        setVisibility(GONE);
    }

    public void hideCalendar() {
        setVisibility(GONE);
    }

    /**
     * Truncates a timestamp to 00:00:00.000 of its day in the default time zone, the form used for
     * every day key and comparison.
     */
    private static long dayStart(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private float dp(float v) {
        return v * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width constraint the view asks for 300dp; in any other mode it takes the offered
        // width.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) dp(300) : MeasureSpec.getSize(widthMeasureSpec);
        // Seven rows of 40dp: one header row plus up to six week rows. resolveSize fits this to
        // the parent's height spec.
        int height = resolveSize((int) dp(7 * 40), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each cell is one seventh of the width and of the height; row 0 is the weekday header.
        float cw = getWidth() / 7f;
        float ch = getHeight() / 7f;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(14));
        paint.setColor(Color.GRAY);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(WEEK[i], cw * i + cw / 2, ch / 2 + dp(5), paint);
        }
        Calendar c = (Calendar) month.clone();
        // The offset is the number of blank cells before the 1st. For a month that starts on
        // Wednesday, DAY_OF_WEEK is 4, so 4 - 1 = 3 and the 1st lands in column 3.
        int offset = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        long today = dayStart(System.currentTimeMillis());
        float radius = Math.min(cw, ch) * 0.35f;
        for (int d = 1; d <= days; d++) {
            c.set(Calendar.DAY_OF_MONTH, d);
            long key = c.getTimeInMillis();
            // With offset 3, day 10 is position 12: column 12 % 7 = 5, row 12 / 7 + 1 = 2, where
            // row 1 is the first week row.
            int pos = offset + d - 1;
            float cx = (pos % 7) * cw + cw / 2;
            float cy = (pos / 7 + 1) * ch + ch / 2;
            // Selection wins over today: when today is selected it gets only the filled circle.
            boolean isSelected = key == selected.getTimeInMillis();
            if (isSelected) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(0x4a, 0x90, 0xe2));
                canvas.drawCircle(cx, cy - dp(4), radius, paint);
            } else if (key == today) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.rgb(0x4a, 0x90, 0xe2));
                canvas.drawCircle(cx, cy - dp(4), radius, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(dp(14));
            paint.setColor(isSelected ? Color.WHITE : Color.BLACK);
            canvas.drawText(String.valueOf(d), cx, cy + dp(1), paint);
            Events dayEvents = eventsByDay.get(key);
            if (dayEvents == null) {
                continue;
            }
            List<Event> list = dayEvents.getEvents();
            // At most three markers per day, spaced 14dp apart and centred under the number: for n
            // = 3 the offsets are -14, 0 and +14 dp.
            int n = Math.min(list.size(), 3);
            paint.setTextSize(dp(10));
            for (int i = 0; i < n; i++) {
                Event event = list.get(i);
                float x = cx + (i - (n - 1) / 2f) * dp(14);
                paint.setColor(event.getColor());
                // Non-null data is drawn as text, such as a count; null data draws a 2dp dot in
                // the event's colour.
                if (event.getData() != null) {
                    canvas.drawText(String.valueOf(event.getData()), x, cy + dp(15), paint);
                } else {
                    canvas.drawCircle(x, cy + dp(11), dp(2), paint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // DOWN is consumed so that the matching UP reaches this view.
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                // A release counts as a swipe only when horizontal travel is over 50dp and greater
                // than vertical travel; a leftward swipe (negative dx) moves to the next month.
                if (Math.abs(dx) > dp(50) && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    scrollMonth(dx < 0 ? 1 : -1);
                } else {
                    clickAt(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    // 左滑下一月，右滑上一月，新月份选中1号
    private void scrollMonth(int step) {
        // month stays on day 1 at midnight, so only the month changes; selected then copies it and
        // points at the new 1st.
        month.add(Calendar.MONTH, step);
        selected.setTimeInMillis(month.getTimeInMillis());
        invalidate();
        if (listener != null) {
            listener.onMonthScroll(month.getTime());
        }
    }

    private void clickAt(float x, float y) {
        float cw = getWidth() / 7f;
        float ch = getHeight() / 7f;
        if (cw <= 0 || ch <= 0) {
            return;
        }
        int col = (int) (x / cw);
        // Subtracting one skips the header row, so touches there give row -1 and are ignored.
        int row = (int) (y / ch) - 1;
        // col > 6 drops touches past the right edge, where (int) (x / cw) can reach 7.
        if (x < 0 || row < 0 || col > 6) {
            return;
        }
        int offset = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        // This reverses the layout used in onDraw: with offset 3, row 1 and col 5 give 1 * 7 + 5 -
        // 3 + 1 = 10.
        int day = row * 7 + col - offset + 1;
        // Blank cells before the 1st or after the last day fall outside 1..max and are ignored.
        if (day < 1 || day > month.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return;
        }
        Calendar c = (Calendar) month.clone();
        c.set(Calendar.DAY_OF_MONTH, day);
        selected.setTimeInMillis(c.getTimeInMillis());
        invalidate();
        if (listener != null) {
            listener.onDayClick(c.getTime());
        }
    }
}
