/*
 * Shows a draggable floating icon over the host activity and, when it is tapped, a 300x250 dp
 * banner WebView whose HTML comes from the ad server. The first loadTouchIcon call fetches a
 * category list on a background thread, and torbebexJsonParser stores it in
 * TorbebexTouchIconHelper's shared list and calls loadAd. loadAd's HTML response goes through
 * showAd to makeAdView, and fadeOutClose later animates that banner away and brings up the icon.
 * Later taps request a banner for the category at adsRolling modulo adsCnt, while a 15-second
 * timer swaps the icon image as long as the status is READY. Network work runs on new threads and
 * hands results back through updateHandler, and touchIconStatus (READY, LOADING, ACTIVE) decides
 * whether a new banner request may start.
 */
package com.torbebex.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TorbebexTouchIconAdView
 * 플로팅 아이콘 클릭 시 배너
 * 
 */
public class TorbebexTouchIconAdView {

	/**
	 * Log tag passed to every Log.e call in the class, including the full request URLs and the
	 * generated icon HTML.
	 */
	private final static String tag = "TorbebexTouchIconAd";

	/**
	 * Handle to WebView's LAYER_TYPE_SOFTWARE constant, looked up once by initCompatibility in the
	 * static initializer; it stays null if the lookup fails, and setLayer then does nothing.
	 */
	private static Field mWebView_LAYER_TYPE_SOFTWARE;
	/**
	 * Handle to the first public method named setLayerType found on WebView, filled by
	 * initCompatibility; it stays null if no such method exists.
	 */
	private static Method mWebView_SetLayerType;
	
	/**
	 * READY lets loadAd start a request, loadAd switches to LOADING, and the banner WebView's
	 * onPageFinished sets ACTIVE. closeAdView and the error paths return it to READY, and the icon
	 * timer swaps images only in READY and cancels itself in the other states.
	 */
	enum TouchIconStatus { READY, LOADING, ACTIVE }

	// 광고 서버 URL 
	private final static String adUrl = "https://ad.adserver.example/adRequestBannerAdApp";
    /**
     * Sent URL-encoded as the ii query parameter of both the category request and the banner
     * request; empty until setInventoryId is called.
     */
    private String inventoryId = "";            ///< 인벤토리 아이디
    /**
     * Sent URL-encoded as the pi query parameter of both server requests; empty until
     * setPublisherId is called.
     */
    private String publisherId = "";            ///< 발행자 아이디

	/**
	 * Static, so one value is shared by all instances and each constructor overwrites it; used as
	 * the HTTP User-Agent header and as the user agent of the banner and icon WebViews.
	 */
	private static String userAgent = "";       ///< UserAgent 정보
	/**
	 * Only read here, through nvl, when the uid parameter is built.
	 */
	private String userId = "";             ///< 사용자 식별자

    /**
     * Context for the banner views, screen metrics, package queries and URL launches.
     */
    private final Activity activity;
    /**
     * Both constructors set this to the same Activity as activity; icon views are attached to it
     * and the rotation timer uses its runOnUiThread.
     */
    private final Activity iconActivity;
    private RelativeLayout mLayout;         ///< 배너 레이아웃
    private RelativeLayout iLayout;         ///< 플로팅 아이콘 레이아웃
	private WebView mWebView;               ///< 배너 webView
	private WebView iWebView;               ///< 플로팅 아이콘 webView
	private WebSettings webSettings;        ///< WebView 설정
	private ImageView closeBtn;             ///< 배너 닫기 버튼
	private ImageView iconCloseBtn;         ///< 플로팅 아이콘 닫기 버튼
	private TorbebexTouchIconAdViewListener listener;
    private boolean isIconShow = false;      ///< 플로팅 아이콘 이미지 출력 여부

	private int wMargin = 0;                ///< 화면 좌우 이동 거리
	private int hMargin = 0;                ///< 화면 상하 이동 거리
	private int dWidth = 0;                 ///< 화면 가로 사이즈
	private int dHeight = 0;                ///< 화면 세로 사이즈
	/**
	 * Guards loadAd: only READY starts a new banner request, so taps during LOADING or ACTIVE are
	 * ignored.
	 */
	private TouchIconStatus touchIconStatus;
	/**
	 * Created with no Looper argument, so it posts to the thread that constructed this object;
	 * background threads route UI work through it, and destroy clears its pending callbacks.
	 */
	private final Handler updateHandler = new Handler();
	/**
	 * Banner HTML returned by the banner request, loaded into the banner WebView by makeAdView or
	 * makeAdViewClose.
	 */
	private String requestData = "";                    ///< 서버 API응답 데이터
	/**
	 * Category JSON returned by the first request, handed to torbebexJsonParser.
	 */
	private String requestJson = "";                    ///< 서버 API응답 데이터
	/**
	 * Read only when a WebView is created, so changing it with setUseCache affects later WebViews
	 * but not ones already built.
	 */
	private boolean useCache = true;                    ///< cache 사용 여부
	/**
	 * Filled lazily by the first request that finds it null; the keys read are androidId,
	 * limitTracking, packageName, versionCode and versionName.
	 */
	private Map<String, Object> adParams = null;        ///< 단말 정보 parameter
	/**
	 * Set to true by onLoadTouchIconAd, and only when a listener is registered.
	 */
	private boolean isLoad = false;                     ///< 로드 여부
	/**
	 * Checked on each timer tick; while true the tick does nothing, so the icon image stops
	 * changing without cancelling the timer.
	 */
	private boolean isPause = false;                    ///< 일시 정지 여부
	/**
	 * Set by a tap on the icon and cleared by closeAdView; while true the timer's UI runnable
	 * skips the image swap.
	 */
	private boolean isClick = false;
    /**
     * Shared by both close-button downloads: each thread writes it and then posts a runnable that
     * reads it when it runs, so the button gets whatever value the field holds at that moment.
     */
    Bitmap bitmap;

    /**
     * Replaced by each iconImageRefresh call; cancelled by showTouchIcon, closeTouchIcon, an icon
     * tap, destroy, or by its own task once the status leaves READY.
     */
    Timer timer;
	/**
	 * Task of the current timer; it skips its first tick and then swaps the icon every 15 seconds.
	 */
	TimerTask timerTask;

    /**
     * Holds the last category object the parser built; every parsed category is also appended to
     * the shared list.
     */
    TorbebexTouchIconAdInfo adInfo = null;                   ///< IAD 정보

	/**
	 * Time of the last ACTION_DOWN on the icon, recorded for the tap gesture.
	 */
	private long startClicktime;
	/**
	 * True from ACTION_DOWN until a move of more than 15 px; ACTION_UP treats the gesture as a tap
	 * only if it is still true.
	 */
	boolean clickChk;
	/**
	 * Raw screen X of the finger at ACTION_DOWN; ACTION_MOVE measures drag distance from it and
	 * ACTION_UP uses it to place the icon after clamping.
	 */
	float oldXvalue;
	/**
	 * Raw screen Y of the finger at ACTION_DOWN, used the same way as oldXvalue for the vertical
	 * axis.
	 */
	float oldYvalue;
	/**
	 * Finger X inside the icon at ACTION_DOWN, subtracted while dragging so the icon keeps its
	 * offset under the finger.
	 */
	float oldviewXvalue;
	/**
	 * Finger Y inside the icon at ACTION_DOWN, used in the drag Y formula together with the icon
	 * and close-button heights.
	 */
	float oldviewYvalue;

    /**
     * Picks the corner showIcon anchors the icon to; if no option was set, the field stays null
     * and showIcon uses its right-side default.
     */
    public enum AlignOption {
        LEFTTOP,
        RIGHTTOP,
        LEFTBOTTOM,
        RIGHTBOTTOM
    };

    /** 배너 위치 정보 */
	private AlignOption alignOption;

    /** 배너 중복 출력 여부 */
    private static boolean isShow = false;

    static {
        // Runs the reflection lookup once per class load, before any instance is built.
        initCompatibility();
    }

    /**
     * TorbebexTouchIconAdView 생성자
     * @param hostActivity Activity 객체
     */
    public TorbebexTouchIconAdView(Activity hostActivity){
        // Passes a null value to the two-argument constructor.
        this(hostActivity, null);
    }

