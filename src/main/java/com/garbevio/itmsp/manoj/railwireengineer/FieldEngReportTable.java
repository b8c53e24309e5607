/*
 * Shows the logged-in employee's submitted expense reports in a list and lets them open a bill or
 * edit a report. onCreate reads the stored user's "name" value from SQLiteHandler and passes it to
 * JSON_DATA_WEB_CALL. Volley hands the JSON array to JSON_PARSE_DATA_AFTER_WEBCALL, which fills
 * reportItems with Reports rows and sets the inner adapter that draws them. Tapping an underlined
 * bill number posts the employee and report ids through getImageTask and opens the returned text
 * in ShowWebView. Tapping elsewhere on a row passes all its fields to FieldEngPaymentExpUpdate and
 * finishes this screen, and two back presses within two seconds clear the login.
 */
package com.garbevio.itmsp.manoj.railwireengineer;

import AppConfig.AppConfig_2;

import Helper.SQLiteHandler;
import Helper.SessionManager;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FieldEngReportTable extends AppCompatActivity {

    private static final String TAG = FieldEngReportTable.class.getSimpleName();
    private SessionManager session;
    private ImageView mImageView, mImageViewInternal;
    private AsyncTask mMyTask;

    private TableLayout mTableLayout;
    public Uri Download_Uri;
    Context context;

    ListView list;

    RequestQueue requestQueue;
    JsonArrayRequest jsonArrayRequest;

    List<Reports> reportItems;
    ArrayList<Reports> arraylist = new ArrayList<Reports>();
    FieldEngReportsListViewAdapter fieldEngreportadapter;

    /**
     * Keys read from each object of the report-list array. A missing key makes that getString
     * throw, so the row is still added but that field and every field read after it stay null.
     */
    String JSON_EXP_ID = "id";
    String JSON_SUBMIT_DATE = "submit_date";
    String JSON_DESC = "description";
    String JSON_BILLNO = "bill_number";
    String JSON_DATE = "bill_date";
    String JSON_VENDOR = "vndr";
    String JSON_AMOUNT = "amount";
    private SQLiteHandler db;
    /**
     * Time in milliseconds of the last back press that only showed the hint. It starts at 0, so
     * the first press always just warns.
     */
    private long backPressedTime = 0;

    ///////////////////// addition for Download Image
    private DownloadManager downloadManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fe_reportreceipt);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ////// code added for Image Download in Download Manager
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Asks for storage write permission when the screen opens. The result is not waited for,
        // so the report list loads whether or not it is granted.
        isStoragePermissionGranted();

        reportItems = new ArrayList<Reports>();

        list = findViewById(R.id.report_ecp_listview);

        db = new SQLiteHandler(getApplicationContext());
        //Session manager
        session = new SessionManager(getApplicationContext());
        // The stored "name" entry is used as the employee id, both in the list request path and in
        // the bill request.
        HashMap<String, String> user = db.getUserDetails();

        String sEmpID = user.get("name");

        JSON_DATA_WEB_CALL(sEmpID);
    }

    /**
     * Returns true when writing to external storage is already allowed, either by a runtime grant
     * on API 23+ or at install time on older versions. Otherwise it opens the system dialog with
     * request code 1 and returns false, and the user's answer arrives later in
     * onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                return true;
            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation


            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        }
    }

    /**
     * Back must be pressed twice within 2000 ms to log out. Presses at t=10000 and t=11500 log
     * out. Presses at t=10000 and t=12500 do not, because the second press only resets the timer
     * and shows the hint again.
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
            // The login flag is cleared and the stored users are deleted before
            // super.onBackPressed finishes the activity.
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
     * Fetches the report list for one employee as a JSON array. The id is appended to the path,
     * encoded. On error a network message is shown and the list stays empty.
     */
    private void JSON_DATA_WEB_CALL(String sEmpID) {
        // For an id such as "E 12", the path ends in "/E%2012", because Uri.encode escapes the
        // space.
        String url = AppConfig_2.URL_GET_EXP_REPORT_LIST+"/"+Uri.encode(sEmpID);
        jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // Volley delivers responses on the main thread, so the parser can set the
                        // ListView adapter directly.
                        JSON_PARSE_DATA_AFTER_WEBCALL(response);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), R.string.err_network, Toast.LENGTH_LONG).show();
                    }
                });

        // The queue is kept in a field so onDestroy can stop it. The request is only sent once it
        // is added here.
        requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonArrayRequest);
    }

    private void JSON_PARSE_DATA_AFTER_WEBCALL(JSONArray array) {
        // Each array element becomes one row, in server order, even when parsing stops partway
        // through its keys.
        for (int i = 0; i < array.length(); i++) {
            Reports reports = new Reports();
            JSONObject json = null;
            try {
                json = array.getJSONObject(i);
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
            // Rows are appended to reportItems, which is never cleared here, so each call adds to
            // what earlier calls loaded.
            reportItems.add(reports);
        }

        // The adapter draws rows from reportItems itself, not from a copy.
        fieldEngreportadapter = new FieldEngReportsListViewAdapter(FieldEngReportTable.this, reportItems);

        // Setting the new adapter makes the ListView redraw every row from reportItems.
        list.setAdapter(fieldEngreportadapter);

    }
    /**
     * Runs the bill lookup off the main thread. The result is handled in
     * getImageTask.onPostExecute.
     */
    private void getImage(String emp_id, String rep_id) {
        new getImageTask().execute(emp_id, rep_id);
    }

    /**
     * Posts emp_id and rep_id as a form-encoded body to the bill address. On HTTP 200 it returns
     * the response body; on a failure it returns one of the markers "exception", "Exception" or
     * "unsuccessful". onPostExecute tells these apart without regard to case.
     */
    private class getImageTask extends AsyncTask<String, String, String>
    {
        HttpURLConnection conn;
        URL url = null;

        @Override
        protected String doInBackground(String... params) {
            try {
                url = new URL(AppConfig_2.URL_FE_BILL_DOWNLOAD);
            }catch (MalformedURLException e)
            {
                e.printStackTrace();
                return "exception";
            }
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("emp_id", params[0])
                        .appendQueryParameter("rep_id", params[1]) ;
                // This gives a body such as "emp_id=E1&rep_id=42". Uri.Builder percent-encodes
                // each value.
                String query = builder.build().getEncodedQuery();

                OutputStream ops = conn.getOutputStream();
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(ops, "UTF-8"));
                bw.write(query);
                bw.flush();
                bw.close();
                ops.close();

                // getOutputStream has already opened the connection. The request is completed, and
                // its reply read, when getResponseCode is called below.
                conn.connect();

            }catch(IOException e1){
                e1.printStackTrace();
                if (conn != null) conn.disconnect();
                return "Exception";}
            try {
                // Only status 200 reads the body. Any other status, including other 2xx codes,
                // returns "unsuccessful".
                int response_code = conn.getResponseCode();

                if (response_code==HttpURLConnection.HTTP_OK){

                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));

                    StringBuilder result = new StringBuilder();
                    String line;

                    // readLine drops line breaks, so a multi-line body comes back as one joined
                    // string.
                    while ((line =reader.readLine())!=null)
                    {
                        result.append(line);
                    }

                    return (result.toString());
                }else {
                    return ("unsuccessful");
                }

            }catch(IOException e){
                e.printStackTrace();
                return "exception";
            } finally {
                // Runs on every exit from this block, including after the body has been returned.
                conn.disconnect();
            }


        }
        @Override
        protected void onPostExecute(String result) {
            // equalsIgnoreCase lets the "Exception" returned after a write failure match
            // "exception" as well, so both show the network error.
            if(result.equalsIgnoreCase("unsuccessful") || result.equalsIgnoreCase("exception")){
                Toast.makeText(getApplicationContext(), R.string.err_network,Toast.LENGTH_LONG ).show();
            }
            else if (result.equalsIgnoreCase("Failure")) {
                Toast.makeText(getApplicationContext(), R.string.err_un_no,Toast.LENGTH_LONG ).show() ;
            }
            else{
                Intent webview = new Intent(FieldEngReportTable.this, ShowWebView.class);
                // The whole response body is passed unchanged as the "urlopen" extra.
                webview.putExtra("urlopen", result);
                startActivity(webview);
            }
        }
    }

    /**
     * Draws rows straight from the list given to its constructor, so later additions to
     * reportItems show up once the list is redrawn.
     */
    private class FieldEngReportsListViewAdapter extends BaseAdapter {
        Context mContext;
        LayoutInflater inflater;
        private List<Reports> reportlist = null;
        private ArrayList<Reports> arraylist;

        public FieldEngReportsListViewAdapter() {
        }

        public FieldEngReportsListViewAdapter(Context context, List<Reports> reportlist) {
            mContext = context;
            this.reportlist = reportlist;
            inflater = LayoutInflater.from(mContext);
            this.arraylist = new ArrayList<Reports>();
            this.arraylist.addAll(reportlist);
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
        public Object getItem(int i) {
            return reportlist.get(i);
        }
        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id, so ids follow list order rather than report
            // ids.
            return i;
        }

        @RequiresApi(api = Build.VERSION_CODES.N)
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolder holder;
            // Rows are recycled. A row is inflated only when ListView has none to reuse, and the
            // ViewHolder kept in its tag avoids repeating the findViewById lookups.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.reportlist, null);
                // Locate the TextViews in reportlist.xml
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
            // Set the results into TextViews
            holder.submitteddate.setText(reportlist.get(position).getSubmitteddate());
            holder.billdesc.setText(reportlist.get(position).getBilldesc());
            //Underline the Bill Number
            holder.billno.setText(reportlist.get(position).getBillno());
            // The underline flag is OR-ed into the current paint flags, so any flags already set
            // on the view are kept.
            holder.billno.setPaintFlags(holder.billno.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            //////////////////// code for download bill
            //Database handler
            db = new SQLiteHandler(getApplicationContext());

            //Session manager
            session = new SessionManager(getApplicationContext());
            HashMap<String, String> user = db.getUserDetails();
            final String emp_id = user.get("name");

            // Listeners are set again on every getView call, replacing those left on a recycled
            // row. This way position always refers to the row now shown.
            holder.billno.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String rep_id = reportlist.get(position).getId();

                    getImage(emp_id, rep_id);
                }
            });

            holder.billdate.setText(reportlist.get(position).getBilldate());
            holder.vendor.setText(reportlist.get(position).getVendor());
            holder.billamount.setText(reportlist.get(position).getBillamount());

            // The update screen receives all seven fields as string extras. finish() then removes
            // this list from the back stack.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, FieldEngPaymentExpUpdate.class);
                    // Pass the report fields to the update screen
                    intent.putExtra("id", (reportlist.get(position).getId()));
                    intent.putExtra("submit_date", (reportlist.get(position).getSubmitteddate()));
                    intent.putExtra("billdesc", (reportlist.get(position).getBilldesc()));
                    intent.putExtra("billno", (reportlist.get(position).getBillno()));
                    intent.putExtra("billdate", (reportlist.get(position).getBilldate()));
                    intent.putExtra("vndr", (reportlist.get(position).getVendor()));
                    intent.putExtra("billamount", (reportlist.get(position).getBillamount()));
                    // Start FieldEngPaymentExpUpdate
                    mContext.startActivity(intent);
                    finish();
                }
            });

            return view;
        }
    }


    /**
     * Holds the seven string fields of one report row. JSON_PARSE_DATA_AFTER_WEBCALL fills them
     * through the setters.
     */
    private class Reports extends FieldEngReportsListViewAdapter {
        String id;
        String submitteddate;
        String billdesc;
        String billno;
        String billdate;
        String vendor;
        String billamount;
        Context context;


        public Reports(){

        }

        /**
         * The parameter order differs from the field order: the third argument becomes the bill
         * date, the fourth the bill number and the fifth the description.
         */
        public Reports(String Id, String Date, String bilDate,String bilNo,String bilDescription,String bilVndr,String bilammt){

            id = Id;
            submitteddate = Date;
            billdesc = bilDescription;
            billno = bilNo;
            billdate = bilDate;
            vendor = bilVndr;
            billamount = bilammt;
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
}
