package com.garbevio.itmsp.manoj.railwireengineer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the fields of the expense report it is handed, one "key: value" line each.
 */
public class FieldEngPaymentExpUpdate extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details);

        StringBuilder text = new StringBuilder();
        for (String key : keys()) {
            text.append(key).append(": ").append(getIntent().getStringExtra(key)).append('\n');
        }
        ((TextView) findViewById(R.id.details)).setText(text);
    }

    /**
     * The extras shown, in order.
     */
    protected String[] keys() {
        return new String[]{"id", "submit_date", "billdesc", "billno", "billdate", "vndr", "billamount"};
    }
}
