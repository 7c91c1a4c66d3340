/*
 * Shows a three-column grid of images matching a search key, loads further pages as the user
 * scrolls, and mixes native ads into the grid. onCreate reads the "searchKey" extra, sets the ad
 * rating from the stored age, attaches the tap and scroll listeners, requests page 0, and posts
 * the banner load 1.5 seconds later. Each page response in fetchGetResultListener is appended to
 * recyclerListItems; the adapter is created on page 0 and only notified afterwards. Then
 * loadNativeAds asks for one ad, which insertAdsInList splices into the same list. Because ads and
 * images share recyclerListItems, arrayPositionAds records which positions hold ads, and both the
 * span lookup and the tap handler consult it.
 */
package com.fendaren.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendaren.R;
import com.fendaren.adapter.GalleryAdapter;
import com.fendaren.adapter.RecyclerViewAdapter;
import com.fendaren.helper.FetchDataListener;
import com.fendaren.helper.GETAPIRequest;
import com.fendaren.helper.RequestQueueService;
import com.fendaren.model.Image;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchImageActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private String searchKey;
    private FrameLayout adContainerView;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Zero-based page index sent with each request. It is increased before a pagination request
     * and stepped back when that page fails or comes back empty.
     */
    private int pageNumber = 0;
    /**
     * Page size, sent as the limit parameter.
     */
    private int itemCount=30;
    private String orderCol="upnew";

    private RecyclerView recyclerView;
    private GridLayoutManager mLayoutManager;
    private int totallItemCount, visibleItemCount, pastVisibleItems;
    /**
     * Starts true. The first downward scroll after page 0 arrives sees an item count above
     * previous_total (0) and clears it, which opens pagination.
     */
    private boolean isLoading = true;
    private int previous_total = 0;
    /**
     * When this many unseen items or fewer remain below the visible window, the next page is
     * requested.
     */
    private int view_threshold = 12;

    //Advance Ad Mob
    public static final int ITEMS_PER_AD = 30;
    /**
     * Passed to loadAds, so each page asks for one native ad.
     */
    public static final int NUMBER_OF_ADS = 1;

    // Loader for the native ads.
    AdLoader adLoader;
    /**
     * Count of ads already placed. insertAdsInList skips that many entries of nativeAds, so
     * each ad is inserted once.
     */
    private int currentAdsPostion = 0;
    /**
     * Adapter positions that hold a native ad, in the order they were inserted. The span lookup,
     * the tap handler and the slideshow bundle all read it.
     */
    private ArrayList<Integer> arrayPositionAds = new ArrayList<>();
    private ArrayList<Integer> arrayPositionGrid = new ArrayList<>();
    // List of native ads that have been successfully loaded.
    private List<UnifiedNativeAd> nativeAds = new ArrayList<>();

    private RecyclerViewAdapter adapter;
    /**
     * Mixed list of Image and UnifiedNativeAd entries, shared by the adapter, the ad insertion
     * code and the tap handler.
     */
    private List<Object> recyclerListItems = new ArrayList<>();

    //Advanced Ad Mob
    private boolean isScrolling = false;
    /**
     * Position of the last inserted ad. The next ad goes ITEMS_PER_AD + 1 places later, the + 1
     * stepping over the earlier ad itself.
     */
    private int previousPosition = 0;

    private boolean over18 = false;
    private int memAge = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_image);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // getExtras() is used directly, so this screen must be started with a bundle holding
        // "searchKey", as SearchActivity does.
        searchKey = getIntent().getExtras().getString("searchKey");

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(searchKey);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Load the stored age settings
        SharedPreferences pref = getSharedPreferences("confirmage", MODE_PRIVATE);
        over18 = pref.getBoolean("over18",false);
        memAge = pref.getInt("memAge", 3);
        // A stored 0 becomes the default 3, which falls in the G band.
        if(memAge == 0){
            memAge = 3;
        }
        List<String> testDeviceIds = Arrays.asList("B0C279E90AFFDABBB65431E8CD3EB783");
        // The same non-overlapping bands as the search screen: below 7 gives G, 7 to 11 PG, 12 to
        // 15 T, and 16 or more MA.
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

        // Container for the banner ad view.
        adContainerView = findViewById(R.id.ad_view_container);
        // Create an ad view.
        adView = new AdView(this);
        // The banner is created and attached here, but it only gets its size and request in
        // loadBanner, which is posted below.
        adView.setAdUnitId(getResources().getString(R.string.ads_unit_banner));
        adContainerView.addView(adView);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // Three columns; the span lookup set in insertAdsInList widens ad rows to all 3.
        mLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addOnItemTouchListener(
                new GalleryAdapter.RecyclerTouchListener(this,
                        recyclerView, new GalleryAdapter.ClickListener() {

                    @Override
                    public void onClick(View view, final int position) {

                        // Tapping an ad row opens nothing.
                        if (arrayPositionAds.contains(position))
                            return;

                        // Builds a copy in which each ad slot becomes an empty Image. The list can
                        // then be serialized while its indexes still match grid positions. For
                        // example, with an ad at 30, a tap on 31 opens the image right after the
                        // placeholder.
                        List<Object> fetchImagesData = new ArrayList<>();
                        for (int i = 0; i < recyclerListItems.size(); i++) {
                            if (!arrayPositionAds.contains(i)) {
                                fetchImagesData.add(i, recyclerListItems.get(i));
                            } else {
                                // Placeholder for an ad slot
                                Image item2 = new Image("", "", "", "", "");
                                fetchImagesData.add(i, item2);
                            }

                        }

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("images", (Serializable) fetchImagesData);
                        bundle.putInt("position", position);
                        bundle.putIntegerArrayList("positionArr", arrayPositionAds);

                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        SlideshowDialogFragment newFragment = SlideshowDialogFragment.newInstance();
                        newFragment.setArguments(bundle);
                        newFragment.show(ft, "slideshow");
                    }

                    @Override
                    public void onLongClick(View view, int position) {

                    }
                }));


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only a user drag arms the pagination check; the settling and idle states leave
                // the flag unchanged.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isScrolling = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                visibleItemCount = mLayoutManager.getChildCount();
                totallItemCount = mLayoutManager.getItemCount();
                pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

                // Only downward scrolls are considered.
                if (dy > 0) {

                    if (isLoading) {
                        // Loading ends when the item count grows past the count recorded at the
                        // last request. A later page that fails or comes back empty clears it in
                        // fetchGetResultListener, so the next drag asks for that page again.
                        if (totallItemCount > previous_total) {
                            isLoading = false;
                            previous_total = totallItemCount;
                        }
                    }

                    // Fires when the items below the window drop to view_threshold or fewer. With
                    // 30 items, 15 visible and the first visible at 3, 30 - 15 = 15 <= 3 + 12, so
                    // page 1 is requested. isLoading is set right after, so later events wait for
                    // the item count to grow.
                    if (isScrolling && !isLoading && (totallItemCount - visibleItemCount) <= (pastVisibleItems + view_threshold)) {
                        // pageNumber is increased before the call because getApiCall reads it to
                        // build the page parameter.
                        pageNumber++;
                        performPagination();
                        isLoading = true;
                        isScrolling = false;
                    }
                }
            }
        });

        getApiCall();
        // The banner load is posted 1500 ms later on the thread running onCreate, and any
        // exception is printed instead of propagated.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    loadBanner();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }, 1500);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedState, PersistableBundle outPersistentState) {
    }

    @Override
    protected void onDestroy() {
        // Stops the banner's refreshes along with the screen.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Loads native ads, and inserts them into the list.
     */
    private void loadNativeAds() {
        // The loader is kept in a field so that the load callback can ask whether loading is still
        // in progress.
        AdLoader.Builder builder = new AdLoader.Builder(SearchImageActivity.this, getResources().getString(R.string.ads_unit_native_video));
        adLoader = builder.forUnifiedNativeAd(
                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        // A native ad loaded successfully, check if the ad loader has finished loading
                        // and if so, insert the ads into the list.
                        nativeAds.add(unifiedNativeAd);
                        // Insertion waits until the loader reports nothing in flight, so each
                        // batch of loaded ads is placed in one pass.
                        if (!adLoader.isLoading()) {
                            insertAdsInList();
                        }
                    }
                }).withAdListener(
                new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                    }
                }).build();

        // Load the native ads.
        adLoader.loadAds(new AdRequest.Builder().build(), NUMBER_OF_ADS);
    }

    /**
     * Walks every loaded ad but places only those past currentAdsPostion, each one ITEMS_PER_AD
     * entries after the previous ad. An ad whose slot is not yet inside the list stays pending. If
     * each page brings 30 images and one ad: after page 0 the slot is 30, which is not below the
     * size 30, so nothing is inserted. After page 1 the first ad goes to 30 (the size becomes 61),
     * and the second ad's slot 30 + 30 + 1 = 61 is not below 61, so it waits.
     */
    private void insertAdsInList() {
        if (nativeAds.size() <= 0) {
            return;
        }

        int index = 1;

        for (UnifiedNativeAd ad : nativeAds) {
            if (index > currentAdsPostion) {
                int positionOfAds = ITEMS_PER_AD;
                // Only the first ad uses a fixed slot; later ones are placed relative to
                // previousPosition.
                if (index != 1)
                    positionOfAds = previousPosition + ITEMS_PER_AD + 1;

                // The slot must lie strictly inside the list, so an ad is never appended at the
                // end.
                if (positionOfAds < recyclerListItems.size()) {
                    recyclerListItems.add(positionOfAds, ad);
                    arrayPositionAds.add(positionOfAds);
                    arrayPositionGrid.add(positionOfAds - 1);
                    previousPosition = positionOfAds;
                    currentAdsPostion++;
                }

            }
            index++;
        }

        // Set again after each pass so that ad positions take all three columns and images take
        // one.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (arrayPositionAds.contains(position))
                    return 3;
                else
                    return 1;
            }
        });

        refreshList();
    }

    private void refreshList() {
        // A full refresh is used because each insertion shifts every later position.
        adapter.notifyDataSetChanged();
    }

    FetchDataListener fetchGetResultListener = new FetchDataListener() {
        @Override
        public void onFetchStart() {
        }

        @Override
        public void onFetchComplete(JSONObject data) {
            RequestQueueService.cancelProgressDialog();
            try {
                if (data != null) {
                    JSONArray imageArray = data.getJSONArray("images");
                    if (imageArray.length() > 0) {
                        for (int i = 0; i < imageArray.length(); i++) {
                            JSONObject jsonObject = imageArray.getJSONObject(i);

                            Image image = new Image();
                            image.setImageId(jsonObject.getString("imid"));
                            image.setImageCatId(jsonObject.getString("imcatid"));
                            image.setImageName(jsonObject.getString("imname"));
                            image.setImageLink(jsonObject.getString("imlink"));
                            image.setImageThumb(jsonObject.getString("imthumb"));

                            // New images are appended after the existing entries, including ads
                            // already inserted.
                            recyclerListItems.add(image);
                        }

                        // The adapter is created only for page 0; later pages reuse it.
                        // loadNativeAds runs after this, so refreshList never meets a null
                        // adapter.
                        if (pageNumber == 0) {
                            adapter = new RecyclerViewAdapter(SearchImageActivity.this, recyclerListItems);
                            recyclerView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        loadNativeAds();
                    } else if (pageNumber > 0) {
                        // An empty later page is asked for again on the next drag.
                        pageNumber--;
                        isLoading = false;
                    }
                } else {
                    // A null response shows an alert but leaves pageNumber and isLoading
                    // unchanged.
                    RequestQueueService.showAlert("Error! No data fetched", SearchImageActivity.this);
                }
            } catch (Exception e) {
                RequestQueueService.showAlert("Something went wrong", SearchImageActivity.this);
                e.printStackTrace();
            }
        }

        @Override
        public void onFetchFailure(String msg) {
            // A failed later page is asked for again on the next drag.
            if (pageNumber > 0) {
                pageNumber--;
                isLoading = false;
            }
            RequestQueueService.showAlert(msg, SearchImageActivity.this);
        }
    };

    private void getApiCall() {
        try {
            GETAPIRequest fetchRequest = new GETAPIRequest();
            // The search key is URL-encoded as UTF-8 so that spaces and other reserved characters
            // survive in the query string. The rest pairs orderCol with a descending orderType and
            // pages by itemCount and pageNumber.
            String endPoint = "images/data?search="+URLEncoder.encode(searchKey, "UTF-8")+"&orderType=desc&ver=" + getResources().getString(R.string.code_ver)+"&limit="+itemCount + "&orderCol="+orderCol + "&page="+pageNumber;
            fetchRequest.request(this, fetchGetResultListener, endPoint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadBanner() {
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Converts the screen width from pixels to density-independent units for the adaptive banner.
     * For example, 1080 pixels at density 2.625 gives (int) 411.43 = 411.
     */
    private AdSize getAdSize(){
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Reuses getApiCall, which reads the pageNumber already increased by the scroll listener.
     */
    private void performPagination() {
        getApiCall();
    }
}
