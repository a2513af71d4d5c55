/*
 * Helpers the tests share: starting the local server, signing in, waiting and building the data
 * file. startServer and account() use the port and account ID that the app and the tests expect.
 * signIn must follow startServer with the same server, because a token is known only to the server
 * that issued it. waitFor is how tests let background downloads and posted main-looper work
 * finish.
 */
package com.fenrato.metric;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.fenrato.metric.stubs.AccountServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the replacement server on the manifest's port, a signed-in user and waiting. */
final class TestSupport {
    /**
     * The port the app's URLs point at, as the settings link tests show.
     */
    static final int PORT = 8642;
    /**
     * Written into each account() and checked to survive log-out.
     */
    static final long ACCOUNT_ID = 42;

    private TestSupport() {}

    static AccountServer startServer(String dataJson) {
        return AccountServer.start(PORT, dataJson);
    }

    /** Stores what LoginActivity stores after a successful sign-in. */
    static void signIn(Context context, AccountServer server) {
        // The token is valid only on this server object, so a restarted server needs a new
        // sign-in.
        context.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("accessToken", server.signIn("ann"))
                .putLong("accountID", ACCOUNT_ID)
                .putString("username", "ann")
                .commit();
    }

    /** Runs the main looper until the condition holds, as the device would while it waits. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 15 s of wall time, not looper time, because downloads run on real
        // threads.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Idling runs the callbacks the app's threads posted, and the sleep gives those
            // threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs work posted just as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Collects the local broadcasts sent with the given actions. */
    static List<String> recordBroadcasts(Context context, String... actions) {
        final List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only the action is kept, and callers check only whether the list is empty.
                received.add(intent.getAction());
            }
        }, filter);
        return received;
    }

    /** A completed mailing of the data file, with its stats. */
    static String mailing(long id, String subject, String sent, double score, String extra) {
        // Subject and extra are pasted in unescaped, so they must not hold quotes, and extra must
        // start with a comma. The fixed counts give opens 100+150=250, clicks 30+10=40 and shares
        // 3+1=4, out of 1000 recipients.
        return "{\"mailing_id\":" + id + ",\"name\":\"" + subject + " name\",\"subject\":\"" + subject + "\","
                + "\"sender\":\"Shop\",\"recipient_count\":1000,\"sent\":\"" + sent + "\",\"status\":\"c\",\"type\":\"m\","
                + "\"score\":" + score + ",\"workflow\":[],"
                + "\"opens\":{\"devices\":{\"Desktop\":100,\"Mobile\":150},\"clients\":{\"Gmail\":200,\"AOL\":50}},"
                + "\"clicks\":{\"http://a.example/\":{\"count\":30,\"names\":{\"Ann\":2,\"Bob\":5}},\"http://b.example/\":{\"count\":10,\"names\":{}}},"
                + "\"shares\":{\"Facebook\":{\"shares\":3,\"clicks\":10},\"Twitter\":{\"shares\":1,\"clicks\":0}},"
                + "\"sign_ups\":1,\"opt_outs\":2" + extra + "}";
    }

    static String account(String... mailings) {
        return "{\"account_id\":" + ACCOUNT_ID + ",\"mailings\":[" + String.join(",", mailings) + "]}";
    }
}
