/*
 * A form that records a payment against a name chosen from a server-supplied list and posts it to
 * the server. onStart runs BackTask, which fetches the names, each object's "empname", into
 * listItems, the spinner's backing list; choosing an entry stores it in fe_selected. Save checks
 * the date, purpose and amount fields and needs a selected name, then runs AsynchTaskPaidToFE with
 * the user's "name" from the local store plus the form values. The task's string result decides
 * between an error toast and clearing the form and opening TLPaymentTable. Tapping the date field
 * opens a picker whose choice is written back through updateLabel.
 */
package com.garbevio.itmsp.manoj.railwireengineer;

import AppConfig.AppConfig_2;

import Helper.SQLiteHandler;
import Helper.SessionManager;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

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
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TLPaymet extends AppCompatActivity {

    private static final String TAG = TLPaymet.class.getSimpleName();

    Button bill_btn_save,bill_btn_reciept_list,bill_btn_cancel;
    EditText billdate,amount,purpose;
    ProgressDialog mProgressBar;
    private SessionManager session;
    private SQLiteHandler db;
    ArrayAdapter<String> adapter;
    Spinner spinFenames;

    /**
     * Holds the last date chosen in the picker and starts at the current time; the picker opens on
     * this value.
     */
    Calendar myCalendar = Calendar.getInstance();

    private int mYear, mMonth, mDay;

    public String fe_selected;

    /**
     * Backing list of the spinner adapter; BackTask replaces its contents, and the spinner shows
     * them only after the adapter is notified.
     */
    ArrayList<String> listItems = new ArrayList<String>();

    String GET_JSON_DATA_HTTP_URL = AppConfig_2.URL_GET_FE_SELECT;

    /**
     * Time in milliseconds of the last back press that left the screen; starting at 0 means the
     * first press counts as more than 2000 ms later.
     */
    private long backPressedTime = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tlexpensetab);
        mProgressBar = new ProgressDialog(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        billdate = findViewById(R.id.tlexp_bill_date);
        amount = findViewById(R.id.tlexp_bill_amount);
        purpose = findViewById(R.id.tlexp_desc);

        bill_btn_save = findViewById(R.id.btnSubmit);
        bill_btn_cancel = findViewById(R.id.btnCancel);

        bill_btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                billdate.setText("");
                purpose.setText("");
                amount.setText("");
                // Cancel clears the fields and starts a fresh copy of this screen in place of the
                // current one.
                Intent i = new Intent(TLPaymet.this, TLPaymet.class);
                startActivity(i);
                finish();
            }
        });

        bill_btn_reciept_list = findViewById(R.id.btnShowReport);
        bill_btn_reciept_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(TLPaymet.this, TLPaymentTable.class);
                // The receipt list opens on top, and this screen stays in place beneath it.
                startActivity(i);
            }
        });

        db = new SQLiteHandler(getApplicationContext());
        session = new SessionManager(getApplicationContext());

        HashMap<String, String> user = db.getUserDetails();
        // This value is sent as leadid with every save.
        String  paid_tlid = user.get("name");

        //spinner paidto select by tl
        spinFenames=findViewById(R.id.fe_name_list);
        adapter = new ArrayAdapter<>(TLPaymet.this,R.layout.fe_spinner,R.id.fe_spinner_tl,listItems);
        spinFenames.setAdapter(adapter);
        spinFenames.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // fe_selected stays null until the spinner reports a selection, which happens only
                // once it has at least one item.
                fe_selected = spinFenames.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                // monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged.
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };

        billdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(TLPaymet.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        bill_btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no FE ever selected (an empty FE list), fe_name is empty.
                String fe_name = fe_selected == null ? "" : fe_selected;
                String bill_date = billdate.getText().toString().trim();
                String purpose_fare = purpose.getText().toString().trim();
                String amount_fare = amount.getText().toString().trim();

                // Fields are checked in the order date, purpose, amount; only the first empty one
                // gets an error, and the save stops there.
                if (TextUtils.isEmpty(bill_date)) {
                    billdate.setError("Date field cannot be empty.!");
                    return;
                }

                if (TextUtils.isEmpty(purpose_fare)) {
                    purpose.setError("Paid by field cannot be empty.!");
                    return;
                }

                if (TextUtils.isEmpty(amount_fare)) {
                    amount.setError("Amount field cannot be empty.!");
                    return;
                }

                // The three fields are already known to be non-empty here, so the else branch runs
                // only when no name has been selected.
                if (!fe_name.isEmpty() && !bill_date.isEmpty() && !purpose_fare.isEmpty() && !amount_fare.isEmpty())
                {
                    // The dialog can be dismissed by the user, but the task keeps running and its
                    // result still updates the form.
                    mProgressBar.setCancelable(true);
                    mProgressBar.setMessage("Please Wait..");
                    mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressBar.show();

                    // Argument order matters: doInBackground reads params[0] to params[4] as
                    // leadid, fe_name, date_pay, purpose and amount.
                    new AsynchTaskPaidToFE().execute(paid_tlid,fe_name,bill_date,purpose_fare,amount_fare);


                }
                else{

                    Toast.makeText(getApplicationContext(), R.string.err_mandatory, Toast.LENGTH_LONG).show();
                }


            }
        });
    }

    @Override
    public void onBackPressed() {
        long t = System.currentTimeMillis();
        // A press more than 2000 ms after the last recorded one opens TLHome and finishes this
        // screen; a press within 2000 ms clears the login flag and the stored users, then lets
        // normal back handling run.
        if (t - backPressedTime > 2000) {    // 2 secs
            backPressedTime = t;
            startActivity(new Intent(TLPaymet.this, TLHome.class));
            finish();
        } else {
            // clean up
            session.setLogin(false);
            db.deleteUsers();

            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including a return from the receipt list, so the name list is
        // fetched again and replaced each time.
        new BackTask().execute();
    }

    private void updateLabel() {

        String myFormat = "dd-MM-yyyy";
        // Locale.US keeps the digits and pattern fixed whatever the device language: a two-digit
        // day, two-digit month and four-digit year joined by dashes.
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        billdate.setText(sdf.format(myCalendar.getTime()));
    }


    /**
     * Posts the form as URL-encoded fields and returns either the reply body or a marker string
     * that onPostExecute checks.
     */
    private class AsynchTaskPaidToFE extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            URL url = null;
            try {
                // A malformed configured URL returns "exception" before any connection is opened.
                url = new URL(AppConfig_2.URL_GET_TL_EXP);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "exception";
            }

            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("leadid", params[0])
                        .appendQueryParameter("fe_name", params[1])
                        .appendQueryParameter("date_pay", params[2])
                        .appendQueryParameter("purpose", params[3])
                        .appendQueryParameter("amount", params[4]);
                // getEncodedQuery gives the name=value pairs joined by "&" with values
                // percent-encoded, so a purpose of "a b" becomes purpose=a%20b; this string is the
                // whole request body.
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                // Getting the output stream has already opened the connection, and
                // HttpURLConnection ignores connect on an open connection.
                conn.connect();

        } catch (IOException e1) {
            e1.printStackTrace();
            if (conn != null) conn.disconnect();
            // This marker is capitalised, unlike the others; onPostExecute compares it ignoring
            // case.
            return "Exception";
            }
            try {
                int response_code = conn.getResponseCode();

                //get json msg from server
                if (response_code == HttpURLConnection.HTTP_OK) {

                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    // Lines are joined without their line breaks, so a multi-line body comes back
                    // as one line.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    return(result.toString());

                } else {

                    return("unsuccessful");
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                return "exception";
            } finally {
                // Runs after each return in this block, so the connection is released on a 200
                // reply, a non-200 reply and a read failure alike.
                conn.disconnect();
            }

        }

        @Override
        protected void onPostExecute(String result) {
            // A non-200 reply ("unsuccessful"), "failure" and the exception markers keep the form as
            // entered and say that nothing was saved. Any other text, including the body of a 200
            // reply, takes the success branch.
            if (result.equals("unsuccessful") || result.equals("failure") || result.equalsIgnoreCase("exception"))
            {
                mProgressBar.hide();
                Toast.makeText(getApplicationContext(), "Details are not Submitted.!", Toast.LENGTH_LONG).show();

            }

            else{

                mProgressBar.hide();
                billdate.setText("");
                purpose.setText("");
                amount.setText("");

                Toast.makeText(getApplicationContext(), "Details are Submitted Successfully.!", Toast.LENGTH_LONG).show();
                // The form is already cleared, and the receipt list opens on top of it.
                Intent i = new Intent(TLPaymet.this, TLPaymentTable.class);
                startActivity(i);
            }

        }


    }


    /**
     * Fetches the name list, returning null on success and "exception" on a network or JSON
     * failure; either way onPostExecute replaces the spinner items with whatever names were
     * parsed.
     */
    private class BackTask extends AsyncTask<String, String, String> {
        ArrayList<String> list;
        String listname;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh list for each run, so names from an earlier fetch never carry over.
            list = new ArrayList<String>();
        }

        @Override
        protected String doInBackground(String... args) {
            InputStream is = null;
            String line = "";

            try{
                HttpClient httpclient = new DefaultHttpClient();
//Make a http post request to server and get data in json format.
                HttpPost httppost = new HttpPost(AppConfig_2.URL_GET_FE_SELECT);
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();
            } catch (IOException e) {

                // writing exception to log
                e.printStackTrace();
                // Returning here leaves the list empty, so the spinner is emptied and the error
                // toast is shown.
                return "exception";
            }

            //Read the json data
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
                String inputStr;
                while ((inputStr = reader.readLine()) != null)
                    line += inputStr;

                is.close();
            } catch (Exception e) {
                // A read failure is only printed; line keeps what was read so far, and an empty
                // line makes the JSONArray parse below fail.
                e.printStackTrace();
            }
// try parse the string to a JSON object
            try {
                JSONArray array = new JSONArray(line);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    listname = json.getString("empname");
                    list.add(listname);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Names parsed before the bad element stay in the list and are still shown
                // alongside the error toast.
                return "exception";
            }
            return null;
        }

        protected void onPostExecute(String result) {
            // Clearing and refilling keeps the same list object the adapter holds; assigning a new
            // list would leave the spinner on the old one.
            listItems.clear();
            listItems.addAll(list);
            adapter.notifyDataSetChanged();
            // Any non-null result means the fetch or parse failed.
            if (result != null) {
                Toast.makeText(getApplicationContext(), R.string.err_network, Toast.LENGTH_LONG).show();
            }
        }

    }
}