    /**
     * IconAdView 생성자
     * @param hostActivity Activity 객체
     * @param value Value 값
     */
	public TorbebexTouchIconAdView(Activity hostActivity, String value) {
		// Both activity fields hold the same Activity, so banner and icon views share one window.
		activity = hostActivity;
		iconActivity = hostActivity;
		/**
		 * 캐시는 기본적으로 'true'로 한다. ( false 일 경우에는 웹뷰의 캐시를 삭제함 )
		 */
		useCache = true;
		/**
		 * 아이콘 상태값 초기값(READY:대기)으로 설정
		 */
		touchIconStatus = TouchIconStatus.READY;
		// Any failure while reading the user agent is swallowed, and userAgent keeps its previous
		// value.
		try {
            userAgent = TorbebexUtils.getUserAgent(activity);
            userAgent = TorbebexUtils.getUserAgent(iconActivity);
		} catch(Exception ex){ }
	}

	/**
	 * 플로팅 아이콘 노출
	 */
	public void loadTouchIcon(){
        // Three cases, keyed on the shared isFirst flag and this object's isIconShow: on the first
        // run, fetch the category list; if the icon has not been shown yet, show it; otherwise
        // request a banner.
        if(TorbebexTouchIconHelper.isFirst){
            // The category fetch continues through the parser into loadAd, so the first run ends
            // with a banner rather than an icon.
            loadAdInfo();
        } else if (!TorbebexTouchIconHelper.isFirst && !isIconShow){
            //최초 실행이 아니고 플로팅 아이콘이 아직 출력되지 않은 경우 플로팅 아이콘 노출
            showTouchIcon();
        } else {
            // Reached after a tap on an already shown icon; loadAd returns at once unless the
            // status is READY.
            loadAd();
        }
	}


