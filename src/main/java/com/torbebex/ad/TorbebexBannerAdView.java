/*
 * Shows an HTML banner ad, fetched over HTTP, inside an embedded WebView. loadAd builds a GET URL
 * from the inventory and publisher IDs, the user settings and device parameters, and runs the
 * request on a background thread. It posts the outcome through updateHandler back to the thread
 * that built the view, which notifies the listeners and loads the HTML. Attaching to a window
 * creates the WebView and, when permissions and autoRefresh allow, a TorbebexAdController.
 * Visibility changes, pause/resume and detaching then toggle that controller through viewAd. Links
 * clicked in the page are opened in an external activity, and close() stops the controller, hides
 * the view and destroys the WebView.
 */
package com.torbebex.ad;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TorbebexBannerAdView extends RelativeLayout implements TorbebexAdView {
	
	/**
	 * Both timeouts are in milliseconds, so 10 * 1000 gives 10 seconds; loadAd uses one as the
	 * read timeout and the other as the connect timeout.
	 */
	public static final int SOCKET_TIMEOUT = 10 * 1000;
	public static final int CONNECTION_TIMEOUT = 10 * 1000;
	
	/**
	 * Base endpoint only; loadAd appends the whole query string to it for every request.
	 */
	private static final String adTpmnUrl = "https://ad.adserver.example/adRequestBannerAdApp.do";
	private static final String className = TorbebexBannerAdView.class.getSimpleName();
	
	
	/**
	 * Assigned only after setParams has run, so setParams must use its own context argument.
	 * createWebView, loadAd and the package lookups depend on this field.
	 */
	private Context mContext = null;
	
	private WebView mWebView = null;
	private WebSettings webSettings = null;
	
	/**
	 * Height in dp, turned into pixels by getDensityPixcel whenever the WebView is sized; 50 dp at
	 * density 2.0 becomes 100 px.
	 */
	private int adHeight = 50;
	
	/** The ad loaded listener. */
	private TorbebexAdView.OnAdLoadedListener adLoadListener;
	
	/** The ad failed listener. */
	private TorbebexAdView.OnAdFailedListener adFailedListener;
	
	/** The ad clicked listener. */
	private TorbebexAdView.OnAdClickedListener adClickedListener;
	
	/** The ad closed listener. */
	private TorbebexAdView.OnAdClosedListener adClosedListener;
	
	/** inventoryid */
	private String inventoryId = "";
	
	/** 퍼블리셔 ID */
	private String publisherId = "";
	
	/** user Id */
	private String userId = "";

	/**
	 * Holds the last response body; it is written on the loader thread and read later by the
	 * runnable posted to updateHandler.
	 */
	private String requestData = "";
	
	private String userAgent = "";
	
	/**
	 * A Handler made with no arguments binds to the Looper of the thread that constructs the view,
	 * so posted listener calls and WebView loads run there.
	 */
	private final Handler updateHandler = new Handler();
	
	/** ad Parameters*/
	private Map<String, Object> adParams = null;
	
	/** The refresh interval(second) */
	private int refreshInterval = 60;
	
	/** should refresh */
	private boolean autoRefresh = true;
	
	/**
	 * Set to true when the view is attached; loadAd reads it to decide whether it must call
	 * initialize itself.
	 */
	public boolean isAttach = false;
    
    /**
     * Mirrors whether the view is VISIBLE; the constructor and setVisibility update it, and
     * isInForeground reports it.
     */
    private boolean bVisible = false;
	
	/** 닫기 버튼을 보여지운다. */
    private boolean useClose = false;
    
    /**
     * Stays false for views built in code, but setParams sets it to true when an XML-inflated view
     * lacks a useCache attribute.
     */
    private boolean useCache = false;
	
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public TorbebexBannerAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Runs while mWebView is still null, so setAdHeight and setUseCache only store their
		// values here; createWebView applies them later.
		if (attrs != null) 
			setParams(context, attrs);
		
		mContext = context;
		
		// At this point getVisibility reflects any visibility set in the layout attributes, so
		// bVisible starts out consistent with it.
		if (getVisibility() == VISIBLE)
			this.bVisible = true;
		
		// If reading the user agent fails, it stays "", and that empty value is later sent as the
		// request header and set as the WebView user agent.
		try {
			this.userAgent = TorbebexUtils.getUserAgent(getContext());
		}
		catch (Exception e) {
		}
		
		
	}

	/**
	 * Instantiates a new banner ad view.
	 *
	 * @param context the context
	 */
	public TorbebexBannerAdView(Context context) {
		this(context, null, 0);
	} /* End of the constructor method. */

	/**
	 * Instantiates a new banner ad view.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public TorbebexBannerAdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	} /* End of the constructor method. */
	
	
	/**
	 * 파라미터 설정
	 * @param context
	 * @param attrs
	 */
	private void setParams(Context context, AttributeSet attrs) {
		if ( context != null && attrs != null ) {
			// Every attribute is looked up with a null namespace. The refresh default of 60 still
			// passes through the clamp in setRefreshInterval.
			int refreshInterval = attrs.getAttributeIntValue(null, "refreshInterval", 60);
			String inventoryId 	= attrs.getAttributeValue(null, "inventoryId");
			String publisherId 	= attrs.getAttributeValue(null, "publisherId");
			String userId 		= attrs.getAttributeValue(null, "userId");
			int adHeight 		= attrs.getAttributeIntValue(null, "adHeight", 50);
			
			setRefreshInterval(refreshInterval);
			setAdHeight(adHeight);
			
			//must
			if ( inventoryId != null && !inventoryId.trim().equals("") ) setInventoryId(inventoryId);
			if ( publisherId != null && ! publisherId.trim().equals("") ) setPublisherId(publisherId);
			if ( userId != null && ! userId.trim().equals("") ) setUserId(userId);
			
			setUseCache(attrs.getAttributeBooleanValue(null, "useCache", true));
		}
	}
	
	/*
	 * @see android.view.View#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.isAttach = true;
		// Guards against a second WebView or controller when the view is detached and attached
		// again; with autoRefresh off the controller stays null, so every attach re-enters
		// initialize.
		if ( bannerAdContoller == null || mWebView == null ) {
			initialize();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Only stops display through the controller; the controller object is kept, so a later
		// visibility or resume call can restart it.
		if (bannerAdContoller != null) {
			bannerAdContoller.viewAd(false);
		}
	}
	
	public void setOnAdLoadedListener(TorbebexAdView.OnAdLoadedListener adLoadListener) 
    {
    	this.adLoadListener = adLoadListener;
    }
    
    public void setOnAdFailedListener(TorbebexAdView.OnAdFailedListener adFailedListener) 
    {
    	this.adFailedListener = adFailedListener;
    }
    
    public void setOnAdClosedListener(TorbebexAdView.OnAdClosedListener adClosedListener) 
    {
    	this.adClosedListener = adClosedListener;
    }
    
    public void setOnAdClickedListener(TorbebexAdView.OnAdClickedListener adClickedListener) 
    {
    	this.adClickedListener = adClickedListener;
    }
	
    /**
     * 밀도 픽셀 계산
     * @param dp
     * @return
     */
	private int getDensityPixcel(int dp){
		// The value is truncated, not rounded: 50 dp at density 1.5 gives 75 px, and 33 dp at
		// density 1.5 gives 49 px.
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		return (int) (dp * metrics.density);
	}
	
	/**
	 * 광고 높이(dp) 설정
	 * @param adHeight
	 */
	public void setAdHeight(int adHeight) {
		// The field is stored before the lock so initialize still sees the new height if the
		// WebView does not exist yet.
		this.adHeight = adHeight;
		synchronized (this) {
			try {
				if ( mWebView != null ) {
					// generateLayoutParams converts the FrameLayout params into this
					// RelativeLayout's own params type before they are applied.
					FrameLayout.LayoutParams tparm = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getDensityPixcel(this.adHeight));
					tparm.gravity = Gravity.CENTER;
					mWebView.setLayoutParams(generateLayoutParams(tparm));
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Synchronized on the view, the same lock setAdHeight uses, so resizing and WebView creation
	 * do not interleave.
	 */
	private synchronized void initialize() 
	{
		setFocusable(true);
        setFocusableInTouchMode(true);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        
        // All three permissions must be granted; if any one is missing, no WebView or controller
        // is created.
        if (checkPermission()) 
        {
        	if ( mWebView == null) {
        		mWebView = createWebView(mContext, this);
        		FrameLayout.LayoutParams tparm = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getDensityPixcel(this.adHeight));
                tparm.gravity = Gravity.CENTER;
                addView(mWebView, tparm);
        	}
        	
            // Without autoRefresh no controller exists, so pause, resume, detach and the
            // visibility hooks all become no-ops.
            if (bannerAdContoller == null && autoRefresh) {
            	bannerAdContoller = new TorbebexAdController(this);
            	bannerAdContoller.viewAd(true);
            }
        } 
        else 
        {
        	// The failure listener is told first; then a dialog the user cannot cancel shows the
        	// same message.
        	String msg = "Ensure that you add the INTERNET, ACCESS_NETWORK_STATE and ACCESS_WIFI_STATE permissions in your AndroidManifest.xml";
            notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_PERMISSION_DENIED, msg);
            
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        	dialog.setIcon(android.R.drawable.ic_dialog_alert)
        		.setTitle("Ad SDK for Android")
        		.setMessage(msg)
        		.setCancelable(false);
        	dialog.show();
        }
	} // end of initialize()
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Only a change to VISIBLE acts here; hiding the window does not call viewAd(false)
		// through this path.
		if (visibility == VISIBLE) {
			if ( bannerAdContoller != null) {
				bannerAdContoller.viewAd(true);
			}
		}
	}
	
	/**
     * Load an ad. 
     * Make sure to call this on your main UI thread.
     */
	public void loadAd() {
		// When the view is already attached, onAttachedToWindow has already done this setup, so
		// the flag stops a repeat call.
		if (!this.isAttach && ( bannerAdContoller == null || mWebView == null ) ) {
			initialize();
		}
		
		// Each call starts its own thread with no cancellation, so overlapping calls share
		// requestData and may finish in any order.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// 인벤토리 ID 및 퍼블리셔 ID 확인
				if (TorbebexUtils.NVL(inventoryId) || TorbebexUtils.NVL(publisherId)) {
					updateHandler.post(new Runnable() {

						@Override
						public void run() {
							notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_INVALIDAD, "Check Your InventoryId or PublisherID!");
						} // end of run()
					});
					return;
				}
				
				
				// 단말의 기본정보를 읽어온다.
				if (adParams == null) adParams = TorbebexUtils.getParams(mContext);
				
				String urlString = adTpmnUrl;
				// The IDs go through Uri.encode, and device_model goes through URLEncoder with
				// UTF-8; os_version and the adParams values are appended as they are.
				urlString += "?" + "ii=" + Uri.encode(inventoryId);
				urlString += "&pi=" + Uri.encode(publisherId);
				urlString += "&close_yn=" + (useClose ? "Y" : "N");		// close_yn 닫기버튼 보여지미
				urlString += "&locale=" + TorbebexUtils.getLanguage(getContext());
				
				// If building these two values throws, both are dropped, and the URL goes on
				// without googleadid or googlednt.
				try {
					
					urlString += "&googleadid=" + adParams.get("androidId");
					urlString += "&googlednt=" + adParams.get("limitTracking");
					
				} catch (Exception e) {
				}
				
				urlString += "&os=android";
				urlString += "&api=" + TorbebexUtils.apiVersion;
				try {
					
					urlString += "&os_version=" + Build.VERSION.RELEASE;
					urlString += "&device_model=" + URLEncoder.encode(Build.MODEL, "UTF-8");
					
				} catch (Exception e) {
				}
				
				
				// Gives each request URL a different value; the double prints as a decimal string,
				// for example 0.5 * 100000000 prints as "5.0E7".
				urlString += "&rand=" + (Math.random() * 100000000);
				
				urlString += "&uid=" + Uri.encode(TorbebexUtils.nvl(userId, ""));
				urlString += "&connect_type=" + TorbebexUtils.getConntectType(mContext);
				urlString += "&package_name=" + adParams.get("packageName");
				urlString += "&version_code=" + adParams.get("versionCode");
				urlString += "&version_name=" + adParams.get("versionName");
				
				// Writes the complete request URL, query values included, to the debug log.
				Log.d(className, urlString);
				try {
					URL url = new URL(urlString);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(CONNECTION_TIMEOUT);
					conn.setReadTimeout(SOCKET_TIMEOUT);
					conn.setRequestProperty ( "User-Agent", userAgent);
					
					// getResponseCode is what actually sends the request and waits for its status
					// line.
					int responseCode = conn.getResponseCode();
					
					// 정상적인 전문이면...
	                if ( responseCode == HttpURLConnection.HTTP_OK ) {
	                    StringBuilder strBuf = new StringBuilder();
	                    // The stream is read in the platform default charset, and readLine drops
	                    // line breaks, so the HTML is joined into one line.
	                    BufferedReader reader = new BufferedReader (new InputStreamReader(conn.getInputStream()));
	                    String buf;
	                    while ((buf = reader.readLine()) != null) {
	                        strBuf.append(buf);
	                    }
	                    reader.close();
	                    
	                    requestData = strBuf.toString();
	                    // toString never returns null, so this runnable is posted for every 200
	                    // response, even when the body is empty.
	                    if ( requestData != null ) {
	                    	updateHandler.post(new Runnable() {

								@Override
								public void run() {
									// The loaded callback fires before the HTML is handed to the
									// WebView, so a load exception reports failure after success
									// was already reported.
									notifyAdLoaded();
									try {
										mWebView.loadDataWithBaseURL(null, requestData, "text/html", "utf-8", null);
									} catch (Exception e) {
										notifyAdFailed( TorbebexAdError.AD_DOWNLOAD_ERROR_HTTPFAILED, "AD_DOWNLOAD_ERROR_HTTPFAILED_1");
										return;
									}
								}
							});
	                    }
	                    
	                    return;
	                    
	                } else {
						updateHandler.post(new Runnable() {
							
							@Override
							public void run() {
								notifyAdFailed( TorbebexAdError.AD_DOWNLOAD_ERROR_HTTPFAILED, "AD_DOWNLOAD_ERROR_HTTPFAILED_2");
							} // end of run()
						});
	                }

				} catch (Exception e) {
					updateHandler.post(new Runnable() {
						
						@Override
						public void run() {
							notifyAdFailed( TorbebexAdError.AD_DOWNLOAD_ERROR_HTTPFAILED, "AD_DOWNLOAD_ERROR_HTTPFAILED_3 : " + e.toString() );
						} // end of run()
					});
				}
			}// end of run()
		}).start();
	}// end of loadAd()
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private WebView createWebView(Context context, TorbebexBannerAdView mAdView) {
		// Skips drawing while the view has zero width or height and draws normally otherwise.
		WebView mWebView = new WebView(getContext()){
			@Override
			public void draw(Canvas canvas) {

				if (getWidth() <= 0 || getHeight() <= 0) {
					return;
				}

				super.draw(canvas);
			}};
		
		webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// With multiple windows supported, window.open calls from the ad go to onCreateWindow
		// below instead of replacing the banner.
		webSettings.setSupportMultipleWindows(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            webSettings.setDomStorageEnabled(true);
        }
		
		// 웹뷰 디버깅
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging is turned on only when the host app is built debuggable and
            // the device runs KitKat or later.
            if (0 != (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
		
		webSettings.setUserAgentString(userAgent);
		
		webSettings.setSavePassword(false);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		//캐시 사용유무
		if ( useCache ) {
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			mWebView.clearCache(true);
			mWebView.setDrawingCacheEnabled(true);
		} else {
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			mWebView.clearCache(true);
			mWebView.setDrawingCacheEnabled(false);
		}
		
		// 광고 스크립트와 약속된 JavaScript 인터페이스 이름
		mWebView.addJavascriptInterface(new TorbebexBannerAndroidBridge(mAdView), "tpmn_android");
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		// Sets a software layer through reflection; it does nothing when the method or field was
		// not found at class load.
		setLayer(mWebView);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean isClick = false;
				
				// URLs starting with "http" (which also covers https) or "market" are treated as
				// clicks and opened outside; other schemes fall back to the default handling.
				if( url.startsWith("http") || url.startsWith("market")) {
					doOpenUrl(url);
					isClick = true;
				}else{
					isClick = super.shouldOverrideUrlLoading(view, url);
				}
				return isClick;
			}// shouldOverrideUrlLoading
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				
				// Any error reported by this callback goes to the failed listener with the same
				// generic message.
				notifyAdFailed( TorbebexAdError.AD_DOWNLOAD_ERROR_HTTPFAILED, "AD_DOWNLOAD_ERROR_HTTPFAILED");
			}// onReceivedError
		});
		
		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
				// The popup WebView is never added to the layout; its first navigation is sent to
				// doOpenUrl, so a window.open becomes an external launch.
				WebView newWebView = new WebView(view.getContext());
				newWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						doOpenUrl(url);
						return true; // Returning True means that application wants to leave the current WebView and handle the url itself, otherwise return false.
					}
				});
				// Passing the new WebView through the transport and sending resultMsg completes
				// the window creation the page asked for.
				WebView.WebViewTransport tranport = (WebView.WebViewTransport) resultMsg.obj;
				tranport.setWebView(newWebView);
				resultMsg.sendToTarget();
				return true;
			}
		});
		
		//scrollbarz none
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		return mWebView;
	}
	
	/**
	 * 클릭된 URL을 브라우저로 연다.
	 * @param url
	 */
	private void doOpenUrl(String url) {
		
		// The click is reported before the launch is tried, so it counts even when startActivity
		// fails.
		notifyAdClicked();
		
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK allows the launch from a context that may not be an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String pName = getBrowser(url);
			// An empty result leaves the intent implicit, so the system picks the handler.
			if (!pName.equals("")) intent.setPackage(pName);
			getContext().startActivity(intent);
		}
		catch (Exception e){
		}
	}
	
	/**
	 * Initialize compatibility.
	 */
	private static void initCompatibility() {
			try {
				// Scans public methods by name and keeps the first match; if nothing is found, the
				// method stays null and setLayer returns early.
				Method[] methods = WebView.class.getMethods();
				for (Method method : methods) {
					if (method.getName().equals("setLayerType")) {
						mWebView_SetLayerType = method;
						break;
					}
				}
				// A missing field is caught, leaving the reference null, which setLayer also
				// treats as unavailable.
				mWebView_LAYER_TYPE_SOFTWARE = WebView.class.getField("LAYER_TYPE_SOFTWARE");
			} catch (SecurityException e) {
			} catch (NoSuchFieldException e) {
			}
	}// end of initCompatibility()
	
	/** Reflective optimization */
	private static Method mWebView_SetLayerType;
	private static Field mWebView_LAYER_TYPE_SOFTWARE;
	
	static {
		// Runs once, when the class is loaded, before any instance can call setLayer.
		initCompatibility();
	}
	
	/**
	 * Sets the layer compatible.
	 * @param webView the web view
	 */
	private static void setLayer(WebView webView) {
			if (mWebView_SetLayerType == null || mWebView_LAYER_TYPE_SOFTWARE == null)
				return;
			try {
				// LAYER_TYPE_SOFTWARE is a static field, so getInt ignores its argument; the null
				// is passed as the Paint.
				mWebView_SetLayerType.invoke(webView, mWebView_LAYER_TYPE_SOFTWARE.getInt(WebView.class), null);
			}
			catch (InvocationTargetException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}
	}// end of setLayer()
	
	private void notifyAdClicked() {
		// Listener callbacks run on whichever thread calls these helpers, including WebView
		// callback threads and the handler's thread.
		if (adClickedListener != null) {
			adClickedListener.OnAdClicked();
		}
	}
	
	private void notifyAdLoaded() {
		if (adLoadListener != null) {
			adLoadListener.OnAdLoaded();
		}
	}
	
	private void notifyAdFailed(TorbebexAdError error, String errorMsg) {
		if (adFailedListener != null) {
			adFailedListener.OnAdFailed(error, errorMsg);
		}
	}
	
	private void notifyAdClosed() {
		if (adClosedListener != null) {
			adClosedListener.OnAdClosed();
		}
	}
	
	
	/** The bannerAdContoller. */
	private TorbebexAdController bannerAdContoller;
	
	/**
	 * Check permission.
	 *
	 * @return true, if successful
	 */
	private boolean checkPermission() {
        // Permissions are checked through TorbebexUtils against this view's context.
        boolean isInternetPermission = TorbebexUtils.checkSelfPermission(android.Manifest.permission.INTERNET, getContext());
        boolean isAccessNetworkStateGranted = TorbebexUtils.checkSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, getContext());
        boolean isAccessWifiStateGranted = TorbebexUtils.checkSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE, getContext());
        boolean bReturn =  true;
		// Any single missing permission makes the result false, because all three checks must
		// pass.
		if (!isInternetPermission) {
			bReturn = false;
		}
		if (!isAccessNetworkStateGranted) {
			bReturn = false;
		}
		if (!isAccessWifiStateGranted) {
			bReturn = false;
		}
		return bReturn;
	}
	
	
	/**
	 * Gets the inventoryid.
	 *
	 * @return the inventoryid
	 */
	public String getInventoryId() {
		return inventoryId;
	}
	
	/**
	 * Sets the inventoryid.
	 *
	 * @param inventoryId the new inventoryid
	 */
	public void setInventoryId(String inventoryId) {
		this.inventoryId = inventoryId;
	}
	
	/**
	 * getPublisherId
	 * @return
	 */
	public String getPublisherId() {
		return publisherId;
	}
	
	/**
	 * setPublisherId
	 * @param publisherId
	 */
	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}
	
	
	
	/**
	 * Gets the Ad refresh interval
	 *
	 * @return the refresh interval
	 */
	public int getRefreshInterval() {
		return refreshInterval;
	}
	
	/**
	 * Ad refresh interval
	 *
	 * @param refreshInterval the new refresh interval(min=20 sec, max=120sec)
	 * @default time = 60sec
	 */
	public void setRefreshInterval(int refreshInterval) {
		// Clamps the value to 20..120 seconds: 10 becomes 20, 200 becomes 120, and 45 stays 45.
		if (refreshInterval < 20) { refreshInterval = 20; }
		else if (refreshInterval > 120) { refreshInterval = 120; }
		this.refreshInterval = refreshInterval;
	}
	
	/**
	 * Check Ad refresh 
	 *
	 * @return the boolean
	 */
	public boolean isAutoRefresh() {
		return autoRefresh;
	}

	/**
	 * Sets Ad Refresh
	 *
	 * @param autoRefresh the new boolean
	 */
	public void setAutoRefresh(boolean autoRefresh) {
		// Only read when initialize decides whether to create a controller, so a change after that
		// point has no effect on an existing controller.
		this.autoRefresh = autoRefresh;
	}
	
	/**
	 * pause
	 * Ad Refresh X
	 */
	public void pause() {
		// Does nothing when no controller exists, for example when autoRefresh is off or after
		// destroy.
		if (bannerAdContoller != null) 
			bannerAdContoller.viewAd(false);
	}
	
	/**
	 * resume
	 * Ad 자동 Refresh
	 */
	public void resume() {
		if (bannerAdContoller != null) 
			bannerAdContoller.viewAd(true);
	}
	
	
	public void destroy() {
		try {
			// Once the controller is nulled, the next attach or loadAd goes through initialize,
			// which may create a new controller.
			if ( bannerAdContoller != null ) {
				bannerAdContoller.closeAd();
				bannerAdContoller = null;
			}
		}catch(Exception e) {
		}
	}
	
	/**
	 * 광고를 close한다.
	 */
	public void close() {
		try {
			// The controller is gone before setVisibility runs, so hiding does not call viewAd;
			// listeners hear about the close before the WebView is torn down.
			destroy();
			setVisibility(GONE);
			notifyAdClosed();
			this.removeAllViews();
			mWebView.destroy();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/*
	 * @see android.view.View#setVisibility(int)
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Any value other than VISIBLE, including INVISIBLE, counts as hidden and pauses the
		// controller.
		bVisible = visibility == VISIBLE;
		if (bannerAdContoller != null) 
			bannerAdContoller.viewAd(bVisible);
	}// end of setVisibility(int)
	
	/**
	 * Is in foreground.
	 *
	 * @return the boolean
	 */
	public boolean isInForeground() {
		return this.bVisible;
	}

	/**
	 * 닫기 버튼 보여지우기 여부
	 * @return
	 */
	public boolean isUseClose() {
		return useClose;
	}

	/**
	 * 닫기 버튼 보여지우기 여부
	 * @param 닫기 버튼 보여지우기 여부
	 */
	public void setUseClose(boolean useClose) {
		this.useClose = useClose;
	}

	/**
	 * 광고설정
	 * @return
	 */
	public boolean isUseCache() {
		return useCache;
	}

	/**
	 * 광고 캐쉬사용여부 설정
	 * @param useCache
	 * public setter
	 */
	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
		// Before the WebView exists, only the flag is stored, and createWebView applies it later.
		if ( mWebView != null ) {
			if ( useCache ) {
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
				mWebView.clearCache(true);
				mWebView.setDrawingCacheEnabled(true);
			} else {
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				mWebView.clearCache(true);
				mWebView.setDrawingCacheEnabled(false);
			}
		}
	}
	
	/**
	 * 광고주 user id getter
	 * @return
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * 광고주 user id setter
	 * @param userId
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * 설치된 패키지안에서 브라우져를 찾는다.
	 * @return
	 */
    public String getPackagename() 
    {
    	// Returns the first installed package whose name contains "browser" or equals
    	// com.android.chrome, or "" when none does.
    	List<PackageInfo> packs = mContext.getPackageManager().getInstalledPackages(0);
    	String packageName = "";
    	for (int i=0; i<packs.size(); i++) {
    		packageName = packs.get(i).packageName;
    		if  ( packageName.contains("browser")  || packageName.equals("com.android.chrome")) {
    			return packageName;
    		}
    	}
    	
    	return "";
    }
    
    public String getBrowser(String url){
        // Asks the package manager which activities can view this URL as a browsable link.
        PackageManager pm = mContext.getPackageManager();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(url));
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        // The loop returns on its first pass, so the result is the package of the first resolved
        // activity; with no match it returns "".
        if (list.size() > 0) {
        	  for( Iterator<ResolveInfo> it = list.iterator(); it.hasNext(); ) {
                ResolveInfo resolveInfo = it.next();
                String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
        	    return packageName;//브라우저 패키지명
        	  }
        	}
        return "";
    }
    
    
}
