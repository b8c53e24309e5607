package com.garbevio.itmsp.manoj.railwireengineer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import Helper.SQLiteHandler;
import Helper.SessionManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ExpenseServer;

/**
 * Starts the server replacement for each test, with reports submitted and the office's payments to
 * tl1 made today, yesterday and on an older day, and helps the tests wait for the answers of the
 * app's background requests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String TODAY = day(0, "dd/MM/yy");
    static final String YESTERDAY = day(-1, "dd/MM/yy");

    ExpenseServer server;

    @Before
    public void startServer() throws IOException {
        LocalDate today = LocalDate.now();
        server = start(
                "employee\tfe1\tfe1pass\tFE",
                "employee\tfe2\tfe2pass\tFE",
                "employee\ttl1\ttl1pass\tTL",
                "report\tfe1\t101\t" + today + "\tTrain fare\tB-2001\t" + today + "\tRail Travels\t450",
                "report\tfe1\t102\t" + today.minusDays(5) + "\tCables\tB-2002\t" + today + "\tSharma\t1280",
                "report\ttl1\t301\t" + today + "\tLunch\tB-4001\t" + today + "\tHotel\t1500",
                "report\ttl1\t302\t" + today.minusDays(1) + "\tTaxi\tB-4002\t" + today + "\tCabs\t300",
                "report\ttl1\t303\t" + today.minusDays(2) + "\tHotel\tB-4003\t" + today + "\tInn\t2000",
                "payment\toffice\ttl1\t" + today.minusDays(30) + "\tOld\t100",
                "payment\toffice\ttl1\t" + today.minusDays(1) + "\tAdvance\t500",
                "payment\toffice\ttl1\t" + today + "\tFuel\t700");
    }

    /** Starts the server replacement on the app's port with these data file lines. */
    static ExpenseServer start(String... lines) throws IOException {
        Path data = Files.createTempFile("expense-data", ".tsv");
        Files.writeString(data, String.join("\n", lines));
        return ExpenseServer.start(ExpenseServer.DEFAULT_PORT, data);
    }

    /** Starts, in the server's place, one that answers every request with status 500. */
    static HttpServer brokenServer() throws IOException {
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", ExpenseServer.DEFAULT_PORT), 0);
        broken.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        broken.start();
        return broken;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The day offset days from today, in the given pattern. */
    static String day(int offset, String pattern) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, offset);
        return new SimpleDateFormat(pattern, Locale.US).format(cal.getTime());
    }

    static void storeUser(String name, String role) {
        new SQLiteHandler(RuntimeEnvironment.getApplication()).addUser(name, role);
        new SessionManager(RuntimeEnvironment.getApplication()).setLogin(true);
    }

    /** Posts a payment to the server as TLPaymet does; date in dd-MM-yyyy. */
    static String pay(String lead, String fe, String date, String purpose, String amount) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(AppConfig.AppConfig_2.URL_GET_TL_EXP).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("leadid=" + lead + "&fe_name=" + fe + "&date_pay=" + date + "&purpose=" + purpose
                    + "&amount=" + amount).getBytes(StandardCharsets.UTF_8));
        }
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds, while background requests complete. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out waiting for the server's answer");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the list shows the given number of rows. */
    static ListView loaded(ListView list, int rows) {
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertScreen(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Waits until the activity starts another, after a background request. */
    static Intent awaitStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = started(activity)) != null);
        return next[0];
    }
}
