/*
 * Drives LoginActivity against the seeded server. signIn builds the activity, fills both fields
 * and clicks. Each test then polls with waitUntil, because the reply arrives through a background
 * task. Success is judged by the screen started and by the stored flag and user row.
 */
package com.garbevio.itmsp.manoj.railwireengineer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Helper.SQLiteHandler;
import Helper.SessionManager;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start signs the user in and opens the home of the user's role. */
public class LoginActivityTest extends AppTestBase {

    @Test
    public void feSignsInAndOpensTabs() {
        LoginActivity activity = signIn("fe1", "fe1pass");
        // isFinishing turns true only through openHome, so it marks a completed sign-in.
        waitUntil(activity::isFinishing);
        Intent next = started(activity);
        assertScreen(FieldEngTabs.class, next);
        assertTrue(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
    }

    @Test
    public void tlSignsInAndTheNextStartOpensTlHomeAtOnce() {
        LoginActivity activity = signIn("tl1", "tl1pass");
        waitUntil(activity::isFinishing);
        assertScreen(TLHome.class, started(activity));
        assertEquals("tl1", new SQLiteHandler(RuntimeEnvironment.getApplication()).getUserDetails().get("name"));

        // This second start finds the flag set. It finishes inside onCreate and opens TLHome from
        // the stored role, with no request made.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertScreen(TLHome.class, started(again));
    }

    @Test
    public void refusedSignInShowsAMessageAndStoresNothing() {
        // A wrong password gives a reply that LoginTask cannot parse as a user, so it should toast
        // err_login.
        LoginActivity activity = signIn("fe1", "wrong");
        // The test waits for the toast, because a refused sign-in never finishes the activity.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.err_login), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
        // Nothing is stored, since parsing fails before deleteUsers and addUser run.
        assertTrue(new SQLiteHandler(RuntimeEnvironment.getApplication()).getUserDetails().isEmpty());
    }

    /**
     * Each call builds a fresh activity, so the form is present even though setup has run.
     */
    private static LoginActivity signIn(String name, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_name)).setText(name);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }
}
