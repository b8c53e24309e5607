/*
 * Hosts three tabs, Payments, Receipt and Summary, each showing its own activity inside a TabHost,
 * and logs out after two back presses within two seconds.
 */
package com.garbevio.itmsp.manoj.railwireengineer;

import Helper.SQLiteHandler;
import Helper.SessionManager;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.ActionBarContextView;
import android.widget.TabHost;
import android.widget.Toast;

public class FieldEngTabs extends TabActivity {

    private static String TAG = FieldEngTabs.class.getSimpleName();
    private SQLiteHandler db;
    private SessionManager session;
    ActionBarContextView supportActionBar;
    TabHost tabLayout;
    private long backPressedTime = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homescreen);

        setupTablayout();

        // db and session are only used here by onBackPressed to clear the login.
        db = new SQLiteHandler(getApplicationContext());

        session = new SessionManager(getApplicationContext());
    }

    /**
     * The layout must provide a TabHost with the framework id android.R.id.tabhost. Each tab's
     * content is an Intent, so the host runs that activity as the tab body. Tabs appear in the
     * order they are added, with Payments first.
     */
    private void setupTablayout() {
        tabLayout = findViewById(android.R.id.tabhost);

        TabHost.TabSpec firsttab = tabLayout.newTabSpec("First tab");
        TabHost.TabSpec secondtab = tabLayout.newTabSpec("Second Tab");
        TabHost.TabSpec thirdtab = tabLayout.newTabSpec("Third Tab");

        firsttab.setIndicator("Payments");
        Intent fe_pay = new Intent(this, FieldEngPaymentExp.class);
        firsttab.setContent(fe_pay);

        secondtab.setIndicator("Receipt");
        Intent fe_rect = new Intent(this, FieldEngreceiptTable.class);
        secondtab.setContent(fe_rect);

        thirdtab.setIndicator("Summary");
        Intent fe_sum = new Intent(this, FieldEngBillSummary.class);
        thirdtab.setContent(fe_sum);

        tabLayout.addTab(firsttab);
        tabLayout.addTab(secondtab);
        tabLayout.addTab(thirdtab);
    }

    /**
     * A press more than 2000 ms after the last recorded press only warns. A second press inside
     * that window clears the login, deletes stored users and closes the tab host.
     */
    public void onBackPressed() {

        long t = System.currentTimeMillis();
        if (t - backPressedTime > 2000) { // 2 secs
            backPressedTime = t;
            Toast.makeText(this, "Press back again to logout",
                    Toast.LENGTH_SHORT).show();
        } else {
            // clean up
            session.setLogin(false);
            db.deleteUsers();
            super.onBackPressed();
        }
    }
}
