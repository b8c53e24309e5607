/*
 * Shows the signed-in user's submitted payments as a searchable list. onCreate reads the user's
 * "name" from the local SQLite store, and JSON_DATA_WEB_CALL fetches a JSON array for it with
 * Volley. The response handler turns each object into a TLPaymetReports row, and only then creates
 * the TLPaymetEngReports adapter and attaches it to the list view. The search box passes its
 * lowercased text to the adapter's filter, which rebuilds paymentItems, the list on screen, from a
 * full copy taken when the adapter was built. Back returns to the TLPaymet entry screen.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TLPaymentTable extends AppCompatActivity {

    private static final String TAG = TLPaymentTable.class.getSimpleName();

    Context context;

    ListView tl_paylist;
    /**
     * Filled only by JSON_PARSE_DATA_AFTER_WEBCALL, so it stays empty until a response arrives.
     */
    List<TLPaymetReports> paymentItems;
    RequestQueue requestQueue;
    TLPaymetEngReports tlPaymetEngReportsadapter;
    public EditText editsearch;
    ArrayList<TLPaymetReports> arraylist = new ArrayList<TLPaymetReports>();

    private long backPressedTime = 0;
    JsonArrayRequest jsonArrayRequest ;
    private SQLiteHandler db;
    private SessionManager session;

    /**
     * Keys read from each object of the response: fe_id becomes the lead id, submit_date the date,
     * description the purpose and amount the amount, all kept as text.
     */
    String JSON_FE_ID = "fe_id";
    String JSON_SUB_DATE = "submit_date";
    String JSON_AMOUNT = "amount";
    String JSON_PURPOSE = "description";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tlpayment_table);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        paymentItems = new ArrayList<>();

        tl_paylist = findViewById(R.id.report_tl_fe_listview);

        db = new SQLiteHandler(getApplicationContext());
        session = new SessionManager(getApplicationContext());

        // Its "name" entry is the id placed in the request path, the same value TLPaymet sends as
        // leadid when saving.
        HashMap<String, String> user = db.getUserDetails();
        String  paid_tlid = user.get("name");

        JSON_DATA_WEB_CALL(paid_tlid);

        editsearch = findViewById(R.id.search2);
        editsearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
                // the adapter exists only once the list has been loaded
                if (tlPaymetEngReportsadapter != null) {
                    tlPaymetEngReportsadapter.filter(text);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
            // Back always opens a new TLPaymet screen and finishes this one, so this list is not
            // kept underneath it.
            startActivity(new Intent(TLPaymentTable.this, TLPaymet.class));
            finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the worker threads of the queue that JSON_DATA_WEB_CALL made for this screen.
        requestQueue.stop();
    }

    private void JSON_DATA_WEB_CALL(String tlid){
        // Uri.encode escapes spaces and slashes, so an id such as "a b/c" goes out as the single
        // path segment "a%20b%2Fc".
        String url = AppConfig_2.URL_GET_TL_EXP_LIST +"/"+ Uri.encode(tlid);
        jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray array) {
                        // Volley calls this listener on the main thread, so the parser may set the
                        // list view's adapter directly.
                        JSON_PARSE_DATA_AFTER_WEBCALL(array);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On failure no adapter is ever set, so the list stays blank and typing in
                        // the search box does nothing.
                        Toast.makeText(getApplicationContext(), R.string.err_network, Toast.LENGTH_LONG).show();
                    }
                });

        // Each call makes its own queue, and onDestroy stops the one made here.
        requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonArrayRequest);
    }


    /**
     * Rows keep the array order. If a key is missing, getString throws, the exception is printed
     * and the row is still added with the fields set before that key, leaving the later ones null.
     */
    private void JSON_PARSE_DATA_AFTER_WEBCALL(JSONArray array){
        for(int i = 0; i<array.length(); i++) {
            TLPaymetReports TLPaymetReport = new TLPaymetReports();
            JSONObject json = null;
            try {
                json = array.getJSONObject(i);
                TLPaymetReport.setLeadid(json.getString(JSON_FE_ID));
                TLPaymetReport.setPaydate(json.getString(JSON_SUB_DATE));
                TLPaymetReport.setPaypurpose(json.getString(JSON_PURPOSE));
                TLPaymetReport.setPayamount(json.getString(JSON_AMOUNT));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            paymentItems.add(TLPaymetReport);
        }
        // The adapter keeps paymentItems as its live list and copies it once into its own full
        // list. Filtering then clears and refills paymentItems itself.
        tlPaymetEngReportsadapter = new TLPaymetEngReports(TLPaymentTable.this, paymentItems);
        tl_paylist.setAdapter(tlPaymetEngReportsadapter);

    }

    /**
     * One payment held as four strings exactly as the server sent them; nothing is parsed or
     * checked.
     */
    private class TLPaymetReports extends TLPaymetEngReports {

        Context context;
        String leadid;
        String paydate;
        String paypurpose;
        String payamount;

        public TLPaymetReports(String leadid, String paydate,String paypurpose,String payamount) {
            this.leadid = leadid;
            this.paydate = paydate;
            this.paypurpose = paypurpose;
            this.payamount = payamount;
        }

        public TLPaymetReports() {

        }

        public String getLeadid() {
            return leadid;
        }

        public void setLeadid(String leadid) {
            this.leadid = leadid;
        }

        public String getPaydate() {
            return paydate;
        }

        public void setPaydate(String paydate) {
            this.paydate = paydate;
        }

        public String getPaypurpose() {
            return paypurpose;
        }

        public void setPaypurpose(String paypurpose) {
            this.paypurpose = paypurpose;
        }

        public String getPayamount() {
            return payamount;
        }

        public void setPayamount(String payamount) {
            this.payamount = payamount;
        }
    }

    /**
     * getCount, getItem and getView all read the shared live list, so whatever filter leaves in it
     * is what the list view shows after notifyDataSetChanged.
     */
    private class TLPaymetEngReports extends BaseAdapter {
        Context mContext;
        LayoutInflater inflater;
        private List<TLPaymetReports> tl_reportlist = null;
        private ArrayList<TLPaymetReports> arraylist;

        public TLPaymetEngReports(Context context,
                                  List<TLPaymetReports> tl_reportlist ){
            mContext = context;
            this.tl_reportlist = tl_reportlist;
            inflater = LayoutInflater.from(mContext);
            // The full copy is taken only here, so rows added to the shared list after
            // construction are not in it and disappear on the next filter.
            this.arraylist = new ArrayList<TLPaymetReports>();
            this.arraylist.addAll(tl_reportlist);
        }

        public TLPaymetEngReports() {

        }

        public class ViewHolder {
            TextView leadid,paydate,paydesc,payamount;
        }

        // keeps only the rows whose lead id contains the search text
        public void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            tl_reportlist.clear();
            // Empty text restores every row from the full copy in its original order.
            if (charText.length() == 0) {
                tl_reportlist.addAll(arraylist);
            }
            else
            {
                // A case-insensitive substring test on the lead id: the text "ab" keeps a row with
                // id "XAB12" because both sides are lowercased.
                for (TLPaymetReports doc : arraylist)
                {
                    if (doc.getLeadid().toLowerCase(Locale.getDefault()).contains(charText))
                    {
                        tl_reportlist.add(doc);
                    }
                }
            }
            notifyDataSetChanged();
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
            // The id is the position in the current, possibly filtered, list, so the same row can
            // get a different id after a search.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolder holder;
            // A row is inflated only when no recycled view is passed in; its four TextViews are
            // looked up once and kept in a ViewHolder tag, so recycled rows skip the lookups.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.tl_receiptreportlist, null);
                holder.leadid = view.findViewById(R.id.pay_id);
                holder.paydate = view.findViewById(R.id.pay_date);
                holder.paydesc = view.findViewById(R.id.pay_by);
                holder.payamount = view.findViewById(R.id.pay_ampunt);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // All four fields are set on every call, because a recycled view still shows the
            // previous row's text; the pay_by view shows the purpose.
            holder.leadid.setText(tl_reportlist.get(position).getLeadid());
            holder.paydate.setText(tl_reportlist.get(position).getPaydate());
            holder.paydesc.setText(tl_reportlist.get(position).getPaypurpose());
            holder.payamount.setText(tl_reportlist.get(position).getPayamount());

            return view;

        }
    }
}
