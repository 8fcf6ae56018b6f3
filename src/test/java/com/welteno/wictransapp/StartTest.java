/*
 * Checks the first screen: with no saved session, starting the launcher makes it finish and open
 * the login screen, whose username, password, company and connect views must all be showing.
 */
package com.welteno.wictransapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.welteno.wictransapp.activities.LoginActivity;
import com.welteno.wictransapp.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher closes itself (expiry) and, with no session, opens the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppDriver driver;

    @After
    public void stopServer() {
        driver.server.stop();
    }

    @Test
    public void startClosesMainAndOpensLogin() throws Exception {
        driver = new AppDriver();
        MainActivity main = AppDriver.start(MainActivity.class, null);
        assertTrue(main.isFinishing());
        LoginActivity login = AppDriver.follow(main, LoginActivity.class);
        // isShown is also false when any ancestor is hidden, so both checks together catch a view
        // that is visible itself but sits inside a hidden parent.
        for (int id : new int[] {R.id.mUsername, R.id.mPasse, R.id.mSociete, R.id.btConnexion}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
            assertTrue(login.findViewById(id).isShown());
        }
    }
}
