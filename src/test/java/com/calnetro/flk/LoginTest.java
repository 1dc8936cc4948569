package com.calnetro.flk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    @Test
    public void signsInAndOpensTheMainMenu() {
        NesLogin login = Robolectric.buildActivity(NesLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("1001");
        ((EditText) login.findViewById(R.id.password)).setText("abc");
        login.findViewById(R.id.email_sign_in_button).performClick();
        AppHost.idle();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("张三", wjApp.NES_uname);
        assertEquals("1001", wjApp.NES_uid);
        assertEquals("2", wjApp.GetSetupVal("MP_FP"));
    }
}
