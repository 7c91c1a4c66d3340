/*
 * Checks SearchActivity against a stub server. It covers the progress dialog while the categories
 * load, filtering by typed text, and the tap that opens SearchImageActivity with the row's name as
 * search key. It also covers text typed before loading and the alert when the server is down. The
 * rows are SearchAdapter's TextViews, which row reads.
 */
package com.fendaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.fendaren.activity.SearchActivity;
import com.fendaren.activity.SearchImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends ServerTest {

    private String row(RecyclerView list, int position) {
        return ((TextView) list.getLayoutManager().findViewByPosition(position)).getText().toString();
    }

    @Test
    public void listsTheSuggestionsWhileAProgressDialogShows() throws Exception {
        // Only create() runs first, so the progress dialog is caught as soon as it shows; the rest
        // of the lifecycle follows below.
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, new Intent()).create();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        SearchActivity search = controller.start().resume().visible().get();

        RecyclerView list = search.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3);
        assertEquals("Birds", row(list, 2));
        // The dialog is gone once the list has loaded.
        assertFalse(progress.isShowing());
    }

    @Test
    public void typingFiltersTheRowsAndATapOpensTheTappedOne() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        RecyclerView list = search.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3);

        ((SearchView) search.findViewById(R.id.searchView)).setQuery("OG", false);
        // Filtering publishes on the main thread after a worker pass, so the test waits for both
        // the item count and the laid-out rows.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("Dogs", row(list, 0));

        tap(list, 0);
        Intent results = shadowOf(search).getNextStartedActivity();
        assertEquals(SearchImageActivity.class.getName(), results.getComponent().getClassName());
        // The search key is the tapped row's name, not the typed text.
        assertEquals("Dogs", results.getStringExtra("searchKey"));
    }

    @Test
    public void textTypedBeforeTheListHasLoadedChangesNothing() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("Dogs", false);
        RecyclerView list = search.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3);
    }

    @Test
    public void aServerThatCannotBeReachedEndsInAnAlertWithItsReason() throws Exception {
        // Stopped before the activity is created, so its request fails.
        server.stop(0);
        Robolectric.buildActivity(SearchActivity.class, new Intent()).create();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits both for the alert and for the progress dialog to go away.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !progress.isShowing());
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The alert's text is the reason GETAPIRequest passes on, and it must not be empty.
        assertFalse(message.isEmpty());
    }
}
