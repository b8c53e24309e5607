/*
 * Covers the TL's list screens with tl1 stored as a TL user. The seed has reports submitted today,
 * yesterday and two days ago, and office payments to tl1 made today, yesterday and thirty days
 * ago. Each test checks which rows open a detail screen, which stay inert, and where back leads.
 * The last test checks that the payments list filters by FE id.
 */
package com.garbevio.itmsp.manoj.railwireengineer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Helper.SQLiteHandler;
import Helper.SessionManager;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The TL's reports, receipts, payments received and payments made. */
public class TLListsTest extends AppTestBase {

    @Test
    public void reportListOpensOnlyTodaysAndYesterdaysReports() {
        storeUser("tl1", "TL");
        TLEngReportTable table = Robolectric.buildActivity(TLEngReportTable.class).setup().get();
        ListView list = loaded(table.findViewById(R.id.report_ecp_listview), 3);
        assertEquals("Lunch", text(row(list, 0), R.id.bill_desc));

        // Row 2 is report 303, submitted two days ago. Tapping it starts nothing and leaves the
        // list open.
        row(list, 2).performClick();
        assertNull(started(table));
        assertFalse(table.isFinishing());

        // Row 1 is report 302, submitted yesterday. It opens TLEngPaymentExpUpdate and finishes
        // the list.
        row(list, 1).performClick();
        Intent next = started(table);
        assertScreen(TLEngPaymentExpUpdate.class, next);
        assertEquals("302", next.getStringExtra("id"));
        assertEquals(YESTERDAY, next.getStringExtra("submit_date"));
        assertEquals("Cabs", next.getStringExtra("vndr"));
        assertTrue(table.isFinishing());

        row(list, 0).performClick();
        // Robolectric's getNextStartedActivity removes each intent it returns, so this reads the
        // intent from the latest tap, for report 301 submitted today.
        assertEquals("301", started(table).getStringExtra("id"));
    }

    @Test
    public void reportBillTapOpensTheTlBillOrToastsErrNetworkWithNoServer() {
        storeUser("tl1", "TL");
        TLEngReportTable table = Robolectric.buildActivity(TLEngReportTable.class).setup().get();
        ListView list = loaded(table.findViewById(R.id.report_ecp_listview), 3);
        row(list, 1).findViewById(R.id.bill_no).performClick();
        Intent next = awaitStarted(table);
        assertScreen(ShowWebView.class, next);
        // The TL bill address uses tl1 and report id 302.
        assertEquals("http://127.0.0.1:8742/bill/tl1/302", next.getStringExtra("urlopen"));

        // With the server stopped, nothing listens on the port, so the next bill tap should end in
        // err_network and start nothing.
        server.stop();
        row(list, 0).findViewById(R.id.bill_no).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(table.getString(R.string.err_network), ShadowToast.getTextOfLatestToast());
        assertNull(started(table));
    }

    @Test
    public void reportListBackOpensTlPaymentExpAndASecondPressLogsOut() {
        storeUser("tl1", "TL");
        TLEngReportTable table = Robolectric.buildActivity(TLEngReportTable.class).setup().get();
        table.onBackPressed();
        // The first back press opens TLPaymentExp and keeps the user signed in.
        assertScreen(TLPaymentExp.class, started(table));
        assertTrue(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
        table.onBackPressed();
        // The second press logs out, clearing the flag and the user row.
        assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
        assertTrue(new SQLiteHandler(RuntimeEnvironment.getApplication()).getUserDetails().isEmpty());
    }

    @Test
    public void receiptListOpensTodaysReceiptAndBackOpensTlEngReceipt() {
        storeUser("tl1", "TL");
        TLEngreceiptTable table = Robolectric.buildActivity(TLEngreceiptTable.class).setup().get();
        // The three rows are the three office payments. Row 2 holds payment 3, made today for 700.
        ListView list = loaded(table.findViewById(R.id.report_recip_listview), 3);
        assertEquals("3", text(row(list, 2), R.id.pay_id));
        assertEquals("office", text(row(list, 2), R.id.pay_by));

        // Row 0 is the payment from thirty days ago, and tapping it starts nothing.
        row(list, 0).performClick();
        assertNull(started(table));
        row(list, 2).performClick();
        Intent next = started(table);
        assertScreen(TLEngReceiptUpdate.class, next);
        assertEquals("3", next.getStringExtra("payid"));
        assertEquals(TODAY, next.getStringExtra("paydate"));
        assertEquals("office", next.getStringExtra("payby"));
        assertEquals("700", next.getStringExtra("payamount"));

        table.onBackPressed();
        assertScreen(TLEngReceipt.class, started(table));
    }

    @Test
    public void paymentsReceivedOpenYesterdaysPaymentAndBackOpensTlHome() {
        storeUser("tl1", "TL");
        TLExpTable table = Robolectric.buildActivity(TLExpTable.class).setup().get();
        ListView list = loaded(table.findViewById(R.id.report_tl_listview), 3);
        // In this list pay_id shows the recipient tl1 rather than a number.
        assertEquals("tl1", text(row(list, 1), R.id.pay_id));
        assertEquals(YESTERDAY, text(row(list, 1), R.id.pay_date));
        assertEquals("office", text(row(list, 1), R.id.pay_by));

        row(list, 1).performClick();
        Intent next = started(table);
        assertScreen(TLEngReceiptUpdate.class, next);
        // The extras differ from the receipt list's: id holds the payment number 2 and payid holds
        // tl1.
        assertEquals("2", next.getStringExtra("id"));
        assertEquals("tl1", next.getStringExtra("payid"));
        assertEquals("500", next.getStringExtra("payamount"));

        table.onBackPressed();
        assertScreen(TLHome.class, started(table));
    }

    @Test
    public void paymentsMadeAreFilteredByFeId() throws Exception {
        // Both payments come from tl1 but go to different FEs, which gives the filter something to
        // separate.
        pay("tl1", "fe1", "01-12-2026", "Advance", "500");
        pay("tl1", "fe2", "02-12-2026", "Fuel", "700");
        storeUser("tl1", "TL");
        TLPaymentTable table = Robolectric.buildActivity(TLPaymentTable.class).setup().get();
        ListView list = loaded(table.findViewById(R.id.report_tl_fe_listview), 2);
        assertEquals("fe1", text(row(list, 0), R.id.pay_id));
        assertEquals("01/12/26", text(row(list, 0), R.id.pay_date));
        assertEquals("Advance", text(row(list, 0), R.id.pay_by));

        EditText search = table.findViewById(R.id.search2);
        // The upper-case "FE2" still keeps fe2's row, so the filter ignores case. It applies
        // without waiting, since the count is asserted right after setText.
        search.setText("FE2");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Fuel", text(row(list, 0), R.id.pay_by));
        search.setText("");
        // Clearing the search restores both rows.
        assertEquals(2, list.getAdapter().getCount());

        table.onBackPressed();
        // Back from the payments-made list opens TLPaymet.
        assertScreen(TLPaymet.class, started(table));
    }
}
