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
import android.widget.TextView;

import com.elnelor.db.Videomore;
import com.elnelor.stubs.ApiServer;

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

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(MovieActivity.class, intent).setup().get();
        player = activity.findViewById(R.id.canvas);
        shadow = Shadows.shadowOf(player);
        activity.surfaceCreated(null);
    }

    /** Waits until the player is given the path, then reports it prepared as the host would. */
    private void prepared(String path) throws Exception {
        TestSupport.waitFor(() -> path.equals(shadow.getVideoPath()));
        activity.onPrepared(null);
    }

    /** Lets the activity's one-second ticks run at the given playback position. */
    private void playTo(int position, int seconds) {
        player.seekTo(position);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Opens the first video of project 1, saved in history at the position, until it plays. */
    private Movie openFromHistory(int position) throws Exception {
        Movie movie = video(1, 0);
        movie.saveToHistory(activityResolver(), position);
        open(new Intent().putExtra("movie", movie));
        prepared(movie.lqUrl);
        return movie;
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
        playTo(3500, 1);
        assertTrue(visible(R.id.closeAd));
        waitForHit("/pixel/pre/start?e=1&t=2");
        waitForHit("/pixel/pre/show");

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

        player.seekTo(42000);
        activity.onTap();
        assertFalse(player.isPlaying());
        assertTrue(visible(R.id.pause_icon));
        assertEquals(42000, movie.getPosition(activityResolver()));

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
        Uri playlists = Videomore.PlaylistsColumns.CONTENT_URI;
        ContentValues name = new ContentValues();
        name.put("pl_name", "Вечер");
        Uri playlist = activityResolver().insert(playlists, name);
        for (Movie m : new Movie[] {first, second}) {
            m.saveToHistory(activityResolver(), 0);
            ContentValues values = new ContentValues();
            values.put("movie_id", m.id);
            activityResolver().insert(playlist, values);
        }
        open(new Intent().putExtra("pl_id", (int) android.content.ContentUris.parseId(playlist))
                .putExtra("pl_name", "Вечер"));
        assertEquals(2, ((ListView) activity.findViewById(R.id.tabPlListView)).getAdapter().getCount());
        prepared(first.lqUrl);
        activity.onCompletion(null);
        prepared(second.lqUrl);
        assertEquals(second.title, ((TextView) activity.findViewById(R.id.movieTitle)).getText().toString());
    }

    @Test
    public void noBannerGoesStraightToTheHighQualityVideo() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("hq_video", true).commit();
        Movie movie = video(5, 0);
        open(new Intent().putExtra("movie", movie));
        prepared(movie.mqUrl);
        assertTrue(player.isPlaying());
    }

    @Test
    public void playbackErrorPlaysTheLinkTheVideoRedirectsTo() throws Exception {
        openFromHistory(1000);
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
    public void statisticsSendTheSessionIdFromTheServer() throws Exception {
        openFromHistory(120000);
        TestSupport.waitFor(() -> !"-".equals(activity.getPreferences(0).getString("sidKey", "-")));
        String sid = activity.getPreferences(0).getString("sidKey", "-");
        waitForHit("GET /stat?t=101&s=" + sid + "&m=2&r=android&ssid=");
        assertTrue(server.hits.contains("GET /video/tracks/101.xml"));
    }

    private static android.content.ContentResolver activityResolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
