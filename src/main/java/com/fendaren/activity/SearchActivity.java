/*
 * Shows a searchable list of category names fetched from the server, and opens an image search for
 * the one tapped. onCreate sets the ad content rating from the stored age value and wires up the
 * search box and the tap listener. It then calls getApiCall, whose listener fetchGetResultListener
 * parses the "categories" array and hands it to assignData. assignData replaces searchList and
 * only then builds the adapter, so until the response arrives the adapter is null and typing does
 * nothing. A tap reads the name from searchList and passes it to SearchImageActivity as the
 * "searchKey" extra.
 */
package com.fendaren.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendaren.R;
import com.fendaren.adapter.SearchAdapter;
import com.fendaren.helper.FetchDataListener;
import com.fendaren.helper.GETAPIRequest;
import com.fendaren.helper.RequestQueueService;
import com.fendaren.model.SearchItem;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private FrameLayout adContainerView;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * assignData replaces this list as a whole rather than appending to it. The tap listener reads
     * names from whatever list is current, so it must stay the same list the adapter was built
     * from.
     */
    public List<SearchItem> searchList = new ArrayList<>();
    /**
     * Null until the first successful fetch reaches setUpRecyclerView.
     */
    private SearchAdapter adapter;

    private boolean over18 = false;
    /**
     * Defaults to 3 until onCreate reads it from preferences; it chooses the ceiling for ad
     * content ratings.
     */
    private int memAge = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Search");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Load the stored age settings
        SharedPreferences pref = getSharedPreferences("confirmage", MODE_PRIVATE);
        over18 = pref.getBoolean("over18",false);
        memAge = pref.getInt("memAge", 3);
        // A stored 0 is treated like a missing value and becomes the default 3, which falls in the
        // G band below.
        if(memAge == 0){
            memAge = 3;
        }
        // Every branch passes the same test device list; only the content rating differs.
        List<String> testDeviceIds = Arrays.asList("B0C279E90AFFDABBB65431E8CD3EB783");
        // The four ranges do not overlap and together cover every int, so exactly one
        // configuration is applied: below 7 gives G, 7 to 11 PG, 12 to 15 T, and 16 or more MA.
        // For example, memAge 12 fails the first two tests and gets T. A negative stored value
        // also lands in G.
        if(memAge < 7) {
            RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G).build();
            MobileAds.setRequestConfiguration(configuration);
        }
        if(memAge >= 7 && memAge < 12) {
            RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_PG).build();
            MobileAds.setRequestConfiguration(configuration);
        }
        if(memAge >= 12 && memAge < 16){
            RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_T).build();
            MobileAds.setRequestConfiguration(configuration);
        }
        if(memAge >= 16){
            RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_MA).build();
            MobileAds.setRequestConfiguration(configuration);
        }
        // Initialize the Google Mobile Ads SDK
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        SearchView searchView = findViewById(R.id.searchView);

        // The SearchView's inner text field is looked up by its appcompat id so that the hint text
        // colour can be set on it.
        SearchView.SearchAutoComplete searchAutoComplete = searchView.findViewById(R.id.search_src_text);

        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.textColorPrimary));
        // Html.fromHtml lets the hint string resource carry markup.
        searchView.setQueryHint(Html.fromHtml(getResources().getString(R.string.search_place_holder)));
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // happens only as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                try {
                    // Null text becomes an empty string, so the filter gets an empty query.
                    if (newText == null) newText = "";
                    // The adapter stays null until the category list arrives. Calling getItemCount
                    // before then throws, and the catch below swallows it, so early typing is
                    // ignored. An adapter with zero items is never filtered.
                    if(adapter.getItemCount() > 0) {
                        adapter.getFilter().filter(newText);
                    }
                }catch(NullPointerException nullPointer){
                    System.out.println("onSearchActivity crashed");
                }
                return false;
            }
        });

        /**
         * On item click listener
         * */
        RecyclerView list = findViewById(R.id.recycler_view);
        list.addOnItemTouchListener(
                new SearchAdapter.RecyclerTouchListener(this,
                        list, new SearchAdapter.ClickListener() {

                    @Override
                    public void onClick(View view, final int position) {
                        // The position indexes searchList, the list the current adapter was built
                        // from.
                        String value = searchList.get(position).getCatName();
                        Log.d("m2h", "clicked: "+value);
                        Bundle bundle = new Bundle();
                        // SearchImageActivity reads "searchKey" in its onCreate and uses it as the
                        // query.
                        bundle.putString("searchKey", value);

                        Intent intent = new Intent(SearchActivity.this, SearchImageActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }

                    @Override
                    public void onLongClick(View view, int position) {

                    }
                }));
        // The fetch starts last, after every listener is wired, so the response path only has to
        // build the adapter.
        getApiCall();
    }

    /**
     * Builds a fresh adapter over the current searchList each time it runs, so a second fetch
     * replaces the list rather than merging into it.
     */
    private void setUpRecyclerView() {
        // recycler view
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        adapter = new SearchAdapter(searchList);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // Back closes this screen directly instead of using the default handling.
        finish();
    }

    FetchDataListener fetchGetResultListener = new FetchDataListener() {
        @Override
        public void onFetchStart() {
            // get called when the process is started
            RequestQueueService.showProgressDialog(SearchActivity.this);
        }

        @Override
        public void onFetchComplete(JSONObject data) {
            // The dialog opened in onFetchStart is closed first, on success and failure alike,
            // before any parsing that could throw.
            RequestQueueService.cancelProgressDialog();
            try {
                if (data != null) {
                    // getJSONArray throws when "categories" is missing; the catch then shows
                    // "Something went wrong".
                    JSONArray categoryArrays = data.getJSONArray("categories");
                    // An empty array leaves the list and adapter untouched and shows no alert.
                    if (categoryArrays.length() > 0) {
                        List<SearchItem> fetchData = new ArrayList<>();
                        for (int i = 0; i < categoryArrays.length(); i++) {
                            JSONObject jsonObject = categoryArrays.getJSONObject(i);
                            // Each element must carry a "catname" string. One missing key aborts
                            // the whole batch through the catch, so no partial list is shown.
                            fetchData.add(new SearchItem(jsonObject.getString("catname")));
                        }
                        assignData(fetchData);
                    }
                } else {
                    RequestQueueService.showAlert("Error! No data fetched", SearchActivity.this);
                }
            } catch (Exception e) {
                RequestQueueService.showAlert("Something went wrong", SearchActivity.this);
                e.printStackTrace();
            }
        }

        @Override
        public void onFetchFailure(String msg) {
            RequestQueueService.cancelProgressDialog();
            RequestQueueService.showAlert(msg, SearchActivity.this);
        }
    };

    private void getApiCall() {
        try {
            GETAPIRequest fetchRequest = new GETAPIRequest();
            // The path is relative and carries the version string from resources as the ver
            // parameter. Exceptions are only printed, so a failure to build the request shows
            // nothing to the user.
            String endPoint = "search/suggest?ver=" + getResources().getString(R.string.code_ver);
            fetchRequest.request(this, fetchGetResultListener, endPoint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void assignData(List<SearchItem> data) {
        // The field now points at the fetched list itself, so later reads by the tap listener see
        // exactly these items.
        searchList = data;
        setUpRecyclerView();
    }
}
