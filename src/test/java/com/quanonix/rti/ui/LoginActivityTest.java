/*
 * Builds LoginActivity with no intent and checks that its start button is visible, enabled and
 * labelled "Start".
 */
package com.quanonix.rti.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import com.quanonix.rti.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launcherShowsItsStartButton() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button start = login.findViewById(R.id.btn_start);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertTrue(start.isEnabled());
        // Compares against the literal label, so it follows the default string resources.
        assertEquals("Start", start.getText().toString());
    }
}
