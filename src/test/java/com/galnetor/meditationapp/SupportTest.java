/*
 * Checks the support tab's buttons. The feedback and email-me taps start a chooser that wraps an
 * email send intent, and the social buttons start view intents with fixed addresses. Each test
 * launches the activity fresh and opens the support tab. The helpers tap a button and take the
 * next intent the activity started from Robolectric's shadow, unwrapping the chooser for email.
 */
package com.galnetor.meditationapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHarness.resetAppState();
        activity = AppHarness.launch();
        AppHarness.tap(activity, R.id.btn_support);
    }

    /** The message inside the chooser that the tap started. */
    private Intent chosenEmail(int buttonId) {
        AppHarness.tap(activity, buttonId);
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees only
        // the one that this tap started.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual message as its EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // This is the MIME type of an email message, which the chooser matches against apps.
        assertEquals("message/rfc822", email.getType());
        return email;
    }

    private String openedPage(int buttonId) {
        AppHarness.tap(activity, buttonId);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    @Test
    public void sendFeedbackStartsBugReportEmailChooser() {
        Intent email = chosenEmail(R.id.btn_Support_SendFeedback);
        assertArrayEquals(new String[] {"feedback@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bug Report", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aboutShowsContactMeWhoseButtonsStartTheirIntents() {
        // The contact buttons are only on the About screen, so it is opened first.
        AppHarness.tap(activity, R.id.btn_Support_About);
        assertEquals("contact@mail.example", chosenEmail(R.id.btn_Email_me).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("https://mail.example/twitter", openedPage(R.id.btn_Connect_twitter));
        assertEquals("https://mail.example/gplus", openedPage(R.id.btn_Connect_Gplus));

        // Going back from About must return to the support tab, which shows when its About button
        // can be found again.
        activity.onBackPressed();
        AppHarness.settle();
        assertNotNull(activity.findViewById(R.id.btn_Support_About));
    }
}
