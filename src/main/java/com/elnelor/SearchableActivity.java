/*
 * Shows search results for the query carried by the launching intent as a paged, endlessly
 * scrolling movie list. onCreate saves the query to recent suggestions, adds a header, a footer
 * and an empty adapter, then starts the first page fetch; onScroll starts each later fetch. The
 * fetcher and the scroll listener share currentPage, loading and hasMoreItems. Each fetch ends by
 * rebuilding the adapter from the shared movies list.
 */
package com.elnelor;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.elnelor.api.LinkManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class SearchableActivity extends MoviesListActivity
        implements AbsListView.OnScrollListener {

    /**
     * Each instance runs once. onPreExecute and onPostExecute set and clear the loading flag
     * around the background parse, so onScroll cannot start overlapping fetches.
     */
    private class SearchResultsFetcher extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // Runs off the UI thread and fills the shared movies list from the given URL;
            // params[0] is null when prepareSearchUrl could not encode the link.
            JSONParser.parseMovies(params[0], movies);
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            MovieArrayAdapter mAdapter = (MovieArrayAdapter) getListAdapter();
            // Notifications stay off so that clearing and re-adding every movie causes only the
            // single refresh below.
            mAdapter.setNotifyOnChange(false);
            mAdapter.clear();
            for (final Movie m : movies) {
                mAdapter.add(m);
            }
            mAdapter.notifyDataSetChanged();
            final int movies_count = mAdapter.getCount();
            // Incremented after each fetch, so after n fetches currentPage is n and the next
            // request asks for page n+1.
            currentPage++;
            // An empty adapter means the query found nothing, so the loading footer becomes a
            // message. Otherwise, with 12 per page, a first fetch giving 12 movies yields 12 -
            // 1*12 = 0 and paging goes on, one giving 7 yields -5 and stops, and 120 movies at
            // page 10 hit the cap.
            if (movies_count == 0) {
                TextView noResultsFooter = new TextView(SearchableActivity.this);
                noResultsFooter.setPadding(0, 12, 0, 12);
                noResultsFooter.setTextColor(Color.WHITE);
                noResultsFooter.setText("Видео не найдены");
                noResultsFooter.setTextSize(14);
                noResultsFooter.setGravity(Gravity.CENTER);
                replaceFooterView(noResultsFooter);
                hasMoreItems = false;
            } else if (movies.size() - (currentPage * itemsPerPage) != 0 || movies_count == maxSearchResultsCount) {
                // A short page or the result cap means there is nothing more to load
                hasMoreItems = false;
                removeFooterView();
            }
            // Cleared last, so onScroll can request the next page only once the adapter holds the
            // new rows.
            loading = false;
        }

        @Override
        protected void onPreExecute() {
            loading = true;
        }
    }

    /**
     * Page size sent with every request and used to tell a full page from a short one.
     */
    private static final int itemsPerPage = 12;


    /**
     * Result cap: once the adapter holds exactly this many movies, no further page is requested.
     */
    private static final int maxSearchResultsCount = 120;

    /**
     * onScroll fetches when the last visible row is within this many rows of the list end.
     */
    private static final int visibleThreshold = 6;
    public static final String TAG = "SearchableActivity";
    private Context context;
    private int currentPage = 0;
    /**
     * Starts true so that no scroll callback can start a fetch before the first one has run.
     */
    private boolean loading = true;
    private ArrayList<Movie> movies;
    private String mQuery;

    private boolean hasMoreItems = true;

    /**
     * Builds the request URL for one page. If LinkManager throws an encoding error, it logs the
     * error and returns null.
     */
    private final String prepareSearchUrl(final String query, final int page, final int per_page) {
        String url = null;

        try {
            url = LinkManager.generateSearchLink(this, query, page, per_page);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Encode URL error");
        }
        return url;

    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        movies = new ArrayList<Movie>(0);
        context = this;

        mQuery = getIntent().getStringExtra(SearchManager.QUERY);
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                SuggestionProvider.AUTHORITY, SuggestionProvider.MODE);
        // Saves the query so SuggestionProvider can offer it among recent searches.
        suggestions.saveRecentQuery(mQuery, null);

        // Loading footer; the fetcher replaces or removes it once paging ends.
        View mFooter = getLayoutInflater().inflate(R.layout.movie_list_footer, null);
        addFooterView(mFooter);

        TextView header = (TextView) getLayoutInflater().inflate(R.layout.search_results_header, null);
        header.setText("Результаты по запросу \"" + mQuery + "\"");
        addHeaderView(header);

        // Starts empty; rows arrive only through SearchResultsFetcher.onPostExecute.
        MovieArrayAdapter mAdapter = new MovieArrayAdapter(this, 0, new ArrayList<Movie>());
        setListAdapter(mAdapter);

        setOnScrollListener(this);

        // Requests page 1, since currentPage is still 0.
        new SearchResultsFetcher().execute(prepareSearchUrl(mQuery, currentPage + 1, itemsPerPage));
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Example: with 24 rows in total, first visible 10 and 8 visible, 10+8+6 = 24 ≥ 24, so the
        // next page is fetched if more remain.
        if (!loading
                && (firstVisibleItem + visibleItemCount + visibleThreshold) >= totalItemCount) {
                if (hasMoreItems)
                    new SearchResultsFetcher().execute(prepareSearchUrl(mQuery, currentPage + 1, itemsPerPage));


        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
