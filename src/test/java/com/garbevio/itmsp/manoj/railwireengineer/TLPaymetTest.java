package com.garbevio.itmsp.manoj.railwireengineer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The TL records a payment to an FE. */
public class TLPaymetTest extends AppTestBase {

    private TLPaymet open(int feCount) {
        storeUser("tl1", "TL");
        TLPaymet form = Robolectric.buildActivity(TLPaymet.class).setup().get();
        Spinner spinner = form.findViewById(R.id.fe_name_list);
        waitUntil(() -> spinner.getAdapter().getCount() == feCount);
        return form;
    }

    private static void fill(TLPaymet form, String date, String purpose, String amount) {
        ((EditText) form.findViewById(R.id.tlexp_bill_date)).setText(date);
        ((EditText) form.findViewById(R.id.tlexp_desc)).setText(purpose);
        ((EditText) form.findViewById(R.id.tlexp_bill_amount)).setText(amount);
    }

    @Test
    public void submittedPaymentIsStoredAndListed() {
        TLPaymet form = open(2);
        Spinner spinner = form.findViewById(R.id.fe_name_list);
        assertEquals("fe1", spinner.getAdapter().getItem(0));
        spinner.setSelection(1);

        EditText date = form.findViewById(R.id.tlexp_bill_date);
        date.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, 11, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05-12-2026", date.getText().toString());

        fill(form, date.getText().toString(), "Fuel", "700");
        form.findViewById(R.id.btnSubmit).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Details are Submitted Successfully.!", ShadowToast.getTextOfLatestToast());
        Intent next = started(form);
        assertScreen(TLPaymentTable.class, next);

        TLPaymentTable table = Robolectric.buildActivity(TLPaymentTable.class, next).setup().get();
        ListView list = loaded(table.findViewById(R.id.report_tl_fe_listview), 1);
        assertEquals("fe2", text(row(list, 0), R.id.pay_id));
        assertEquals("05/12/26", text(row(list, 0), R.id.pay_date));
        assertEquals("700", text(row(list, 0), R.id.pay_ampunt));
    }

    @Test
    public void eachEmptyFieldShowsItsError() {
        TLPaymet form = open(2);
        EditText date = form.findViewById(R.id.tlexp_bill_date);
        EditText purpose = form.findViewById(R.id.tlexp_desc);
        EditText amount = form.findViewById(R.id.tlexp_bill_amount);

        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Date field cannot be empty.!", date.getError().toString());
        fill(form, "05-12-2026", "", "");
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Paid by field cannot be empty.!", purpose.getError().toString());
        fill(form, "05-12-2026", "Fuel", "");
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Amount field cannot be empty.!", amount.getError().toString());
        assertNull(started(form));
    }

    @Test
    public void paymentWithNoFeToChooseIsNotPosted() throws Exception {
        server.stop();
        server = start("employee\ttl1\ttl1pass\tTL");
        TLPaymet form = open(0);
        fill(form, "05-12-2026", "Fuel", "700");
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals(form.getString(R.string.err_mandatory), ShadowToast.getTextOfLatestToast());
        assertNull(started(form));
    }

    /** Refused by the server, answered with an error status, or not answered at all. */
    @Test
    public void paymentNotStoredIsNotShownAsSubmitted() throws Exception {
        TLPaymet form = open(2);
        ((Spinner) form.findViewById(R.id.fe_name_list)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        server = start("employee\ttl1\ttl1pass\tTL", "employee\tfe1\tfe1pass\tFE");
        fill(form, "05-12-2026", "Fuel", "700");
        form.findViewById(R.id.btnSubmit).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Details are not Submitted.!", ShadowToast.getTextOfLatestToast());

        server.stop();
        HttpServer broken = brokenServer();
        try {
            form.findViewById(R.id.btnSubmit).performClick();
            waitUntil(() -> ShadowToast.shownToastCount() == 2);
            assertEquals("Details are not Submitted.!", ShadowToast.getTextOfLatestToast());
            assertEquals("Fuel", ((EditText) form.findViewById(R.id.tlexp_desc)).getText().toString());
            broken.stop(0);

            form.findViewById(R.id.btnSubmit).performClick();
            waitUntil(() -> ShadowToast.shownToastCount() == 3);
            assertEquals("Details are not Submitted.!", ShadowToast.getTextOfLatestToast());
            assertNull(started(form));
        } finally {
            broken.stop(0);
        }
    }

    @Test
    public void cancelReportAndBackOpenTheirScreens() {
        TLPaymet form = open(2);
        fill(form, "05-12-2026", "Fuel", "700");
        form.findViewById(R.id.btnCancel).performClick();
        assertEquals("", ((EditText) form.findViewById(R.id.tlexp_desc)).getText().toString());
        assertScreen(TLPaymet.class, started(form));

        form.findViewById(R.id.btnShowReport).performClick();
        assertScreen(TLPaymentTable.class, started(form));

        form.onBackPressed();
        assertScreen(TLHome.class, started(form));
        assertTrue(form.isFinishing());
    }
}
