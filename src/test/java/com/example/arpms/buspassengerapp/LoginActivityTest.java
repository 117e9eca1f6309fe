/*
 * Tests the mobile-number login screen on the train service. A registered number stores the user's
 * name in the session and opens the tab screen, login works again once the network and then the
 * server come back, and numbers of the wrong length or not registered leave the user logged out.
 */
package com.example.arpms.buspassengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends ServerTestCase {

    private LoginActivity openLogin() {
        // Only the server URL is set; no session exists, so the screen starts logged out.
        new Config(app()).createURL(TRAIN);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void logIn(LoginActivity login, String number) {
        ((EditText) login.findViewById(R.id.mobileNo)).setText(number);
        login.findViewById(R.id.button).performClick();
    }

    @Test
    public void registeredNumberLogsInAndOpensTheTabScreen() throws Exception {
        LoginActivity login = openLogin();

        logIn(login, "0759876543");
        // A successful login finishes this screen, after which the screen it started can be read.
        waitUntil(login::isFinishing);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(BusPassengerMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Sunil", new SessionManager(app()).getUserDetails().get("name"));
    }

    @Test
    public void loginWorksOnceTheNetworkAndTheServerAreBack() throws Exception {
        network(false);
        LoginActivity login = openLogin();
        logIn(login, "0759876543");
        assertEquals("Network Unavailable, Please check your network connection.", toast());

        network(true);
        reachServer(false);
        logIn(login, "0759876543");
        settle();
        // When the server does not answer, the latest dialog must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        reachServer(true);
        logIn(login, "0759876543");
        waitUntil(login::isFinishing);
        assertEquals("Sunil", new SessionManager(app()).getUserDetails().get("name"));
    }

    @Test
    public void wrongLengthAndUnknownNumbersDoNotLogIn() throws Exception {
        LoginActivity login = openLogin();
        TextView detail = login.findViewById(R.id.textView2);

        logIn(login, "075987654");
        // Nine digits are refused at once with a toast.
        assertEquals("Please enter only 10 digits", ShadowToast.getTextOfLatestToast());

        logIn(login, "0700000000");
        waitUntil(() -> detail.getText().length() > 0);
        assertEquals("Please contact us on  0112434215  to register.", detail.getText().toString());
        // An unknown number clears the field and shows the contact text, without logging in or
        // moving to another screen.
        assertEquals("", ((EditText) login.findViewById(R.id.mobileNo)).getText().toString());
        assertFalse(new SessionManager(app()).isLoggedIn());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
