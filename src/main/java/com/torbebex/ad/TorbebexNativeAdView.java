/*
 * Fetches one native ad over HTTP on a background thread and parses the JSON reply into a
 * creative. On request, it inflates a layout chosen by the caller, fills its icon, image, text and
 * call-to-action views, and can attach the result to a parent. Settings come from setters or XML
 * attributes. loadAd must succeed (isLoad becomes true) before showNativeAd can build the view,
 * and building uses up that load. Load results reach the listener through updateHandler. Clicks
 * open the creative's click URL, and each show fires the tracker URLs once.
 */
package com.torbebex.ad;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TorbebexNativeAdView extends RelativeLayout {

	/**
	 * Both values are milliseconds and apply only to the ad request's connect and read phases; the
	 * tracker pings set no timeouts.
	 */
	public static final int CONNECTION_TIMEOUT = 10000;
	public static final int SOCKET_TIMEOUT = 10000;
	private static final String torbebexNativeAdUrl = "https://ads.example/adreqnativead";
	private Context mContext;

	/**
	 * loadAd adds each view here and destroy removes it, so a view stays reachable from this
	 * static list until destroy is called.
	 */
	static ArrayList<TorbebexNativeAdView> adViewList = new ArrayList<TorbebexNativeAdView>();
	ViewGroup parentView = null;
	TorbebexNativeAdView selfAdView = null;
	boolean isAttach = false;

	private int adWidth = 320;
	private int adHeight = 80;
	private String inventoryId = "";
	private String publisherId = "";
	private String userAgent = "";
	private String userId = "";
	private String requestData = "";
	/**
	 * Bound to the Looper of the thread that constructs the view. The request thread posts every
	 * listener callback through it, so callbacks run on that thread.
	 */
	private final Handler updateHandler = new Handler();
	/**
	 * Filled from TorbebexUtils.getParams on the first load and reused by later loads.
	 */
	private Map<String, Object> adParams = null;
	private boolean useClose = false;
	private String style = "a";

	/**
	 * Replaced by each successful parse. The click listeners read it at click time, so they always
	 * use the latest creative.
	 */
	TorbebexNativeAdCreativeInfo nativeAdCreativeInfo = new TorbebexNativeAdCreativeInfo();
	TorbebexNativeAdInfo torbebexNativeAdInfo = new TorbebexNativeAdInfo();
	private TorbebexNativeAdViewListener listener;

	/**
	 * Set when a creative with a headline arrives and cleared by makeAdView, so each load can be
	 * shown once; loadAd refuses to start while it is set.
	 */
	boolean isLoad = false;
	/**
	 * Marks an impression as pending. showNativeAd sets it; it is cleared after the trackers fire
	 * or when building the view fails.
	 */
	boolean isShow = false;
	/**
	 * The inflated ad layout; attachToViewGroup does nothing while this is null.
	 */
	View nativead = null;

	public TorbebexNativeAdView(Context context) {
		super(context);
		mContext = context;

	}

	public TorbebexNativeAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setParams(context, attrs);

	}

	/**
	 * Reads attributes without a namespace. A missing or blank string attribute keeps the field's
	 * default. adWidth falls back to the density-based width and adHeight to 80.
	 */
	private void setParams(Context context, AttributeSet attrs) {
		if (context != null && attrs != null) {
			String inventoryId = attrs.getAttributeValue(null, "inventoryId");
			String publisherId = attrs.getAttributeValue(null, "publisherId");
			String userId = attrs.getAttributeValue(null, "userId");
			String style = attrs.getAttributeValue(null, "style");
			adWidth = attrs.getAttributeIntValue(null, "adWidth", getDensityAdWidth());
			adHeight = attrs.getAttributeIntValue(null, "adHeight", 80);

			if (inventoryId != null && !inventoryId.trim().equals("")) {
				setInventoryId(inventoryId);
			}

			if (publisherId != null && !publisherId.trim().equals("")) {
				setPublisherId(publisherId);
			}
			if (style != null && !style.trim().equals("")) {
				setStyle(style);
			}
			if (userId != null && !userId.trim().equals("")) {
				setUserId(userId);
			}
		}
	}

	public void setAdViewListener(TorbebexNativeAdViewListener listener) {
		this.listener = listener;
	}

	/**
	 * isLoad is set even when no listener is registered, so showNativeAd still works without one.
	 */
	private void onLoadNativeAd() {
		isLoad = true;
		if (listener == null) {
			return;
		}

		TorbebexNativeAdViewListener ref = listener;
		if (ref != null) {
			ref.onNativeAdLoaded();
		}
	}

	private void onErrorNativeAd(int errCode, String errMsg) {
		if (listener == null) {
			return;
		}

		TorbebexNativeAdViewListener ref = listener;
		if (ref != null) {
			ref.onNativeAdError(errCode, errMsg);
		}
	}

	private void onClickNativeAd() {
		if (listener == null) {
			return;
		}

		TorbebexNativeAdViewListener ref = listener;
		if (ref != null) {
			ref.onNativeAdClicked();
		}
	}

	/* 배너를 화면에 붙이는 코드 */
	public void attachToViewGroup(ViewGroup vg) {
		// Attaches only once per built view: it returns if vg is null, a parent is already set, or
		// nothing has been inflated. makeAdView clears parentView, so a freshly built view can be
		// attached again.
		if (vg == null)
			return;
		if (parentView != null)
			return;
		if (nativead == null)
			return;

		parentView = vg;
		parentView.addView(nativead);
	}

	/**
	 * Only drops this view from the static list; it does not detach the view or stop a running
	 * request.
	 */
	public void destroy() {

		if (selfAdView != null) {
			adViewList.remove(selfAdView);
			selfAdView = null;
		}
	}

	/**
	 * Reports the click first, then builds the intent from the current creative's click URL.
	 * Failures such as an unparsable URI or no matching activity are logged and swallowed.
	 */
	private void doOpenUrl(String url) {
		onClickNativeAd();

		try {
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(nativeAdCreativeInfo.getClick_url()));
			it.addCategory(Intent.CATEGORY_BROWSABLE);
			// With the component and selector cleared, only the data, the category and the
			// optional package decide the target. NEW_TASK is needed because mContext need not be
			// an Activity.
			it.setComponent(null);
			it.setSelector(null);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String pName = getBrowser(nativeAdCreativeInfo.getClick_url());
			if (!pName.equals("")) {
				it.setPackage(pName);
			}
			mContext.startActivity(it);
		} catch (Exception e) {
			TorbebexLogger.createLog(TorbebexLogger.LogLevels.Error, "doOpenUrl", "This is moving error of landing page.",
					e.toString());
		}

	}

	public TorbebexNativeAdInfo getTorbebexNativeAdInfo() {
		return torbebexNativeAdInfo;
	}

	public void setTorbebexNativeAdInfo(TorbebexNativeAdInfo torbebexNativeAdInfo) {
		this.torbebexNativeAdInfo = torbebexNativeAdInfo;
	}

	/**
	 * Needs a completed load (error 3000 otherwise) and a valid layout id (error 3001). Each slot
	 * is filled inside its own try, so a missing id or a view of the wrong type skips only that
	 * slot.
	 */
	private void makeAdView() {

		if (!isLoad) {
			isShow = false;
			onErrorNativeAd(3000, "The ads hasn't been loaded.");
			return;
		}

		isLoad = false;

		torbebexNativeAdInfo = getTorbebexNativeAdInfo();

		// viewGroup_nativead 을 붙이자.
		try {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			nativead = vi.inflate(torbebexNativeAdInfo.getLayout_id(), null);
			// Clearing the parent lets attachToViewGroup accept the newly inflated view.
			parentView = null;
		} catch (Exception e) {
			isShow = false;
			onErrorNativeAd(3001, "The layout of ads hasn't been set.");
			return;
		}

		try {
			ImageView im = (ImageView) nativead.findViewById(torbebexNativeAdInfo.getIcon_id());
			TorbebexNativeAdHelper.newInstance().getImage(im, nativeAdCreativeInfo.getIcon_url());

			im.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doOpenUrl(nativeAdCreativeInfo.getClick_url());
				}
			});
		} catch (Exception e) {
		}

		try {
			ImageView im = (ImageView) nativead.findViewById(torbebexNativeAdInfo.getImg_id());
			TorbebexNativeAdHelper.newInstance().getImage(im, nativeAdCreativeInfo.getMain_url());

			im.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doOpenUrl(nativeAdCreativeInfo.getClick_url());
				}
			});
		} catch (Exception e) {

		}

		try {
			TextView txt = (TextView) nativead.findViewById(torbebexNativeAdInfo.getTitle_id());
			txt.setText(nativeAdCreativeInfo.getHeadline());
			txt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doOpenUrl(nativeAdCreativeInfo.getClick_url());
				}
			});
		} catch (Exception e) {
		}

		try {
			TextView txt = (TextView) nativead.findViewById(torbebexNativeAdInfo.getDesc_id());
			txt.setText(nativeAdCreativeInfo.getDescription());
		} catch (Exception e) {
		}

		// A Button is a TextView, so for a Button both this block and the next one run.
		try {
			TextView cta = (TextView) nativead.findViewById(torbebexNativeAdInfo.getCta_id());
			cta.setText(nativeAdCreativeInfo.getCta());
			cta.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doOpenUrl(nativeAdCreativeInfo.getClick_url());
				}
			});
		} catch (Exception e) {
		}

		// Hides the button when the CTA has at most one character, for example "" or "x". If the
		// view is a plain TextView, the cast throws and the text set above stays.
		try {
			Button cta = (Button) nativead.findViewById(torbebexNativeAdInfo.getCta_id());

			if (nativeAdCreativeInfo.getCta().length() > 1) {
				cta.setText(nativeAdCreativeInfo.getCta());
				cta.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doOpenUrl(nativeAdCreativeInfo.getClick_url());
					}
				});
			} else
				cta.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
		}

		try {
			TextView rating = (TextView) nativead.findViewById(torbebexNativeAdInfo.getRating_id());
			rating.setText(nativeAdCreativeInfo.getRating());
		} catch (Exception e) {
		}

		try {
			TextView adv = (TextView) nativead.findViewById(torbebexNativeAdInfo.getAdvertiser_id());
			adv.setText(nativeAdCreativeInfo.getAdvertiser());
		} catch (Exception e) {
		}

	}

	/**
	 * Builds the view only. The caller must call checkImpression and attachToViewGroup itself.
	 */
	public void showNativeAd() {
		isShow = true;
		makeAdView();
	}

	/**
	 * Order matters: trackers fire while isShow is still true and before attaching. If building
	 * fails, isShow is already false and no trackers fire.
	 */
	public void showNativeAd(ViewGroup view) {
		isShow = true;
		makeAdView();
		checkImpression();
		attachToViewGroup(view);
	}

	/**
	 * Fires each tracker URL (stored under the "type" key) once, then clears isShow, so repeated
	 * calls send nothing until the next show.
	 */
	public void checkImpression() {
		if (isShow) {
			int cnt = nativeAdCreativeInfo.getTrackerslist().size();
			for (int i = 0; i < cnt; i++) {
				String url = nativeAdCreativeInfo.getTrackerslist().get(i).get("type");
				sendImpressionSignal(url);
			}

			isShow = false;
		}
	}

	/**
	 * Starts one thread per URL. The response body is read and discarded, and failures are only
	 * logged.
	 */
	private void sendImpressionSignal(String impressionURL) {
		final String imp_url = impressionURL;
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					URL u = new URL(imp_url);
					HttpURLConnection conn = (HttpURLConnection) u.openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					StringBuilder builder = new StringBuilder();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					String line = null;
					while ((line = reader.readLine()) != null) {
						builder.append(line + "\n");
					}
					reader.close();
					conn.disconnect();
					TorbebexLogger.createLog(TorbebexLogger.LogLevels.Debug, "sendImpressionSignal()", imp_url, "");
				} catch (Exception e) {
					TorbebexLogger.createLog(TorbebexLogger.LogLevels.Debug, "sendImpressionSignal()", imp_url,
							e.toString());
				}
			}
		});
		t.start();
	}

	/**
	 * Rejects with 1005 while a loaded ad has not been shown and with 1006 if permissions are
	 * missing. Later errors are 1004 (TorbebexUtils.NVL true for either id), 1000 (empty body or
	 * headline of at most one character), 1001 (parse failure), 1002 (non-200 status) and 1003
	 * (any other exception).
	 */
	public void loadAd() {
		if (isLoad) {
			onErrorNativeAd(1005, "The ads has already been loaded.");
			return;
		}

		// 권한체크
		if (!checkPermission()) {
			onErrorNativeAd(1006,
					"Ensure that you add the INTERNET, ACCESS_NETWORK_STATE and ACCESS_WIFI_STATE permissions in your AndroidManifest.xml");
			return;
		}

		isShow = false;

		// 요청하는 부분을 스레드로 돌렸다.
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {

				if (TorbebexUtils.NVL(inventoryId) || TorbebexUtils.NVL(publisherId)) {
					updateHandler.post(new Runnable() {
						@Override
						public void run() {
							onErrorNativeAd(1004, "Check Your InventoryId or PublisherID!");
						}
					});
					return;
				}

				if (adParams == null) {
					adParams = TorbebexUtils.getParams(mContext);
				}

				// Inventory, publisher, style and uid are encoded; the adParams values and the
				// locale are appended as returned.
				String url = torbebexNativeAdUrl;

				url += "?ii=" + Uri.encode(inventoryId);
				url += "&pi=" + Uri.encode(publisherId);

				url += "&close_yn=" + (useClose ? "Y" : "N");

				url += "&style=" + Uri.encode(style);

				url += "&locale=" + TorbebexUtils.getLanguage(getContext());

				try {
					url += "&googleadid=" + adParams.get("androidId");
					url += "&googlednt=" + adParams.get("limitTracking");
				} catch (Exception e) {
				}

				url += "&os=android";
				url += "&api=" + TorbebexUtils.apiVersion;

				try {
					url += "&os_version=" + android.os.Build.VERSION.RELEASE;
					url += "&device_model=" + URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
				} catch (Exception e) {
				}

				// Appends a double, so 0.5 from Math.random gives "50000000.0".
				url += "&rand=" + Math.random() * 100000000;
				url += "&uid=" + Uri.encode(TorbebexUtils.nvl(userId, ""));

				url += "&connect_type=" + TorbebexUtils.getConntectType(mContext);
				url += "&package_name=" + adParams.get("packageName");
				url += "&version_code=" + adParams.get("versionCode");
				url += "&version_name=" + adParams.get("versionName");

				TorbebexLogger.createLog(TorbebexLogger.LogLevels.Debug, "loadAd()", url, "");

				try {

					URL obj = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(CONNECTION_TIMEOUT);
					conn.setReadTimeout(SOCKET_TIMEOUT);
					conn.setRequestProperty("User-Agent", userAgent);

					int responseCode = conn.getResponseCode();

					if (responseCode == HttpURLConnection.HTTP_OK) {

						StringBuilder response = new StringBuilder();
						BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

						String inputStr;
						while ((inputStr = br.readLine()) != null) {
							response.append(inputStr);
						}

						br.close();

						// Stored in a field because the posted runnable reads it later on the
						// handler's thread.
						requestData = response.toString();

						if (requestData.length() == 0) {
							updateHandler.post(new Runnable() {
								public void run() {
									onErrorNativeAd(1000, "No fill");
									return;
								}
							});

							return;
						} else {

							updateHandler.post(new Runnable() {
								public void run() {
									try {
										// Parsing runs on the handler's thread; a headline longer
										// than one character counts as a fill.
										nativeAdCreativeInfo = torbebexJsonParser(requestData);
										if (nativeAdCreativeInfo.getHeadline().length() > 1)
											onLoadNativeAd();

										else
											onErrorNativeAd(1000, "No fill");

									} catch (Exception e) {
										onErrorNativeAd(1001, "Parsing error");
										TorbebexLogger.createLog(TorbebexLogger.LogLevels.Debug, "torbebexJsonParser()",
												"Parsing error", e.toString());

									}
								}
							});
						}

					} else {
						updateHandler.post(new Runnable() {
							@Override
							public void run() {
								onErrorNativeAd(1002, "Http error");
								TorbebexLogger.createLog(TorbebexLogger.LogLevels.Debug, "loadAd()", "Http error",
										responseCode + "");
							}
						});
					}
				} catch (final Exception e) {
					final String err = e.toString();
					updateHandler.post(new Runnable() {
						@Override
						public void run() {
							onErrorNativeAd(1003, err);
							TorbebexLogger.createLog(TorbebexLogger.LogLevels.Debug, "loadAd()", "Http error", err);
						}
					});
				}
			}
		});
		th.start();

		// Registration happens as soon as the thread starts, whatever the request's outcome.
		selfAdView = this;
		adViewList.add(selfAdView);
	}

	// Get Ad Size
	private int getDensityAdWidth() {
		int adWidth = 320;
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		int deviceWidth = metrics.widthPixels;
		int dpWidth = (int) (deviceWidth / metrics.density);
		if (dpWidth >= 360)
			adWidth = 360;
		else
			adWidth = 320;

		return adWidth;
	}

	// Get the package of the first activity that can open the click URL
	private String getBrowser(String url) {
		String packageName = "";
		PackageManager packageManager = mContext.getPackageManager();
		Intent browserIntent = new Intent();
		browserIntent.setAction(Intent.ACTION_VIEW);
		browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		browserIntent.setData(Uri.parse(url));
		List<ResolveInfo> list = packageManager.queryIntentActivities(browserIntent, 0);
		if (list.size() > 0) {
			for (ResolveInfo resolveInfo : list) {
				packageName = resolveInfo.activityInfo.applicationInfo.packageName;
				break;
			}
		}
		return packageName;
	}

	// check permission to show Ad
	private boolean checkPermission() {
		boolean retValue = true;

		boolean checkInternet = TorbebexUtils.checkSelfPermission(Manifest.permission.INTERNET, getContext());
		if (!checkInternet) {
			retValue = false;
		}

		boolean checkNetwork = TorbebexUtils.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE, getContext());
		if (!checkNetwork) {
			retValue = false;
		}

		boolean checkWifi = TorbebexUtils.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE, getContext());
		if (!checkWifi) {
			retValue = false;
		}

		return retValue;
	}

	// Json String Parsing
	private TorbebexNativeAdCreativeInfo torbebexJsonParser(String js) {

		TorbebexNativeAdCreativeInfo native_ad = new TorbebexNativeAdCreativeInfo();

		try {
			JSONObject jobject = new JSONObject(js);

			JSONObject imageassets = jobject.getJSONObject("imageassets");
			JSONObject icon = imageassets.getJSONObject("icon");
			JSONObject main = imageassets.getJSONObject("main");

			JSONObject videoassets = jobject.getJSONObject("videoassets");
			JSONObject textassets = jobject.getJSONObject("textassets");
			JSONArray trackers = jobject.getJSONArray("trackers");

			native_ad.setIcon_url(icon.getString("url"));
			native_ad.setIcon_width(icon.getString("width"));
			native_ad.setIcon_height(icon.getString("height"));
			native_ad.setMain_url(main.getString("url"));
			native_ad.setMain_width(main.getString("width"));
			native_ad.setMain_height(main.getString("height"));

			native_ad.setVasttag(videoassets.getString("vasttag"));

			native_ad.setHeadline(textassets.getString("headline"));
			native_ad.setDescription(textassets.getString("description"));
			native_ad.setCta(textassets.getString("cta"));

			native_ad.setRating(textassets.getString("rating"));
			native_ad.setAdvertiser(textassets.getString("advertiser"));

			native_ad.setClick_url(jobject.getString("click_url"));

			ArrayList<HashMap<String, String>> trackerlist = new ArrayList<HashMap<String, String>>();

			for (int i = 0; i < trackers.length(); i++) {
				JSONObject data = trackers.getJSONObject(i);

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("type", data.getString("url"));

				trackerlist.add(map);
			}
			native_ad.setTrackerslist(trackerlist);

		} catch (Exception e) {
			TorbebexLogger.createLog(TorbebexLogger.LogLevels.Debug, "torbebexJsonParser", "Parsing error",
					e.toString());
			throw new IllegalStateException(e);
		}

		return native_ad;
	}

	public String getPublisherId() {
		return publisherId;
	}

	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}

	public String getInventoryId() {
		return inventoryId;
	}

	public void setInventoryId(String inventoryId) {
		this.inventoryId = inventoryId;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
