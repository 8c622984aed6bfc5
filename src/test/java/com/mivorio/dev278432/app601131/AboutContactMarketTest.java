/*
 * Checks under Robolectric that the about screen, the contact screen and Market105050 start the
 * expected view, dial and mail intents. Each click is followed by reading the next started
 * activity from the shadow, so in each test the order of clicks must match the order in which the
 * intents are read.
 */
package com.mivorio.dev278432.app601131;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutContactMarketTest {

    /**
     * Clicks the view, then pops the next started activity from the shadow's queue. A click that
     * starts nothing yields null, and the caller's assertion then fails on it.
     */
    private static Intent clicked(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aboutShowsTextAndItsLinksOpen() {
        Activity about = Robolectric.setupActivity(About54332.class);
        TextView description = (TextView) about.findViewById(R.id.description);
        assertTrue(description.getText().toString().startsWith("Tracks, streams"));
        // Takes the first URLSpan in the description. The cast holds only if the text carries
        // spans, and with no link the [0] index throws.
        URLSpan link = ((Spanned) description.getText()).getSpans(0, description.length(), URLSpan.class)[0];
        // Calling onClick directly fires the same view intent a tap on the link would, without
        // needing touch coordinates.
        link.onClick(description);
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.com", intent.getDataString());
        assertEquals("https://www.example.com", clicked(about, R.id.aboutUsWebsite).getDataString());
    }

    @Test
    public void contactRowsStartTheirIntents() {
        Activity contact = Robolectric.setupActivity(Contact27583.class);
        Intent call = clicked(contact, R.id.phone1Layout);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // Rebuilds the tel: form from the decoded scheme-specific part, so the check compares the
        // number with its spaces rather than the encoded uri.
        assertEquals("tel:+1 555 0100", "tel:" + call.getData().getSchemeSpecificPart());
        assertEquals("mailto:info@example.com", "mailto:" + clicked(contact, R.id.emailLayout).getData().getSchemeSpecificPart());
        assertEquals("https://www.example.com", clicked(contact, R.id.websiteLayout).getDataString());
        assertTrue(clicked(contact, R.id.addressLayout).getDataString().startsWith("geo:40.7128,-74.0060?q="));
    }

    @Test
    public void marketOpensTheStoreLink() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Market105050 is driven with a bare Activity, so no layout is needed; the shadow records
        // the start only if runIntent starts it from that activity.
        new Market105050().runIntent(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.mivorio.dev278432.app601131", intent.getDataString());
    }
}
