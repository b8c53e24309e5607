/*
 * Shows the team lead's submitted expense reports in a list and lets a row or its bill number open
 * follow-up screens. onCreate takes the lead id from the locally stored user details and requests
 * a JSON array of reports with Volley. JSON_PARSE_DATA_AFTER_WEBCALL turns each element into a
 * Reports row in reportItems and hands that list to the adapter. Tapping a bill number runs
 * getImageTask, which posts the lead and report ids and opens the returned text as a URL in
 * ShowWebView. Tapping a row submitted today or yesterday opens TLEngPaymentExpUpdate with the
 * row's fields.
 */
package com.garbevio.itmsp.manoj.railwireengineer;

import AppConfig.AppConfig_2;

import Helper.SQLiteHandler;
import Helper.SessionManager;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TLEngReportTable extends AppCompatActivity {
    private static final String TAG = TLEngReportTable.class.getSimpleName();
    RequestQueue requestQueue;
    /**
     * Filled only by JSON_PARSE_DATA_AFTER_WEBCALL and then shared, not copied, with the adapter,
     * so any later change to it changes what the list shows.
     */
    List<Reports> reportItems;
    ArrayList<Reports> arraylist = new ArrayList<Reports>();
    FieldEngReportsListViewAdapter fieldEngreportadapter;
    Context context;
    ListView list;
    JsonArrayRequest jsonArrayRequest;
    /**
     * Keys read from each element of the report array; a missing key stops parsing of that element
     * at that point.
     */
    String JSON_EXP_ID = "id";
    String JSON_SUBMIT_DATE = "submit_date";
    String JSON_DESC = "description";
    String JSON_BILLNO = "bill_number";
    String JSON_DATE = "bill_date";
    String JSON_VENDOR = "vndr";
    String JSON_AMOUNT = "amount";
    private SQLiteHandler db;
    private SessionManager session;
    DownloadManager downloadManager;
    public Uri Download_Uri;
    private TableLayout mTableLayout;
    /**
     * Time in milliseconds of the last back press that left the screen; 0 until then, so the first
     * press always counts as more than 2000 ms later.
     */
    private long backPressedTime = 0;

    /**
     * The report request is sent once per creation of the activity, using the "name" entry of the
     * stored user details as the lead id.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fe_reportreceipt);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        reportItems = new ArrayList<>();
        list = findViewById(R.id.report_ecp_listview);
        db = new SQLiteHandler(getApplicationContext());
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = db.getUserDetails();
        String lead_id = user.get("name");
        JSON_DATA_WEB_CALL(lead_id);

    }

    @Override
    public void onBackPressed() {

        // The first press opens TLPaymentExp and finishes this screen. A second press within 2000
        // ms of the last counted press clears the login flag and deletes the stored user rows
        // before the default back handling.
        long t = System.currentTimeMillis();
        if (t - backPressedTime > 2000) {    // 2 secs
            backPressedTime = t;
            Intent intent = new Intent(TLEngReportTable.this, TLPaymentExp.class);
            startActivity(intent);
            finish();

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
     * The list URL is the base URL plus "/" and the lead id, with the id appended encoded.
     * Volley delivers the response on the main thread, so the adapter can be set directly. A
     * failed request leaves the list empty and shows a network message.
     */
    private void JSON_DATA_WEB_CALL(String lead_id) {

        String url = AppConfig_2.URL_GET_EXP_REPORT_LIST + "/" + Uri.encode(lead_id);
        jsonArrayRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                JSON_PARSE_DATA_AFTER_WEBCALL(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), R.string.err_network, Toast.LENGTH_LONG).show();
            }
        });
        requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonArrayRequest);
    }

    /**
     * Builds one Reports per array element in array order and appends it to reportItems, then
     * binds a new adapter, so an empty array yields an empty list.
     */
    private void JSON_PARSE_DATA_AFTER_WEBCALL(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {

            Reports reports = new Reports();
            JSONObject json = null;
            try {
                json = array.getJSONObject(i);

                // The setters run in order, so if, for example, "vndr" is missing, id through bill
                // date are set while vendor and amount stay null.
                reports.setId(json.getString(JSON_EXP_ID));
                reports.setSubmitteddate(json.getString(JSON_SUBMIT_DATE));
                reports.setBilldesc(json.getString(JSON_DESC));
                reports.setBillno(json.getString(JSON_BILLNO));
                reports.setBilldate(json.getString(JSON_DATE));
                reports.setVendor(json.getString(JSON_VENDOR));
                reports.setBillamount(json.getString(JSON_AMOUNT));


            } catch (JSONException e) {

                e.printStackTrace();
            }
            // The row is added even after a JSONException, so a bad element still appears with
            // whatever fields were read before the failure.
            reportItems.add(reports);
        }
        // The adapter holds reportItems itself, not a copy, so getCount and getView read this list.
        fieldEngreportadapter = new FieldEngReportsListViewAdapter(this, reportItems);
        list.setAdapter(fieldEngreportadapter);

    }

    /**
     * emp_id is passed first and rep_id second; the task reads them as param[0] and param[1].
     */
    private void getImage(String emp_id, String rep_id) {
        new getImageTask().execute(emp_id, rep_id);

    }

    /**
     * Runs the bill download request off the main thread and returns the response text, or one of
     * the markers "unsuccessful", "exception" or "Exception", which onPostExecute tells apart from
     * a real answer.
     */
    private class getImageTask extends AsyncTask<String, String, String> {
        HttpURLConnection conn;
        URL url = null;


        @Override
        protected String doInBackground(String... param) {

            try {
                // A malformed configured URL ends the task before any connection is opened.
                url = new URL(AppConfig_2.URL_TL_BILL_DOWNLOAD);

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "exception";
            }
            try {
                // Setup HttpURLConnection class to send and receive data
                conn = (HttpURLConnection) url.openConnection();
                // The ids go in a form-encoded POST body, so both input and output must be enabled
                // before the stream is opened.
                conn.setRequestMethod("POST");


                // setDoInput and setDoOutput to true as we send and recieve data
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // add parameters to the request body
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("emp_id", param[0]).appendQueryParameter("rep_id", param[1]);
                // Gives a body of the form emp_id=...&rep_id=..., with each value percent-encoded
                // by Uri.Builder.
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

            } catch (IOException e1) {
                e1.printStackTrace();
                if (conn != null) conn.disconnect();
                // The capital E still reaches the network message branch, since onPostExecute
                // compares with equalsIgnoreCase.
                return "Exception";
            }

            try {

                int response_code = conn.getResponseCode();

                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {

                    // Read data sent from server
                    InputStream input = conn.getInputStream();
                    // readLine drops line breaks, so a body spread over several lines is returned
                    // joined into one string.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    // Pass data to onPostExecute method
                    return (result.toString());

                } else {
                    // Any status other than 200, including redirects and server errors, gives this
                    // marker without reading the body.
                    return ("unsuccessful");
                }

            } catch (IOException e) {
                e.printStackTrace();
                return "exception";
            } finally {
                // Runs on both the success and the failure return paths of this block, so the
                // connection is released once a response code has been requested.
                conn.disconnect();
            }
        }


        @Override
        protected void onPostExecute(String result) {

            //this method will be running on UI thread

            if (result.equalsIgnoreCase("unsuccessful") || result.equalsIgnoreCase("exception")) {

                // "unsuccessful" means the server answered with a non-200 status, "exception" that
                // the request failed.
                Toast.makeText(getApplicationContext(), R.string.err_network, Toast.LENGTH_LONG).show();

            } else if (result.equalsIgnoreCase("Failure")) {

                // A 200 response whose body is the word Failure, in any letter case, is shown as
                // its own message rather than opened.
                Toast.makeText(getApplicationContext(), R.string.err_un_no, Toast.LENGTH_LONG).show();

            } else {

                // Any other body is taken as the address to load; ShowWebView receives it under
                // the "urlopen" extra.
                final Intent webview = new Intent(TLEngReportTable.this, ShowWebView.class);
                webview.putExtra("urlopen", result);
                startActivity(webview);


            }
        }

    }

    /**
     * One report row holding the server's strings for id, submit date, description, bill number,
     * bill date, vendor and amount; only the no-argument constructor and the setters are used by
     * the parser.
     */
    private class Reports extends FieldEngReportsListViewAdapter {
        Context context;
        String id;
        String submitteddate;
        String billdesc;
        String billno;
        String billdate;
        String vendor;
        String billamount;

        /**
         * Arguments are matched to fields by name, and the parameter order puts bill date before
         * bill number and description, unlike the field order.
         */
        public Reports(String id, String submitteddate, String billdate, String billno, String billdesc, String vendor, String billamount) {
            this.id = id;
            this.submitteddate = submitteddate;
            this.billdesc = billdesc;
            this.billno = billno;
            this.billdate = billdate;
            this.vendor = vendor;
            this.billamount = billamount;
        }

        public Reports() {

        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getSubmitteddate() {
            return submitteddate;
        }

        public void setSubmitteddate(String submitteddate) {
            this.submitteddate = submitteddate;
        }

        public String getBilldesc() {
            return billdesc;
        }

        public void setBilldesc(String billdesc) {
            this.billdesc = billdesc;
        }

        public String getBillno() {
            return billno;
        }

        public void setBillno(String billno) {
            this.billno = billno;
        }

        public String getBilldate() {
            return billdate;
        }

        public void setBilldate(String billdate) {
            this.billdate = billdate;
        }

        public String getVendor() {
            return vendor;
        }

        public void setVendor(String vendor) {
            this.vendor = vendor;
        }

        public String getBillamount() {
            return billamount;
        }

        public void setBillamount(String billamount) {
            this.billamount = billamount;
        }

    }

    /**
     * Binds the shared reportItems list to report rows; count, items and views all come from
     * reportlist, and item ids are just positions.
     */
    private class FieldEngReportsListViewAdapter extends BaseAdapter {
        Context mContext;
        LayoutInflater inflater;
        private List<Reports> reportlist = null;
        private ArrayList<Reports> arraylist;

        /**
         * reportlist keeps the caller's list itself while arraylist gets a copy of its current
         * contents; only reportlist is read by the methods below.
         */
        public FieldEngReportsListViewAdapter(Context context, List<Reports> reportlist) {
            mContext = context;
            this.reportlist = reportlist;
            inflater = LayoutInflater.from(mContext);
            this.arraylist = new ArrayList<Reports>();
            this.arraylist.addAll(reportlist);
        }

        public FieldEngReportsListViewAdapter() {

        }


        public class ViewHolder {
            TextView submitteddate;
            TextView billdesc;
            TextView billno;
            TextView billdate;
            TextView vendor;
            TextView billamount;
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

        @RequiresApi(api = Build.VERSION_CODES.N)
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolder holder;
            // A new row inflates the layout once and caches its text views in a ViewHolder tag; a
            // recycled row reuses the tag, so every field must be set again below.
            if (view == null) {

                holder = new ViewHolder();
                view = inflater.inflate(R.layout.reportlist, null);

                // The submitted date is shown in the view with id "id".
                holder.submitteddate = view.findViewById(R.id.id);
                holder.billdesc = view.findViewById(R.id.bill_desc);
                holder.billno = view.findViewById(R.id.bill_no);
                holder.billdate = view.findViewById(R.id.bill_date);
                holder.vendor = view.findViewById(R.id.bill_vendor);
                holder.billamount = view.findViewById(R.id.bill_amount);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();

            }
            // The lead id is read again from the stored user details on each bind, so the bill
            // number click always sends the current "name" entry.
            db = new SQLiteHandler(getApplicationContext());
            session = new SessionManager(getApplicationContext());
            HashMap<String, String> user = db.getUserDetails();
            final String lead_id = user.get("name");
            holder.submitteddate.setText(reportlist.get(position).getSubmitteddate());
            holder.billdesc.setText(reportlist.get(position).getBilldesc());
            holder.billno.setText(reportlist.get(position).getBillno());
            // Adding the underline flag to the existing flags keeps any other paint settings of
            // the bill number text.
            holder.billno.setPaintFlags(holder.billno.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            holder.billno.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // position is captured per bind, so a recycled view's click uses the row it
                    // was last bound to.
                    String rep_id = reportlist.get(position).getId();
                    getImage(lead_id, rep_id);

                }
            });
            holder.billdate.setText(reportlist.get(position).getBilldate());
            holder.vendor.setText(reportlist.get(position).getVendor());
            holder.billamount.setText(reportlist.get(position).getBillamount());

            // Builds today's and yesterday's dates as dd/MM/yy in the device's default time zone
            // and compares them as exact strings with the row's submit date, so leading zeros and
            // the two-digit year must match the server's text.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yy");
                    final String formattedDate = sdf1.format(cal.getTime());
                    //yesterday
                    Calendar cal2 = Calendar.getInstance();
                    cal2.add(Calendar.DATE, -1);
                    SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yy");
                    final String oneDayBefore = sdf2.format(cal2.getTime());

                    // The two dates always differ, so at most one of these blocks runs; a row
                    // submitted two or more days ago does nothing on tap.
                    if (reportlist.get(position).getSubmitteddate().equals(formattedDate)) {

                        Intent intent = new Intent(mContext, TLEngPaymentExpUpdate.class);
                        intent.putExtra("id", (reportlist.get(position).getId()));
                        intent.putExtra("submit_date", (reportlist.get(position).getSubmitteddate()));
                        intent.putExtra("billdesc", (reportlist.get(position).getBilldesc()));
                        intent.putExtra("billno", (reportlist.get(position).getBillno()));
                        intent.putExtra("billdate", (reportlist.get(position).getBilldate()));
                        intent.putExtra("vndr", (reportlist.get(position).getVendor()));
                        intent.putExtra("billamount", (reportlist.get(position).getBillamount()));
                        mContext.startActivity(intent);
                        TLEngReportTable.this.finish();
                    }
                    // Yesterday is found by adding -1 day to the calendar, which also crosses
                    // month and year boundaries.
                    if (reportlist.get(position).getSubmitteddate().equals(oneDayBefore)) {
                        Intent intent = new Intent(mContext, TLEngPaymentExpUpdate.class);
                        intent.putExtra("id", (reportlist.get(position).getId()));
                        intent.putExtra("submit_date", (reportlist.get(position).getSubmitteddate()));
                        intent.putExtra("billdesc", (reportlist.get(position).getBilldesc()));
                        intent.putExtra("billno", (reportlist.get(position).getBillno()));
                        intent.putExtra("billdate", (reportlist.get(position).getBilldate()));
                        intent.putExtra("vndr", (reportlist.get(position).getVendor()));
                        intent.putExtra("billamount", (reportlist.get(position).getBillamount()));
                        mContext.startActivity(intent);
                        TLEngReportTable.this.finish();
                    }
                }
            });
            return view;
        }
    }


}
