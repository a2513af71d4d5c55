/*
 * Robolectric tests of the mailings sync. Each test starts an AccountServer with chosen mailings
 * and signs in, or plants a token. It then starts MailingsManager's download and waits for the
 * stats broadcast, which the tests treat as the end of a sync. Finally it checks the stored
 * Mailing rows, the manager's lists and its updating flag. The tests share the application context
 * and the mServer field. Every test assigns mServer, because the @After method stops the server
 * without a null check.
 */
package com.fenrato.metric;

import android.content.Context;
import android.os.Looper;

import com.fenrato.metric.models.Mailing;
import com.fenrato.metric.models.MailingClicksLink;
import com.fenrato.metric.models.MailingClicksName;
import com.fenrato.metric.models.MailingOpensClient;
import com.fenrato.metric.models.MailingOpensDevice;
import com.fenrato.metric.models.MailingSharesNetwork;
import com.fenrato.metric.stubs.AccountServer;
import com.fenrato.metric.util.MailingsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MailingsSyncTest {

    /**
     * Every test must set this; stopServer calls stop on it unconditionally, so a test that left
     * it null would fail in teardown.
     */
    private AccountServer mServer;
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        mServer.stop();
    }

    /**
     * Returns the broadcasts in the order they arrived, so a caller can check their sequence; the
     * first test expects MAILINGS_DOWNLOADED at index 0. The wait ends on
     * MAILINGS_STATS_DOWNLOADED, the last broadcast of a sync.
     */
    private List<String> sync() {
        // Recording starts before the download is triggered; a broadcast sent before registration
        // would be lost and waitFor would never see it.
        List<String> broadcasts = TestSupport.recordBroadcasts(mContext,
                MailingsManager.MAILINGS_DOWNLOADED, MailingsManager.MAILINGS_STATS_DOWNLOADED);
        MailingsManager.getInstance(mContext).downloadMailingsData();
        TestSupport.waitFor("the stats download", () -> broadcasts.contains(MailingsManager.MAILINGS_STATS_DOWNLOADED));
        return broadcasts;
    }

    @Test
    public void syncStoresTheServedMailingsAndHidesTheAutomatedOne() {
        // Mailings sent 3, 40, 2 and 400 days ago; the third carries a workflow field in its extra
        // JSON. The test expects 1001 and 1002 listed, 1003 stored but flagged automated, and 1004
        // never stored.
        mServer = TestSupport.startServer(TestSupport.account(
                TestSupport.mailing(1001, "Spring sale", "-3d", 7.4, ""),
                TestSupport.mailing(1002, "Winter news", "-40d", 3.1, ""),
                TestSupport.mailing(1003, "Welcome series", "-2d", 5.0, ",\"workflow\":[{\"step\":1}]"),
                TestSupport.mailing(1004, "Old times", "-400d", 9.0, "")));
        TestSupport.signIn(mContext, mServer);

        List<String> broadcasts = sync();

        assertEquals(MailingsManager.MAILINGS_DOWNLOADED, broadcasts.get(0));
        MailingsManager manager = MailingsManager.getInstance(mContext);
        assertFalse(manager.isUpdating());
        List<Long> ids = new ArrayList<>();
        for (Mailing mailing : manager.getMailings(false)) {
            ids.add(mailing.getMailingID());
        }
        assertTrue(ids.contains(1001L) && ids.contains(1002L));
        assertEquals(2, ids.size());
        // The list asked for with true is empty, even though 1003 is stored and marked automated.
        assertTrue(manager.getMailings(true).isEmpty());
        Mailing spring = Mailing.findById(Mailing.class, 1001L);
        assertEquals(7.4, spring.getScore(), 0.001);
        // The public view URL is built from the server's base address and the mailing id.
        assertEquals("http://localhost:8642/view/1001", spring.getPublicWebViewURL());
        assertTrue(Mailing.findById(Mailing.class, 1003L).isAutomated());
        assertEquals(null, Mailing.findById(Mailing.class, 1004L));
    }

    @Test
    public void aTokenTheServerDidNotIssueStoresNothingAndEndsTheSync() {
        mServer = TestSupport.startServer(TestSupport.account(TestSupport.mailing(1001, "Spring sale", "-3d", 7.4, "")));
        // The token goes straight into the "user_info" preferences with a valid account id,
        // bypassing signIn, so the server refuses the first request.
        mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("accessToken", "forged").putLong("accountID", TestSupport.ACCOUNT_ID).commit();

        // The refused count ends the sync as the scoreboard expects, so a later sync runs.
        assertTrue(sync().contains(MailingsManager.MAILINGS_DOWNLOADED));
        assertFalse(MailingsManager.getInstance(mContext).isUpdating());
        assertEquals(0, Mailing.count(Mailing.class));
        // A real sign-in followed by a second sync that stores the mailing shows the refused sync
        // left the manager free to run again.
        TestSupport.signIn(mContext, mServer);
        sync();
        assertEquals(1, MailingsManager.getInstance(mContext).getMailings(false).size());
    }

    @Test
    public void aFailedBatchRequestEndsTheSync() throws InterruptedException {
        mServer = TestSupport.startServer(TestSupport.account(TestSupport.mailing(1001, "Spring sale", "-3d", 7.4, "")));
        TestSupport.signIn(mContext, mServer);
        List<String> broadcasts = TestSupport.recordBroadcasts(mContext,
                MailingsManager.MAILINGS_DOWNLOADED, MailingsManager.MAILINGS_STATS_DOWNLOADED);
        // Drains the main looper first, so the isIdle poll below reacts only to work the download
        // posts.
        shadowOf(Looper.getMainLooper()).idle();

        MailingsManager.getInstance(mContext).downloadMailingsData();
        // The count's reply waits on the main looper; the server stops before the batch request is sent.
        for (int i = 0; i < 1500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        mServer.stop();
        TestSupport.waitFor("the end of the sync", () -> broadcasts.contains(MailingsManager.MAILINGS_STATS_DOWNLOADED));

        assertTrue(broadcasts.contains(MailingsManager.MAILINGS_DOWNLOADED));
        assertFalse(MailingsManager.getInstance(mContext).isUpdating());
        assertEquals(0, Mailing.count(Mailing.class));
    }

    @Test
    public void anAccountWithoutRecentMailingsEndsTheSync() {
        // The only mailing is 400 days old, the age the first test shows is never stored.
        mServer = TestSupport.startServer(TestSupport.account(TestSupport.mailing(1004, "Old times", "-400d", 9.0, "")));
        TestSupport.signIn(mContext, mServer);

        List<String> broadcasts = sync();

        assertTrue(broadcasts.contains(MailingsManager.MAILINGS_DOWNLOADED));
        assertFalse(MailingsManager.getInstance(mContext).isUpdating());
        assertTrue(MailingsManager.getInstance(mContext).getMailings(false).isEmpty());
    }

    @Test
    public void aSyncWithArabicDigitsStoresAndListsTheMailingWithItsStats() {
        Locale locale = Locale.getDefault();
        // The "nu-arab" extension makes numbers formatted with the default locale use Arabic-Indic
        // digits; the test checks that the mailing and its 7.4 score still come through.
        Locale.setDefault(Locale.forLanguageTag("ar-u-nu-arab"));
        try {
            mServer = TestSupport.startServer(TestSupport.account(TestSupport.mailing(1001, "Spring sale", "-3d", 7.4, "")));
            TestSupport.signIn(mContext, mServer);
            sync();

            assertEquals(1, MailingsManager.getInstance(mContext).getMailings(false).size());
            assertEquals(7.4, Mailing.findById(Mailing.class, 1001L).getScore(), 0.001);
        } finally {
            // Restored in finally so that later tests in the same JVM run under the usual locale
            // even when an assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void updateStoresTheMailingsBreakdownsAndBroadcasts() {
        mServer = TestSupport.startServer(TestSupport.account(TestSupport.mailing(1001, "Spring sale", "-3d", 7.4, "")));
        TestSupport.signIn(mContext, mServer);
        sync();

        List<String> broadcasts = TestSupport.recordBroadcasts(mContext, MailingsManager.MAILING_UPDATED);
        // Waits for MAILING_UPDATED rather than a sleep, since the update reply is delivered
        // asynchronously.
        MailingsManager.getInstance(mContext).updateMailingWithID(1001);
        TestSupport.waitFor("mailing_updated", () -> !broadcasts.isEmpty());

        Mailing mailing = Mailing.findById(Mailing.class, 1001L);
        assertEquals(250, mailing.getOpensCount());
        assertEquals(0.25, mailing.getOpensRate(), 0.0001);
        assertEquals(40, mailing.getClicksCount());
        assertEquals(4, mailing.getSharesCount());
        assertEquals(1, mailing.getSignUps());
        // Each breakdown table holds the two rows the server returns for this mailing.
        assertEquals(2, MailingOpensDevice.count(MailingOpensDevice.class));
        assertEquals(2, MailingOpensClient.count(MailingOpensClient.class));
        assertEquals(2, MailingClicksLink.count(MailingClicksLink.class));
        assertEquals(2, MailingClicksName.count(MailingClicksName.class));
        assertEquals(2, MailingSharesNetwork.count(MailingSharesNetwork.class));
    }
}
