/*
 * Tests the held-files list and the daily sign-in and move-out screens, each opened from the
 * scanner's popup menu, along with their statistics screens. Held files are grouped under day
 * headers, paged by scrolling and reloaded by pull to refresh. The two daily screens share one
 * flow: it steps days back and forward, checks that quick taps leave only the last day's reply,
 * and reads the counts drawn on a month calendar. Expected calendar counts come from arrays of
 * days before today, so every date is computed from TODAY rather than fixed.
 */
package com.ralrovel.docmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralrovel.docmanager.calendar.CompactCalendarView;
import com.ralrovel.docmanager.component.ApiHelper;
import com.ralrovel.docmanager.component.ApiListener;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

/** Files held, daily sign-ins and move-outs, statistics. */
public class FlowTest extends AppTestBase {
    /**
     * Every expected header, weekday and calendar count in the class is computed from this value.
     */
    private static final LocalDate TODAY = LocalDate.now();

    /**
     * Opens the popup menu from the list icon, taps one of its rows and builds the screen that row
     * starts.
     */
    private static <T extends Activity> T fromMenu(QrActivity qr, int row, Class<T> cls) {
        click(qr, R.id.image_list);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(row).performClick();
        return next(qr, cls);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String row(ListView list, int i) {
        // A row key is the case number and volume part, then "|" and the row's date or transfer
        // text.
        View v = list.getAdapter().getView(i, null, list);
        return text(v, R.id.tv_ah) + text(v, R.id.tv_vol_sub) + "|" + text(v, R.id.tv_date);
    }

    private static List<String> statRows(Activity from, String title) {
        // Flattens each statistics row to department, case count and document count, plus the time
        // column only when it is visible. This is why the daily screens expect three numbers per
        // row and the held screen two.
        click(from, R.id.btn_statis);
        StatisActivity s = next(from, StatisActivity.class);
        ListView list = s.findViewById(R.id.listview_data);
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(title, text(s, R.id.titlebaname));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView time = v.findViewById(R.id.tv_time);
            rows.add(text(v, R.id.tv_dept) + " " + text(v, R.id.tv_case) + " " + text(v, R.id.tv_doc)
                    + (time.getVisibility() == View.VISIBLE ? " " + time.getText() : ""));
        }
        return rows;
    }

