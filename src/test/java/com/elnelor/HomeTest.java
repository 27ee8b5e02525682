/*
 * Robolectric tests of the home screen: a category button, the comment tab's layout, the rate-me
 * dialog and the options menu as it follows the account and the stored favourites. Menus are built
 * through prepare, which calls the activity's create and prepare hooks on a new RoboMenu as the
 * framework would.
 */
package com.elnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.elnelor.stubs.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void categoryButtonOpensItsProjects() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.home_btn_shows).performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectsActivity.class.getName(), next.getComponent().getClassName());
        // The shows button opens the projects of category 1.
        assertEquals(1, next.getIntExtra("category_id", -1));
    }

    @Test
    public void commentTabShowsItsLayout() {
        assertTrue(Robolectric.setupActivity(CommentTabActivity.class).findViewById(R.id.commentsList) != null);
    }

    @Test
    public void rateMeShowsOnFifthStartUntilNever() {
        MainActivity activity = null;
        // The start count persists between activities in one test, so the first four starts show
        // no dialog and the fifth one does.
        for (int start = 1; start < 5; start++) {
            activity = Robolectric.setupActivity(MainActivity.class);
            assertNull(ShadowDialog.getLatestDialog());
        }
        activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button is the choice never to show the dialog again.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs work posted by the click before the stored choice is read.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(new com.elnelor.ad.RateMe(activity).doesNeverShow());
    }

    @Test
    public void menuFollowsAccountAndStoredFavorites() {
        // With the provider installed and empty, the friends item below is visible but disabled.
        Robolectric.setupContentProvider(ContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Menu menu = prepare(activity);
        assertTrue(menu.findItem(R.id.login).isVisible());
        assertFalse(menu.findItem(R.id.menu_my_wave).isVisible());
        // Signed out and with nothing stored, favourites is disabled, and home is disabled on the
        // home screen itself.
        assertFalse(menu.findItem(R.id.favorites).isEnabled());
        assertFalse(menu.findItem(R.id.home).isEnabled());

        TestSupport.signIn("anna@example.com", "secret1");
        Movie movie = new Movie();
        movie.id = 7;
        // One stored favourite enables the favourites item, while the empty history stays
        // disabled.
        movie.saveToFavorites(activity.getContentResolver());
        menu = prepare(activity);
        assertFalse(menu.findItem(R.id.login).isVisible());
        assertTrue(menu.findItem(R.id.menu_my_wave).isVisible());
        assertTrue(menu.findItem(R.id.menu_friends).isVisible());
        assertFalse(menu.findItem(R.id.menu_friends).isEnabled());
        assertTrue(menu.findItem(R.id.favorites).isEnabled());
        assertFalse(menu.findItem(R.id.history).isEnabled());

        MenuItem favorites = menu.findItem(R.id.favorites);
        activity.onOptionsItemSelected(favorites);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MoviesCursorActivity.class.getName(), next.getComponent().getClassName());
        // Mode 1 opens the favourites list; LocalDataTest uses mode 2 for the history.
        assertEquals(1, next.getByteExtra("mode", (byte) 0));
    }

    /**
     * A new menu each call, so no state is left from an earlier preparation.
     */
    private static Menu prepare(MainActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }
}
