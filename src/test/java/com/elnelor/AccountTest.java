/*
 * Robolectric tests for signing in, finishing a subscription after sign-in, posting comments and
 * the MyWave feed. Each test gets the server from TestSupport.server() in setUp, whose hits list
 * records request lines. The tests drive activities through their views, wait with
 * TestSupport.waitFor for replies that arrive in the background, and then check the screen, the
 * AccountManager and the recorded hits.
 */
package com.elnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnelor.stubs.ApiServer;
import com.elnelor.sync.AuthenticatorActivity;
import com.elnelor.utils.AuthorizedHttpClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Set anew before each test; its hits are checked with contains to prove a request was or was
     * not sent.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
    }

    /**
     * Fills both fields and presses OK on a freshly set-up activity; the reply comes later, so
     * callers must wait before checking the result.
     */
    private static AuthenticatorActivity signInWith(String email, String password) throws Exception {
        AuthenticatorActivity activity = Robolectric.setupActivity(AuthenticatorActivity.class);
        ((EditText) activity.findViewById(R.id.username_edit)).setText(email);
        ((EditText) activity.findViewById(R.id.password_edit)).setText(password);
        activity.findViewById(R.id.ok_button).performClick();
        return activity;
    }

    @Test
    public void signInMakesTheAccount() throws Exception {
        AuthenticatorActivity activity = signInWith("anna@example.com", "secret1");
        // The activity finishes only after the server accepts, so the test waits for isFinishing
        // instead of checking at once.
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        VideomoreApp app = (VideomoreApp) RuntimeEnvironment.getApplication();
        assertEquals("anna@example.com", app.getAccount().name);
        // As asserted here, the auth token kept for the account is the typed password.
        assertEquals("secret1", AccountManager.get(app).blockingGetAuthToken(app.getAccount(),
                Constants.AUTHTOKEN_TYPE, true));
        // The stand-in takes sign-in over TLS only; the e-mail and password go in the body, as typed.
        assertTrue(server.hits.contains("POST /api/sessions.json"));
        // The second pair holds plus, ampersand and hash characters, which have meaning in form
        // and URL encoding; authorize returning true shows they reached the server unchanged.
        assertTrue(AuthorizedHttpClient.newAuthorizedClient().authorize(app, "gleb+tv@example.com", "se&cret#4+"));
    }

    @Test
    public void wrongOrEmptyInputShowsTheMessage() throws Exception {
        AuthenticatorActivity activity = signInWith("anna@example.com", "wrong");
        TextView message = activity.findViewById(R.id.message);
        // The refusal comes from the server, so the test waits for it; the empty-password case
        // below is checked at once, which shows it is caught before any request.
        TestSupport.waitFor(() -> message.getText().toString().equals("Неверный e-mail или пароль"));
        assertFalse(activity.isFinishing());
        // A refused sign-in leaves the application with no account.
        assertEquals(null, ((VideomoreApp) RuntimeEnvironment.getApplication()).getAccount());

        activity = signInWith("anna@example.com", "");
        assertEquals("Введите пароль", ((TextView) activity.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void subscribeChosenWhileSignedOutEndsAfterSignIn() throws Exception {
        ProjectsActivity activity = Robolectric.buildActivity(ProjectsActivity.class,
                new Intent().putExtra("category_id", 1)).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // Waits for three laid-out rows because choose takes the first child view as the row's
        // view.
        TestSupport.waitFor(() -> list.getChildCount() == 3);
        LocalDataTest.choose(activity, list, R.id.subscribe, 1);
        // Choosing subscribe while signed out opens the sign-in screen instead, so the project is
        // not yet subscribed.
        Intent login = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthenticatorActivity.class.getName(), login.getComponent().getClassName());
        Project project = (Project) list.getItemAtPosition(1);
        assertFalse(project.isSubscribed(activity.getContentResolver()));

        TestSupport.signIn("anna@example.com", "secret1");
        // Delivering RESULT_OK for that same request must finish the pending subscription without
        // the user choosing it again.
        Shadows.shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent());
        assertTrue(project.isSubscribed(activity.getContentResolver()));
    }

    @Test
    public void writtenCommentIsPostedAndShownFirst() throws Exception {
        TestSupport.signIn("anna@example.com", "secret1");
        ArrayList<Movie> movies = new InfoProvider().fetchMovies(RuntimeEnvironment.getApplication(), 1, 1, 12);
        Movie movie = movies.get(0);
        MovieActivity activity = Robolectric.buildActivity(MovieActivity.class,
                new Intent().putExtra("movie", movie)).setup().get();
        ListView comments = activity.findViewById(R.id.commentsList);
        // More than ten comments means the first page is loaded, so the new comment has to appear
        // above rows already shown.
        TestSupport.waitFor(() -> comments.getAdapter().getCount() > 10);

        activity.findViewById(R.id.movieTextComment).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.comment_text_dlg);
        // A four-letter text is refused with a toast.
        text.setText("Мало");
        dialog.findViewById(R.id.send_comment_btn_dlg).performClick();
        assertEquals("Слишком мало букв", ShadowToast.getTextOfLatestToast());

        // The earlier dialog and field references are used again, so the activity must show the
        // same dialog a second time.
        activity.findViewById(R.id.movieTextComment).performClick();
        text.setText("Отличный выпуск");
        dialog.findViewById(R.id.send_comment_btn_dlg).performClick();
        TestSupport.waitFor(() -> ((Comment) comments.getItemAtPosition(0)).commentText.equals("Отличный выпуск"));
        assertEquals("Анна Петрова", ((Comment) comments.getItemAtPosition(0)).userName);
        // Fetching the first page again shows that the server kept the comment as its newest.
        Comment kept = new InfoProvider().fetchComments(activity, 1, 10, 101).get(0);
        assertEquals("Отличный выпуск", kept.commentText);
    }

    @Test
    public void myWaveListsTheFeedAndSendsAMessage() throws Exception {
        // The account's token is a refused password, so the first screen works with a failed
        // sign-in.
        Account account = TestSupport.signIn("anna@example.com", "wrong");
        MyWaveActivity refused = Robolectric.setupActivity(MyWaveActivity.class);
        // A refused password asks for no feed, and keeps the message that was not sent.
        refused.findViewById(R.id.goIntoWave).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.comment_text_dlg);
        text.setText("Всем хорошего вечера");
        dialog.findViewById(R.id.send_comment_btn_dlg).performClick();
        TestSupport.waitFor(() -> "Не удалось отправить сообщение".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Всем хорошего вечера", text.getText().toString());
        // After the refusal, no request may carry user_id=-1.
        assertFalse(server.hits.stream().anyMatch(h -> h.contains("user_id=-1")));

        // The first page comes after the screen is laid out with its footer alone; each page is
        // asked for once, after the one before has come.
        AccountManager.get(refused).setAuthToken(account, Constants.AUTHTOKEN_TYPE, "secret1");
        MyWaveActivity activity = TestSupport.late(() -> Robolectric.setupActivity(MyWaveActivity.class));
        ListView wave = activity.findViewById(R.id.waveList);
        TestSupport.waitFor(() -> wave.getAdapter().getCount() >= 3);
        assertEquals("Кто смотрел вчера?", ((WaveMessage) wave.getItemAtPosition(0)).getUserMessage());
        // Two identical scroll reports at the end, with four of four rows visible, must still ask
        // for the next page only once.
        activity.onScroll(wave, 0, 4, 4);
        activity.onScroll(wave, 0, 4, 4);
        // The footer goes once the feed has no further pages.
        TestSupport.waitFor(() -> wave.getFooterViewsCount() == 0);
        // The pause gives any extra request time to reach the server before the check that page 3
        // was never asked for.
        Thread.sleep(300);
        assertFalse(server.hits.stream().anyMatch(h -> h.contains("page=3&user_id=1")));

        activity.findViewById(R.id.goIntoWave).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.comment_text_dlg)).setText("Всем хорошего вечера");
        dialog.findViewById(R.id.send_comment_btn_dlg).performClick();
        // A posted message goes to the top of the feed, shown with the signed-in user's name.
        TestSupport.waitFor(() -> ((WaveMessage) wave.getItemAtPosition(0)).getUserMessage().equals("Всем хорошего вечера"));
        assertEquals("Анна Петрова", ((WaveMessage) wave.getItemAtPosition(0)).getUserName());
        // The time stamp is fifty minutes back in the text form WaveMessage parses; both 49 and 50
        // are accepted to leave room at the minute boundary.
        String fiftyMinutesAgo = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - 50 * 60000));
        assertTrue(new WaveMessage("Анна", "Привет", "", fiftyMinutesAgo).getElapsedTime()
                .matches("(49|50) минут назад"));
    }

    @Test
    public void myWaveSignedOutEndsTheFeedAndAsksToSignIn() throws Exception {
        // Signed out, the feed must end without entries, and posting must open the sign-in screen
        // instead of a dialog.
        MyWaveActivity activity = Robolectric.setupActivity(MyWaveActivity.class);
        ListView wave = activity.findViewById(R.id.waveList);
        TestSupport.waitFor(() -> wave.getFooterViewsCount() == 0);
        activity.findViewById(R.id.goIntoWave).performClick();
        assertEquals(AuthenticatorActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
