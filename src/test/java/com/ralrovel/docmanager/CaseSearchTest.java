/*
 * Drives case search end to end from a bound scanner. A number with no match shows the no-result
 * text; a matching number lists two volumes, and picking one opens the result screen with the case
 * id and court code. The test then checks four things: the pick is kept once in the search history
 * even when picked again, a history row opens the same case, deleting the only row hides the
 * history block, and later openings also show no history.
 */
package com.ralrovel.docmanager;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;

/** Case search with its history. */
public class CaseSearchTest extends AppTestBase {

    static void tapRow(ListView list, int pos) {
        // The row view is built from the adapter and passed in, so the item click listener gets a
        // real row, as it would from a user tap.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    private static SearchActivity openSearch(QrActivity qr) {
        click(qr, R.id.btn_search);
        return next(qr, SearchActivity.class);
    }

    @Test
    public void typedNumberOpensCaseAndPickIsKeptInDeletableHistory() {
        QrActivity qr = boundQr("JA1", "13800000101", "zm2024");
        SearchActivity s = openSearch(qr);
        // The first opening has no history yet, so the history block is hidden.
        assertEquals(View.GONE, s.findViewById(R.id.ll_contain_histroy).getVisibility());
        EditText et = s.findViewById(R.id.et_keywords);
        et.setText("9999");
        waitFor(() -> s.findViewById(R.id.tv_no_result).getVisibility() == View.VISIBLE);
        et.setText("1234");
        ListView results = s.findViewById(R.id.lv_result);
        // Results come from a network reply, so the test polls until both volumes are listed.
        waitFor(() -> results.getAdapter().getCount() == 2);
        assertEquals(View.GONE, s.findViewById(R.id.tv_no_result).getVisibility());
        assertEquals("（2024）江0101民初1234号 第2卷", results.getAdapter().getItem(1));
        tapRow(results, 1);
        ResultActivity r = next(s, ResultActivity.class);
        assertEquals("1101202400002", r.getIntent().getStringExtra("ajbs"));
        assertEquals("JA1", r.getIntent().getStringExtra("fycode"));

        SearchActivity s2 = openSearch(qr);
        ListView history = s2.findViewById(R.id.search_records_lv);
        assertEquals(View.VISIBLE, s2.findViewById(R.id.ll_contain_histroy).getVisibility());
        // The same volume picked a second time still leaves a single history entry.
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("（2024）江0101民初1234号 第2卷", ((TextView) history.getAdapter().getView(0, null, history).findViewById(R.id.tv_record_ah)).getText().toString());
        ((EditText) s2.findViewById(R.id.et_keywords)).setText("1234");
        ListView again = s2.findViewById(R.id.lv_result);
        waitFor(() -> again.getAdapter().getCount() == 2);
        tapRow(again, 1);
        next(s2, ResultActivity.class);

        SearchActivity s3 = openSearch(qr);
        history = s3.findViewById(R.id.search_records_lv);
        assertEquals(1, history.getAdapter().getCount());
        // A history row opens the case directly, without searching again.
        tapRow(history, 0);
        assertEquals("1101202400002", next(s3, ResultActivity.class).getIntent().getStringExtra("ajbs"));

        SearchActivity s4 = openSearch(qr);
        history = s4.findViewById(R.id.search_records_lv);
        history.getAdapter().getView(0, null, history).findViewById(R.id.iv_record_delete).performClick();
        assertEquals(0, history.getAdapter().getCount());
        assertEquals(View.GONE, s4.findViewById(R.id.ll_contain_histroy).getVisibility());
        // A fresh search screen also shows no history, so the deletion outlasts the screen.
        assertEquals(View.GONE, openSearch(qr).findViewById(R.id.ll_contain_histroy).getVisibility());
    }
}
