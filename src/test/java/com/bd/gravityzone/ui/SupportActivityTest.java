/*
 * Opens the status screen under a plain Application, taps the Support menu item, and checks that
 * the screen it starts shows the support message.
 */
package com.bd.gravityzone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.bd.gravityzone.R;
import com.bd.gravityzone.TestConsole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 12: the options-menu entry opens the support screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SupportActivityTest extends TestConsole.BoundAgent {

    @Test
    public void menuEntryOpensSupport() {
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        // Drains the intents started during setup, so the next one read is the menu's.
        while (shadowOf(status).getNextStartedActivity() != null) {
        }
        // clickMenuItem returns true when the item was handled.
        assertTrue(shadowOf(status).clickMenuItem(R.id.support));
        Intent next = shadowOf(status).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), next.getComponent().getClassName());

        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, next).setup().get();
        View root = support.findViewById(android.R.id.content);
        // innerText gathers the text of the whole content view.
        assertTrue(shadowOf(root).innerText().contains(support.getString(R.string.support_msg)));
    }
}
