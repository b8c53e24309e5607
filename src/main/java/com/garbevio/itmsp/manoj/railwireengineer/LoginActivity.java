/*
 * Control runs one of two ways. In onCreate, a set login flag leads straight to openHome with the
 * stored role. Otherwise the button runs LoginTask: doInBackground posts the form off the main
 * thread, and onPostExecute, back on the main thread, parses the reply. Stored state changes only
 * once the JSON has a role and a name. It then replaces the user row, sets the flag and calls
 * openHome, which finishes this screen.
 */
package com.garbevio.itmsp.manoj.railwireengineer;

import AppConfig.AppConfig_2;

import Helper.SQLiteHandler;
import Helper.SessionManager;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: signs the user in against the server, stores the user row, sets the login flag and
 * opens the home of the user's role. With the flag already set it opens the stored user's home.
 */
public class LoginActivity extends AppCompatActivity {

    private SQLiteHandler db;
    private SessionManager session;
    EditText inputName, inputPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        db = new SQLiteHandler(getApplicationContext());
        session = new SessionManager(getApplicationContext());

        // The return skips wiring the form, since openHome has already called finish.
        if (session.isLoggedIn()) {
            // If the flag is set but no row is stored, the role is null and openHome picks
            // FieldEngTabs.
            openHome(db.getUserDetails().get(SQLiteHandler.KEY_ROLE));
            return;
        }

        inputName = findViewById(R.id.login_name);
        inputPassword = findViewById(R.id.login_password);
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is trimmed and the password is sent exactly as typed.
                new LoginTask().execute(inputName.getText().toString().trim(),
                        inputPassword.getText().toString());
            }
        });
    }

    private void openHome(String role) {
        // Only the exact string "TL" opens TLHome; any other role, null included, opens
        // FieldEngTabs. finish takes the login screen off the back stack.
        startActivity(new Intent(this, "TL".equals(role) ? TLHome.class : FieldEngTabs.class));
        finish();
    }

    /**
     * Posts name and password; the server answers the user as JSON, or a failure word.
     */
    private class LoginTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(AppConfig_2.URL_LOGIN).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Uri.Builder percent-encodes each value, giving a body such as
                // name=fe1&password=fe1pass.
                String query = new Uri.Builder()
                        .appendQueryParameter("name", params[0])
                        .appendQueryParameter("password", params[1])
                        .build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                os.write(query.getBytes("UTF-8"));
                os.close();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                // Only the first line of the reply is read, so a reply spread over several lines
                // is cut to its first line.
                String result = reader.readLine();
                reader.close();
                conn.disconnect();
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                Toast.makeText(getApplicationContext(), R.string.err_network, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // A reply that is not a JSON object, or that lacks role or name, throws here,
                // before deleteUsers. The stored user and flag therefore stay as they were.
                JSONObject user = new JSONObject(result);
                String role = user.getString(SQLiteHandler.KEY_ROLE);
                // Deleting first leaves exactly one row, so getUserDetails reads this user and not
                // an earlier one.
                db.deleteUsers();
                db.addUser(user.getString(SQLiteHandler.KEY_NAME), role);
                // The flag is set only after the row is written, so a later start always finds a
                // role to route by.
                session.setLogin(true);
                openHome(role);
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), R.string.err_login, Toast.LENGTH_LONG).show();
            }
        }
    }
}
