/*
 * Tests the MoPub banner and interstitial adapters for the Torbebex SDK, and that SDK's native and
 * touch-icon views, against StandInAdServer, which answers every HTTPS request through a loopback
 * proxy tunnel and records its URI. setUp starts a new server and routes HTTPS through it before
 * anything loads, grants the network permissions and builds a plain Activity to host the ads;
 * tearDown stops the server. Every listener appends to the shared events list, and the assertions
 * read fixed positions in it, so the order of calls in each test sets which index holds which
 * event. The SDK works on background threads and posts back to the main looper, so waitFor both
 * sleeps and idles that looper.
 */
package com.pribeza.lightalarm.suezxsma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.pribeza.lightalarm.R;
import com.torbebex.ad.TorbebexBannerAdView;
import com.torbebex.ad.TorbebexBannerAndroidBridge;
import com.torbebex.ad.TorbebexNativeAdInfo;
import com.torbebex.ad.TorbebexNativeAdView;
import com.torbebex.ad.TorbebexNativeAdViewListener;
import com.torbebex.ad.TorbebexTouchIconAdView;
import com.torbebex.ad.TorbebexTouchIconAdViewListener;
import com.torbebex.ad.TorbebexTouchIconHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import adserver.StandInAdServer;

// The stand-in ad server speaks the JDK's TLS, which Robolectric's Conscrypt provider would take over.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    /**
     * A new server for each test, so request counts and the status, delay and content settings
     * start fresh.
     */
    private StandInAdServer server;
    private Activity activity;
    /** What the listeners heard, in order. */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = new StandInAdServer();
        // Must come before any SDK request, so that connections go through the tunnel and trust
        // the server's certificate.
        server.useAsProxy();
        // Granted on the shadow application, so any checkPermission call on these three returns
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Polls at most 250 times at 20 ms, about five seconds, and idles the main looper on each pass
     * so that callbacks posted from background threads run; the final assert turns a timeout into
     * a test failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private int requestsTo(String path) {
        int count = 0;
        // Copies the list first because server threads may add to it while it is iterated.
        // Matching is by substring, so "/track?ii=inv5" counts every URI that contains it.
        for (String uri : new ArrayList<String>(server.requests)) {
            if (uri.contains(path)) count++;
        }
        return count;
    }

    /**
     * Pairs alternate keys and values: extras("pi", "pub7", "ii", "inv3") gives {pi=pub7,
     * ii=inv3}; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> extras(String... keyValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
        return map;
    }

    private final CustomEventBanner.CustomEventBannerListener bannerListener =
            new CustomEventBanner.CustomEventBannerListener() {
        public void onBannerLoaded(View bannerView) {
            events.add("loaded");
            // Keeps the view so the test can cast it and inspect the banner the adapter produced.
            loadedBanner = bannerView;
        }

        public void onBannerFailed(MoPubErrorCode errorCode) {
            events.add("failed " + errorCode);
        }

        public void onBannerClicked() {
            events.add("clicked");
        }
    };
    private View loadedBanner;

    private final CustomEventInterstitial.CustomEventInterstitialListener interstitialListener =
            new CustomEventInterstitial.CustomEventInterstitialListener() {
        public void onInterstitialLoaded() {
            events.add("loaded");
        }

        public void onInterstitialFailed(MoPubErrorCode errorCode) {
            events.add("failed " + errorCode);
        }

        public void onInterstitialShown() {
            events.add("shown");
        }

        public void onInterstitialClicked() {
            events.add("clicked");
        }

        public void onInterstitialDismissed() {
            events.add("dismissed");
        }
    };

    /**
     * Assumes the ad view's first child is its WebView; anything else throws ClassCastException.
     */
    private static WebView webViewOf(ViewGroup adView) {
        return (WebView) adView.getChildAt(0);
    }

    private void clickLink(WebView webView) {
        // Calls the client's URL override directly, as a tapped link would, and expects a VIEW
        // intent for that address started on the application rather than on the activity.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://advertiser.example/landing");
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://advertiser.example/landing", browser.getDataString());
    }

    @Test
    public void bannerAdapterLoadsClicksAndInvalidates() throws Exception {
        MopubTorbebexBannerAdapter adapter = new MopubTorbebexBannerAdapter();
        // The extras carry the publisher id, the inventory id and a height of 60; the first
        // recorded request must name both ids.
        adapter.loadBanner(activity, bannerListener, new HashMap<String, Object>(),
                extras("pi", "pub7", "ii", "inv3", "h", "60"));
        waitFor(() -> events.contains("loaded"));

        TorbebexBannerAdView banner = (TorbebexBannerAdView) loadedBanner;
        String request = server.requests.get(0);
        assertTrue(request.contains("ii=inv3") && request.contains("pi=pub7"));
        WebView webView = webViewOf(banner);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Ad for inv3"));
        clickLink(webView);
        // Index 0 is "loaded", so the click has to be the second event.
        assertEquals("clicked", events.get(1));

        // Auto refresh is off: nothing reloads the banner once it shows.
        FrameLayout parent = new FrameLayout(activity);
        // Attaching the banner to a window, then waiting 300 ms, gives any refresh a chance to
        // make a second request.
        activity.setContentView(parent);
        parent.addView(banner);
        Thread.sleep(300);
        assertEquals(1, requestsTo("/adRequestBannerAdApp.do"));
        // A new height reaches the web view that the banner already shows.
        banner.setAdHeight(80);
        // Height is in dp, so the web view's measured height is 80 times the display density: 80
        // px at density 1.0, 160 px at 2.0.
        parent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 480, 800);
        assertEquals((int) (80 * activity.getResources().getDisplayMetrics().density),
                webView.getMeasuredHeight());

        // Invalidating removes the banner from its parent.
        adapter.onInvalidate();
        assertNull(banner.getParent());
    }

    @Test
    public void bannerAdapterReportsConfigurationAndServerErrors() throws Exception {
        // Without "ii" the failure is reported synchronously, so index 0 is read without waiting.
        new MopubTorbebexBannerAdapter().loadBanner(activity, bannerListener,
                new HashMap<String, Object>(), extras("pi", "pub7"));
        assertEquals("failed ADAPTER_CONFIGURATION_ERROR", events.get(0));

        // With any status other than 200 the server answers with no body, which the adapter
        // reports as no fill.
        server.status = 500;
        new MopubTorbebexBannerAdapter().loadBanner(activity, bannerListener,
                new HashMap<String, Object>(), extras("pi", "pub7", "ii", "inv3"));
        waitFor(() -> events.size() == 2);
        assertEquals("failed NETWORK_NO_FILL", events.get(1));
    }

    @Test
    public void interstitialAdapterShowsFullScreenClicksAndCloses() throws Exception {
        MopubTorbebexInterstitialAdapter early = new MopubTorbebexInterstitialAdapter();
        early.loadInterstitial(activity, interstitialListener, new HashMap<String, Object>(),
                extras("pi", "pub7", "ii", "inv9"));
        // Showing before the load has finished fails at once; the load still completes, and the
        // events are cleared before the second adapter runs.
        early.showInterstitial();
        assertEquals("failed NETWORK_NO_FILL", events.get(0));
        waitFor(() -> events.contains("loaded"));
        events.clear();

        MopubTorbebexInterstitialAdapter adapter = new MopubTorbebexInterstitialAdapter();
        adapter.loadInterstitial(activity, interstitialListener, new HashMap<String, Object>(),
                extras("pi", "pub7", "ii", "inv9"));
        waitFor(() -> events.contains("loaded"));
        adapter.showInterstitial();
        // Index 0 is "loaded", so "shown" is second.
        assertEquals("shown", events.get(1));

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The interstitial is the newest child of the activity's content view and fills its full
        // height.
        TorbebexBannerAdView shown = (TorbebexBannerAdView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, shown.getLayoutParams().height);
        WebView webView = webViewOf(shown);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Ad for inv9"));
        clickLink(webView);
        assertEquals("clicked", events.get(2));

        ((TorbebexBannerAndroidBridge) shadowOf(webView).getJavascriptInterface("tpmn_android")).setClose("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dismissed", events.get(3));
        assertEquals(View.GONE, shown.getVisibility());
    }

    private final TorbebexNativeAdViewListener nativeListener = new TorbebexNativeAdViewListener() {
        public void onNativeAdLoaded() {
            events.add("loaded");
        }

        public void onNativeAdError(int errCode, String errMsg) {
            events.add(errCode + " " + errMsg);
        }

        public void onNativeAdClicked() {
            events.add("clicked");
        }
    };

    /**
     * Builds a native ad in code with the same publisher id and the given inventory id.
     */
    private TorbebexNativeAdView nativeAd(String inventoryId) {
        TorbebexNativeAdView ad = new TorbebexNativeAdView(activity);
        ad.setAdViewListener(nativeListener);
        ad.setPublisherId("pub7");
        ad.setInventoryId(inventoryId);
        return ad;
    }

    @Test
    public void nativeAdFillsTheCallersLayoutAndCallsItsTracker() throws Exception {
        // Declared in a layout, with its ids as XML attributes.
        TorbebexNativeAdView ad = (TorbebexNativeAdView) activity.getLayoutInflater().inflate(activity
                .getResources().getIdentifier("native_ad_view", "layout", activity.getPackageName()), null);
        ad.setAdViewListener(nativeListener);
        TorbebexNativeAdInfo info = new TorbebexNativeAdInfo();
        // Points the ad's layout and its icon, title, description and call-to-action slots at
        // views of the app's own timer layout.
        info.setLayout_id(R.layout.standard_mode_activity);
        info.setIcon_id(R.id.share);
        info.setTitle_id(R.id.main_manner_during);
        info.setDesc_id(R.id.main_manner_stoptime);
        info.setCta_id(R.id.main_manner_start);
        ad.setTorbebexNativeAdInfo(info);
        ad.loadAd();
        waitFor(() -> events.contains("loaded"));

        FrameLayout slot = new FrameLayout(activity);
        ad.showNativeAd(slot);
        View shown = slot.getChildAt(0);
        // The texts come from the server's native answer for inventory inv5.
        assertEquals("Sleep sounds", ((TextView) shown.findViewById(R.id.main_manner_during)).getText().toString());
        assertEquals("For inv5", ((TextView) shown.findViewById(R.id.main_manner_stoptime)).getText().toString());
        assertEquals("Install", ((TextView) shown.findViewById(R.id.main_manner_start)).getText().toString());
        // Showing hits the impression tracker once, and the icon is downloaded and decoded to the
        // server's 25-pixel-wide PNG.
        waitFor(() -> requestsTo("/track?ii=inv5") == 1);
        ImageView icon = shown.findViewById(R.id.share);
        waitFor(() -> requestsTo("/native/inv5.png") == 1 && icon.getDrawable() != null
                && icon.getDrawable().getIntrinsicWidth() == 25);

        // The next ad shows in the same slot, and only a shown ad counts an impression.
        events.clear();
        ad.loadAd();
        waitFor(() -> events.contains("loaded"));
        ad.showNativeAd(slot);
        // The earlier ad view is not removed, so the slot now holds two children, and the tracker
        // has been hit twice.
        assertEquals(2, slot.getChildCount());
        waitFor(() -> requestsTo("/track?ii=inv5") == 2);
        // A third show without a new load reports error 3000 as the second event.
        ad.showNativeAd(slot);
        assertEquals("3000 The ads hasn't been loaded.", events.get(1));
        // After 300 ms the tracker count is still 2, so the failed show sent no impression.
        Thread.sleep(300);
        assertEquals(2, requestsTo("/track?ii=inv5"));
    }

    @Test
    public void nativeAdErrors() throws Exception {
        // An empty inventory id fails with 1004.
        nativeAd("").loadAd();
        waitFor(() -> events.contains("1004 Check Your InventoryId or PublisherID!"));

        TorbebexNativeAdView ad = nativeAd("inv5");
        ad.loadAd();
        waitFor(() -> events.contains("loaded"));
        // A second load of an ad that is already loaded reports 1005 synchronously, with no wait.
        ad.loadAd();
        assertTrue(events.contains("1005 The ads has already been loaded."));

        // An empty headline in the server's answer comes back as 1000 No fill.
        server.nativeHeadline = "";
        nativeAd("inv6").loadAd();
        waitFor(() -> events.contains("1000 No fill"));

        // An ad without its click address is no ad.
        server.nativeHeadline = "Sleep sounds";
        // The server drops the click_url key and its value from the native JSON, which the SDK
        // reports as 1001.
        server.nativeOmits = "click_url";
        nativeAd("inv7").loadAd();
        waitFor(() -> events.contains("1001 Parsing error"));
        // Only inv5 ever loaded among all four ads.
        assertEquals(1, events.stream().filter("loaded"::equals).count());
    }

    /** A touch icon as on the app's first start: its shared state is new. */
    private TorbebexTouchIconAdView touchIcon() {
        // These helper fields are static, so without a reset they would keep whatever an earlier
        // test left in them.
        TorbebexTouchIconHelper.isFirst = true;
        TorbebexTouchIconHelper.torbebexTouchIconAdInfoList.clear();
        TorbebexTouchIconHelper.adsRolling = 0;
        TorbebexTouchIconAdView touchIcon = new TorbebexTouchIconAdView(activity);
        touchIcon.setPublisherId("pub7");
        touchIcon.setInventoryId("inv8");
        touchIcon.setListener(new TorbebexTouchIconAdViewListener() {
            public void onTouchIconAdLoaded() {
                events.add("loaded");
            }

            public void onTouchIconAdFailed(int errCode, String errMsg) {
                events.add(errCode + " " + errMsg);
            }

            public void onTouchIconAdClicked() {
                events.add("clicked");
            }

            public void onTouchIconAdClosed() {
                events.add("closed");
            }
        });
        return touchIcon;
    }

    @Test
    public void touchIconReadsCategoriesAndShowsTheBanner() throws Exception {
        TorbebexTouchIconAdView touchIcon = touchIcon();
        ViewGroup content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();

        touchIcon.loadTouchIcon();
        waitFor(() -> events.contains("loaded"));

        // The category request comes first, and the banner request then carries the category code
        // "music" from its answer.
        assertTrue(server.requests.get(0).contains("/adnicategory?ii=inv8&pi=pub7"));
        assertTrue(server.requests.get(1).contains("/adRequestBannerAdApp?ii=inv8&pi=pub7&ni_category=music"));
        // The banner is added as a new child of the content view, with its WebView as that child's
        // first child.
        waitFor(() -> content.getChildCount() == before + 1);
        WebView banner = (WebView) ((ViewGroup) content.getChildAt(before)).getChildAt(0);
        assertNotNull(shadowOf(banner).getLastLoadDataWithBaseURL());
        assertTrue(shadowOf(banner).getLastLoadDataWithBaseURL().data.contains("Ad for inv8"));

        // Destroyed before the banner's six seconds are up: nothing is left to run.
        touchIcon.destroy();
        // After destroy, seven seconds of main-looper time add no further view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(before + 1, content.getChildCount());
    }

    @Test
    public void touchIconOfACategoryWithoutIconsShowsWithoutWaitingForItsCloseImage() throws Exception {
        // An empty icon list gives the category an empty "icon_imgs" array.
        server.categoryIcons = "";
        TorbebexTouchIconAdView touchIcon = touchIcon();
        ViewGroup content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();
        touchIcon.loadTouchIcon();
        waitFor(() -> events.contains("loaded"));

        // Six seconds on, the banner closes and the icon shows; its close image comes slowly.
        server.delayMs = 3000;
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // Idling seven seconds of looper time must take under two real seconds, so the main thread
        // is not blocked on the slow download.
        assertTrue(System.currentTimeMillis() - start < 2000);
        // Once the banner closes, a second view is added; its second child is the close image,
        // which is filled in only after the delayed answer arrives.
        assertEquals("closed", events.get(1));
        assertEquals(before + 2, content.getChildCount());
        ImageView close = (ImageView) ((ViewGroup) content.getChildAt(before + 1)).getChildAt(1);
        waitFor(() -> close.getDrawable() != null);
        touchIcon.destroy();
    }
}
