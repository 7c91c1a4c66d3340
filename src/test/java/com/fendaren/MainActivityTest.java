/*
 * Checks the home screen against a stub server. It lists three categories, a tap opens
 * AlbumActivity with that row's id and name, and the toolbar's search entry opens SearchActivity.
 * launch reaches MainActivity the way the app does, through the intent that SplashActivity starts.
 */
package com.fendaren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendaren.activity.AlbumActivity;
import com.fendaren.activity.MainActivity;
import com.fendaren.activity.SearchActivity;
import com.fendaren.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTest {

    /** The home screen as the splash opens it once the age is known. */
    private MainActivity launch() {
        // "dontshowagain" is the flag DatePickerFragment writes once the birth date is picked. It
        // is set before the splash is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("confirmage", Context.MODE_PRIVATE)
                .edit().putBoolean("dontshowagain", true).apply();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Robolectric does not start the next activity itself, so the intent is taken from the
        // splash and MainActivity is built from it.
        Intent home = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, home).setup().get();
    }

    @Test
    public void listsTheCategoriesAndATapOpensThatAlbum() throws Exception {
        MainActivity main = launch();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3);
        // Each row is the TextView of simple_list_item_1, so its text is the category name.
        assertEquals("Dogs", ((TextView) list.getLayoutManager().findViewByPosition(1)).getText().toString());

        tap(list, 1);
        Intent album = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        // The id is read from catIds at the same position as the name, so "2" belongs to "Dogs".
        assertEquals("2", album.getStringExtra("catid"));
        assertEquals("Dogs", album.getStringExtra("catname"));
    }

    @Test
    public void theToolbarSearchEntryOpensSearchActivity() {
        MainActivity main = launch();
        // The search entry shows as a toolbar button, so a click on its view goes through
        // onOptionsItemSelected.
        main.findViewById(R.id.action_search).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
