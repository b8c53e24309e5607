/*
 * Loads the logged-in user's payment records from a web endpoint and shows them in a list, where
 * recent ones can be opened for editing. onCreate reads the user's "name" from local SQLite and
 * passes it to JSON_DATA_WEB_CALL, which queues a Volley request for a JSON array.
 * JSON_PARSE_DATA_AFTER_WEBCALL turns each element into a TLPaymetReports object in paymentItems
 * and then sets a TLPaymetEngReports adapter on the ListView. Tapping a row whose payment date is
 * today or yesterday opens TLEngReceiptUpdate with that record's fields and closes this screen.
 */
package com.garbevio.itmsp.manoj.railwireengineer;

import AppConfig.AppConfig_2;

import Helper.SQLiteHandler;
import Helper.SessionManager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TLExpTable extends AppCompatActivity {
    /**
     * Filled only by JSON_PARSE_DATA_AFTER_WEBCALL and handed to the adapter by reference, so the
     * adapter's tl_reportlist is this same list object.
     */
    List<TLPaymetReports> paymentItems;

    JsonArrayRequest jsonArrayRequest;
    Context context;
    TLPaymetEngReports tlPaymetEngReportsadapter;

    private SQLiteHandler db;
    private SessionManager session;
    ListView tl_paylist;
    ArrayList<TLPaymetReports> arraylist = new ArrayList<TLPaymetReports>();
    private static final String TAG = TLExpTable.class.getSimpleName();
    private long backPressedTime = 0;
    RequestQueue requestQueue;

    /**
     * JSON keys read from every element of the response array; each value is read with getString
     * and stored as text.
     */
    String JSON_PAY_ID = "id";
    String JSON_TL_NAME = "empname";
    String JSON_PAY_DATE = "payment_date";
    String JSON_PAID_BY = "paid_by";
    String JSON_AMOUNT = "amount";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tlexp_table);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        paymentItems = new ArrayList<>();


        tl_paylist = findViewById(R.id.report_tl_listview);

        // SqLite database handler
        db = new SQLiteHandler(getApplicationContext());
        session = new SessionManager(getApplicationContext());

        HashMap<String, String> user = db.getUserDetails();
        String name = user.get("name");

        // The request is asynchronous, so the list stays empty until the response arrives.
        JSON_DATA_WEB_CALL(name);
    }


    @Override
    public void onBackPressed(){
        // Back always opens TLHome and finishes this screen, rather than returning to whatever
        // screen was below it.
        Intent i = new Intent(TLExpTable.this, TLHome.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the worker threads of the queue that JSON_DATA_WEB_CALL made for this screen.
        requestQueue.stop();
    }

    private void JSON_DATA_WEB_CALL(String name) {
        // Uri.encode percent-encodes the name so that characters such as spaces cannot break the
        // path; for example, "A B" becomes "A%20B".
        String url = AppConfig_2.URL_GET_TL_PAY_LIST + "/"+ Uri.encode(name) ;

        // Volley calls both listeners on the main thread, so the parse step can set the adapter
        // directly.
        jsonArrayRequest = new JsonArrayRequest(url, new com.android.volley.Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                JSON_PARSE_DATA_AFTER_WEBCALL(response);
            }

        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), R.string.err_network, Toast.LENGTH_LONG).show();
            }
        });

        // A new RequestQueue is created on every call. On failure no adapter is set, the list
        // stays blank and a network message is shown.
        requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonArrayRequest);
    }

    private void JSON_PARSE_DATA_AFTER_WEBCALL(JSONArray array){
        // Each element gets its own object. If a key is missing, getString throws, the fields set
        // before it keep their values, the later ones stay null, and the object is still added.
        for(int i = 0; i<array.length(); i++) {
            TLPaymetReports TLPaymetReport = new TLPaymetReports();
            JSONObject json = null;
            try {
                json = array.getJSONObject(i);

                TLPaymetReport.setId(json.getString(JSON_PAY_ID));
                TLPaymetReport.setLeadname(json.getString(JSON_TL_NAME));
                TLPaymetReport.setPaydate(json.getString(JSON_PAY_DATE));
                TLPaymetReport.setPaidby(json.getString(JSON_PAID_BY));
                TLPaymetReport.setPayamount(json.getString(JSON_AMOUNT));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            paymentItems.add(TLPaymetReport);
        }

        // The adapter is built only after the whole array is parsed, so it shows every record at
        // once.
        tlPaymetEngReportsadapter = new TLPaymetEngReports(TLExpTable.this, paymentItems);

        tl_paylist.setAdapter(tlPaymetEngReportsadapter);
    }


    /**
     * Holds one payment record as strings. super() runs the adapter's empty constructor, so the
     * inherited adapter fields stay null and only the getters and setters here are used.
     */
    private class TLPaymetReports extends TLPaymetEngReports {


        Context context;
        String  id;
        String  leadname;
        String  paydate;
        String  paidby;
        String  payamount;


        public TLPaymetReports(String id, String leadname, String paydate, String paidby, String payamount) {
            super();
            this.id = id;
            this.leadname = leadname;
            this.paydate = paydate;
            this.paidby = paidby;
            this.payamount = payamount;

        }

        public TLPaymetReports(){
            super();
        }


        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }


        public String getLeadname() {
            return leadname;
        }

        public void setLeadname(String leadname) {
            this.leadname = leadname;
        }

        public String getPaydate() {
            return paydate;
        }

        public void setPaydate(String paydate) {
            this.paydate = paydate;
        }

        public String getPaidby() {
            return paidby;
        }

        public void setPaidby(String paidby) {
            this.paidby = paidby;
        }

        public String getPayamount() {
            return payamount;
        }

        public void setPayamount(String payamount) {
            this.payamount = payamount;
        }






    }




    /**
     * Row source for the ListView. tl_reportlist backs getCount, getItem and getView, while
     * arraylist is a separate copy of the list taken at construction.
     */
    private class TLPaymetEngReports extends BaseAdapter {
        Context mContext;
        LayoutInflater inflater;
        private List<TLPaymetReports> tl_reportlist = null;
        private ArrayList<TLPaymetReports> arraylist;

        public TLPaymetEngReports() {
        }

        public TLPaymetEngReports(Context context,
                                  List<TLPaymetReports> reportlist) {
            mContext = context;
            this.tl_reportlist = reportlist;
            inflater = LayoutInflater.from(mContext);
            this.arraylist = new ArrayList<TLPaymetReports>();
            this.arraylist.addAll(reportlist);
        }

        public class ViewHolder {
            TextView leadname;
            TextView paydate;
            TextView paidby;
            TextView payamount;

        }

        @Override
        public int getCount() {
            return tl_reportlist.size();
        }

        @Override
        public Object getItem(int position) {
            return tl_reportlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolder holder;
            // Recycling: a new row is inflated and its TextViews are looked up only when no old
            // view is passed in. The holder saved as the tag lets reused rows skip findViewById.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.tl_receiptreportlist, null);
                // Locate the TextViews in the row layout
                holder.leadname = view.findViewById(R.id.pay_id);
                holder.paydate = view.findViewById(R.id.pay_date);
                holder.paidby = view.findViewById(R.id.pay_by);
                holder.payamount = view.findViewById(R.id.pay_ampunt);


                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Set the results into TextViews
            holder.leadname.setText(tl_reportlist.get(position).getLeadname());
            holder.paydate.setText(tl_reportlist.get(position).getPaydate());
            holder.paidby.setText(tl_reportlist.get(position).getPaidby());
            holder.payamount.setText(tl_reportlist.get(position).getPayamount());


            // Listen for ListView Item Click
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // SqLite database handler
                    db = new SQLiteHandler(getApplicationContext());
                    session = new SessionManager(getApplicationContext());
                    HashMap<String, String> user = db.getUserDetails();
                    final String lead_id = user.get("name");

                    final Calendar now = Calendar.getInstance();
                    // Both date strings use the device's default locale and the dd/MM/yy pattern.
                    // A row matches only if the server's payment_date string has exactly this
                    // form.
                    SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yy");
                    String dateNow = format1.format(now.getTime());

                    final Calendar yesterday = Calendar.getInstance();
                    // Subtracting one day lets Calendar roll over month and year boundaries, so on
                    // the first of a month this gives the last day of the previous month.
                    yesterday.add(Calendar.DATE, -1);
                    SimpleDateFormat format2 = new SimpleDateFormat("dd/MM/yy");
                    String dateYesterday = format2.format(yesterday.getTime());

                    // Only payments from today or yesterday can be edited
                    if (tl_reportlist.get(position).getPaydate().equalsIgnoreCase(dateNow)){
                        Intent intent = new Intent(mContext, TLEngReceiptUpdate.class);

                        intent.putExtra("id", (tl_reportlist.get(position).getId()));
                        intent.putExtra("payid", lead_id);
                        intent.putExtra("paydate", (tl_reportlist.get(position).getPaydate()));
                        intent.putExtra("payby", (tl_reportlist.get(position).getPaidby()));
                        intent.putExtra("payamount", (tl_reportlist.get(position).getPayamount()));
                        mContext.startActivity(intent);
                        // finish() removes this list from the back stack once the update screen
                        // starts.
                        finish();
                    }

                    // The two checks are separate ifs, but today and yesterday always format to
                    // different strings, so at most one of them launches the update screen.
                    if (tl_reportlist.get(position).getPaydate().equalsIgnoreCase(dateYesterday)){
                        Intent intent = new Intent(mContext, TLEngReceiptUpdate.class);

                        intent.putExtra("id", (tl_reportlist.get(position).getId()));
                        intent.putExtra("payid", lead_id);
                        intent.putExtra("paydate", (tl_reportlist.get(position).getPaydate()));
                        intent.putExtra("payby", (tl_reportlist.get(position).getPaidby()));
                        intent.putExtra("payamount", (tl_reportlist.get(position).getPayamount()));
                        mContext.startActivity(intent);
                        finish();
                    }

                }
            });
            // The same view is returned, with fresh text and a new click listener, whether it was
            // just inflated or recycled.
            return view;
        }
    }




}
