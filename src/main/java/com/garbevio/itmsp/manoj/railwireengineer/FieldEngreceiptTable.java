/*
 * Lists the logged-in employee's receipts with date, payer and amount. onCreate takes the stored
 * user's "name" value as the employee id and passes it to JSON_DATA_WEB_CALL. The Volley response
 * goes to JSON_PARSE_DATA_AFTER_WEBCALL, which fills reportItems with Reports rows and sets a
 * FieldEngReports adapter that reads that list directly. Rows are display-only, with no click
 * handling. Two back presses within two seconds log the user out.
 */
package com.garbevio.itmsp.manoj.railwireengineer;

import AppConfig.AppConfig_2;

import Helper.SQLiteHandler;
import Helper.SessionManager;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FieldEngreceiptTable extends AppCompatActivity {

    private static final String TAG = FieldEngreceiptTable.class.getSimpleName();
    private SessionManager session;
    Context context;
    ListView list;

    RequestQueue requestQueue;
    JsonArrayRequest jsonArrayRequest;

    List<Reports> reportItems;
    ArrayList<Reports> arraylist = new ArrayList<Reports>();
    FieldEngReports fieldEngreportadapter;

    /**
     * Keys read from each receipt object. A missing key throws at that getString, leaving that
     * field and every later field null while the row is still added.
     */
    private static String JSON_ID = "id";
    private static String JSON_DATE = "submit_date";
    private static String JSON_PAIDBY = "paid_by";
    private static String JSON_AMOUNT = "amount";
    private SQLiteHandler db;

    /**
     * Starts at 0, so the first back press always only shows the hint.
     */
    private long backPressedTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fe_receipttablereport);

        reportItems = new ArrayList<Reports>();

        list = findViewById(R.id.report_recip_listview);

        db = new SQLiteHandler(getApplicationContext());
        //Session manager
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = db.getUserDetails();

        String sEmpID = user.get("name");

        JSON_DATA_WEB_CALL(sEmpID);

    }


    /**
     * Presses at t=5000 and t=6800 log out. Presses at t=5000 and t=7200 only warn twice, because
     * each warning resets the timer.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the worker threads of the queue that JSON_DATA_WEB_CALL made for this screen.
        requestQueue.stop();
    }

    /**
     * The id is appended to the path, encoded. On error a network message is shown and the list
     * stays empty. A new request queue is created for each call.
     */
    private void JSON_DATA_WEB_CALL(String sEmpID) {
        String url = AppConfig_2.URL_GET_RECCEIPT_REPORT_LIST+"/"+Uri.encode(sEmpID);
        jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // Volley calls this on the main thread, so parsing can set the adapter
                        // straight away.
                        JSON_PARSE_DATA_AFTER_WEBCALL(response);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), R.string.err_network, Toast.LENGTH_LONG).show();
                    }
                });

        requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonArrayRequest);
    }

    private void JSON_PARSE_DATA_AFTER_WEBCALL(JSONArray array) {
        // Each array element yields one row. For example, an element lacking "paid_by" keeps its
        // id and date but has a null payer and amount, and TextView.setText shows null as empty.
        for (int i = 0; i < array.length(); i++) {
            Reports reports = new Reports();
            JSONObject json = null;
            try {
                json = array.getJSONObject(i);
                reports.setPayid(json.getString(JSON_ID));
                reports.setPaydate(json.getString(JSON_DATE));
                reports.setPayby(json.getString(JSON_PAIDBY));
                reports.setPayamount(json.getString(JSON_AMOUNT));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // reportItems is not cleared here, so rows from each response are appended after any
            // already loaded.
            reportItems.add(reports);
        }

        // Each response creates a new adapter over the same reportItems list, replacing the
        // previous one.
        fieldEngreportadapter = new FieldEngReports(FieldEngreceiptTable.this, reportItems);

        list.setAdapter(fieldEngreportadapter);

    }

    /**
     * An adapter over the list given to it. getCount and getItem index that list directly, and the
     * row position doubles as the item id.
     */
    private class FieldEngReports extends BaseAdapter {
        Context mContext;
        LayoutInflater inflater;
        private List<Reports> reportlist = null;
        private ArrayList<Reports> arraylist;

        public FieldEngReports() {
        }

        public FieldEngReports(Context context, List<Reports> reportlist) {
            mContext = context;
            this.reportlist = reportlist;
            inflater = LayoutInflater.from(mContext);
            this.arraylist = new ArrayList<Reports>();
            this.arraylist.addAll(reportlist);
        }

        public class ViewHolder {
            TextView paydate;
            TextView payby;
            TextView payamount;
        }

        @Override
        public int getCount() {
            return reportlist.size();
        }

        @Override
        public Object getItem(int i) {
            return reportlist.get(i);
        }
        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolder holder;
            // A row is inflated only when ListView has none to recycle. Its ViewHolder tag then
            // saves the three findViewById lookups on reuse.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.receiptreportlist, null);
                // Locate the TextViews in receiptreportlist.xml
                holder.paydate = view.findViewById(R.id.pay_date);
                holder.payby = view.findViewById(R.id.pay_by);
                holder.payamount = view.findViewById(R.id.pay_ampunt);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Set the results into TextViews
            holder.paydate.setText(reportlist.get(position).getPaydate());
            holder.payby.setText(reportlist.get(position).getPayby());
            holder.payamount.setText(reportlist.get(position).getPayamount());
            return view;
        }
    }


    /**
     * Holds one receipt's id, date, payer and amount as strings. The adapter shows all of them
     * except payid.
     */
    private class Reports extends FieldEngReports {
        String payid;
        String paydate;
        String payby;
        String payamount;
        Context context;

        public Reports(){

        }

        public Reports(String Id, String Date, String payBy,String payAmount){

            payid = Id;
            paydate = Date;
            payby = payBy;
            payamount = payAmount;
        }

        public String getPayid() {
            return payid;
        }

        public void setPayid(String payid) {
            this.payid = payid;
        }

        public String getPaydate() {
            return paydate;
        }

        public void setPaydate(String paydate) {
            this.paydate = paydate;
        }

        public String getPayby() {
            return payby;
        }

        public void setPayby(String payby) {
            this.payby = payby;
        }

        public String getPayamount() {
            return payamount;
        }

        public void setPayamount(String payamount) {
            this.payamount = payamount;
        }

    }
}
