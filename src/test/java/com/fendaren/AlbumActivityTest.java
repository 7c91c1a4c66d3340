/*
 * Robolectric tests of the image grids of AlbumActivity and SearchImageActivity against a stub
 * server. They cover paging on a drag, recovery after a failed or empty page, the slideshow opened
 * by a tap, and search results. waitFor polls a condition while the grids' network answers come
 * in, and drag is the gesture that asks for the next page.
 */
package com.fendaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fendaren.activity.AlbumActivity;
import com.fendaren.activity.SearchImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest extends ServerTest {

    /** Taps the cell at the position and answers the slideshow's view. */
    private View openSlideshow(AppCompatActivity activity, RecyclerView grid, int position) {
        tap(grid, position);
        // Running the main looper lets the fragment transaction that shows the slideshow commit,
        // so findFragmentByTag finds it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment slideshow = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("slideshow");
        return slideshow.getView();
    }

    /** Scrolls back a little, then a finger drags the grid up. */
    private static void drag(RecyclerView grid) {
        grid.scrollBy(0, -100);
        long now = SystemClock.uptimeMillis();
        // The finger goes down at y 400, moves up in 20 steps of 20 px from 380 to 0, 10 ms apart,
        // then lifts at 0.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 400, 0));
        for (int y = 380; y >= 0; y -= 20) {
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now += 10, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 50, 0, 0));
    }

    /** A drag while the server is down ends in an alert; the next drag fetches that page. */
    private void aFailedPageIsFetchedOnTheNextDrag(RecyclerView grid) throws Exception {
        // Waits for the first page, so the drag below asks for a later page rather than racing the
        // first load.
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        // Clears earlier alerts, so the wait below can only see one caused by this drag.
        ShadowAlertDialog.reset();
        server.stop(0);
        drag(grid);
        // With the server stopped, the page request fails and the grid shows an alert.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        startServer();
        drag(grid);
        waitFor(() -> grid.getAdapter().getItemCount() == 40);
    }

    private static String title(View slideshow) {
        return ((TextView) slideshow.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void showsTheNewestThirtyPagesOnADragOpensTheSlideshowOnATapAndFinishesOnBack() throws Exception {
        Intent intent = new Intent().putExtra("catid", "1").putExtra("catname", "Cats");
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        RecyclerView grid = album.findViewById(R.id.recycler_view);
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        // The first load shows 30 items; after one drag there are 40.
        assertEquals(30, grid.getAdapter().getItemCount());

        drag(grid);
        waitFor(() -> grid.getAdapter().getItemCount() == 40);

        grid.scrollToPosition(0);
        waitFor(() -> grid.getLayoutManager().findViewByPosition(0) != null);
        View slideshow = openSlideshow(album, grid, 0);
        // The grid is newest first: position 0 is "Cats 40" and the next is "Cats 39".
        assertEquals("Cats 40", title(slideshow));
        ((ViewPager) slideshow.findViewById(R.id.viewpager)).setCurrentItem(1);
        assertEquals("Cats 39", title(slideshow));

        // Back in the album finishes the activity.
        album.onBackPressed();
        assertTrue(album.isFinishing());
    }

    @Test
    public void aPageThatFailsOrComesBackEmptyIsAskedForAgain() throws Exception {
        // The same failure and recovery is checked first for a search grid, then for a category
        // album.
        aFailedPageIsFetchedOnTheNextDrag(Robolectric.buildActivity(SearchImageActivity.class, new Intent().putExtra("searchKey", "cats")).setup().get().findViewById(R.id.recycler_view));
        Intent intent = new Intent().putExtra("catid", "1").putExtra("catname", "Cats");
        RecyclerView grid = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get().findViewById(R.id.recycler_view);
        aFailedPageIsFetchedOnTheNextDrag(grid);

        // Page 2 is empty until 25 more cats come in.
        drag(grid);
        server.stop(1);
        Path catalog = Files.createTempFile("catalog", ".tsv");
        Files.writeString(catalog, "1\tCats\t65\n");
        // The server is rebuilt on port 8089 from the catalog file just written, which changes
        // what the next page holds.
        server = ApiServer.start(8089, catalog);
        // Each poll drags again, so the grid keeps asking for the page until the rebuilt server
        // fills it.
        waitFor(() -> {
            drag(grid);
            return grid.getAdapter().getItemCount() == 45;
        });
    }

    @Test
    public void searchResultsShowOnlyTheMatchingImages() throws Exception {
        Intent intent = new Intent().putExtra("searchKey", "dogs");
        SearchImageActivity results = Robolectric.buildActivity(SearchImageActivity.class, intent).setup().get();
        RecyclerView grid = results.findViewById(R.id.recycler_view);
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        // The "dogs" search gives 12 images, the last of which is "Dogs 41".
        assertEquals(12, grid.getAdapter().getItemCount());
        assertEquals("Dogs 41", title(openSlideshow(results, grid, 11)));

        // A key with a space is sent whole.
        RecyclerView spaced = Robolectric.buildActivity(SearchImageActivity.class, new Intent().putExtra("searchKey", "cats 4")).setup().get().findViewById(R.id.recycler_view);
        // The spaced key yields two cells.
        waitFor(() -> spaced.getAdapter() != null && spaced.getChildCount() == 2);
    }
}
