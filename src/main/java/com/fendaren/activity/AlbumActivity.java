/*
 * Shows one category's images in a three-column grid, loads further pages from a JSON endpoint as
 * the user scrolls down, and mixes native ads into the same list as full-width rows. onCreate
 * reads the category from the launching intent, sets the ad content rating from a stored age,
 * builds the banner and interstitial ads, wires the grid's tap and scroll listeners and requests
 * page 0. Each response reaches fetchGetResultListener, which appends Image objects to
 * recyclerListItems, creates or refreshes the adapter and then calls loadNativeAds, whose callback
 * inserts ads into that same list and records their indices in arrayPositionAds. Back and up
 * presses show a loaded interstitial first, and the back step itself runs once it closes.
 */
package com.fendaren.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private RecyclerViewAdapter adapter;
    private InterstitialAd interstitialAd;
    private Toolbar toolbar;
    private GridLayoutManager mLayoutManager;
    /**
     * Zero-based page sent as the page parameter; page 0 creates the adapter, later pages only
     * notify it, and a failed or empty later page steps it back.
     */
    private int pageNumber = 0;
    private String catid;
    private String catname;
    /**
     * Page size, sent as the limit parameter.
     */
    private int itemCount = 30;
    private String orderCol = "upnew";
    private int totallItemCount;
    private int visibleItemCount;
    private int pastVisibleItems;
    /**
     * Starts true so the first downward scroll only records the size of the first page as
     * previous_total before any further page can be requested.
     */
    private boolean isLoading = true;
    /**
     * Adapter item count, ads included, recorded when a new page was seen to arrive.
     */
    private int previous_total = 0;
    /**
     * A page is requested once total - visible <= first visible + 12; e.g. 30 items, 15 visible,
     * first visible 3 gives 15 <= 15, so the next page is fetched.
     */
    private int view_threshold = 12;
    public static final int ITEMS_PER_AD = 30;
    public static final int NUMBER_OF_ADS = 1;
    /**
     * Number of entries of nativeAds already placed in the list, so insertAdsInList skips those on
     * later calls.
     */
    private int currentAdsPostion = 0;
    /**
     * List indices that hold ads; the span lookup and the tap handler both consult it.
     */
    private ArrayList<Integer> arrayPositionAds = new ArrayList<>();
    private ArrayList<Integer> arrayPositionGrid = new ArrayList<>();
    /**
     * Every native ad loaded so far, kept across pages, including ones not yet placed.
     */
    private List<UnifiedNativeAd> nativeAds = new ArrayList<>();
    /**
     * Backing list shared with the adapter, holding Image objects and UnifiedNativeAd objects side
     * by side.
     */
    private List<Object> recyclerListItems = new ArrayList<>();
    /**
     * Set only when a finger drag starts and cleared after each request, so one drag triggers at
     * most one page request.
     */
    private boolean isScrolling = false;
    AdLoader adLoader;
    /**
     * Index of the most recently inserted ad, from which the next ad's index is counted.
     */
    private int previousPosition = 0;
    private boolean over18 = false;
    private FrameLayout adContainerView;
    private AdView adView;
    private FirebaseAnalytics mFirebaseAnalytics;
    private int memAge = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Obtain the FirebaseAnalytics instance.

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras with catid and catname; getExtras returns null
        // when it has none.
        catid = bundle.getString("catid");
        catname = bundle.getString("catname");

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(catname);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        SharedPreferences prefs = getSharedPreferences("confirmage", Context.MODE_PRIVATE);
        over18 = prefs.getBoolean("over18", false);
        memAge = prefs.getInt("memAge", 3);
        // A stored zero is treated as unset, like a missing value.
        if (memAge == 0 ) memAge = 3;

        List<String> testDevice = Arrays.asList("B0C279E90AFFDABBB65431E8CD3EB783");
        // The four ranges cover every int: below 7 gives G, 7 to 11 PG, 12 to 15 T, 16 and up MA;
        // e.g. memAge 14 selects T. The configuration is set before MobileAds.initialize and
        // before any ad request here.
        if (memAge<7) {
            RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDevice).setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G).build();
            MobileAds.setRequestConfiguration(configuration);
        }

        if (memAge >=7 && memAge<12) {
            RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDevice).setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_PG).build();
            MobileAds.setRequestConfiguration(configuration);
        }

        if (memAge >=12 && memAge<16) {
            RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDevice).setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_T).build();
            MobileAds.setRequestConfiguration(configuration);
        }

        if (memAge >=16) {
            RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDevice).setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_MA).build();
            MobileAds.setRequestConfiguration(configuration);
        }

        // The initialization result is ignored; ads are requested below without waiting for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        adContainerView = findViewById(R.id.ad_view_container);
        // Created in code with no size; loadBanner sets an adaptive size later because that size
        // depends on the screen width.
        adView = new AdView(AlbumActivity.this);
        adView.setAdUnitId(getResources().getString(R.string.ads_unit_banner));
        adContainerView.addView(adView);

        interstitialAd = new InterstitialAd(AlbumActivity.this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.ads_unit_interstitial));
        AdRequest ad = new AdRequest.Builder().build();
        // Loaded at once so an ad may be ready by the first back or up press.
        interstitialAd.loadAd(ad);
        try {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {

                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        onBackPressed();
                    } else {
                        getSupportFragmentManager().popBackStack();
                    }

                    // In both branches a fresh interstitial is requested so the next back press
                    // can show one.
                    if (over18) {
                        AdRequest newad = new AdRequest.Builder().build();
                        interstitialAd.loadAd(newad);

                    } else {
                        AdRequest newad = new AdRequest.Builder().build();
                        interstitialAd.loadAd(newad);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true); // if you know the items are same size, this makes everything faster

        // Three columns; ad rows span all three through the lookup set in insertAdsInList.
        mLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addOnItemTouchListener(new GalleryAdapter.RecyclerTouchListener(this, recyclerView, new GalleryAdapter.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Taps on ad rows do nothing.
                if (arrayPositionAds.contains(position)) {
                    return;
                }
                // Builds a list with the same indices as the grid, with an empty Image in place of
                // each ad, so the slideshow can use the tapped index directly; e.g. with an ad at
                // 30, tapping 31 still opens the image stored at index 31.
                List<Object> images = new ArrayList<Object>();
                for (int i = 0; i < recyclerListItems.size(); i++) {
                    if (!arrayPositionAds.contains(i)) {
                        images.add(i, recyclerListItems.get(i));
                    } else {
                        images.add(i, new Image("", "", "", "", ""));
                    }
                }

                Bundle bundle = new Bundle();
                bundle.putSerializable("images", (Serializable) images);
                bundle.putInt("position", position);
                // Passes the ad indices so the slideshow can recognise the placeholder entries.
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
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // AbsListView's touch-scroll constant has the same value as RecyclerView's
                // dragging state, so this matches the start of a finger drag.
                if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    isScrolling = true;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = mLayoutManager.getChildCount();
                totallItemCount = mLayoutManager.getItemCount();
                pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

                // Pagination runs only on downward scrolls. isLoading is cleared once the adapter
                // reports more items than at the last request, or when a later page fails or comes
                // back empty, so one page is requested per growth of the list or per retry.
                if (dy > 0) {
                    if (isLoading) {
                        if (totallItemCount > previous_total) {
                            isLoading = false;
                            previous_total = totallItemCount;
                        }
                    }
                    if (isScrolling && (!isLoading && totallItemCount - visibleItemCount <= (pastVisibleItems + view_threshold))) {
                        // The page is incremented before the request so getApiCall sends the new
                        // page number, and isLoading is set so later scroll events wait until the
                        // list grows.
                        pageNumber++;
                        performPagination();
                        isLoading = true;
                        isScrolling = false;
                    }
                }
            }
        });

        // First request, sent with pageNumber 0.
        getApiCall();

        // The banner is loaded 1.5 seconds after onCreate; any exception there is only printed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    loadBanner();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1500);

        // The up arrow follows the same rule as onBackPressed.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        AlbumActivity.this.finish();
                    } else {
                        getSupportFragmentManager().popBackStack();
                    }
                }
            }

        });
    }

    @Override
    protected void onDestroy() {
        // Stops the banner's refreshes along with the screen.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A loaded interstitial is shown instead of leaving; its onAdClosed then performs the
        // finish or pop.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                AlbumActivity.this.finish();
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Requests NUMBER_OF_ADS native ads after each non-empty page. Each loaded ad is appended to
     * nativeAds, and insertion runs once the loader has stopped loading; a failed load is only
     * logged and leaves the list unchanged.
     */
    private void loadNativeAds() {

        AdLoader.Builder builder = new AdLoader.Builder(this, getResources().getString(R.string.ads_unit_native_video));
        adLoader = builder.forUnifiedNativeAd(
                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {

                        nativeAds.add(unifiedNativeAd);
                        if (!adLoader.isLoading()) {
                            insertAdsInList();
                        }
                    }
                }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.d("m2h", "load ad fail");
            }
        }).build();
        adLoader.loadAds(new AdRequest.Builder().build(), NUMBER_OF_ADS);
    }

    /**
     * The first ad goes at index 30 and each later one 31 past the previous ad, that is after 30
     * more items, but only if that index lies inside the list. E.g. after page 0 the list holds 30
     * images, 30 < 30 fails and the ad waits in nativeAds; after page 1 it holds 60, so the ad
     * goes to index 30 and the list grows to 61.
     */
    private void insertAdsInList() {
        if (nativeAds.size() <= 0) {
            return;
        }

        int index = 1;
        for (UnifiedNativeAd ads : nativeAds) {
            if (index > currentAdsPostion) {
                int position = index == 1 ? ITEMS_PER_AD : previousPosition + ITEMS_PER_AD + 1;
                if (position < recyclerListItems.size()) {
                    recyclerListItems.add(position, ads);
                    arrayPositionAds.add(position);
                    arrayPositionGrid.add(position - 1);
                    previousPosition = position;
                    currentAdsPostion += 1;
                }
            }
            index++;
        }

        // Reinstalled on every call; ad indices take all three columns, every other row takes one.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return arrayPositionAds.contains(position) ? 3 : 1;
            }
        });
        refreshList();
    }

    /**
     * Rebinds every row, since ads can be inserted in the middle of the list.
     */
    private void refreshList() {
        adapter.notifyDataSetChanged();
    }

    FetchDataListener fetchGetResultListener = new FetchDataListener() {
        @Override
        public void onFetchStart() {
        }

        @Override
        public void onFetchComplete(JSONObject data) {
            // The helper's progress dialog is dismissed before the response is parsed.
            RequestQueueService.cancelProgressDialog();
            try {
                if (data != null) {

                    // Expects an images array whose elements each carry all five keys; a missing
                    // key throws, the alert below is shown, and images added before the failing
                    // element stay in the list.
                    JSONArray array = data.getJSONArray("images");

                    if (array.length() > 0) {

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            Image image = new Image();
                            image.setImageId(object.getString("imid"));
                            image.setImageCatId(object.getString("imcatid"));
                            image.setImageName(object.getString("imname"));
                            image.setImageLink(object.getString("imlink"));
                            image.setImageThumb(object.getString("imthumb"));

                            recyclerListItems.add(image);
                        }
                        // Only page 0 creates and attaches the adapter; later pages reuse it.
                        if (pageNumber == 0) {
                            adapter = new RecyclerViewAdapter(AlbumActivity.this, recyclerListItems);
                            recyclerView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        // Ads are requested after every non-empty page, so nativeAds grows by up
                        // to one ad per page.
                        loadNativeAds();
                    } else if (pageNumber > 0) {
                        // An empty later page is asked for again on the next drag.
                        pageNumber--;
                        isLoading = false;
                    }
                } else {
                    // A null response only shows an alert; the page number is not stepped back
                    // here.
                    RequestQueueService.showAlert("Error! No data fetched", AlbumActivity.this);
                }
            } catch (Exception e) {
                RequestQueueService.showAlert("Something went wrong", AlbumActivity.this);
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
            RequestQueueService.showAlert(msg, AlbumActivity.this);
        }
    };

    private void getApiCall() {
        try {

            GETAPIRequest getData = new GETAPIRequest();
            // Relative query with the category id, fixed descending order, page size, sort column
            // and current page number.
            String url = "images/data?catid=" + catid + "&orderType=desc&ver=" + getResources().getString(R.string.code_ver) + "&limit=" + itemCount + "&orderCol=" + orderCol + "&page=" + pageNumber;
            getData.request(AlbumActivity.this, fetchGetResultListener, url);
        } catch (Exception e) {
            // A failure while building or sending the request is only printed; no alert is shown
            // and isLoading stays set.
            e.printStackTrace();
        }
    }

    private void loadBanner() {
        // Create an ad request. Check your logcat output for the hashed device ID
        // to get test ads on a physical device, e.g.,
        // "Use AdRequest.Builder.addTestDevice("ABCDE0123") to get test ads on this
        // device."
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        // Sizing waits until here so the ad view gets the current screen width.
        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Width in dp; e.g. 1080 px at density 2.625 gives 411.4, truncated to 411.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Runs after the scroll listener has already incremented pageNumber.
     */
    private void performPagination() {
        getApiCall();
    }

}
