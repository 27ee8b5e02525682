/*
 * Robolectric tests for data kept on the device: favourites, history, playlists, subscriptions,
 * sync and search preferences, batches from the server and queries by a list of ids. Everything is
 * read and written through the application's content resolver, and choose lets tests pick a
 * context-menu item for a row without a real long press.
 */
package com.elnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnelor.db.Videomore;
import com.elnelor.dialogs.ClearHistoryDialog;
import com.elnelor.sync.SyncDataManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {
    /**
     * The application's resolver, taken in setUp and used for direct reads and writes.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * A movie carrying only an id and a title, enough to save and to look up.
     */
    private static Movie movie(int id) {
        Movie m = new Movie();
        m.id = id;
        m.title = "Видео " + id;
        return m;
    }

    /** Picks a context-menu item for the given row, as a long press and a tap on the item do. */
    static void choose(Activity activity, ListView list, int itemId, int position) {
        // The view passed in is the list's first child, so the list must have laid out at least
        // one row before this is called.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                list.getChildAt(0), position, 0);
        // The anonymous item returns that info, as an item from a real long press would.
        activity.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    @Test
    public void favoritesFromTheVideoListAreListedAndRemoved() throws Exception {
        new InfoProvider().fetchProjects(RuntimeEnvironment.getApplication(), 1);
        MoviesActivity movies = Robolectric.buildActivity(MoviesActivity.class,
                new Intent().putExtra("category_id", 1).putExtra("project_id", 2)).setup().get();
        ListView list = movies.findViewById(R.id.listView);
        TestSupport.waitFor(() -> list.getChildCount() >= 3);
        // Rows 0 and 1 go to the favourites; sharing row 0 gives a link ending in its track id,
        // 106.
        choose(movies, list, R.id.add_to_favorite, 0);
        choose(movies, list, R.id.add_to_favorite, 1);
        choose(movies, list, R.id.share, 0);
        Intent share = Shadows.shadowOf(movies).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/video/tracks/106"));

        MoviesCursorActivity favorites = Robolectric.buildActivity(MoviesCursorActivity.class,
                new Intent().putExtra("mode", (byte) 1)).setup().get();
        ListView favoriteList = favorites.findViewById(R.id.listView);
        // Waits for laid-out children as well as the count, because choose needs a child view.
        TestSupport.waitFor(() -> favoriteList.getCount() == 2 && favoriteList.getChildCount() == 2);
        choose(favorites, favoriteList, R.id.remove_from_favorite, 0);
        TestSupport.waitFor(() -> favoriteList.getCount() == 1);
        // Removing row 0 leaves the other favourite.
        assertEquals("Танцы на льду, выпуск 1", ((Movie) favoriteList.getItemAtPosition(0)).title);
    }

    @Test
    public void historyKeepsOneRowAVideoAndIsCleared() throws Exception {
        Movie m = movie(5);
        m.saveToHistory(resolver, 1000);
        // A second save of the same movie replaces its row: the position becomes 65000, and with
        // movie 6 the history has two rows, not three.
        m.saveToHistory(resolver, 65000);
        movie(6).saveToHistory(resolver, 0);
        assertEquals(65000, m.getPosition(resolver));
        Cursor history = resolver.query(Videomore.MovieColumns.CONTENT_RECENT_URI, null, null, null, null);
        assertEquals(2, history.getCount());
        history.close();

        MoviesCursorActivity list = Robolectric.buildActivity(MoviesCursorActivity.class,
                new Intent().putExtra("mode", (byte) 2)).setup().get();
        ListView view = list.findViewById(R.id.listView);
        TestSupport.waitFor(() -> view.getCount() == 2);

        PreferencesActivity prefs = Robolectric.setupActivity(PreferencesActivity.class);
        ClearHistoryDialog clear = (ClearHistoryDialog) prefs.getPreferenceManager().findPreference("clear_history");
        // Confirming clears the history, so the saved position reads 0 and the preference is
        // disabled.
        clear.onClick(null, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, m.getPosition(resolver));
        assertFalse(clear.isEnabled());
    }

    @Test
    public void playlistIsMadeFilledCountedWatchedAndDeleted() throws Exception {
        PlaylistsActivity playlists = Robolectric.setupActivity(PlaylistsActivity.class);
        playlists.createPlaylist(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pl_name_text_dlg)).setText("  ");
        dialog.findViewById(R.id.send_pl_info_btn_dlg).performClick();
        assertEquals("Вы ничего не ввели!", ShadowToast.getTextOfLatestToast());
        // The dialog reference from before is used again, so the same dialog must be shown.
        playlists.createPlaylist(null);
        ((EditText) dialog.findViewById(R.id.pl_name_text_dlg)).setText("Вечер");
        dialog.findViewById(R.id.send_pl_info_btn_dlg).performClick();

        Cursor c = resolver.query(Videomore.PlaylistsColumns.CONTENT_URI, null, null, null, null);
        assertTrue(c.moveToFirst());
        int plId = c.getInt(c.getColumnIndex("_id"));
        c.close();
        // Videos join a playlist from MovieActivity, where each opened video is in the history.
        for (int id : new int[] {9, 4}) {
            movie(id).saveToHistory(resolver, 0);
            ContentValues values = new ContentValues();
            values.put("movie_id", id);
            // Adds a video by posting its id to the URI of that playlist.
            resolver.insert(Uri.withAppendedPath(Videomore.PlaylistsColumns.CONTENT_URI, "" + plId), values);
        }

        playlists = Robolectric.setupActivity(PlaylistsActivity.class);
        ListView list = playlists.findViewById(R.id.playlistsList);
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        // Two added videos give the count "Видео: 2".
        assertEquals("Видео: 2", ((TextView) list.getChildAt(0).findViewById(R.id.movie_count_text)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent watch = Shadows.shadowOf(playlists).getNextStartedActivity();
        assertEquals(MovieActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals(plId, watch.getIntExtra("pl_id", -1));

        // The long click comes first so that the context menu belongs to this row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        choose(playlists, list, R.id.delete_pl, 0);
        assertEquals(0, list.getAdapter().getCount());
        // The deleted playlist leaves no rows under its URI.
        assertEquals(0, resolver.query(Uri.withAppendedPath(Videomore.PlaylistsColumns.CONTENT_URI, "" + plId),
                null, null, null, null).getCount());
    }

    @Test
    public void subscriptionsAreSavedAndRemoved() {
        Project p = new Project(3, 1, "Шоу", "Шоу", "", "", 30);
        p.saveToSubscriptions(resolver);
        // Saving twice and deleting once must leave the project unsubscribed, so a repeated save
        // adds no second row.
        p.saveToSubscriptions(resolver);
        assertTrue(p.isSubscribed(resolver));
        p.deleteFromSubscriptions(resolver);
        assertFalse(p.isSubscribed(resolver));
    }

    @Test
    public void signedInPreferencesScheduleSyncAndClearSearches() {
        android.accounts.Account account = TestSupport.signIn("anna@example.com", "secret1");
        new android.provider.SearchRecentSuggestions(RuntimeEnvironment.getApplication(),
                SuggestionProvider.AUTHORITY, SuggestionProvider.MODE).saveRecentQuery("шоу", null);
        PreferencesActivity prefs = Robolectric.setupActivity(PreferencesActivity.class);
        android.preference.ListPreference frequency = (android.preference.ListPreference)
                prefs.getPreferenceManager().findPreference("sync_contacts_frequency");
        // Choosing 3600 sets the summary and a periodic sync for the account every 3600 seconds
        // under com.elnelor.
        frequency.getOnPreferenceChangeListener().onPreferenceChange(frequency, "3600");
        assertEquals("Раз в час", frequency.getSummary().toString());
        assertEquals(3600, android.content.ContentResolver.getPeriodicSyncs(account, "com.elnelor").get(0).period);

        ((com.elnelor.dialogs.ClearSearchHistoryDialog) prefs.getPreferenceManager()
                .findPreference("clear_search_history")).onClick(null, AlertDialog.BUTTON_POSITIVE);
        // Confirming removes every stored search suggestion.
        assertEquals(0, resolver.query(Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/suggestions"),
                null, null, null, null).getCount());
    }

    @Test
    public void serverFavoritesAndHistoryArriveInBatches() {
        // All three server favourites are stored in one call.
        SyncDataManager.syncFavorites(RuntimeEnvironment.getApplication(), Arrays.asList(movie(1), movie(2), movie(3)));
        Cursor c = resolver.query(Videomore.MovieColumns.CONTENT_FAVORITES_URI, null, null, null, null);
        assertEquals(3, c.getCount());
        SyncDataManager.syncHistory(RuntimeEnvironment.getApplication(),
                Arrays.asList(new User.View(movie(2), 90, 0L)));
        // The view position 90 is stored as 90000, so seconds are multiplied by 1000.
        assertEquals(90000, movie(2).getPosition(resolver));
    }

    @Test
    public void videosAreReadByAListOfIds() {
        for (int id : new int[] {4, 9, 12}) movie(id).saveToHistory(resolver, 0);
        // The selection "(4, 9)" is read as a list of ids and the rows are sorted by _id, so movie
        // 12 is left out.
        Cursor c = resolver.query(Videomore.MovieColumns.CONTENT_URI, null, "(4, 9)", null, "_id");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(4, Movie.valueOf(c).id);
        c.moveToNext();
        assertEquals(9, Movie.valueOf(c).id);
    }
}
