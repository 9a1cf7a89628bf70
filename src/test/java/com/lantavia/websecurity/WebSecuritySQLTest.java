/*
 * Exercises the WebSecuritySQL whitelist against a Joda clock frozen at T, so expiry can be
 * stepped one millisecond at a time. Each test first empties the whitelist, because getInstance
 * hands back a shared database that may still hold rows, and tearDown restores the real clock.
 * Rows match by URL or by domain, with " " filling the unused field.
 */
package com.lantavia.websecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The whitelist keeps clean URLs and domains for 30 minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSecuritySQLTest {
    private static final long T = 1_700_000_000_000L;
    private WebSecuritySQL db;

    @Before
    public void setUp() {
        WebSecuritySQL.create(RuntimeEnvironment.getApplication());
        db = WebSecuritySQL.getInstance();
        db.resetWhiteListData();
        // The inserts below pass T as their time, while expiry checks read this frozen clock.
        DateTimeUtils.setCurrentMillisFixed(T);
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void rowsMatchByUrlOrDomainAndTheFirstInsertWins() {
        // The apostrophe checks that values containing quotes are stored and matched as given.
        db.insertUrlInWhiteList("http://it's.example.com/", " ", null, T);
        db.insertUrlInWhiteList(" ", "example.org", "news,sports", T);
        // A second example.org row with other categories; the lookup below still returns
        // news,sports, so the earlier row wins.
        db.insertUrlInWhiteList(" ", "example.org", "other", T);

        assertTrue(db.isInWhiteList("http://it's.example.com/", "it's.example.com"));
        assertTrue(db.isInWhiteList("http://example.org/any", "example.org"));
        assertFalse(db.isInWhiteList("http://example.net/", "example.net"));
        assertEquals("news,sports", db.getCategoriesForUrlOrDomain("http://example.org/x", "example.org"));
        // The URL matches, but that row was stored with null categories, so the lookup gives null.
        assertNull(db.getCategoriesForUrlOrDomain("http://it's.example.com/", "x"));

        db.resetWhiteListData();
        assertFalse(db.isInWhiteList("http://example.org/any", "example.org"));
    }

    @Test
    public void rowsExpireAfterThirtyMinutes() {
        db.insertUrlInWhiteList(" ", "example.org", null, T);
        // At exactly 30 minutes (1,800,000 ms) the row still counts; one millisecond later it has
        // expired.
        DateTimeUtils.setCurrentMillisFixed(T + 1_800_000L);
        assertTrue(db.isInWhiteList("u", "example.org"));
        DateTimeUtils.setCurrentMillisFixed(T + 1_800_001L);
        assertFalse(db.isInWhiteList("u", "example.org"));
        // the expired row was deleted
        DateTimeUtils.setCurrentMillisFixed(T);
        // Back at T the row would be young again, so false here shows the lookup removed it rather
        // than only skipping it.
        assertFalse(db.isInWhiteList("u", "example.org"));
    }

    @Test
    public void updateTimeStampPrunesRowsOlderThanThirtyMinutes() {
        // Ages are set against the real wall clock, not the frozen Joda one; 31 and 29 minutes
        // back fall on either side of the 30-minute limit.
        long now = System.currentTimeMillis();
        db.insertUrlInWhiteList(" ", "old.org", null, now - 31 * 60_000L);
        db.insertUrlInWhiteList(" ", "fresh.org", null, now - 29 * 60_000L);
        db.updateTimeStamp();
        // at this clock neither row would expire by itself in isInWhiteList
        DateTimeUtils.setCurrentMillisFixed(now - 31 * 60_000L);
        assertFalse(db.isInWhiteList("u", "old.org"));
        assertTrue(db.isInWhiteList("u", "fresh.org"));
    }
}
