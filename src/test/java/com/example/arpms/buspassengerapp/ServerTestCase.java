package com.example.arpms.buspassengerapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import transitserver.TransitServer;

/**
 * Runs each test against a fresh transit server stand-in, which the app's fixed server URL reaches
 * through the JVM's proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

    /**
     * The server URLs the app stores when a network is picked; loggedInOn takes one of these.
     */
    static final String BUS = "http://transit-server.example/bms", TRAIN = "http://transit-server.example/slr";

    private TransitServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port, so parallel or repeated runs do not clash.
        server = TransitServer.start(0);
        // Set before any activity is built, since screens start their requests while being
        // created.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() {
        // Cleared so that later tests do not route through a port that is about to close.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** Points the app's requests at the server, or at a port where nothing answers, so they fail. */
    void reachServer(boolean up) throws IOException {
        int port = server.port();
        // The socket closes at the end of the try, so the port was free a moment ago and now
        // refuses connections.
        if (!up) try (ServerSocket nothing = new ServerSocket(0)) { port = nothing.getLocalPort(); }
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Turns the device's network off or on, as ConnectionDetector sees it. */
    static void network(boolean on) {
        // A null active network is what ConnectivityManager reports when there is no connection.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                        true, NetworkInfo.State.CONNECTED) : null);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What picking a network on PassengerMainActivity and logging in leave behind. */
    static void loggedInOn(String serverUrl, String user) {
        new Config(app()).createURL(serverUrl);
        new SessionManager(app()).createLoginSession(user);
    }

    /** Posts one form key to a server script, as the screens do, and returns the reply. */
    static JSONObject post(String script, String key, String value) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(key, value));
        // Scripts keep trips per session name, so a user must be logged in before this is called.
        params.add(new BasicNameValuePair("session", new SessionManager(app()).getUserDetails().get("name")));
        return new JSONParser().makeHttpRequest(new Config(app()).getFullPath() + script, "POST", params);
    }

    /** AsyncTasks run on real threads: run the main looper until their result shows. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 25 ms give the 10 s named below.
        for (int i = 0; i < 400; i++) {
            // Runs main-thread work that has been posted, such as a task's onPostExecute.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("the screen did not show the expected result in 10 s");
    }

    /**
     * Waits until every AsyncTask started so far has finished and its result has run: tasks run one
     * at a time in order, so a last one that does nothing finishes after them.
     */
    static void settle() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        // Relies on execute() using AsyncTask's serial executor; a task started on a parallel
        // executor would not be waited for.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) { return null; }
            protected void onPostExecute(Void none) { done.set(true); }
        }.execute();
        waitUntil(done::get);
    }

    /**
     * Types into a town field, waits until its suggestions are filtered by the text and picks the
     * first. Robolectric's window never reports itself visible, so the dropdown that typing opens
     * on a device is opened here by hand.
     */
    static void pick(AutoCompleteTextView field, String typed) throws InterruptedException {
        field.requestFocus();
        field.setText(typed);
        waitUntil(() -> {
            // Every suggestion containing the typed text means filtering has finished; until then
            // other towns may still come first.
            for (int i = 0; i < field.getAdapter().getCount(); i++)
                if (!field.getAdapter().getItem(i).toString().toLowerCase().contains(typed.toLowerCase())) return false;
            return true;
        });
        field.showDropDown();
        waitUntil(field::isPopupShowing);
        field.setListSelection(0);
        // performCompletion puts the selected suggestion into the field as a tap would, which the
        // screens take as a pick.
        field.performCompletion();
    }

    /** The arrivals screen as a saved trip's row opens it, leaving now. */
    static BusRouteArrivalDetailsActivity openArrivals(String network, int typeApp, Town origin, Town destination) {
        loggedInOn(network, "Nimal");
        Intent intent = new Intent(app(), BusRouteArrivalDetailsActivity.class).putExtra("townOrigin", origin)
                .putExtra("townDest", destination).putExtra("leaveType", 0).putExtra("typeApp", typeApp);
        return Robolectric.buildActivity(BusRouteArrivalDetailsActivity.class, intent).setup().get();
    }

    /** A town as the lists hand it on: id and name only. */
    static Town town(int id, String name) {
        // The empty fields are ones the lists do not hand on.
        return new Town(id, name, "", "", "", "", "", "", "");
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The activity a screen started last, which must be of the expected class. */
    static Intent started(Activity activity, Class<?> expected) {
        // getNextStartedActivity removes the intent, so each call sees the next activity started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static int rows(ListView list) {
        // The adapter stays null until the list has loaded, so waitUntil can poll this from the
        // start.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The row view a list shows at a position. */
    static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row with its click listeners
        // attached.
        return list.getAdapter().getView(position, null, list);
    }
}