    private static void refresh(Activity a) {
        PtrFrameLayout ptr = a.findViewById(R.id.ptr_frame);
        ((PtrHandler) ReflectionHelpers.getField(ptr, "mPtrHandler")).onRefreshBegin(ptr);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static String week(LocalDate d) {
        // getValue gives 1 for Monday through 7 for Sunday, so % 7 maps Sunday to 0, the first
        // character of the weekday string.
        return d + " 星期" + "日一二三四五六".charAt(d.getDayOfWeek().getValue() % 7);
    }

    /** Counts drawn on the calendar by day of month: a count is drawn right under its day. */
    private static Map<Integer, Integer> marks(CompactCalendarView cal) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(cal.getWidth(), cal.getHeight(), Bitmap.Config.ARGB_8888));
        cal.draw(canvas);
        ShadowCanvas sc = shadowOf(canvas);
        Map<Integer, Integer> m = new TreeMap<>();
        // Text draws from index 8 on are scanned. A draw at the same x as the one before it is the
        // count under that day number, so each such pair maps a day to its count.
        for (int i = 8; i < sc.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent e = sc.getDrawnTextEvent(i), prev = sc.getDrawnTextEvent(i - 1);
            if (e.x == prev.x) m.put(Integer.valueOf(prev.text), Integer.valueOf(e.text));
        }
        return m;
    }

    private static Map<Integer, Integer> expected(int[] ago, LocalDate month) {
        // Each offset that lands in the given month adds 1 to its day; for example, two offsets of
        // 40 on the same day give that day a count of 2, and days in other months are dropped.
        Map<Integer, Integer> m = new TreeMap<>();
        for (int a : ago) {
            LocalDate d = TODAY.minusDays(a);
            if (d.withDayOfMonth(1).equals(month.withDayOfMonth(1))) m.merge(d.getDayOfMonth(), 1, Integer::sum);
        }
        return m;
    }

    private static void touch(View v, float x1, float x2, float y) {
        // A down and an up 100 ms apart at one height: equal x values make a tap, different ones a
        // horizontal swipe.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y, 0));
    }

    @Test
    public void filesHeldUnderDayHeadersPageRefreshAndStatistics() {
        OwnerCaseActivity o = fromMenu(boundQr("JA1", "13800000101", "zm2024"), R.id.rl_today_owner, OwnerCaseActivity.class);
        LoadMoreListView list = o.findViewById(R.id.my_case_listview);
        // More than one entry means the first reply has arrived; the loop below leaves out the
        // last adapter entry.
        waitFor(() -> list.getAdapter().getCount() > 1);
        assertEquals("11", text(o, R.id.my_case_number));
        List<String> heads = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            Map<?, ?> item = (Map<?, ?>) list.getAdapter().getItem(i);
            // Entries whose type is "2" are day headers; each one is recorded with its position
            // and title.
            if ("2".equals(item.get("type"))) heads.add(i + " " + item.get("title"));
        }
        // Headers at 0, 2, 4, 6 and 8 mean one file each for today, yesterday, two and five days
        // ago, then six under the 40-day header. That is 10 files on the first page, against a
        // total of 11.
        assertEquals(Arrays.asList("0 今天 (1)", "2 昨天 (1)", "4 前天 (1)", "6 5天前 (1)", "8 40天前(6)"), heads);
        assertEquals("（2024）江0101刑初0088号 第1卷|签收时间：" + ((Map<?, ?>) list.getAdapter().getItem(1)).get("time"), row(list, 1));
        CaseSearchTest.tapRow(list, 1);
        assertEquals("1101202400004", next(o, ResultActivity.class).getIntent().getStringExtra("ajbs"));

        // Selecting the second-last entry scrolls to the end; once position 15 is the last
        // visible, an idle scroll state loads the next page.
        list.setSelection(list.getAdapter().getCount() - 2);
        waitFor(() -> list.getLastVisiblePosition() == 15);
        list.onScrollStateChanged(list, 0);
        // The 11th file joins the 40-day group, so its header becomes (7) and the entry count goes
        // from 16 to 17.
        waitFor(() -> list.getAdapter().getCount() == 17);
        assertEquals("40天前(7)", ((Map<?, ?>) list.getAdapter().getItem(8)).get("title"));
        assertEquals("（2024）江0101民初1600号 第1卷", ((Map<?, ?>) list.getAdapter().getItem(15)).get("ahqc"));
        refresh(o);
        // A refresh goes back to the first page, which has 16 entries again.
        waitFor(() -> list.getAdapter().getCount() == 16);

        // The total row adds up the department rows: 1+5+0+1 = 7 cases and 1+11+0+1 = 13
        // documents.
        assertEquals(Arrays.asList("立案庭 1 1", "民事审判庭 5 11", "刑事审判庭 0 0", "档案室 1 1", "合计 7 13"),
                statRows(o, "持有统计(" + TODAY + ")"));

        // a file of a court the server keeps no cases of comes back without its volume count
        Map<String, Object> p = new HashMap<>();
        p.put("ajbs", "3101202400001");
        p.put("caseFycode", "LS1");
        p.put("ahqc", "（2024）临0101民初0001号 第1卷");
        boolean[] done = {false};
        // Posted straight to the main server's check-in path for a file of court LS1, with no
        // scanner involved.
        ApiHelper.post(ApiHelper.prefs.getString("BASE_URL", "") + "/doc/checkin", p, new ApiListener() {
            public void onSuccess(JsonObject r) { }
            public void onComplete(JsonObject r) { done[0] = true; }
        });
        waitFor(() -> done[0]);
        refresh(o);
        // Today's header rising to two files shows that the refresh picked up the new check-in.
        waitFor(() -> "今天 (2)".equals(((Map<?, ?>) list.getAdapter().getItem(0)).get("title")));
        // its row (one of today's two), drawn on a recycled row that had a total, shows none
        int mine = row(list, 1).startsWith("（2024）临0101民初0001号 第1卷|") ? 1 : 2;
        View held = list.getAdapter().getView(3 - mine, null, list);
        assertEquals("／共1卷", text(held, R.id.tv_vol_total));
        // The new file's row, drawn into the other row's view, must clear the total that the other
        // row left there.
        assertEquals("", text(list.getAdapter().getView(mine, held, list), R.id.tv_vol_total));
    }

    /** Waits for a day's list: the header with its count, n rows, the no-record text when n is 0. */
    private static void shows(Activity f, ListView list, View none, String header, int n) {
        // The header shows (n) only when n is above zero, and the adapter always holds n + 1
        // entries.
        waitFor(() -> text(f, R.id.tv_data_listact).equals(n > 0 ? header + "(" + n + ")" : header)
                && (n > 0 || none.getVisibility() == View.VISIBLE) && list.getAdapter().getCount() == n + 1);
    }

    private void dailyFlow(int menuRow, Class<? extends Activity> cls, int listId, int noneId, String todayRow,
                           String yesterdayRow, int[] ago, List<String> stats, String statTitle) {
        // todayRow and yesterdayRow are the expected single rows (a null yesterdayRow means none),
        // ago lists the days before today of every record behind the calendar, and stats holds the
        // expected statistics rows.
        Activity f = fromMenu(boundQr("JA1", "13800000101", "zm2024"), menuRow, cls);
        ListView list = f.findViewById(listId);
        View none = f.findViewById(noneId), after = f.findViewById(R.id.tv_day_after);
        shows(f, list, none, week(TODAY), 1);
        assertEquals(todayRow, row(list, 0));
        // Today is the latest day the screen allows, so the forward control is not clickable.
        assertFalse(after.isClickable());
        assertEquals(stats, statRows(f, statTitle + "(" + TODAY + ")"));

        click(f, R.id.tv_day_befor);
        shows(f, list, none, week(TODAY.minusDays(1)), yesterdayRow == null ? 0 : 1);
        if (yesterdayRow != null) assertEquals(yesterdayRow, row(list, 0));
        assertTrue(after.isClickable());
        click(f, R.id.tv_day_after);
        shows(f, list, none, week(TODAY), 1);
        assertFalse(after.isClickable());
        // quick taps: only the reply for the day last picked fills the list and its header
        for (int i = 0; i < 10; i++) click(f, R.id.tv_day_befor);
        // Ten days back has no record in either ago array, so that day's list is empty.
        shows(f, list, none, week(TODAY.minusDays(10)), 0);
        for (int i = 0; i < 10; i++) click(f, R.id.tv_day_after);
        shows(f, list, none, week(TODAY), 1);

        CompactCalendarView cal = f.findViewById(R.id.compactcalendar_view);
        // Tapping the header opens the month calendar, and the header then shows year and month
        // instead of a date.
        click(f, R.id.tv_data_listact);
        // The calendar gets a size only once it is shown, and marks needs a real size to draw
        // into.
        waitFor(() -> cal.getWidth() > 0);
        assertEquals(String.format("%d年%02d月", TODAY.getYear(), TODAY.getMonthValue()), text(f, R.id.tv_data_listact));
        waitFor(() -> marks(cal).equals(expected(ago, TODAY)));
        LocalDate first = TODAY.withDayOfMonth(1);
        // The column of the month's first day, with Sunday first: % 7 gives 0 for Sunday and 1 for
        // Monday.
        int pos = first.getDayOfWeek().getValue() % 7;
        // Cells are a seventh of the width and of the height; the tap at column pos + 0.5 and 1.5
        // rows down is aimed at day 1.
        float cw = cal.getWidth() / 7f, ch = cal.getHeight() / 7f;
        touch(cal, cw * (pos + 0.5f), cw * (pos + 0.5f), ch * 1.5f);
        // Picking a day hides the calendar and shows that day's list.
        assertEquals(View.GONE, cal.getVisibility());
        shows(f, list, none, week(first), expected(ago, first).getOrDefault(1, 0));

        // a day back is in the month before: the calendar opens on it, named, with its counts
        click(f, R.id.tv_day_befor);
        LocalDate prev = first.minusDays(1);
        shows(f, list, none, week(prev), expected(ago, prev).getOrDefault(prev.getDayOfMonth(), 0));
        click(f, R.id.tv_data_listact);
        assertEquals(String.format("%d年%02d月", prev.getYear(), prev.getMonthValue()), text(f, R.id.tv_data_listact));
        waitFor(() -> marks(cal).equals(expected(ago, prev)));

        // A swipe from column 1 to column 6 across the middle moves the calendar one month back;
        // the header then names that month and the list shows its first day.
        touch(cal, cw, cw * 6, ch * 3.5f);
        LocalDate earlier = prev.withDayOfMonth(1).minusMonths(1);
        shows(f, list, none, String.format("%d年%02d月", earlier.getYear(), earlier.getMonthValue()), expected(ago, earlier).getOrDefault(1, 0));
        waitFor(() -> marks(cal).equals(expected(ago, earlier)));
    }

    @Test
    public void dailySignInsDaysCalendarAndStatistics() {
        // Sign-ins: 13 records, seven of them 40 days back and one yesterday.
        dailyFlow(R.id.rl_everyday, FlowInActivity.class, R.id.list_listview, R.id.tv_no_change,
                "（2024）江0101刑初0088号 第1卷|由 赵强 转交", "（2024）江0101民初1301号 第1卷|由 李华 转交",
                new int[]{0, 1, 2, 5, 9, 12, 40, 40, 40, 40, 40, 40, 40},
                Arrays.asList("立案庭 1 1 1", "民事审判庭 1 1 1", "刑事审判庭 0 0 0", "档案室 1 1 1", "合计 3 3 3"), "签收统计");
    }

    @Test
    public void dailyMoveOutsDaysCalendarAndStatistics() {
        // Move-outs: records only today and eight days back, so yesterday's list is empty.
        dailyFlow(R.id.rl_today_delet, FlowOutCaseActivity.class, R.id.list_delet_list, R.id.tv_no_delet,
                "（2024）江0101民初1234号 第1卷|转交给 王芳", null, new int[]{0, 8},
                Arrays.asList("立案庭 0 0 0", "民事审判庭 1 1 1", "刑事审判庭 1 1 1", "档案室 0 0 0", "合计 2 2 2"), "移出统计");
    }
}
