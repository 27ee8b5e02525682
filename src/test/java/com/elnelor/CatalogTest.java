/*
 * Robolectric tests for the catalogue: a category's projects, paged videos of a project, search
 * with recent suggestions, quotes and comments, the signature check and the ServiceUtils helpers.
 * setUp clears the stored project lists for categories 0 to 3, so each test fetches afresh from
 * the server recorded in server.hits.
 */
package com.elnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.elnelor.utils.ServiceUtils;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    private com.elnelor.stubs.ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // The catalogue is kept for the whole process; each test starts with none fetched.
        for (int category = 0; category < 4; category++) Storage.getInstance().getProjects(category).clear();
    }

    @Test
    public void categoryListsItsProjectsWithEpisodeCounts() throws Exception {
        ProjectsActivity activity = Robolectric.buildActivity(ProjectsActivity.class,
                new Intent().putExtra("category_id", 1)).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // The adapter holds the three projects of category 1.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
        Project shows = (Project) list.getItemAtPosition(1);
        assertEquals("Большое шоу", shows.title);
        // The episode count from the server is also the number shown in the row text checked
        // below.
        assertEquals(30, shows.episodes);
        TextView episodes = list.getAdapter().getView(1, null, list).findViewById(R.id.episodes);
        assertEquals("Количество серий: 30", episodes.getText().toString());
        // Opening the list shows a toast with the menu hint.
        assertEquals("Используйте кнопку \"меню\" для быстрой навигации по разделам",
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Row 1 is the project with id 3, so clicking it starts the next screen with project_id 3.
        list.performItemClick(null, 1, 0);
        Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(3, next.getIntExtra("project_id", -1));
    }

    @Test
    public void projectVideosArePagedWhileScrolling() throws Exception {
        InfoProvider info = new InfoProvider();
        // setUp cleared the stored catalogue, so category 1 is fetched first; getProject below
        // reads project 3 back from it.
        info.fetchProjects(RuntimeEnvironment.getApplication(), 1);
        MoviesActivity activity = Robolectric.buildActivity(MoviesActivity.class,
                new Intent().putExtra("category_id", 1).putExtra("project_id", 3)).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // Pages of 12 arrive while the list is scrolled to its end, until the footer goes.
        TestSupport.waitFor(() -> {
            // Each poll jumps to the last row, which is what asks for the next page.
            list.setSelection(list.getCount() - 1);
            return list.getFooterViewsCount() == 0;
        });
        // 30 videos come as 12 + 12 + 6 over three pages.
        assertEquals(30, list.getCount());
        for (int page = 1; page <= 3; page++) {
            String asked = "&page=" + page + "&per_page=12&project_id=3";
            // Each page must be asked for exactly once, however many times the end of the list is
            // reached.
            assertEquals(1, server.hits.stream().filter(h -> h.contains(asked)).count());
        }

        TestSupport.signIn("anna@example.com", "secret1");
        // The favourite button subscribes to the project, and the list stays as it was, with no
        // footer and the same first video.
        activity.findViewById(R.id.btn_favorite).performClick();
        assertTrue(info.getProject(1, 3).isSubscribed(activity.getContentResolver()));
        assertEquals(0, list.getFooterViewsCount());
        assertEquals("Большое шоу, выпуск 1", ((Movie) list.getItemAtPosition(0)).title);
    }

    @Test
    public void searchListsMatchesOrSaysNone() throws Exception {
        SearchableActivity found = search("рассвет");
        ListView list = found.findViewById(R.id.listView);
        // Three adapter entries hold the two matches at positions 1 and 2; position 0 is not a
        // match.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Рассвет над рекой", ((Movie) list.getItemAtPosition(1)).title);
        assertEquals("Рассвет в горах", ((Movie) list.getItemAtPosition(2)).title);

        SearchableActivity none = search("zzqx");
        ListView empty = none.findViewById(R.id.listView);
        // With no match, one footer remains and the view at position 1 is a text row saying
        // nothing was found.
        TestSupport.waitFor(() -> empty.getFooterViewsCount() == 1
                && empty.getAdapter().getView(1, null, empty) instanceof TextView);
        assertEquals("Видео не найдены",
                ((TextView) empty.getAdapter().getView(1, null, empty)).getText().toString());

        // Each query is kept as a recent suggestion for the search box.
        Cursor suggestions = found.getContentResolver().query(
                Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/suggestions"),
                null, null, null, null);
        // The two queries give two stored suggestions.
        assertEquals(2, suggestions.getCount());
    }

    /**
     * Starts SearchableActivity the way the search box does, with ACTION_SEARCH and the query
     * extra.
     */
    private static SearchableActivity search(String query) {
        return Robolectric.buildActivity(SearchableActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)).setup().get();
    }

    @Test
    public void videoQuotesAndCommentsAreFetched() {
        InfoProvider info = new InfoProvider();
        ArrayList<VideoQuote> quotes = info.fetchQuotes(RuntimeEnvironment.getApplication(), 101);
        assertEquals(2, quotes.size());
        assertEquals(95000, quotes.get(1).getQuoteStartTime());

        ArrayList<Comment> first = info.fetchComments(RuntimeEnvironment.getApplication(), 1, 10, 101);
        ArrayList<Comment> second = info.fetchComments(RuntimeEnvironment.getApplication(), 2, 10, 101);
        // Pages of 10 over 12 comments give 10 and then 2; the first comment is number 12, so the
        // newest come first.
        assertEquals(10, first.size());
        assertEquals("Отзыв номер 12 о выпуске", first.get(0).commentText);
        assertEquals(2, second.size());
        // A relative picture path from the server is returned prefixed with Constants.BASE_URL.
        assertEquals(Constants.BASE_URL + "/img/u2.png", second.get(1).userPicUrl);
    }

    @Test
    public void wrongSignatureGivesAnEmptyList() {
        String link = com.elnelor.api.LinkManager.generateProjectsLink(RuntimeEnvironment.getApplication(), 1);
        // Replacing the sig value with 0 makes the server refuse the link, and parseProjects then
        // gives an empty list instead of failing.
        assertTrue(JSONParser.parseProjects(link.replaceAll("sig=\\w+", "sig=0")).isEmpty());
    }

    @Test
    public void serverTextIsPurifiedAndSigned() {
        assertEquals("Tom & Jerry", ServiceUtils.purify("<b>Tom &amp; Jerry</b> "));
        // The well-known MD5 test value for "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ServiceUtils.md5("abc"));
    }
}
