/*
 * Waiting is built around Robolectric's paused main looper. Results posted from background threads
 * only run when the looper is idled, which waitFor does before each check. late leaves those
 * results for the next such wait.
 */
package com.elnelor;

import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.elnelor.stubs.ApiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Shared steps: the stand-in server, signing in, waiting for background work. */
public class TestSupport {

    public static ApiServer server() throws Exception {
        return ApiServer.start();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Uses real time, because idle() does not advance the looper clock and background threads
        // need real time to finish.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Runs the step with the background tasks it starts held, then runs them: they end late. */
    public static <T> T late(Callable<T> step) throws Exception {
        List<Runnable> held = new ArrayList<Runnable>();
        // Every AsyncTask executed during the step is queued in held instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        T result;
        try {
            result = step.call();
        } finally {
            // Restored in finally, so a failing step does not leave later tasks held.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // The held tasks run on another thread and are joined before returning, so only their
        // posted results are still pending.
        Thread later = new Thread(() -> held.forEach(Runnable::run));
        later.start();
        later.join();
        return result;
    }

    /** The account AuthenticatorActivity makes after a successful sign-in. */
    public static Account signIn(String email, String password) {
        VideomoreApp app = (VideomoreApp) RuntimeEnvironment.getApplication();
        Account account = new Account(email, Constants.ACCOUNT_TYPE);
        AccountManager am = AccountManager.get(app);
        // The password also serves as the auth token.
        am.addAccountExplicitly(account, password, null);
        am.setAuthToken(account, Constants.AUTHTOKEN_TYPE, password);
        return account;
    }
}
