/*
 * Exercises the FE screens against the server seeded in AppTestBase. storeUser puts fe1 in as an
 * FE, and Robolectric builds each activity. loaded and awaitStarted poll the main looper until
 * background requests answer. The checks cover tab layout, the back-to-logout rule, report and
 * receipt rows, and the bill lookups. The lookups are checked for success, an unknown bill, an
 * error status and no server.
 */
package com.garbevio.itmsp.manoj.railwireengineer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Helper.SQLiteHandler;
import Helper.SessionManager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** The FE home, the FE's report list with its bills, and the FE's receipts. */
public class FieldEngTest extends AppTestBase {

    /**
     * This is the report list that openReports builds. It is kept so tests can read the intents it
     * starts and its finishing state.
     */
    private FieldEngReportTable table;

    /** Granted, so that the report list asks for no permission before it shows. */
    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void tabsHostPaymentsReceiptAndSummaryWithTheFirstShown() {
        storeUser("fe1", "FE");
        // setup runs create, start and resume, so the TabHost and its specs exist before they are
        // read.
        FieldEngTabs tabs = Robolectric.buildActivity(FieldEngTabs.class).setup().get();
        TabHost host = tabs.findViewById(android.R.id.tabhost);
        ShadowTabHost shadow = shadowOf(host);
        // The three arrays are parallel: index i pairs a tab tag with its label and with the
        // activity its content intent names.
        String[] labels = {"Payments", "Receipt", "Summary"};
        Class<?>[] screens = {FieldEngPaymentExp.class, FieldEngreceiptTable.class, FieldEngBillSummary.class};
        String[] tags = {"First tab", "Second Tab", "Third Tab"};
        for (int i = 0; i < 3; i++) {
            TabHost.TabSpec spec = shadow.getSpecByTag(tags[i]);
            assertEquals(labels[i], shadowOf(spec).getIndicatorLabel());
            assertScreen(screens[i], shadowOf(spec).getContentAsIntent());
        }
        assertEquals(0, host.getCurrentTab());

        Intent first = shadowOf(shadow.getSpecByTag(tags[0])).getContentAsIntent();
        // Builds the Payments tab's activity from its own content intent. Its button should start
        // FieldEngReportTable, the default returned by reportList.
        Activity payments = Robolectric.buildActivity(FieldEngPaymentExp.class, first).setup().get();
        payments.findViewById(R.id.btnShowReport).performClick();
        assertScreen(FieldEngReportTable.class, started(payments));
    }

    @Test
    public void backTwiceWithinTwoSecondsLogsOut() {
        storeUser("fe1", "FE");
        FieldEngTabs tabs = Robolectric.buildActivity(FieldEngTabs.class).setup().get();
        // The first press only prompts; the second, made at once, falls inside the two-second
        // window.
        tabs.onBackPressed();
        assertEquals("Press back again to logout", ShadowToast.getTextOfLatestToast());
        assertFalse(tabs.isFinishing());
        tabs.onBackPressed();
        assertTrue(tabs.isFinishing());
        // Logging out clears both the flag and the user row.
        assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
        assertTrue(new SQLiteHandler(RuntimeEnvironment.getApplication()).getUserDetails().isEmpty());
    }

    @Test
    public void backAgainAfterTwoSecondsOnlyPromptsAgain() throws InterruptedException {
        storeUser("fe1", "FE");
        FieldEngreceiptTable receipts = Robolectric.buildActivity(FieldEngreceiptTable.class).setup().get();
        receipts.onBackPressed();
        // 2100 ms passes the two-second window with 100 ms to spare, so the second press counts as
        // a first press again.
        Thread.sleep(2100);
        receipts.onBackPressed();
        assertFalse(receipts.isFinishing());
        // The user row survives because no logout happened.
        assertEquals("fe1", new SQLiteHandler(RuntimeEnvironment.getApplication()).getUserDetails().get("name"));
    }

    @Test
    public void reportListShowsTheFesReports() {
        ListView list = openReports();
        android.view.View first = row(list, 0);
        // The id view shows the submit date as dd/MM/yy, not the report id 101. Report 101 was
        // seeded as submitted today.
        assertEquals(TODAY, text(first, R.id.id));
        assertEquals("Train fare", text(first, R.id.bill_desc));
        assertEquals("B-2001", text(first, R.id.bill_no));
        assertEquals("Rail Travels", text(first, R.id.bill_vendor));
        assertEquals("450", text(first, R.id.bill_amount));
        assertEquals("Cables", text(row(list, 1), R.id.bill_desc));
    }

