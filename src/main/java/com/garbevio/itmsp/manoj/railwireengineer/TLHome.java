package com.garbevio.itmsp.manoj.railwireengineer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * TL home: opens the payment form, the payments made to the TL, and the TL's expense and receipt
 * screens.
 */
public class TLHome extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tlhome);

        open(R.id.btnPayFe, TLPaymet.class);
        open(R.id.btnPaidToMe, TLExpTable.class);
        open(R.id.btnExpenses, TLPaymentExp.class);
        open(R.id.btnReceipts, TLEngReceipt.class);
    }

    private void open(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(TLHome.this, screen));
            }
        });
    }
}
