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

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest extends ServerTest {

    /** Taps the cell at the position and answers the slideshow's view. */
    private View openSlideshow(AppCompatActivity activity, RecyclerView grid, int position) {
        tap(grid, position);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment slideshow = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("slideshow");
        return slideshow.getView();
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
        assertEquals(30, grid.getAdapter().getItemCount());

        // A finger drags the grid up.
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 400, 0));
        for (int y = 380; y >= 0; y -= 20) {
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now += 10, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 50, 0, 0));
        waitFor(() -> grid.getAdapter().getItemCount() == 40);

        grid.scrollToPosition(0);
        waitFor(() -> grid.getLayoutManager().findViewByPosition(0) != null);
        View slideshow = openSlideshow(album, grid, 0);
        assertEquals("Cats 40", title(slideshow));
        ((ViewPager) slideshow.findViewById(R.id.viewpager)).setCurrentItem(1);
        assertEquals("Cats 39", title(slideshow));

        album.onBackPressed();
        assertTrue(album.isFinishing());
    }

    @Test
    public void searchResultsShowOnlyTheMatchingImages() throws Exception {
        Intent intent = new Intent().putExtra("searchKey", "dogs");
        SearchImageActivity results = Robolectric.buildActivity(SearchImageActivity.class, intent).setup().get();
        RecyclerView grid = results.findViewById(R.id.recycler_view);
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        assertEquals(12, grid.getAdapter().getItemCount());
        assertEquals("Dogs 41", title(openSlideshow(results, grid, 11)));
    }
}