    @Test
    public void billTapOpensTheBillPage() {
        ListView list = openReports();
        row(list, 0).findViewById(R.id.bill_no).performClick();
        // A bill tap makes a background request, so the test polls until a screen starts.
        Intent next = awaitStarted(table);
        assertScreen(ShowWebView.class, next);
        // The bill address is built from the user fe1 and report id 101.
        assertEquals("http://127.0.0.1:8742/bill/fe1/101", next.getStringExtra("urlopen"));

        ShowWebView web = Robolectric.buildActivity(ShowWebView.class, next).setup().get();
        assertEquals("http://127.0.0.1:8742/bill/fe1/101",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void billTheServerNoLongerHasToastsErrUnNo() throws Exception {
        ListView list = openReports();
        // The new server starts with no data lines. The rows already loaded stay on screen, but
        // the server no longer knows bill 102.
        server.stop();
        server = start();
        row(list, 1).findViewById(R.id.bill_no).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(table.getString(R.string.err_un_no), ShadowToast.getTextOfLatestToast());
        assertNull(started(table));
    }

    @Test
    public void billRequestAnsweredWithAnErrorStatusOrUnansweredToastsErrNetwork() throws Exception {
        ListView list = openReports();
        server.stop();
        HttpServer broken = brokenServer();
        try {
            row(list, 0).findViewById(R.id.bill_no).performClick();
            waitUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals(table.getString(R.string.err_network), ShadowToast.getTextOfLatestToast());
            broken.stop(0);

            row(list, 0).findViewById(R.id.bill_no).performClick();
            // The latest toast is already set from the first tap, so the wait counts toasts
            // instead.
            waitUntil(() -> ShadowToast.shownToastCount() == 2);
            assertEquals(table.getString(R.string.err_network), ShadowToast.getTextOfLatestToast());
            assertNull(started(table));
        } finally {
            broken.stop(0);
            // Restarting a server leaves stopServer in @After one to stop.
            server = start();
        }
    }

    @Test
    public void rowTapOpensTheUpdateScreenWithTheReportAndCloses() {
        ListView list = openReports();
        // A row tap, unlike a bill tap, starts the update screen at once with no request, so no
        // waiting is needed.
        row(list, 1).performClick();
        Intent next = started(table);
        assertScreen(FieldEngPaymentExpUpdate.class, next);
        assertEquals("102", next.getStringExtra("id"));
        // Report 102 was seeded as submitted five days before today.
        assertEquals(day(-5, "dd/MM/yy"), next.getStringExtra("submit_date"));
        assertEquals("Cables", next.getStringExtra("billdesc"));
        assertEquals("B-2002", next.getStringExtra("billno"));
        assertEquals(TODAY, next.getStringExtra("billdate"));
        assertEquals("Sharma", next.getStringExtra("vndr"));
        assertEquals("1280", next.getStringExtra("billamount"));
        assertTrue(table.isFinishing());
    }

    @Test
    public void receiptListShowsPaymentsMadeToTheFe() throws Exception {
        // Two payments go to different FEs, so fe1's list should hold exactly one row. The date
        // posted as dd-MM-yyyy is shown as dd/MM/yy.
        pay("tl1", "fe1", "17-12-2026", "Advance", "500");
        pay("tl1", "fe2", "17-12-2026", "Advance", "700");
        storeUser("fe1", "FE");
        FieldEngreceiptTable table = Robolectric.buildActivity(FieldEngreceiptTable.class).setup().get();
        ListView list = loaded(table.findViewById(R.id.report_recip_listview), 1);
        assertEquals("17/12/26", text(row(list, 0), R.id.pay_date));
        assertEquals("tl1", text(row(list, 0), R.id.pay_by));
        assertEquals("500", text(row(list, 0), R.id.pay_ampunt));
    }

    /** Opens fe1's report list and waits for its two reports. */
    private ListView openReports() {
        storeUser("fe1", "FE");
        table = Robolectric.buildActivity(FieldEngReportTable.class).setup().get();
        // Two rows are expected because fe1 has two seeded reports, 101 and 102.
        return loaded(table.findViewById(R.id.report_ecp_listview), 2);
    }
}
