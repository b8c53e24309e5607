/*
 * Shows the team lead's receipts in a list and lets a recent receipt be opened for update.
 * onCreate takes the lead id from the stored user details and requests a JSON array of receipts
 * with Volley. JSON_PARSE_DATA_AFTER_WEBCALL turns each element into a Reports row with id, date,
 * payer and amount, and binds the shared list to the FieldEngReports adapter. Tapping a row whose
 * date equals today or yesterday in dd/MM/yy form opens TLEngReceiptUpdate with that row's fields
 * and closes this screen.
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
import com.android.volley.Response;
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

public class TLEngreceiptTable extends AppCompatActivity {
    private static final String TAG = TLEngreceiptTable.class.getSimpleName();
    RequestQueue requestQueue;
    List<Reports> reportItems;
    ArrayList<Reports> arraylist = new ArrayList<Reports>();
    FieldEngReports fieldEngreportadapter;
    Context context;
    ListView list;
    JsonArrayRequest jsonArrayRequest;
    /**
     * Keys read from each receipt object; a missing key leaves that field and every field read
     * after it null.
     */
    private static String JSON_ID = "id";
    private static String JSON_DATE = "submit_date";
    private static String JSON_PAIDBY = "paid_by";
    private static String JSON_AMOUNT = "amount";

    private SQLiteHandler db;
    private SessionManager session;
    /**
     * 0 until the first counted back press, so the first press always exceeds the 2000 ms window.
     */
    private long backPressedTime = 0;
    /**
     * The receipt request is sent once per creation, using the "name" entry of the stored user
     * details as the lead id.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fe_receipttablereport);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        reportItems = new ArrayList<>();
        list = findViewById(R.id.report_recip_listview);
        db = new SQLiteHandler(getApplicationContext());
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = db.getUserDetails();
        String lead_id = user.get("name");
        JSON_DATA_WEB_CALL(lead_id);

    }
    @Override
    public void onBackPressed() {

        // The first press opens TLEngReceipt and finishes this screen; a second press within 2000
        // ms only runs the default back handling, with no logout.
        long t = System.currentTimeMillis();
        if (t - backPressedTime > 2000) {    // 2 secs
            backPressedTime = t;
            Intent intent = new Intent(TLEngreceiptTable.this, TLEngReceipt.class);
            startActivity(intent);
            finish();

        } else {
            super.onBackPressed();
        }



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the worker threads of the queue that JSON_DATA_WEB_CALL made for this screen.
        requestQueue.stop();
    }

    private void JSON_DATA_WEB_CALL(String lead_id){

        // The URL is the receipt list base plus "/" and the lead id, appended encoded. A failed
        // request leaves the list blank and shows a network message.
        String url = AppConfig_2.URL_GET_RECCEIPT_REPORT_LIST + "/" + Uri.encode(lead_id);
        jsonArrayRequest = new JsonArrayRequest(url,new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                JSON_PARSE_DATA_AFTER_WEBCALL(response);
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), R.string.err_network, Toast.LENGTH_LONG).show();
            }
        });
        requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonArrayRequest);
    }

    /**
     * Adds one row per element, keeping each row even when a JSONException cuts it short, then
     * binds a new adapter; an empty array gives an empty list.
     */
    private void JSON_PARSE_DATA_AFTER_WEBCALL(JSONArray array){
        for(int i = 0; i<array.length(); i++) {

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
            reportItems.add(reports);
        }
        // The adapter reads reportItems directly, not the copy it keeps in arraylist.
        fieldEngreportadapter = new FieldEngReports(this, reportItems);
        list.setAdapter(fieldEngreportadapter);

    }

    /**
     * Holds one receipt's id, date, payer and amount as the server's strings; the parser uses the
     * no-argument constructor and the setters.
     */
    private class Reports extends FieldEngReports{
        Context context;
        String payid;
        String paydate;
        String payby;
        String payamount;


        public  Reports(String payid, String paydate, String payby, String payamount){
            this.payid = payid;
            this.paydate = paydate;
            this.payby = payby;
            this.payamount = payamount;

        }
        public  Reports(){

        }

        public String getPayid(){
            return payid;
        }
        public void setPayid(String payid){
            this.payid = payid;
        }
        public String getPaydate(){
            return paydate;
        }
        public void setPaydate(String paydate){
            this.paydate = paydate;
        }
        public String getPayby(){
            return payby;
        }
        public void setPayby(String payby){
            this.payby = payby;
        }
        public String getPayamount(){
            return payamount;
        }
        public void setPayamount(String payamount){
            this.payamount = payamount;
        }

    }
    /**
     * Count, items and views come from reportlist, which is the activity's reportItems itself;
     * item ids are positions.
     */
    private class FieldEngReports extends BaseAdapter{
        Context mContext;
        LayoutInflater inflater;
        private List<Reports> reportlist = null;
        private ArrayList<Reports> arraylist;

        public FieldEngReports(Context context,List<Reports> reportlist ) {
            mContext = context;
            this.reportlist = reportlist;
            inflater = LayoutInflater.from(mContext);
            this.arraylist = new ArrayList<Reports>();
            this.arraylist.addAll(reportlist);
        }

        public FieldEngReports(){

        }


        public class ViewHolder{
            TextView payid;
            TextView paydate;
            TextView payby;
            TextView payamount;

        }

        @Override
        public int getCount() {
            return reportlist.size();
        }

        @Override
        public Object getItem(int position) {
            return reportlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolder holder;
            // A new row inflates the layout once and caches its four text views in the tag;
            // recycled rows reuse them, so all four texts are set on every bind.
            if (view == null){

                holder = new ViewHolder();
                view = inflater.inflate(R.layout.tl_receiptreportlist,null);

                holder.payid = view.findViewById(R.id.pay_id);
                holder.paydate = view.findViewById(R.id.pay_date);
                holder.payby = view.findViewById(R.id.pay_by);
                holder.payamount = view.findViewById(R.id.pay_ampunt);
                view.setTag(holder);

            }else {
                holder = (ViewHolder) view.getTag();

            }
            holder.payid.setText(reportlist.get(position).getPayid());
            holder.paydate.setText(reportlist.get(position).getPaydate());
            holder.payby.setText(reportlist.get(position).getPayby());
            holder.payamount.setText(reportlist.get(position).getPayamount());

            // Dates are formatted as dd/MM/yy in the default time zone, and yesterday comes from
            // adding -1 day, which also crosses month and year ends.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Calendar cal =  Calendar.getInstance();
                    SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yy");
                    final String formattedDate = sdf1.format(cal.getTime());
                    //yesterday
                    Calendar cal2 =  Calendar.getInstance();
                    cal2.add(Calendar.DATE, -1);
                    SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yy");
                    final String oneDayBefore = sdf2.format(cal2.getTime());
                    // The comparison ignores case but not format, so a date string without leading
                    // zeros never matches; since today and yesterday differ, at most one branch
                    // runs and older receipts do nothing on tap.
                    if (reportlist.get(position).getPaydate().equalsIgnoreCase(formattedDate)){
                        Intent intent = new Intent(mContext, TLEngReceiptUpdate.class);
                        intent.putExtra("payid", (reportlist.get(position).getPayid()));
                        intent.putExtra("paydate", (reportlist.get(position).getPaydate()));
                        intent.putExtra("payby", (reportlist.get(position).getPayby()));
                        intent.putExtra("payamount", (reportlist.get(position).getPayamount()));
                        mContext.startActivity(intent);
                        TLEngreceiptTable.this.finish();
                    }
                    if (reportlist.get(position).getPaydate().equalsIgnoreCase(oneDayBefore)){
                        Intent intent = new Intent(mContext, TLEngReceiptUpdate.class);
                        intent.putExtra("payid", (reportlist.get(position).getPayid()));
                        intent.putExtra("paydate", (reportlist.get(position).getPaydate()));
                        intent.putExtra("payby", (reportlist.get(position).getPayby()));
                        intent.putExtra("payamount", (reportlist.get(position).getPayamount()));
                        mContext.startActivity(intent);
                        TLEngreceiptTable.this.finish();
                    }
                }
            });
            return view;
        }
    }
}
