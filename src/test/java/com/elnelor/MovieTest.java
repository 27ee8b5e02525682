/*
 * Drives MovieActivity under Robolectric against the local ApiServer and judges ads, quotes,
 * playlists, comments, playback errors and statistics by the path the player is given and the
 * requests the server records. Each test opens the activity with an intent that carries a single
 * movie, a movie already saved in history, or a playlist built in the content provider. It then
 * waits for an expected path and reports that path prepared by hand. Time moves by seeking the
 * shadowed VideoView and idling the main looper, so the activity's periodic checks see a fixed
 * position. The helpers share the activity, player and shadow fields that open sets, so open must
 * run before any other helper.
 */
package com.elnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.elnelor.db.Videomore;
import com.elnelor.stubs.ApiServer;
import com.elnelor.utils.AuthorizedHttpClient;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MovieTest {
    /**
     * One server serves every test in the JVM, and its hits list keeps growing across tests. That
     * is why midRollPointFiresOnce compares counts taken before and after rather than absolute
     * numbers.
     */
    private ApiServer server;
    private MovieActivity activity;
    private VideomoreVideoView player;
    private ShadowVideoView shadow;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
    }

    private static Movie video(int project, int index) {
        ArrayList<Movie> movies = new InfoProvider().fetchMovies(RuntimeEnvironment.getApplication(), project, 1, 12);
        return movies.get(index);
    }

    /**
     * setup takes the activity from create through resume. surfaceCreated is then called directly,
     * so the activity goes on as if its drawing surface existed.
     */
    private void open(Intent intent) {
        activity = Robolectric.buildActivity(MovieActivity.class, intent).setup().get();
        player = activity.findViewById(R.id.canvas);
        shadow = Shadows.shadowOf(player);
        activity.surfaceCreated(null);
    }

    /** Waits until the player is given the path, then reports it prepared as the host would. */
    private void prepared(String path) throws Exception {
        // Fails after waitFor's ten seconds if the player is given another path, for instance an
        // ad where the test expected the video.
        TestSupport.waitFor(() -> path.equals(shadow.getVideoPath()));
        activity.onPrepared(null);
    }

    /** Lets the activity's one-second ticks run at the given playback position. */
    private void playTo(int position, int seconds) {
        // The shadow only records the position, so it stays fixed while the clock moves on. For
        // example, playTo(3500, 1) lets one second of ticks run, and each tick sees 3.5 s.
        player.seekTo(position);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Opens the first video of project 1, saved in history at the position, until it plays. */
    private Movie openFromHistory(int position) throws Exception {
        return openFromHistory(video(1, 0), position);
    }

    private Movie openFromHistory(Movie movie, int position) throws Exception {
        // A fresh open gets the pre-roll first, as preRollPlaysUntilClosedThenTheVideo shows. A
        // movie found in history is instead expected to start straight at its lqUrl.
        movie.saveToHistory(activityResolver(), position);
        open(new Intent().putExtra("movie", movie));
        prepared(movie.lqUrl);
        return movie;
    }

    /** Opens a playlist of the videos, each saved in history at 0. */
    private void openPlaylist(Movie... movies) {
        ContentValues name = new ContentValues();
        name.put("pl_name", "Вечер");
        Uri playlist = activityResolver().insert(Videomore.PlaylistsColumns.CONTENT_URI, name);
        for (Movie m : movies) {
            m.saveToHistory(activityResolver(), 0);
            ContentValues values = new ContentValues();
            values.put("movie_id", m.id);
            activityResolver().insert(playlist, values);
        }
        // The activity receives the playlist as the numeric id at the end of the inserted URI,
        // which ContentUris.parseId reads.
        open(new Intent().putExtra("pl_id", (int) android.content.ContentUris.parseId(playlist))
                .putExtra("pl_name", "Вечер"));
    }

    private String shownTime() {
        return ((TextView) activity.findViewById(R.id.textTime)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void waitForHit(String part) throws Exception {
        TestSupport.waitFor(() -> server.hits.stream().anyMatch(h -> h.contains(part)));
    }

    @Test
    public void preRollPlaysUntilClosedThenTheVideo() throws Exception {
        open(new Intent().putExtra("movie", video(1, 0)));
        prepared("http://media.example/media/ad_pre.mp4");
        assertFalse(visible(R.id.closeAd));
        // One tick at 3.5 s into the pre-roll is expected to show the close button and to send the
        // start pixel whose query begins e=1&t=2.
        playTo(3500, 1);
        assertTrue(visible(R.id.closeAd));
        waitForHit("/pixel/pre/start?e=1&t=2");
        waitForHit("/pixel/pre/show");

        // Closing the ad is expected to hand the player the movie's own video/101_lq.mp4 and to
        // bring the bottom panel back.
        activity.closeAd(null);
        prepared("http://media.example/video/101_lq.mp4");
        assertTrue(player.isPlaying());
        assertTrue(visible(R.id.bottomPanel));
        assertFalse(visible(R.id.closeAd));
    }

    @Test
    public void pausedVideoKeepsItsPositionAndResumesAfterThePauseRoll() throws Exception {
        Movie movie = openFromHistory(20000);
        assertEquals(20000, player.getCurrentPosition());

        // The position is moved to 42 s so the tap is shown to store that value, not the 20 s the
        // movie was opened at.
        player.seekTo(42000);
        activity.onTap();
        assertFalse(player.isPlaying());
        assertTrue(visible(R.id.pause_icon));
        assertEquals(42000, movie.getPosition(activityResolver()));

        // The second tap resumes through a pause-roll. seekTo(0) then clears the shadow position,
        // so reading 42000 after the video is prepared again proves the activity sought back to
        // the stored value.
        activity.onTap();
        prepared("http://media.example/media/ad_pause.mp4");
        activity.onCompletion(null);
        waitForHit("/pixel/pause/end");
        player.seekTo(0);
        prepared("http://media.example/video/101_lq.mp4");
        assertEquals(42000, player.getCurrentPosition());
        assertTrue(player.isPlaying());
    }

    @Test
    public void completedVideoFetchesThePostRollAndStartsOver() throws Exception {
        Movie movie = openFromHistory(5000);
        // Completion is expected to reset the history position to 0 before the post-roll is
        // prepared. The post-roll's own completion then ends in the replay button.
        activity.onCompletion(null);
        assertEquals(0, movie.getPosition(activityResolver()));
        prepared("http://media.example/media/ad_post.mp4");
        activity.onCompletion(null);
        assertTrue(visible(R.id.replay));
    }

    @Test
    public void chosenQuotePlaysFromItsStartAndStopsAtItsEnd() throws Exception {
        openFromHistory(1000);
        ListView quotes = activity.findViewById(R.id.quotesListView);
        TestSupport.waitFor(() -> quotes.getAdapter().getCount() == 2);
        // Position 1 is the second of the two quotes. Playback is expected to jump to 95 s, and a
        // tick at 110 s is expected to stop it and show replay.
        quotes.performItemClick(null, 1, 1);
        assertEquals(95000, player.getCurrentPosition());
        assertTrue(player.isPlaying());
        playTo(110000, 1);
        assertFalse(player.isPlaying());
        assertTrue(visible(R.id.replay));
    }

    @Test
    public void playlistMovesToTheNextVideoOnCompletion() throws Exception {
        Movie first = video(1, 0);
        Movie second = video(1, 1);
        openPlaylist(first, second);
        assertEquals(2, ((ListView) activity.findViewById(R.id.tabPlListView)).getAdapter().getCount());
        prepared(first.lqUrl);
        activity.onCompletion(null);
        prepared(second.lqUrl);
        assertEquals(second.title, ((TextView) activity.findViewById(R.id.movieTitle)).getText().toString());
    }

    @Test
    public void playlistQuoteEndsWithItsVideoOrADrag() throws Exception {
        Movie first = video(1, 0);
        Movie second = video(1, 1);
        openPlaylist(first, second);
        prepared(first.lqUrl);
        ListView quotes = activity.findViewById(R.id.quotesListView);
        ListView playlist = activity.findViewById(R.id.tabPlListView);
        TestSupport.waitFor(() -> quotes.getAdapter().getCount() == 2);
        // Another video chosen while a quote plays is played whole.
        quotes.performItemClick(null, 1, 1);
        playlist.performItemClick(null, 1, 1);
        prepared(second.lqUrl);
        playTo(100000, 1);
        assertTrue(player.isPlaying());

        // A drag leaves the quote for the playlist, which moves on at the end.
        playlist.performItemClick(null, 0, 0);
        prepared(first.lqUrl);
        TestSupport.waitFor(() -> quotes.getAdapter().getCount() == 2);
        quotes.performItemClick(null, 1, 1);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = Shadows.shadowOf(seekBar).getOnSeekBarChangeListener();
        // The listener gets the calls a real drag would make: start, a change with fromUser true,
        // then stop. After that, completion of the first video is expected to load the second.
        drag.onStartTrackingTouch(seekBar);
        drag.onProgressChanged(seekBar, 50000, true);
        drag.onStopTrackingTouch(seekBar);
        activity.onCompletion(null);
        prepared(second.lqUrl);
    }

    @Test
    public void commentsArePagedAgainForTheNextPlaylistVideo() throws Exception {
        Movie first = video(1, 3);
        Movie second = video(1, 4);
        AuthorizedHttpClient client = AuthorizedHttpClient.newAuthorizedClient();
        // Even-numbered comments go to first and odd ones to second, so each video has 25.
        for (int i = 1; i <= 50; i++) {
            new InfoProvider().sendComment(RuntimeEnvironment.getApplication(), "Отзыв " + i,
                    (i % 2 == 0 ? first : second).id, "anna@example.com", "secret1", new ArrayList<Comment>(), client);
        }
        openPlaylist(first, second);
        ((TabHost) activity.findViewById(R.id.tabhosts)).setCurrentTab(1);
        ListView comments = activity.findViewById(R.id.commentsList);
        ListView playlist = activity.findViewById(R.id.tabPlListView);
        // Three pages arrive while the list is scrolled to its end, then again for a video
        // chosen later; a page still on its way for the video left behind is dropped.
        for (int round = 0; round < 2; round++) {
            if (round == 1) {
                // late holds the second video's page fetches and runs them to the end before the
                // first video is chosen again. Their results only reach the activity when waitFor
                // next idles the main looper, which is after the switch. These are the late pages
                // the comment above expects to be dropped.
                TestSupport.late(() -> playlist.performItemClick(null, 1, 1));
                playlist.performItemClick(null, 0, 0);
            }
            TestSupport.waitFor(() -> {
                comments.setSelection(comments.getCount() - 1);
                // Selecting the last row on each pass is what lets further pages load. 26 rows are
                // expected for the shown video's 25 comments.
                return comments.getCount() == 26;
            });
            assertEquals("Отзыв 50", ((Comment) comments.getItemAtPosition(0)).commentText);
        }
    }

    @Test
    public void noBannerGoesStraightToTheHighQualityVideo() throws Exception {
        // commit writes the preference before the activity reads it. Project 5's movie is expected
        // to have no pre-roll, so the first path is mqUrl.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("hq_video", true).commit();
        Movie movie = video(5, 0);
        open(new Intent().putExtra("movie", movie));
        prepared(movie.mqUrl);
        assertTrue(player.isPlaying());
    }

    @Test
    public void playbackErrorsResumeOrPlayTheLinkTheVideoRedirectsTo() throws Exception {
        openFromHistory(1000);
        // A broken stream is prepared again a second past the last shown position, and ticks on.
        playTo(20000, 1);
        // An error with extra -1004 is expected to be handled (true), and the stream prepared
        // again one second past the last shown position: after the tick at 20 s, it resumes at 21
        // s.
        assertTrue(activity.onError(null, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004));
        activity.onPrepared(null);
        assertEquals(21000, player.getCurrentPosition());
        playTo(25000, 1);
        assertEquals("0:00:25", shownTime());

        // With extra 0, the activity is expected to play where the video link redirects. ApiServer
        // answers /video/101_lq.mp4 with a redirect to /media/101_lq.mp4.
        assertTrue(activity.onError(null, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        prepared("http://media.example/media/101_lq.mp4");
        assertTrue(player.isPlaying());
    }

    @Test
    public void midRollPointFiresOnce() throws Exception {
        Movie movie = openFromHistory(27000);
        // Two seconds ahead of the 30.5 s point the ad is fetched, at the point it is shown.
        playTo(28000, 1);
        waitForHit("/ads/mid.xml");
        // The sleep gives the fetch started at the 28 s tick real time to come back before the
        // ticks at 30 s.
        Thread.sleep(300);
        playTo(30000, 2);
        prepared("http://media.example/media/ad_mid.mp4");
        activity.onCompletion(null);
        prepared(movie.lqUrl);
        assertEquals(30000, player.getCurrentPosition());
        long fetches = server.hits.stream().filter(h -> h.contains("/ads/mid.xml")).count();
        playTo(28000, 1);
        playTo(30000, 2);
        assertEquals(movie.lqUrl, shadow.getVideoPath());
        assertEquals(fetches, server.hits.stream().filter(h -> h.contains("/ads/mid.xml")).count());
    }

    @Test
    public void midRollPointWithNoAdFromALateFetchGoesOnPlaying() throws Exception {
        Movie movie = video(1, 0);
        movie.linkMidRoll = "http://media.example/ads/none.xml";
        openFromHistory(movie, 27000);
        // late holds the fetch started at 28 s, so the ticks at 30 s find no answer and playback
        // is expected to pause. The held fetch then ends with no ad, and the tick at 32 s finds
        // the movie playing again.
        TestSupport.late(() -> {
            playTo(28000, 1);
            playTo(30000, 2);
            assertFalse(player.isPlaying());
            return null;
        });
        playTo(32000, 1);
        assertTrue(player.isPlaying());
        assertEquals("0:00:32", shownTime());
    }

    @Test
    public void midRollAdThatDoesNotParseIsPassedOver() throws Exception {
        Movie movie = video(1, 0);
        movie.linkMidRoll = "http://media.example/ads/broken.xml";
        openFromHistory(movie, 27000);
        playTo(28000, 1);
        waitForHit("/ads/broken.xml");
        Thread.sleep(300);
        playTo(30000, 2);
        assertEquals(movie.lqUrl, shadow.getVideoPath());
        assertTrue(player.isPlaying());
    }

    @Test
    public void statisticsSendTheSessionIdFromTheServer() throws Exception {
        openFromHistory(120000);
        // The session id is expected to come from the sid element of the tracks XML and to be
        // stored in the activity's own preferences under sidKey. Here - is only the default that
        // shows it has not arrived yet.
        TestSupport.waitFor(() -> !"-".equals(activity.getPreferences(0).getString("sidKey", "-")));
        String sid = activity.getPreferences(0).getString("sidKey", "-");
        waitForHit("GET /stat?t=101&s=" + sid + "&m=2&r=android&ssid=");
        assertTrue(server.hits.contains("GET /video/tracks/101.xml"));
    }

    private static android.content.ContentResolver activityResolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
