package com.garbevio.itmsp.manoj.railwireengineer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Payments tab of the FE home: its button opens the FE's expense report list.
 */
public class FieldEngPaymentExp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_report);

        findViewById(R.id.btnShowReport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(FieldEngPaymentExp.this, reportList()));
            }
        });
    }

    /**
     * The list screen that the button opens.
     */
    protected Class<?> reportList() {
        return FieldEngReportTable.class;
    }
}
