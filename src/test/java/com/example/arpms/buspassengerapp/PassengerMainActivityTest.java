/*
 * Checks with Robolectric alone, without the test server, that choosing the bus or the train
 * network stores that network's server address in Config and opens the next screen with typeApp 1
 * for buses or 2 for trains.
 */
package com.example.arpms.buspassengerapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PassengerMainActivityTest {

    @Test
    public void busAndTrainStoreTheirServerAndOpenTheTabScreen() {
        PassengerMainActivity main = Robolectric.buildActivity(PassengerMainActivity.class).setup().get();

        main.findViewById(R.id.buttonBus).performClick();
        assertEquals("http://transit-server.example/bms", new Config(main).getServerURL());
        // getNextStartedActivity removes the intent it returns, so the check after the train click
        // sees the train's intent, not the bus one.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BusPassengerMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("typeApp", 0));

        main.findViewById(R.id.buttonTrain).performClick();
        // For trains, getFullPath is the stored address plus /MobileApp/, ending in a slash so
        // script names can be appended, as ServerTestCase.post does.
        assertEquals("http://transit-server.example/slr/MobileApp/", new Config(main).getFullPath());
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("typeApp", 0));
    }
}
