/*
 * The home screen. On creation it sets the layout, marks the category as HOME_CATEGORY, records an
 * analytics page view and an app start, and may open the rating dialog through
 * showDialog/onCreateDialog. Each of four View-taking click handlers logs its own page view and
 * opens ProjectsActivity with a fixed category_id from 0 to 3.
 */
package com.elnelor;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.elnelor.ad.RateMe;
import com.elnelor.utils.AppStat;

/**
 * <code>MainActivity</code> class. Устанавливает кнопки,
 * которые позволяют перейти к списку проектов, в зависимости
 * от выбора пользователя
 */
public class MainActivity extends VideomoreActivity {
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private static final int RATING_DIALOG = 65;

    /**
     * Created in onCreate before showDialog can run, so onCreateDialog can use it.
     */
    private RateMe rating;

    /**
     * При создании устанавливает разметку для кнопок
     *
     * @param savedInstanceState сохраненное состояние
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // Sets the inherited mCategoryId for the home screen.
        mCategoryId = HOME_CATEGORY;

        // track the page views
        GoogleAnalyticsTracker tracker = ((VideomoreApp) getApplication()).getAnalyticsTracker();
        tracker.trackPageView(Constants.GA_PAGE_VIEW);
        // dispatch sends the queued page view right away.
        tracker.dispatch();

        // The start count is updated before RateMe is created and asked whether the dialog may be
        // shown.
        AppStat.updateAppStartCount(this);
        rating = new RateMe(this);
        // The dialog appears only if the user has not opted out and RateMe allows it on this
        // start.
        if (!rating.doesNeverShow() && rating.canShowDialog())
            showDialog(RATING_DIALOG);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than RATING_DIALOG leaves this null.
        Dialog dialog = null;
        switch (id) {
            case RATING_DIALOG:
                dialog = rating.getDialog();
                break;
        }
        return dialog;
    }

    /**
     * При повороте переустанавливает разметку
     *
     * @param newConfig новая установка конфигурации
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sets the layout again so that it is inflated for the new configuration.
        setContentView(R.layout.main_activity);
    }

    /**
     * Создает новый экземпляр <code>ProjectsActivity</code>
     * и полумает из него список проектов, которые относятся к выбраной
     * пользователем категории
     *
     * @param v нажатый элемент
     */
    public void onPopularClick(View v) {
        GoogleAnalyticsTracker tracker = ((VideomoreApp) getApplication()).getAnalyticsTracker();
        // Each button records its own page path before opening the list.
        tracker.trackPageView("/android/popular");
        tracker.dispatch();

        // category_id 0; the other handlers pass 1 for shows, 2 for serials and 3 for programmes.
        startActivity(new Intent(this, ProjectsActivity.class).putExtra("category_id", 0));
    }

    /**
     * Создает новый экземпляр <code>ProjectsActivity</code>
     * и полумает из него список проектов, которые относятся к выбраной
     * пользователем категории
     *
     * @param v нажатый элемент
     */
    public void onShowsClick(View v) {
        GoogleAnalyticsTracker tracker = ((VideomoreApp) getApplication()).getAnalyticsTracker();
        tracker.trackPageView("/android/shows");
        tracker.dispatch();

        // Opens the project list for category_id 1.
        startActivity(new Intent(this, ProjectsActivity.class).putExtra("category_id", 1));
    }

    /**
     * Создает новый экземпляр <code>ProjectsActivity</code>
     * и полумает из него список проектов, которые относятся к выбраной
     * пользователем категории
     *
     * @param v нажатый элемент
     */
    public void onSerialsClick(View v) {
        GoogleAnalyticsTracker tracker = ((VideomoreApp) getApplication()).getAnalyticsTracker();
        tracker.trackPageView("/android/serials");
        tracker.dispatch();

        // Opens the project list for category_id 2.
        startActivity(new Intent(this, ProjectsActivity.class).putExtra("category_id", 2));
    }

    /**
     * Создает новый экземпляр <code>ProjectsActivity</code>
     * и полумает из него список проектов, которые относятся к выбраной
     * пользователем категории
     *
     * @param v нажатый элемент
     */
    public void onProgrammesClick(View v) {
        GoogleAnalyticsTracker tracker = ((VideomoreApp) getApplication()).getAnalyticsTracker();
        tracker.trackPageView("/android/programmes");
        tracker.dispatch();

        // Opens the project list for category_id 3.
        startActivity(new Intent(this, ProjectsActivity.class).putExtra("category_id", 3));
    }
}