     /**
     * 화이트 리스트 응답 서버에 요청
     */
    private void loadAdInfo(){
        // Network access runs on a new thread because Android rejects HTTP calls on the main
        // thread; the results come back to the UI through updateHandler.
        new Thread(new Runnable(){
            public void run(){
                // Category request; the query parameters below are appended in order to this base
                // URL.
                String url = "https://ad.adserver.example/adnicategory";

				/**
				 * 인벤토리 아이디 및 발행자 아이디 세팅
				 */
				url += "?ii="+Uri.encode(getInventoryId());
				// Both ids are encoded with Uri.encode, so characters that are special in a URL
				// cannot split the query.
				url += "&pi="+Uri.encode(getPublisherId());
				
				// Locale comes from the device through TorbebexUtils.
				url += "&locale="+TorbebexUtils.getLanguage(activity);

                // Lazily loaded here on the background thread; later requests reuse the same map.
                if(adParams == null) {
                    adParams = TorbebexUtils.getParams(activity);
                }
                // Each optional parameter has its own try, so a failure drops only that parameter
                // and the request still goes out.
                try{url += "&googleadid="+ adParams.get("androidId");}catch(Exception e){}
                try{url += "&googlednt="+ adParams.get("limitTracking");}catch(Exception e){}
                url += "&os=android";
                url += "&api="+ TorbebexUtils.apiVersion;
                try{url += "&os_version="+ Build.VERSION.RELEASE;}catch(Exception e){}
                try{url += "&device_model="+ URLEncoder.encode(Build.MODEL, "UTF-8");}catch(Exception e){}
                // Gives a double in the range 0 up to 100000000, appended with its decimals, for
                // example 12345678.9.
                url += "&rand="+ Math.random()*100000000;
                url += "&uid="+ Uri.encode(TorbebexUtils.nvl(userId, ""));

				// Network type from TorbebexUtils.getConntectType.
				url += "&connect_type="+ TorbebexUtils.getConntectType(activity);
                // These three values from adParams are appended as they are, without URL encoding.
                url += "&package_name="+ adParams.get("packageName");
                url += "&version_code="+ adParams.get("versionCode");
                url += "&version_name="+ adParams.get("versionName");



				/**
				 * 화이트 리스트 응답 URL String 정보 로깅
				 */
                Log.e(tag, url);
				// Connect and read timeouts are 10 seconds each; a timeout lands in the catch
				// below and is reported as error 1001.
				try{
					URL targetUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) targetUrl.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setRequestProperty("User-Agent", userAgent);

					// 화이트 리스트 응답 정보 확인 후 플로팅 아이콘 노출
					int responseCode = conn.getResponseCode();
					// Only status 200 is read; any other code is reported as error 1000.
					if(responseCode == HttpURLConnection.HTTP_OK){
						StringBuilder stringBuilder = new StringBuilder();
						BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						String line = null;
						// readLine drops line breaks, so a body of two lines "a" and "b" is stored
						// as "ab".
						while ((line = reader.readLine()) != null){
							stringBuilder.append(line);
						}
						reader.close();
						requestJson = stringBuilder.toString();

                        if(requestJson != null){
                            // Static flag that showAd later checks and clears.
                            isShow = true;
                            // The parser runs on the handler's thread, where the shared category
                            // list is also read; a parse failure surfaces as the
                            // IllegalStateException thrown by torbebexJsonParser and is reported
                            // as error 2000.
                            updateHandler.post(new Runnable() {
                                public void run() {
                                    //데이터 유무 확인 후 파서 시작
                                    try {
                                        torbebexJsonParser(requestJson);
                                    } catch (Exception e) {
                                        onErrorTouchIconAd(2000, "Parser Error: " + e.toString());
                                    }
                                }
                            });
                        }
					} else {
                        // A non-200 reply from the category request is reported as code 1000, with
                        // the status number in the message.
                        updateHandler.post(new Runnable() {
                            public void run() {
                                onErrorTouchIconAd(1000, "HTTP ERROR: " + responseCode);
                            }
                        });
					}
				} catch(Exception ex){
					// The message is captured before posting so that the runnable reads a final
					// local value.
					final String errMsg = ex.toString();
					updateHandler.post(new Runnable(){
						public void run(){
                            onErrorTouchIconAd(1001, "HTTP ERROR: " + errMsg);
						}
					});
				}
            }
		}).start();
    }


    /**
     * 플로팅 아이콘 클릭 시 광고 요청
     */
    private void loadAd(){
        // Logs the status before the READY check, so rejected taps can be seen in the log.
        Log.e(tag, touchIconStatus.toString());
		// Only READY proceeds; in LOADING or ACTIVE the call returns without any request or
		// listener event.
		if(isReady()){ // READY 상태인지 검사
			// Set before the thread starts, so a second tap arriving while this request runs fails
			// the READY check.
			touchIconStatus = TouchIconStatus.LOADING; // 광고로드 상태값 변경
			new Thread(new Runnable(){
				public void run(){
                    // Banner request, built from the same device parameters as the category
                    // request plus ni_category.
                    String url = "https://ad.adserver.example/adRequestBannerAdApp";
                    url += "?ii="+Uri.encode(getInventoryId());
                    url += "&pi="+Uri.encode(getPublisherId());
                    // The category is chosen by adsRolling modulo adsCnt, for example adsRolling 7
                    // with adsCnt 3 gives index 1; adsCnt must be positive, and the parser sets it
                    // only when the list is not empty.
                    url += "&ni_category="+TorbebexTouchIconHelper.torbebexTouchIconAdInfoList.get(TorbebexTouchIconHelper.adsRolling%TorbebexTouchIconHelper.adsCnt).getCode();

                    /**
                     * 1. 로케일 정보
                     */
                    url += "&locale=" + TorbebexUtils.getLanguage(activity);

                    /**
                     * 2. Google ADID 및 Google 광고 수신 동의 여부
                     */
                    if(adParams == null) {
                        // Reuses the map filled by the category request when that request has
                        // already run.
                        adParams = TorbebexUtils.getParams(activity);
                    }
                    try{url += "&googleadid="+ adParams.get("androidId");}catch(Exception e){}
                    try{url += "&googlednt="+ adParams.get("limitTracking");}catch(Exception e){}

                    /**
                     * 3. OS 구분
                     * API : 지원고정
                     * OS_VERSION : Android OS 버전
                     * DEVICE_MODEL :  기기명
                     */
                    url += "&os=android";
                    // Version constant taken from TorbebexUtils.apiVersion.
                    url += "&api="+ TorbebexUtils.apiVersion;
                    try{url += "&os_version="+ Build.VERSION.RELEASE;}catch(Exception e){}
                    try{url += "&device_model="+ URLEncoder.encode(Build.MODEL, "UTF-8");}catch(Exception e){}

                    // Random value in the same range as the category request's rand.
                    url += "&rand="+ Math.random()*100000000;
                    url += "&uid="+ Uri.encode(TorbebexUtils.nvl(userId, ""));
                    /**
                     * CONNECT_TYPE : 현재 접속 중인 네트워크 구분
                     */
                    url += "&connect_type="+ TorbebexUtils.getConntectType(activity);

                    // Appended without URL encoding, like the category request.
                    url += "&package_name="+ adParams.get("packageName");
                    url += "&version_code="+ adParams.get("versionCode");
                    url += "&version_name="+ adParams.get("versionName");

                    /**
                     * 광고 요청 URL String 정보 로깅
                     */
					Log.e(tag, url);
					// Timeouts and HTTP failures from here on are reported as error 3001 or 3002,
					// and each one resets the status to READY.
					try{
						URL targetUrl = new URL(url);
						HttpURLConnection conn = (HttpURLConnection)targetUrl.openConnection();
						conn.setRequestMethod("GET");
						conn.setConnectTimeout(10000);
						conn.setReadTimeout(10000);
                        conn.setRequestProperty("User-Agent", userAgent);

                        // API 응답정보 확인
						int responseCode = conn.getResponseCode();
						if(responseCode == HttpURLConnection.HTTP_OK){
							StringBuilder stringBuilder = new StringBuilder();
							BufferedReader reader = new BufferedReader( new InputStreamReader(conn.getInputStream()) );
							String line = null;
							while ((line = reader.readLine()) != null){
	                    	    stringBuilder.append(line);
		                    }
							reader.close();
							// Lines are joined without separators before the HTML is loaded into
							// the WebView.
							requestData = stringBuilder.toString();
                            if(requestData != null){
                                // Lets the showAd call posted below build the banner exactly once
                                // for this response.
                                isShow = true;
                                // Order matters: the listener hears of the load first, then showAd
                                // posts the view build, and on the first run fadeOutClose
                                // schedules the automatic close 6 seconds later.
                                updateHandler.post(new Runnable() {
                                    public void run() {
                                        onLoadTouchIconAd();
                                        showAd();
                                        /**
                                         * 최초 실행인지 체크
                                         */
                                        if(TorbebexTouchIconHelper.isFirst){
                                            //최초 실행(화이트 리스트 응답 성공이라면) 페이드 아웃 공통 함수 실행
                                            fadeOutClose();
                                        } else {
                                        	// On later runs the icon and its close button are
                                        	// hidden while the banner is shown, and closeAdView
                                        	// makes them visible again.
                                        	iLayout.setVisibility(View.GONE);
                                        	iconCloseBtn.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            } else {
                                // Reports error 3000 with the response text in the message.
                                onErrorTouchIconAd(3000, "HTTP ERROR: " + requestData);
                                if(TorbebexTouchIconHelper.isFirst){
                                    //API 응답이 없을 경우와 ERROR 일 경우 화이트 리스트 응답 성공이어도 플로팅 아이콘 노출
                                    showTouchIcon();
                                    // Clearing isFirst ensures later taps on the icon go straight
                                    // to loadAd instead of fetching categories again.
                                    TorbebexTouchIconHelper.isFirst = false;
                                }
                                //API 응답이 없을 경우와 ERROR 일 경우 아이콘 상태(READY:대기) 변경
                                touchIconStatus = TouchIconStatus.READY;
                                // Dropped before iconImageRefresh assigns a fresh timer.
                                timer = null;
                                // Restarts icon rotation, which works only because the status was
                                // just set back to READY.
                                iconImageRefresh();
                            }
						} else {
							// A non-200 reply is reported as 3001; on the first run the icon is
							// shown anyway and isFirst is cleared, then the status returns to
							// READY and icon rotation restarts.
							updateHandler.post(new Runnable() {
								public void run() {
                                    // responseCode is captured from the enclosing scope, so the
                                    // message carries the real HTTP status.
                                    onErrorTouchIconAd(3001, "HTTP ERROR: " + responseCode);
                                    if(TorbebexTouchIconHelper.isFirst){
                                        //API 응답이 없을 경우와 ERROR 일 경우 화이트 리스트 응답 성공이어도 플로팅 아이콘 노출
                                        showTouchIcon();
                                        TorbebexTouchIconHelper.isFirst = false;
                                    }
                                    //ERROR 일 경우 아이콘 상태(READY:대기) 변경
                                    touchIconStatus = TouchIconStatus.READY;
                                    timer = null;
                                    iconImageRefresh();
								}
							});
						}
					} catch(Exception ex){
						// Connection, timeout and read failures follow the same recovery as a
						// non-200 reply, but are reported as 3002 with the exception text.
						updateHandler.post(new Runnable() {
							public void run() {
                                onErrorTouchIconAd(3002, "HTTP ERROR: " + ex.toString());
                                if(TorbebexTouchIconHelper.isFirst){
                                    //API 응답이 없을 경우와 ERROR 일 경우 화이트 리스트 응답 성공이어도 플로팅 아이콘 노출
                                    showTouchIcon();
                                    TorbebexTouchIconHelper.isFirst = false;
                                }
                                //ERROR 일 경우 아이콘 상태(READY:대기) 변경
                                touchIconStatus = TouchIconStatus.READY;
                                timer = null;
                                iconImageRefresh();
							}
						});
					}
				}
			}).start();
		}
    }


    /**
     * 서버 API 에서 응답받은 데이터를 앱에서 처리(노출)하도록 하는 함수
     */
    private void showAd(){
        // isShow is static and set by a successful fetch; it is cleared here so one response
        // builds one banner.
        if(isShow){
            isShow = false;
            // Posted again, so the view is built after the current handler message has finished.
            updateHandler.post(new Runnable() {
                public void run() {
                    try {
                        /**
                         * 최초 실행인지 체크
                         */
                        if(TorbebexTouchIconHelper.isFirst) {
                            // The first-run banner has no close button; fadeOutClose removes it
                            // later.
                            makeAdView();
                            // From here on, banners are built by makeAdViewClose, which adds a
                            // close button.
                            TorbebexTouchIconHelper.isFirst = false;
                        }
                        //최초 실행이 아닌 상태에서 재시도 하였을 때의 웹뷰 닫기 버튼 처리
                        else {
                            // Later banners get a close button that calls closeAdView.
                            makeAdViewClose();
                        }
                    } catch (Exception e) {
                        // A failure while building the views is reported as 4000 and the status
                        // returns to READY so the next tap can retry.
                        onErrorTouchIconAd(4000, "ERROR: " + e.toString());
						/**
						 * 화이트 리스트 응답 및 플로팅 아이콘 클릭 시 응답 실패 한 경우
						 * 아이콘 상태값 READY 로 변경
						 */
						touchIconStatus = TouchIconStatus.READY; // 광고 상태값 변경
                    }
                }
            });
        } else {
            // Reached when isShow was already cleared; reports 4001 and resets the status to READY
            // on the calling thread.
            updateHandler.post(new Runnable() {
                public void run() {
                    onErrorTouchIconAd(4001, "NOT READY");
                }
            });
			/**
			 * 화이트 리스트 응답 및 플로팅 아이콘 클릭 시 응답 실패 한 경우
			 * 아이콘 상태값 READY 로 변경
			 */
			touchIconStatus = TouchIconStatus.READY; // 광고 상태값 변경  

        }
    }


    /**
     * 화이트 리스트 응답 성공한 경우 플로팅 아이콘을 클릭 시 노출할 배너 레이아웃 생성
     */
	private void makeAdView(){

		// A fresh full-screen layout is made for each banner; previous layouts stay in the content
		// view with their current visibility.
		mLayout = new RelativeLayout(activity);
        // Software layers are set only on API 11 and above, where setLayerType exists; any failure
        // is ignored.
        try {//* API 10 이하에서 조건 처리(웹뷰 바탕이 까맣게 되는 현상)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch(Exception e){}

		// Full-screen params for the outer layout passed to addContentView.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		// createWebView also installs the callbacks that later show this layout and mark the
		// status ACTIVE.
		mWebView = createWebView(activity);
		// 300x250 dp converted to pixels, for example 600x500 px at density 2.0.
		RelativeLayout.LayoutParams webViewlayoutParams = new RelativeLayout.LayoutParams(getDensityPixcel(300), getDensityPixcel(250));
		// Centres the banner inside the full-screen layout.
		webViewlayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		// Unlike makeAdViewClose, the params are passed to addView instead of being set on the
		// view.
		mLayout.addView(mWebView, webViewlayoutParams);
		// Kept INVISIBLE until onPageFinished posts VISIBLE one second after the page loads.
		mLayout.setVisibility(View.INVISIBLE);
        // HTML is loaded from the string with a null base URL, so relative links in it have no
        // origin to resolve against.
        mWebView.loadDataWithBaseURL(null, requestData, "text/html", "utf-8", null);
		// addContentView layers the banner on top of the activity's existing content.
		activity.addContentView(mLayout, layoutParams);
	}


    /**
     * 최초 실행이 아닌 상태에서 플로팅 아이콘 클릭 시 닫기 버튼이 있는 배너 레이아웃 생성
     */
	private void makeAdViewClose(){
		/**
		 * 배너 'mLayout' 생성시 작업
		 */
        mLayout = new RelativeLayout(activity);
        // Same API 11 guard as makeAdView; errors are ignored.
        try{//* API 10 이하에서 조건 처리(웹뷰 바탕이 까맣게 되는 현상)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        }catch(Exception e) {

        }
		// Full-screen params for the outer layout, reused below for addContentView.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The layout also carries its params directly.
		mLayout.setLayoutParams(layoutParams);
		// Each call creates a new banner WebView and replaces the mLayout and mWebView references.
		mWebView = createWebView(activity);
		// Id 1 lets the close button's RelativeLayout rules refer to the WebView.
		mWebView.setId(1);

		// Same 300x250 dp size as makeAdView.
		RelativeLayout.LayoutParams webViewlayoutParams = new RelativeLayout.LayoutParams(getDensityPixcel(300), getDensityPixcel(250));
		// Centres the WebView in the full-screen layout, as in makeAdView.
		webViewlayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		// Params are set on the view here because addView below is called without params.
		mWebView.setLayoutParams(webViewlayoutParams);

		// Stays invisible until the WebView's onPageFinished posts VISIBLE one second after the
		// page loads.
		mLayout.setVisibility(View.INVISIBLE);
        // Loads the banner HTML with a null base URL, the same way as makeAdView.
        mWebView.loadDataWithBaseURL(null, requestData, "text/html", "utf-8", null);

		// The button is placed and attached at once; its image arrives later from the download
		// thread.
		closeBtn = new ImageView(activity);
		// The close image is fetched on its own thread; if the download fails the exception is
		// swallowed and bitmap keeps whatever value it already had.
		Thread thread = new Thread() {
			public void run() {
				try {
					// Fixed address of the close button image on the ad server's static host.
					URL url = new URL("https://static.adserver.example/ti/close.png");
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setDoInput(true);
					conn.connect();

					InputStream is = conn.getInputStream();
					// decodeStream returns null if the bytes are not an image, and setImageBitmap
					// then shows nothing.
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
					conn.disconnect();
				} catch (Exception e) {
				}
				// Set on the UI thread when it is here, so showing never waits for the download.
				updateHandler.post(new Runnable() {
					public void run() {
						// Runs on the handler's thread, as required for touching views.
						closeBtn.setImageBitmap(bitmap);
					}
				});
			}
		};
		// Starts the download without waiting, so the banner is shown before the close image
		// arrives.
		thread.start();
		// 25x25 dp close button.
		RelativeLayout.LayoutParams closeBtnParams = new RelativeLayout.LayoutParams(getDensityPixcel(25), getDensityPixcel(25));    
		// Sits directly above the WebView, aligned with its right edge (ALIGN_END handles
		// right-to-left layouts).
		closeBtnParams.addRule(RelativeLayout.ABOVE, mWebView.getId());
		closeBtnParams.addRule(RelativeLayout.ALIGN_RIGHT, mWebView.getId());
		closeBtnParams.addRule(RelativeLayout.ALIGN_END, mWebView.getId());
		closeBtn.setLayoutParams(closeBtnParams);
		// The close button ends the banner through closeAdView.
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				closeAdView();
			}
		});

		// Added after the WebView, so the close button is drawn on top where they overlap.
		mLayout.addView(mWebView);
		mLayout.addView(closeBtn);
		// Attaches the new banner layout over the activity's existing content.
		activity.addContentView(mLayout, layoutParams);
	}


    /**
     * 배너의 화이트 리스트 조회 성공 시 플로팅 아이콘 출력
     */
	private void showTouchIcon(){
		// Runs 500 ms later on the handler thread; any running timer is cancelled so only the one
		// started by iconImageRefresh below rotates the icon.
		updateHandler.postDelayed(new Runnable() {
			public void run(){
				try { 
					// 타이머 닫기
					if (timer != null) {
						Log.e(tag, "Timer cancel");
						// Stopping the old timer keeps two timers from swapping the same icon.
						timer.cancel();
					}
					/**
					 * 아이콘 응답 로드
					 */
						showIcon();
                        // Marks the icon as shown, so the next loadTouchIcon request fetches a
                        // banner instead of reshowing the icon.
                        isIconShow = true;
					/**
					 * 아이콘 롤링 스레드 실행
					 */
					iconImageRefresh();
				} catch (Exception e) {
                    // Failures are only logged; neither the listener nor the status is updated.
                    Log.e(tag, "Error: " + e.toString());
				}
			}
		}, 500);
	}


    /**
     * 플로팅 아이콘 생성
     */
	private void showIcon(){
		/**
		 * 아이콘 'iLayout' 생성시 작업
		 */
        iLayout = new RelativeLayout(iconActivity);
		// Same API 11 software-layer guard used for the banner layouts.
		try{//* API 10 이하에서 조건 처리(웹뷰 바탕이 까맣게 되는 현상)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            iLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
		}catch(Exception e) {

		}
		// Full-screen params, reused later for addContentView.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		iLayout.setLayoutParams(layoutParams);
		// Each call builds a new icon WebView and layout; earlier ones stay attached in whatever
		// visibility they were left.
		iWebView = createIconWebView(iconActivity);
		// Id 1 is referenced by the icon close button's layout rules.
		iWebView.setId(1); 


		// 아이콘 노출 사이즈 70*70으로 설정
		RelativeLayout.LayoutParams webViewlayoutParams = new RelativeLayout.LayoutParams(getDensityPixcel(70), getDensityPixcel(70));
		// Screen size in pixels is read here; dWidth and dHeight are reused later by the drag
		// clamping and the close-button offsets.
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);  
		dWidth = size.x;
		dHeight = size.y; 


		// Every option anchors to the bottom of the parent; the TOP variants push the icon up with
		// a bottom margin of dHeight minus (int)(dHeight*0.28125), for example 1920 - 540 = 1380.
		if (getAlignOption() == AlignOption.LEFTTOP){
			webViewlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			webViewlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			webViewlayoutParams.setMargins(wMargin, hMargin, 0, (dHeight - (int) (dHeight * 0.28125)));
		} else if (getAlignOption() == AlignOption.RIGHTTOP){
			webViewlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			webViewlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			webViewlayoutParams.setMargins(0, hMargin, wMargin, (dHeight - (int) (dHeight * 0.28125)));
		} else if (getAlignOption() == AlignOption.LEFTBOTTOM){
			webViewlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			webViewlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			webViewlayoutParams.setMargins(wMargin, 0, 0, hMargin);
		} else if (getAlignOption() == AlignOption.RIGHTBOTTOM){
			webViewlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			webViewlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			webViewlayoutParams.setMargins(0, 0, wMargin, hMargin);
		} else {
			// Used when no option is set: right side, fixed 10 px margins and the same bottom
			// margin as the TOP variants, so setMargins values are ignored here.
			webViewlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			webViewlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			webViewlayoutParams.setMargins(0, 10, 10, (dHeight - (int) (dHeight * 0.28125)));
		}

		iWebView.setLayoutParams(webViewlayoutParams);
		// Revealed by the icon WebView's onPageFinished one second after the HTML loads.
		iLayout.setVisibility(View.INVISIBLE);

		/**
		 * 광고 응답에서 받아온 icon_img 중 하나를 무작위로 선택
		 */
		int cate_size = TorbebexTouchIconHelper.torbebexTouchIconAdInfoList.get(TorbebexTouchIconHelper.adsRolling%TorbebexTouchIconHelper.adsCnt).getIcon_imgs().size();
		Random random = new Random();
		String icon_url = "";
		if(cate_size > 0) {
			TorbebexTouchIconHelper.randomIcon = random.nextInt(cate_size);
			icon_url = TorbebexTouchIconHelper.torbebexTouchIconAdInfoList.get(TorbebexTouchIconHelper.adsRolling%TorbebexTouchIconHelper.adsCnt).getIcon_imgs().get(TorbebexTouchIconHelper.randomIcon);
		}
		// A 70x70 CSS pixel image inside a page with no margins, sized for the 70 dp WebView.
		String iconHtml = "<html><body style='margin:0; padding:0; text-align:center;'><img width='70px' height='70px' src=\"" + icon_url + "\" /></body></html>";
		Log.e(tag, "HTML: " + iconHtml);
		// Loaded from the string with a null base URL, like the banner HTML.
		iWebView.loadDataWithBaseURL(null, iconHtml, "text/html", "utf-8", null);

		// Fades the icon layout in over 2 seconds.
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(2000);
		iLayout.startAnimation(anim);

		// Close button for the icon; its image is downloaded the same way as the banner's.
		iconCloseBtn = new ImageView(iconActivity);
		// Download thread writes the shared bitmap field; failures are swallowed.
		Thread thread = new Thread() { 
			public void run() {
				try {
					URL url = new URL("https://static.adserver.example/ti/close.png");
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setDoInput(true);
					conn.connect();

					InputStream is = conn.getInputStream();
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
					conn.disconnect();
				} catch (Exception e) {
				}
				// Set on the UI thread when it is here, so showing never waits for the download.
				updateHandler.post(new Runnable() {
					public void run() {
						iconCloseBtn.setImageBitmap(bitmap);
					}
				});
			}
		};
		// Starts the download without waiting for it.
		thread.start();
		// 25x25 dp button above the icon, aligned to its right edge.
		RelativeLayout.LayoutParams closeBtnParams = new RelativeLayout.LayoutParams(getDensityPixcel(25), getDensityPixcel(25));    
		closeBtnParams.addRule(RelativeLayout.ABOVE, iWebView.getId());
		closeBtnParams.addRule(RelativeLayout.ALIGN_RIGHT, iWebView.getId());
		closeBtnParams.addRule(RelativeLayout.ALIGN_END, iWebView.getId());
		iconCloseBtn.setLayoutParams(closeBtnParams);
		// Hides the icon and stops rotation, then after 6 seconds calls showTouchIcon, which
		// builds a new icon layout rather than reshowing the hidden one.
		iconCloseBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
                closeTouchIcon();
                // Created inside the click callback, so it posts to the UI thread; destroy's
                // removeCallbacksAndMessages on updateHandler does not cancel this delayed call.
                Handler handler = new Handler();
                /**
                 * 닫기 버튼 클릭 시 6초 후 플로팅 아이콘 다시 출력
                 */
                handler.postDelayed(new Runnable(){
                    @Override
                    public void run(){
						showTouchIcon();
					}
				},6000);
            }
		});

		// Close button is added after the WebView so it is drawn on top.
		iLayout.addView(iWebView);
		iLayout.addView(iconCloseBtn);   
		// Returning true for every event consumes all touches, so the page inside the icon never
		// receives them; taps and drags are handled here.
		iWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// 플로팅 아이콘 이동 및 클릭 처리를 위한 beforeViewGroup, beforeView 연산 
				int beforeViewGroup = ((ViewGroup)view.getParent()).getWidth()-view.getWidth();
				// Largest Y that keeps the icon inside its parent.
				int beforeView = ((ViewGroup)view.getParent()).getHeight()-view.getHeight();

				//드래그 및 클릭 시작
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					//클릭시 이벤트를 위한 불리언 값 초기화
					clickChk = true;
					/**
					 * 클릭시 이벤트를 위한 변수 세팅
					 */
					startClicktime = System.currentTimeMillis(); //시간
					//oldXvalue, oldYvalue 화면 좌측 상단 기준 x, y축 값 세팅하기위한 변수들세팅
					oldXvalue = motionEvent.getRawX();
					// Raw coordinates are relative to the screen, so the drag stays correct while
					// the view moves.
					oldYvalue = motionEvent.getRawY();
					//oldviewXvalue, oldviewYvalue는 아이콘 기준 터치 x,y축 값
					oldviewXvalue = motionEvent.getX();
					// Offset of the finger inside the icon, subtracted below so the icon does not
					// jump under the finger.
					oldviewYvalue = motionEvent.getY();
					// 아이콘 닫기 버튼 제거
					iconCloseBtn.setVisibility(View.GONE);  
					//드래그 및 클릭 진행중
				}else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
					// Distance moved since ACTION_DOWN, in screen pixels.
					float newXvalue = motionEvent.getRawX() - oldXvalue;
					float newYvalue = motionEvent.getRawY() - oldYvalue;
					//드래그의 길이가 15를 넘어야 드래그 인식 그 외는 클릭으로 판단
					if ( Math.abs(newXvalue) + Math.abs(newYvalue) > 15 ) {
						// 클릭 여부 false로 변경
						clickChk = false;
						// 플로팅 아이콘 위치 재설정
						view.setX(motionEvent.getRawX() - oldviewXvalue);  
						// Y is the raw finger Y minus the in-view offset, the icon height and less
						// the close-button height, for example 800 - (30 + 184 - 66) = 652.
						view.setY(motionEvent.getRawY() - (oldviewYvalue + view.getHeight()-iconCloseBtn.getHeight()));
					} else {
						// Moving back within 15 px of the start turns the gesture back into a tap,
						// so a drag that ends near its origin still opens the banner.
						clickChk = true;  
					}
				}else if(motionEvent.getAction() == MotionEvent.ACTION_UP ){
					if( clickChk == true ) {
					    //드래그 없이 클릭일 때
						isClick = true;
						// Rotation stops before the request so no image swap runs while the banner
						// loads.
						if(timer != null){
							timer.cancel();
						}
						// With the icon already shown this goes to loadAd, which starts a banner
						// request only in READY.
						loadTouchIcon();
					}
					//화면 밖으로 빠지지 않도록 플로팅 아이콘 위치 설정 로직
					if ( view.getX() > beforeViewGroup && view.getY() > beforeView ) {  
						// 아래 쪽으로 이동
						view.setX( beforeViewGroup );
						// Corner cases are checked first and pin both axes; the later branches fix
						// one axis. The top limit is (int)(dHeight*0.0390625) instead of 0, for
						// example 75 when dHeight is 1920.
						view.setY( beforeView );
					} else if ( view.getX() < 0 && view.getY() > beforeView ) {
						view.setX(0);
						// Past the left and bottom edges: pinned to the bottom-left corner.
						view.setY( beforeView ); 
					} else if(view.getX() > beforeViewGroup && view.getY() < 0){ 
						// 위 쪽으로 이동
						view.setX(beforeViewGroup);
						// Past the right and top edges: pinned to the right side at the top limit.
						view.setY( (int) (dHeight*0.0390625) );
					} else if ( view.getX() < 0 && view.getY() < 0) {
						view.setX(0);
						// Past the left and top edges: pinned to the left side at the top limit.
						view.setY( (int) (dHeight*0.0390625) );
					}else if ( view.getX() < 0 || view.getX() > beforeViewGroup ){
						// 왼 쪽이나 오른쪽으로 이동 
						if (view.getX() < 0) {
							view.setX(0);
							// Only the horizontal edge was crossed; Y is recomputed from the total
							// vertical drag minus the icon height rather than taken from the
							// current position.
							view.setY( (motionEvent.getRawY()-oldYvalue-view.getHeight()) );
						}else {
							view.setX( beforeViewGroup );
							// Right-edge counterpart of the left-edge case.
							view.setY( (motionEvent.getRawY()-oldYvalue-view.getHeight()) );
						}
					}else if (view.getY() < 0 || view.getY() > beforeView ) {
						if ( view.getY() < 0 ) {
							// 위 로 이동
							view.setX( motionEvent.getRawX()-oldXvalue );
							// Only the top edge was crossed; X is the total horizontal drag from
							// ACTION_DOWN.
							view.setY( (int) (dHeight*0.0390625) );
						}else {
							// 아래로 이동
							view.setX( motionEvent.getRawX()-oldXvalue );
							// Only the bottom edge was crossed: Y is pinned to the largest value
							// that stays inside.
							view.setY( beforeView );
						}     
					}
					// 닫기 버튼 위치 재설정  
					iconCloseBtn.setX(view.getX()+(int) (dWidth*0.125));
					iconCloseBtn.setY(view.getY()-(int) (dHeight*0.0390625));
					// 닫기 버튼 생성
					iconCloseBtn.setVisibility(View.VISIBLE);  
				}   
				// Consuming every event keeps the WebView from scrolling or following links in the
				// icon page.
				return true;
			}  
		});

		// Attaches the icon layout over the activity content; it stays INVISIBLE until the page
		// finishes loading.
		iconActivity.addContentView(iLayout, layoutParams);
	}


    /**
     * 배너 닫기 버튼 클릭시 이벤트
     */
	private void closeAdView(){

		// Hides the banner rather than removing it, so the layout stays in the view tree with
		// visibility GONE.
		if (mLayout != null) {
			mLayout.setVisibility(View.GONE);
		}
		if (closeBtn != null) {
			// The close button only exists for banners built by makeAdViewClose, hence the null
			// check.
			closeBtn.setVisibility(View.GONE);
		}
		/**
		 * 화이트 리스트 응답 및 플로팅 아이콘 클릭 시 응답 성공 한 경우
		 * 아이콘 상태값 READY 로 변경
		 */
		touchIconStatus = TouchIconStatus.READY; 
		// iconCloseBtn is created together with iLayout in showIcon, so a non-null layout implies
		// a button.
		if (iLayout != null) {
			iLayout.setVisibility(View.VISIBLE);
			iconCloseBtn.setVisibility(View.VISIBLE);
		}  
		// Cleared without cancelling; iconImageRefresh below assigns a new timer.
		timer = null;
		// Lets the timer's UI runnable swap images again.
		isClick = false;

		/**
		 * 아이콘 롤링 시작
		 */
		iconImageRefresh();  

		/**
		 * 광고 닫기 이벤트 리스너 호출
		 */
		onCloseTouchIconAd();
	}

	/**
	 * Hides the icon and stops rotation without notifying the listener; the views stay attached.
	 */
	private void closeTouchIcon(){
		/**
		 * 아이콘 레이아웃 및 닫기 버튼 숨김
		 */
		if(iLayout != null) {
			iLayout.setVisibility(View.GONE);
		}
        if(iconCloseBtn != null) {
            iconCloseBtn.setVisibility(View.GONE);
        }
		/**
		 * 아이콘을 계속적으로 바꾸는 스레드 종료
		 */
		if (timer != null) {
			// Cancelling stops future ticks; a swap already posted to the UI thread still runs.
			timer.cancel();
		}
	}

    /**
     * 플로팅 아이콘 제어 함수
     */
	public void pause(){
		/**
		 * 아이콘 롤링 일시 정지
		 */
		isPause = true;  
	}

    /**
     * 플로팅 아이콘 제어 함수
     */
	public void resume(){
		/**
		 * 아이콘 롤링 재시작
		 */
		isPause = false;
	}

    /**
     * 플로팅 아이콘 중지 함수
     */
	public void destroy(){
		/**
		 * 배너 'mLayout' 삭제
		 */
		if (mLayout != null) {
			// Views are hidden before the references are dropped; they stay in the content view.
			mLayout.setVisibility(View.GONE);
		}
		if (closeBtn != null) {
			closeBtn.setVisibility(View.GONE);
		}

		// Any later callback that uses mLayout, such as a pending onPageFinished reveal, will find
		// it null.
		mLayout = null;
		/**
		 * 아이콘 'iLayout' 삭제
		 */
		if (iLayout != null) {
			iLayout.setVisibility(View.GONE);
		}
        if(iconCloseBtn != null) {
            iconCloseBtn.setVisibility(View.GONE);
        }
		// Any later callback that reaches iLayout will find it null.
		iLayout = null;

		/**
		 * 아이콘을 계속적으로 바꾸는 스레드 종료
		 */
		if (timer != null) {
			timer.cancel();
		}
		// Any later callback that reaches iLayout will find it null.
		timer = null;
		// Removes every pending runnable posted to updateHandler, including the delayed
		// fadeOutClose and showTouchIcon calls; background threads still running may post new
		// ones.
		updateHandler.removeCallbacksAndMessages(null);
	}

    /**
     * 컨텐츠 선택 시(랜딩 페이지) 호출하는 함수
     * @param url String
     */
	private void doOpenUrl(String url) {
        // The click is reported before the launch, so it is counted even if no activity can open
        // the URL.
        onClickTouchIconAd();
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK lets the target open in its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Pins the intent to the first activity that claims the URL as browsable; with an
			// empty result the system picks the handler.
			String pName = getBrowser(url);
			if (pName.equals("") == false) {
				intent.setPackage(pName);
			}

			// Launch failures, such as a missing handler, are swallowed.
			activity.startActivity(intent);
		} catch (Exception ignored) { }
	}

	/**
	 * Shared builder for banner WebViews: JavaScript, DOM storage, popups and the tpmn_android
	 * bridge are enabled, and link clicks are routed to doOpenUrl.
	 */
	private WebView createWebView(Context context) {

		// Skips drawing while the view has zero width or height.
		WebView webView = new WebView(context) {
			@Override
			public void draw(Canvas canvas) {
				if (getWidth() > 0 && getHeight() > 0) {
					super.draw(canvas);
				}
			}
		};

		// Overwrites the shared webSettings field, which therefore refers to whichever WebView was
		// built last.
		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// Multiple-window support makes window.open reach onCreateWindow below.
		webSettings.setSupportMultipleWindows(true);

		// DOM storage is enabled on API 7 and above.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1){
			webSettings.setDomStorageEnabled(true);
		}

		// Pages see the same user agent that the HTTP requests send.
		webSettings.setUserAgentString(userAgent);
		// Turns off password saving in the WebView.
		webSettings.setSavePassword(false);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setLoadsImagesAutomatically(true);
		// Both zoom settings are off, so the banner keeps its fixed size.
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		// File access stays enabled for pages loaded into this WebView.
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		// useCache decides the cache mode; with false the cache is cleared and nothing is cached.
		if (useCache) {
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			webView.setDrawingCacheEnabled(true);
		} else {
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.clearCache(true);
			webView.setDrawingCacheEnabled(false);
		}
		// Exposes TouchIconAdAndroidBridge to page scripts under the name tpmn_android.
		webView.addJavascriptInterface(new TouchIconAdAndroidBridge(activity), "tpmn_android");
		// A transparent background lets the activity show through around the ad.
		webView.setBackgroundColor(Color.TRANSPARENT);
		// Applies the software layer through reflection, which does nothing if the lookup failed.
		setLayer(webView);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any URL starting with http (so https too) or market opens outside the app; other
				// schemes load inside the WebView.
				if (url.startsWith("http") || url.startsWith("market")) {
					doOpenUrl(url);
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
                // Page load errors are reported to the listener as 5000 and the status is not
                // changed.
                onErrorTouchIconAd(5000, "HTTP ERROR: "+ description );
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
                // ACTIVE blocks new banner requests until closeAdView or an error path resets the
                // status.
                touchIconStatus = TouchIconStatus.ACTIVE;

				// The layout becomes visible one second after loading, which reads whatever
				// mLayout holds when the delay ends.
				updateHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mLayout.setVisibility(View.VISIBLE);
					}
				}, 1000);
			}
		});

		// Pages that open new windows get a temporary WebView that is never attached; its first
		// navigation is passed to doOpenUrl.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				WebView newWebView = new WebView(view.getContext());
				newWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						doOpenUrl(url);
						return true;
					}
				});
				// Hands the new WebView to the requester through the transport in resultMsg, as
				// WebChromeClient requires.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				// Sending the message completes the window creation.
				resultMsg.sendToTarget();
				return true;
			}
		});

		// Scrollbars are hidden on the fixed-size ad.
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		return webView;
	}

	/**
	 * Same setup as createWebView, except that load errors are reported as 6000 and a finished
	 * page reveals the icon layout without changing touchIconStatus.
	 */
	private WebView createIconWebView(Context context) {

		WebView webView = new WebView(context) {
			@Override
			public void draw(Canvas canvas) {
				if (getWidth() > 0 && getHeight() > 0) {
					super.draw(canvas);
				}
			}
		};

		// Also overwrites the shared webSettings field.
		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Lets page popups reach onCreateWindow.
		webSettings.setSupportMultipleWindows(true);

		// Same API 7 guard for DOM storage as the banner WebView.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1){
			webSettings.setDomStorageEnabled(true);
		}

		// Same user agent as the banner WebView.
		webSettings.setUserAgentString(userAgent);
		webSettings.setSavePassword(false);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		// File access stays enabled, as in createWebView.
		webSettings.setAllowFileAccess(true); 
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		// Same cache rule as createWebView.
		if (useCache) {
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			webView.setDrawingCacheEnabled(true);
		} else {
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.clearCache(true);
			webView.setDrawingCacheEnabled(false);
		}
		// The bridge given to the icon WebView also acts on mLayout, so setClose from the icon
		// page hides the banner.
		webView.addJavascriptInterface(new TouchIconAdAndroidBridge(activity), "tpmn_android");
		// Transparent background so only the icon image shows.
		webView.setBackgroundColor(Color.TRANSPARENT);
		// Applies the software layer through reflection.
		setLayer(webView);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Same http and market routing as the banner WebView.
				if (url.startsWith("http") || url.startsWith("market")) {
					doOpenUrl(url);
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
                // Icon page load errors are reported as 6000.
                onErrorTouchIconAd(6000, "HTTP ERROR: "+ description );
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// The icon appears one second after its page loads; after the first showIcon the
				// fade-in animation has already started on the invisible layout.
				updateHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						iLayout.setVisibility(View.VISIBLE);
					}
				}, 1000);
			}
		});  

		// Same popup redirection as the banner WebView.
		webView.setWebChromeClient(new WebChromeClient() { 
			@Override  
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				WebView newWebView = new WebView(view.getContext());
				newWebView.setWebViewClient(new WebViewClient() { 
					@Override 
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						doOpenUrl(url);
						return true; 
					}    
				});
				// Hands the temporary WebView back through resultMsg.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				// Sending the message completes the window creation.
				resultMsg.sendToTarget();  
				return true;   
			} 
		});     

		// Scrollbars are hidden on the 70 dp icon.
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);  
		return webView; 
	}


    /**
     * 6초 후 배너를 무작위 애니메이션과 함께 닫고 플로팅 아이콘을 출력하는 공통 함수
     */
    private void fadeOutClose(){
        // Runs 6 seconds after the first-run banner is shown, picks one of three exit animations
        // for mLayout, then closes the banner and shows the icon.
        updateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Random random = new Random();
                // nextInt(3) returns 0, 1 or 2, one value per animation.
                int pos = random.nextInt(3);
                //축소 애니메이션
                if(pos == 0) {
                    //광고 사라지는 애니메이션
                    ScaleAnimation anim1 = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    // Shrinks to half size around the centre while fading out, both over 1 second.
                    anim1.setDuration(1000);
                    anim1.setInterpolator(new DecelerateInterpolator());

                    AlphaAnimation anim2 = new AlphaAnimation(1.0f, 0.0f);
                    anim2.setDuration(1000);

                    AnimationSet animSet = new AnimationSet(true);
                    animSet.addAnimation(anim1);
                    animSet.addAnimation(anim2);
                    mLayout.startAnimation(animSet);
                }

                //가로 축소 후 세로 축소 애니메이션
                else if(pos == 1){
                    //광고 사라지는 애니메이션
                    ScaleAnimation anima1 = new ScaleAnimation(1.0f, 0.05f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    // Squeezes the width to 5% in 0.5 s, then the next animation squeezes the
                    // height, so the whole effect lasts 1 second.
                    anima1.setDuration(500);
                    anima1.setInterpolator(new AccelerateInterpolator());
                    anima1.setFillAfter(true);

                    ScaleAnimation anima2 = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.05f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    anima2.setDuration(500);
                    // Starts once the width squeeze ends.
                    anima2.setStartOffset(500);
                    anima2.setInterpolator(new AccelerateInterpolator());
                    anima2.setFillAfter(true);

                    AnimationSet animaSet = new AnimationSet(true);
                    animaSet.addAnimation(anima1);
                    animaSet.addAnimation(anima2);
                    mLayout.startAnimation(animaSet);
                }

                //회전 애니메이션
                else  {
                    // Fades, turns once and shrinks to nothing, all together over 1 second.
                    AlphaAnimation ani1 = new AlphaAnimation(1.0f, 0.0f);
                    ani1.setDuration(1000);
                    ani1.setFillAfter(false);
                    ani1.setInterpolator(new AccelerateInterpolator());

                    RotateAnimation ani2 = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    ani2.setDuration(1000);
                    ani2.setFillAfter(false);
                    ani2.setInterpolator(new AccelerateInterpolator());

                    ScaleAnimation ani3 = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,  Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    ani3.setDuration(1000);
                    ani3.setInterpolator(new AccelerateInterpolator());
                    ani3.setFillAfter(true);

                    AnimationSet aniSet = new AnimationSet(true);
                    aniSet.addAnimation(ani1);
                    aniSet.addAnimation(ani2);
                    aniSet.addAnimation(ani3);
                    mLayout.startAnimation(aniSet);
                }
                // Called right after the animation starts: it hides the banner, restores any icon
                // and restarts rotation, and the notice goes to the listener.
                closeAdView();
                // 500 ms later showTouchIcon cancels the timer closeAdView just started and builds
                // the icon.
                showTouchIcon();
            }
        }, 6000);
    }

    /**
     * 스레드를 돌려서 광고 소재 매 15초마다 새로고침 하는 공통 함수
     */
    private void iconImageRefresh(){
        // 일정 시간이 지나면 아이콘 이미지 변경
        timer = new Timer(true);
        // Daemon timer (Timer(true)) with a 0 ms delay and a 15 s period; the first tick is
        // skipped, so the first swap happens 15 s after the start.
        timerTask = new TimerTask() {
            // Per-task flag, so each new timer skips its own first tick.
            boolean chk = true;
            public void run() {
                // While paused the tick does nothing, and the skipped first tick is not used up
                // either.
                if (isPause == false) {
                    if (chk == true) {
                        // 첫 실행은 건너뜀
                        chk = false;
                    } else if (touchIconStatus == TouchIconStatus.READY) { // 광고 상태에 따른 분기문
						// The timer thread starts a helper thread only to reach the icon
						// activity's UI thread.
						new Thread(new Runnable(){
							public void run(){
								iconActivity.runOnUiThread(new Runnable() {
									public void run() {
										// A tap sets isClick, so no swap happens while a banner is
										// pending or open.
										if (!isClick) {
											// Advances to the next category, for example with
											// adsCnt 3 the index cycles 1, 2, 0, 1.
											TorbebexTouchIconHelper.adsRolling++;
											/**
											 * 광고 응답에서 받아온 icon_img 중 하나를 무작위로 선택
											 */
											int cate_size = TorbebexTouchIconHelper.torbebexTouchIconAdInfoList.get(TorbebexTouchIconHelper.adsRolling % TorbebexTouchIconHelper.adsCnt).getIcon_imgs().size();
											Random random = new Random();
											String icon_url = "";
											if (cate_size > 0) {
												TorbebexTouchIconHelper.randomIcon = random.nextInt(cate_size);
												icon_url = TorbebexTouchIconHelper.torbebexTouchIconAdInfoList.get(TorbebexTouchIconHelper.adsRolling % TorbebexTouchIconHelper.adsCnt).getIcon_imgs().get(TorbebexTouchIconHelper.randomIcon);
											}
											String iconHtml = "<html><body style='margin:0; padding:0; text-align:center;'><img width='70px' height='70px' src=\"" + icon_url + "\" /></body></html>";

											// Starts a 2-second fade-out on the icon layout.
											AlphaAnimation anim1 = new AlphaAnimation(1.0f, 0.0f);
											anim1.setDuration(2000);
											iLayout.startAnimation(anim1);
											// The new image HTML replaces the old one in the same
											// icon WebView.
											iWebView.loadDataWithBaseURL(null, iconHtml, "text/html", "utf-8", null);

											// Started right after the fade-out, this 2.5-second
											// fade-in replaces it on iLayout.
											AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
											anim.setDuration(2500);
											iLayout.startAnimation(anim);
										}

									}
								});
							}
						}).start();
                    } else {
                        // Once the status leaves READY the timer stops itself; closeAdView and the
                        // error paths start a new one.
                        timer.cancel();
                    }
                }
            }

            // Delegates to TimerTask.cancel.
            public boolean cancel() {
                return super.cancel();
            }
        };
        // Ticks every 15000 ms from now.
        timer.schedule(timerTask, 0, 15000);
    }



	/**
	 * Expects an object whose category array holds objects with code, name and icon_imgs; a
	 * missing key or wrong type throws and is wrapped in IllegalStateException, which loadAdInfo
	 * reports as error 2000.
	 */
	private void torbebexJsonParser(String jsonString){
		try{
			// Any JSON syntax error is rethrown below.
			JSONObject json = new JSONObject(jsonString);
			JSONArray category = json.getJSONArray("category");

			// Each category becomes one TorbebexTouchIconAdInfo, appended to the shared list
			// without clearing it, so parsing twice adds the categories twice.
			for(int i=0; i<category.length(); i++){
				JSONObject cate = category.getJSONObject(i);
				JSONArray icon_imgs = cate.getJSONArray("icon_imgs");
				List<String> icon_img = new ArrayList<String>();
				for(int j=0; j<icon_imgs.length(); j++){
					// Logs each icon URL as it is read.
					Log.e(tag, icon_imgs.get(j).toString());
					icon_img.add(icon_imgs.get(j).toString());
				}
				// 광고 관련 데이터를 멤버변수에 저장한다.
				adInfo = new TorbebexTouchIconAdInfo();
				// getString throws when code or name is missing, which aborts the whole parse.
				adInfo.setCode(cate.getString("code"));
				adInfo.setName(cate.getString("name"));
				adInfo.setIcon_imgs(icon_img);

				// 카테고리 정보를 공용 리스트에 추가
				TorbebexTouchIconHelper.torbebexTouchIconAdInfoList.add(adInfo);
			}

		}catch (Exception ex){
			// The exception is rethrown unchecked, and loadAdInfo's posted runnable catches it.
			throw new IllegalStateException(ex);
		}

		// With no categories there is no banner request and no icon, and the first-run flow stops
		// here.
		if(TorbebexTouchIconHelper.torbebexTouchIconAdInfoList.size() > 0){
			Random random = new Random();
			// Sets the modulo base used everywhere a category is picked by adsRolling.
			TorbebexTouchIconHelper.adsCnt = TorbebexTouchIconHelper.torbebexTouchIconAdInfoList.size();
			// Preselects a random icon index when the current category has images.
			if (TorbebexTouchIconHelper.torbebexTouchIconAdInfoList.get(TorbebexTouchIconHelper.adsRolling%TorbebexTouchIconHelper.adsCnt).getIcon_imgs().size() > 0)
				TorbebexTouchIconHelper.randomIcon = random.nextInt(TorbebexTouchIconHelper.torbebexTouchIconAdInfoList.get(TorbebexTouchIconHelper.adsRolling%TorbebexTouchIconHelper.adsCnt).getIcon_imgs().size());

            // First-run banner request; its result goes through showAd and makeAdView, followed by
            // fadeOutClose.
            loadAd();
		}
	}


	/**
	 * 광고 아이디 Getter/Setter
	 */
	public String getInventoryId() {
		// Read on the background threads that build the request URLs.
		return inventoryId;
	}  

	/**
	 * Call before loadTouchIcon; the value is read when each request URL is built.
	 */
	public void setInventoryId(String inventoryId) {
		this.inventoryId = inventoryId; 
	}

	/**
	 * 광고 아이디 Getter/Setter
	 */ 
	public String getPublisherId() {
		// Read on the background request threads, like the inventory id.
		return publisherId;
	} 

	/**
	 * Call before loadTouchIcon so the first request carries the id.
	 */
	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}

	/**
	 * 배너 광고 이벤트 리스너 설정
	 * @param listener
	 */
	public void setListener( TorbebexTouchIconAdViewListener listener ) {
		// Every event helper checks this for null, so without a listener the events are dropped.
		this.listener = listener;
	}

	/**
	 * 플로팅 아이콘 위치 설정
	 * @return
	 */
	public AlignOption getAlignOption() {
		// Read by showIcon each time the icon is built.
		return alignOption;
	}  

	public void setAlignOption(AlignOption alignOption) {
		// Takes effect the next time showIcon builds the icon.
		this.alignOption = alignOption;
	} 

	/**
	 * 플로팅 아이콘 마진 설정
	 * @param w
	 */
	public void setMargins(int w, int h) {
		// Horizontal and vertical icon margins in pixels, read by showIcon; they are not used when
		// no align option is set.
		wMargin = w;
		hMargin = h;
	}



	/********************************************************************
	 * TouchIconAd EVENT Functions
	 ********************************************************************/
	// 11.1. 플로팅 아이콘 로드 성공
	private void onLoadTouchIconAd() {
		// isLoad changes only when a listener exists.
		if( listener != null ) {
			isLoad = true;

			// Copied to a local before the call, so a listener swapped during the call does not
			// change which one is notified.
			TorbebexTouchIconAdViewListener ref = listener;
			if( ref != null ) {
				ref.onTouchIconAdLoaded();
			}
		}
	}

	// 11.2. 플로팅 아이콘 로드 실패
	private void onErrorTouchIconAd( int errCode, String errMsg ) {
		// Codes used in this class are 1000 and 1001 for the category request, 2000 for parsing,
		// 3000 to 3002 for the banner request, 4000 and 4001 for showAd, and 5000 and 6000 for
		// WebView load errors.
		if( listener != null ) {
			TorbebexTouchIconAdViewListener ref = listener;
			if( ref != null ) {
				ref.onTouchIconAdFailed( errCode, errMsg );
			}
		}
	}

	// 11.3. 플로팅 아이콘 클릭
	private void onClickTouchIconAd() {

		// Called from doOpenUrl before the URL is launched.
		if( listener != null ) {
			TorbebexTouchIconAdViewListener ref = listener;
			if( ref != null ) {
				ref.onTouchIconAdClicked();
			}
		}     
	}

	// 11.4. 광고 닫기
	private void onCloseTouchIconAd() {

		// Called at the end of closeAdView, after the icon has been restored.
		if( listener != null ) {
			TorbebexTouchIconAdViewListener ref = listener;
			if( ref != null ) {
				ref.onTouchIconAdClosed();
            }
		}
	}

	// 09. READY 상태 확인
	private boolean isReady() {
		// The only gate on loadAd.
		return touchIconStatus == TouchIconStatus.READY;
	}

	/**
	 * Reports the flag that later WebViews will be built with.
	 */
	public boolean isUseCache() {
		return useCache;
	}

	/**
	 * Affects only WebViews created after the call.
	 */
	public void setUseCache( boolean useCache ) {
		this.useCache = useCache;
	}

	private int getDensityPixcel(int dp) {

		// Multiplies by the display density and truncates, for example 25 dp at density 2.625
		// gives 65 px.
		float density = activity.getResources().getDisplayMetrics().density;
		return (int) (dp * density);
	}

	/**
	 * Invokes setLayerType(LAYER_TYPE_SOFTWARE, null) through reflection when both handles were
	 * found; failures are ignored.
	 */
	private static void setLayer(WebView webView) {
		if(mWebView_SetLayerType != null && mWebView_LAYER_TYPE_SOFTWARE != null){

			try {
				// getInt reads the static field, so the argument passed to it is ignored.
				mWebView_SetLayerType.invoke(webView, mWebView_LAYER_TYPE_SOFTWARE.getInt(WebView.class), null);
			} catch(Exception e){
			}
		}
	}

	/**
	 * Looks up setLayerType and LAYER_TYPE_SOFTWARE by reflection, so the class loads even when
	 * they are absent; each handle stays null if its lookup fails.
	 */
	private static void initCompatibility(){

		try{
			// getMethods returns public methods including inherited ones, so View's setLayerType
			// is found through WebView.
			Method[] webViewDeclaredMethods = WebView.class.getMethods();

			for(Method method : webViewDeclaredMethods){

				// Keeps the first method with that name and stops searching.
				if(method.getName().equals("setLayerType")){
					mWebView_SetLayerType = method;
					break;
				}
			}

			// Throws NoSuchFieldException when the constant is missing, leaving only this handle
			// null.
			mWebView_LAYER_TYPE_SOFTWARE = WebView.class.getField("LAYER_TYPE_SOFTWARE");
		} catch(SecurityException e){
		}catch(NoSuchFieldException e){
		}
	}

	/**
	 * Asks the package manager which activities accept the URL as a browsable VIEW intent and
	 * returns the first one's package, or an empty string if there are none.
	 */
	private String getBrowser(String url){
		PackageManager packageManager = activity.getPackageManager();
		Intent browsableIntent = new Intent();
		browsableIntent.setAction(Intent.ACTION_VIEW);
		browsableIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		browsableIntent.setData(Uri.parse(url));
		// Flag 0 means no extra filtering of the matches.
		List<ResolveInfo> list = packageManager.queryIntentActivities(browsableIntent, 0);

		// The loop returns on its first element, so only the first match is ever used.
		if(list.size() > 0)
			for(final ResolveInfo resolveInfo : list)
				return resolveInfo.activityInfo.applicationInfo.packageName;

		// Empty result lets doOpenUrl leave the intent unpinned.
		return "";
	}



	/**
	 * Object exposed to page JavaScript; it is an inner class so it can reach mLayout of the
	 * enclosing view.
	 */
	public class TouchIconAdAndroidBridge {

		/**
		 * Held by the bridge but not read in its methods.
		 */
		private final Activity iadActivity;
		/**
		 * Bound to the thread that builds the WebView; JavaScript calls arrive on a WebView
		 * background thread, so view changes are posted here.
		 */
		private final Handler handler = new Handler();

		/**
		 * Created once per WebView in createWebView and createIconWebView.
		 */
		public TouchIconAdAndroidBridge(Activity activity) {

			// Stores the activity for the bridge.
			iadActivity = activity;
		}

		/**
		 * The annotation is needed for the method to be callable from JavaScript on API 17 and
		 * above.
		 */
		@JavascriptInterface
		public void setClose(final String arg) {

			// Hides the banner layout on the handler's thread; the argument is ignored and the
			// status is not changed.
			handler.post(new Runnable() {

				public void run() {

                    /**
                     * 광고 닫기 요청 시 배너 레이아웃 숨김
                     */
					mLayout.setVisibility(View.GONE);
				} 
			});
		}

		/**
		 * Callable from page JavaScript; the posted runnable has an empty body and the argument is
		 * not read.
		 */
		@JavascriptInterface
		public void setError(final String arg) {

			handler.post(new Runnable() {

				public void run() {

				}
			});
		}     
	}

}
