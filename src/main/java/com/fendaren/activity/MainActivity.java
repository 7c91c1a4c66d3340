/*
 * Shows the server's categories as a tappable list and opens the album of the tapped one. onCreate
 * wires the list's touch listener, then sends one GET for the categories. When the answer comes,
 * fetchGetResultListener fills two parallel lists, catIds and categories, and only then sets the
 * adapter. A tap looks up both lists at the row's adapter position, and the toolbar's search entry
 * starts SearchActivity.
 */
package com.fendaren.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendaren.R;
import com.fendaren.adapter.GalleryAdapter;
import com.fendaren.adapter.SearchAdapter;
import com.fendaren.helper.FetchDataListener;
import com.fendaren.helper.GETAPIRequest;
import com.fendaren.helper.RequestQueueService;
import com.fendaren.model.SearchItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The home screen: lists the server's categories and opens AlbumActivity on the tapped one; the
 * toolbar's search entry opens SearchActivity.
 */
public class MainActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    /**
     * Parallel to catIds: index i of both lists holds the name and id of the same category. The
     * adapter shows this very list, so a row's position indexes both.
     */
    private List<SearchItem> categories = new ArrayList<>();
    private List<String> catIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The touch listener is attached before any row exists; until the adapter is set no row
        // lies under a touch, so no tap fires.
        recyclerView.addOnItemTouchListener(new GalleryAdapter.RecyclerTouchListener(this, recyclerView, new GalleryAdapter.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                Intent intent = new Intent(MainActivity.this, AlbumActivity.class);
                intent.putExtra("catid", catIds.get(position));
                intent.putExtra("catname", categories.get(position).getCatName());
                startActivity(intent);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // fetchGetResultListener is a field initializer, so it is already set when onCreate runs.
        // GETAPIRequest puts the base_url string in front of this end point, and code_ver goes in
        // as the ver query value.
        new GETAPIRequest().request(this, fetchGetResultListener, "categories/data?ver=" + getResources().getString(R.string.code_ver));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            startActivity(new Intent(this, SearchActivity.class));
            // Returning true marks the search entry as handled; any other item falls through to
            // the superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    FetchDataListener fetchGetResultListener = new FetchDataListener() {
        // Nothing is shown while the categories load.
        @Override
        public void onFetchStart() {
        }

        @Override
        public void onFetchComplete(JSONObject data) {
            // Any JSON error, such as a missing "categories" array or an entry without "catid",
            // lands in the catch: the adapter is not set and a generic alert is shown.
            try {
                JSONArray array = data.getJSONArray("categories");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    catIds.add(object.getString("catid"));
                    categories.add(new SearchItem(object.getString("catname")));
                }
                // Set only after the loop, because SearchAdapter snapshots its list when it is
                // built, and the snapshot must hold every category.
                recyclerView.setAdapter(new SearchAdapter(categories));
            } catch (Exception e) {
                RequestQueueService.showAlert("Something went wrong", MainActivity.this);
                e.printStackTrace();
            }
        }

        @Override
        public void onFetchFailure(String msg) {
            // The message comes from GETAPIRequest: the HTTP status, Volley's message, or a
            // could-not-be-reached text.
            RequestQueueService.showAlert(msg, MainActivity.this);
        }
    };
}
