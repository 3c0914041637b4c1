/*
 * Holds app-wide state for the generated app: a cached JSON tree of categories, pages and beacons,
 * the server URL and app id, layout flags, and many small settings kept in one private
 * SharedPreferences file. The launching activity calls init, which reports DEMO, RELEASE or PUSH
 * mode. Other code then reads the app JSON through getJsonApp, which falls back from memory to
 * preferences to a cache file. A static Volley queue and image loader are created on first use and
 * shared by all activities. Startup steps such as mailingList, promoPopup and beacons report
 * through OnJobCompleteListener, while page authentication via checkAuthApp or Facebook login
 * reports through OnABAuthListener.
 */
package com.cynotor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.cynotor.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaPlayer;

/**
 * The application is its own Facebook Session.StatusCallback: every session state change arrives
 * in call() and is handled by facebookView.
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {

	public static final int MENU_PROFILE = 16777202;
	public static final int MENU_LOGOUT = 16777201;
	
	/**
	 * Name of the single private preferences file behind every stored setting here, including the
	 * app JSON, server, feeds, flags and user profile.
	 */
	public static final String AB_SHARED_PREFERENCES = "com.cynotor.AB_SHARED_PREFERENCES";
	
	public static final String AB_SERVICES = "com.cynotor.intent.action.services";
	public static final String AB_SERVER_SERVICES =  "com.appsbuilder.intent.action.background_services";
	public static final String AB_BEACONS_SERVICES =  "com.cynotor.intent.action.beacons_services";
	
	public static final String AB_BROADCAST = "com.cynotor.intent.action.broadcast";
	
	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int AB_NOTIFICATION_PUSH = 1;
	/**
	 * Intent extra that init checks on the launching activity; when it is present, startup is
	 * treated as a push launch.
	 */
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.cynotor.PUSH_INTENT";
	
	/**
	 * Reported by init: PUSH when launched from a notification, DEMO when the demo string resource
	 * is "1", and RELEASE otherwise.
	 */
	public static enum ABMode {DEMO, RELEASE, PUSH};
	public static enum ABResult {SUCCESS, FAILED};
	/**
	 * getGoogleServicesLocationClient returns this field after asking AppsBuilderExtra to set up
	 * location retrieval when it is null, so it can still be null if nothing assigned it.
	 */
	public static LocationClient mLocationClient;
	private static final String TAG = "AppsBuilderApplication";
	/**
	 * Zero means not yet known; getAppId then parses it from the app_id string resource on first
	 * use.
	 */
	private static int APP_ID;
	/**
	 * In-memory copy of the app JSON, mirrored under the "json" preference key by setJsonApp.
	 */
	private static JSONObject jsonApp;
	/**
	 * Set by facebookLoginClicked and read later by facebookView from the session callback, so a
	 * login must be started before any status change is handled.
	 */
	private Activity activity;
	public boolean facebookSessionStarted = false;
	private JSONObject feeds;
	private boolean isLayoutTab;
	private boolean isLayoutTabSlide;
	private boolean isLayoutFixedMenu;
	private boolean noLandscape;
	private String server;
	private OnABAuthListener authCallback;
	private boolean gpsEnabled;
	private FFmpegMediaPlayer player;
	private static WebView advWebView;
	private static ImageLoader.ImageCache mImageCache;
	private static ImageLoader mImageLoader;
	/**
	 * 4 * 1024 * 1024 = 4194304, the size handed to BitmapLruImageCache when the shared image
	 * loader is built.
	 */
	private static final int MEMORY_CACHE = 4 * 1024 * 1024;
	private static RequestQueue requestImgQueue;
	/**
	 * Static, so isDemoApp can be called without an instance; it stays false until init sets it
	 * from resources.
	 */
	private static boolean demo;
	
    public static interface ABSwipeToRefreshListener {
		public void onRefresh();
	}
	

    public static interface OnSuccessListener {
    	public void callback(boolean result);
	} 

    public static interface OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete(DownloadData response);
	}
    
    public static interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(JSONObject response);
	}
	
    public static interface OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete(Utilities.FileRequestQueue mQueue);
	}
    

    public static interface OnABAuthListener {
    	public void onAuthListener(ABResult result);
	}
	
    public static interface OnJobCompleteListener {
    	public void callback(ABResult result);
	}
	
	/**
	 * Passed to OnAsyncDownloadCompleteListener: _result holds the response body that callers
	 * parse as JSON.
	 */
	static final class DownloadData {
		public String _result;
		public Bundle _args;
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    
	    // Reads the stored "parse" entry through getParseInfo as soon as the process starts,
	    // before any activity calls init.
	    registerToExternalPushService(getApplicationContext());
	}
	
	public void registerToExternalPushService(Context context) {
		getParseInfo(context);
	}
	
	/**
	 * On a push launch, this reports PUSH immediately and skips all setup below, so layout flags,
	 * server and demo mode keep whatever values they already had. Otherwise it resets the layout
	 * flags, takes demo and GPS from string resources where "1" means enabled, and stores the
	 * default server. It then starts location retrieval, registers the device and enables
	 * Bluetooth notifications before reporting the mode. In RELEASE mode the app_id resource must
	 * parse as an int, or Integer.parseInt throws.
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener callback) {
		if(activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
			callback.callback(ABMode.PUSH);
		} else {
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			setAppDemo(getString(R.string.demo).equals("1"));
			setServer(activity, null);
			setGpsEnabled(getString(R.string.gps).equals("1"));
			
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.initUserLocationRetrieve(activity, this);
			Utilities.registerDevice(activity);
			enableBluetoothNotification(getApplicationContext(), true);
          	
			if(isDemoApp()) {
				callback.callback(ABMode.DEMO);
			} else {
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
				callback.callback(ABMode.RELEASE);
			}
		}
	}
	
	/**
	 * True only when the app JSON has a "beacons" array with at least one entry.
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean beacons = false;
		if(AppsBuilderApplication.getJsonApp(activity).has("beacons")) {
			JSONArray b = AppsBuilderApplication.getJsonApp(activity).optJSONArray("beacons");
	      	if(b.length() > 0) {
	      		beacons =  true;
	      	}
		}
		
		return beacons;
	}
	
	
	/**
	 * Fetches the MessageBar for this activity and re-initialises it on every call; close is
	 * passed through to MessageBar.init.
	 */
	public MessageBar getAbMessageBar(Activity activity, boolean close) {
		MessageBar mMessageBar = MessageBar.getInstance(activity);
		mMessageBar.init(activity, close);
		
		return mMessageBar;
	}
	
	
	public static LocationClient getGoogleServicesLocationClient(Context context) {
		if(mLocationClient == null) {
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.setUserLocationRetrieve(context);
		}
		
		return mLocationClient;
	}
	
	private void setAppDemo(boolean enable) {
		demo = enable;
	}
	
	public static boolean isDemoApp() {
		return demo;
	}
	
	/**
	 * Built once per process and then shared. The disk cache lives under the activity's cache
	 * directory at the path_cache format filled with the app id, plus "/images". For example, a
	 * format "app_%s" and app id "42" would give cacheDir/app_42/images. start() is called only
	 * once, when the queue is created.
	 */
	public static RequestQueue getRequestImgQueue(Activity activity) {
		if(requestImgQueue == null) {
			
			requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(),
					String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) +
					"/images"
					)), new BasicNetwork(new HurlStack()));
			requestImgQueue.start();
		}
		
		return requestImgQueue;
	}

	public static void addImageRequest(Activity activity, ImageRequest imageRequest) {	
		getRequestImgQueue(activity).add(imageRequest);
	}
	
	
	/**
	 * The first call creates the loader on top of the shared image queue with an in-memory bitmap
	 * cache; later calls return the same loader.
	 */
	public static ImageLoader getImageLoader(Activity activity) {
		if(mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
		}
		
		return mImageLoader;
	}
	
	public boolean noLandscape() {
		return this.noLandscape;
	}
	
	public void setNoLandscape(boolean noLandscape) {
		this.noLandscape = noLandscape;
	}
	
	private void setGpsEnabled(Boolean enabled) {
		this.gpsEnabled = enabled;
	}
	
	public boolean getGpsEnabled() {
		return this.gpsEnabled;
	}
	
    /**
     * Stores two flags: whether the logout menu entry is enabled and whether logout applies on the
     * home screen. Both default to false when read back.
     */
    public void setButtonLogout(Context context, boolean enabled,boolean backbutton) {
    	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
    	editor.putBoolean("auth_buttonMenuLogoutHome", backbutton).commit();
    }
    
    public boolean getButtonLogoutEnabled(Context context) {
    	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
    	
    	return settings.getBoolean("auth_buttonMenuLogout", false);
    }
    
    public boolean isButtonMenuLogoutHome(Context context) {
    	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
    	
    	return settings.getBoolean("auth_buttonMenuLogoutHome", false);
    }
    
    public void enableBluetoothNotification(Context context, boolean enabled) {
    	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
    	settings.edit().putBoolean("enabled_bluetooth_notification", enabled).commit();
    }
    
    public boolean isEnabledBluetoothNotification(Context context) {
    	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
    	
    	return settings.getBoolean("enabled_bluetooth_notification", false);
    }
    
    public boolean isAppLayoutTab() {
    	return this.isLayoutTab;
    }
    
    public void setAppLayoutFixedMenu(Boolean fixed) {
    	this.isLayoutFixedMenu = fixed;
    }
    
    public boolean isAppLayoutFixedMenu() {
    	return this.isLayoutFixedMenu;
    }
    
    public void setAppLayoutTab(Boolean tab) {
    	this.isLayoutTab = tab;
    }
    

    public boolean isAppLayoutTabSlide() {
    	return this.isLayoutTabSlide;
    }
    
    public void setAppLayoutTabSlide(Boolean tab) {
    	this.isLayoutTabSlide = tab;
    }
    
	/**
	 * Stores the three values as one JSON string under "urbanairship". JSONObject.put with a null
	 * value removes that key, so any null argument is absent from the stored JSON.
	 */
	public static void setUrbanairshipInfo(Context context, String gcm_sender, String app_key, String app_secret) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	
    	if(gcm_sender == null && app_key == null && app_secret == null) {
    		editor.remove("urbanairship").commit();
    	}
    	
    	JSONObject infos = new JSONObject();
    	try {
			infos.put("gcm_sender", gcm_sender);
			infos.put("app_key", app_key);
			infos.put("app_secret", app_secret);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	editor.putString("urbanairship", infos.toString()).commit();
	}
    
	/**
	 * Returns an empty object when nothing is stored, and null if the stored string cannot be
	 * parsed.
	 */
	public JSONObject getUrbanairshipInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
    	JSONObject result = null;
    	try {
			result = new JSONObject(settings.getString("urbanairship", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    
    	return result;
	}

    
/**
 * Passing null for both values deletes the stored "parse" entry; otherwise both are saved together
 * as one JSON string.
 */
public static void setParseInfo(Context context, String application_id, String client_key) {
	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	
	if(application_id == null && client_key == null) {
		editor.remove("parse").commit();
	} else {
		JSONObject infos = new JSONObject();
    	try {
				infos.put("application_id", application_id);
				infos.put("client_key", client_key);
	    		} catch (JSONException e) {
				e.printStackTrace();
    		}
    	editor.putString("parse", infos.toString()).commit();
	}
    }
    
	/**
	 * Starts from an empty object, so a missing or unparsable entry yields {} rather than null.
	 */
	public JSONObject getParseInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		JSONObject result = new JSONObject();
		try {
			result = new JSONObject(settings.getString("parse", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return result;
	}
	
	/**
	 * Records the current time in epoch milliseconds; getTimeoutAuthentication returns -1 when
	 * this has never been called.
	 */
	public void setTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}
	
	public long getTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
    	
		return settings.getLong("auth_timeout", -1);
	}
	
    /**
     * Returns true only on the first call after the preferences were created, and clears the flag
     * in the same call. Calling it to peek therefore consumes the first-start state.
     */
    public boolean isFirstStart(Context context) {
    	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
    	Boolean firstStart = settings.getBoolean("first_start", true);
    	if(firstStart) {
    		settings.edit().putBoolean("first_start", false).commit();
    	}
    	return firstStart;
    }
    
    public static void setAppsBuilderId(Context context,String abId) {
    	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
    	settings.edit().putString("appsbuilderid", abId).commit();
    }
    
    public static String  getAppsBuilderId(Context context) {
    	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
    	String appsbuilderid = settings.getString("appsbuilderid", "");
    	return appsbuilderid;
    }

	/**
	 * The activity argument is not used; the id is kept in the static field that getAppId reads.
	 */
	public void setAppId(Activity activity, int appId) {
		APP_ID = appId;
	}
    

	/**
	 * A null or empty server falls back to the baseurl resource. The result is persisted under
	 * "server" so that getServer can restore it in demo mode after the field is lost.
	 */
	public void setServer(Activity activity, String server) {
		if(server == null || TextUtils.isEmpty(server)) {
			this.server = activity.getString(R.string.baseurl);
		} else {
			this.server = server;
		}
		
    	SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString("server", this.server).commit();
	}
    

    /**
     * In release mode this always returns the baseurl resource and overwrites the field. In demo
     * mode it keeps the field, reloading it from preferences when null, with baseurl as the
     * default.
     */
    public String getServer() {
    	if(!isDemoApp()) {
    		server = getString(R.string.baseurl);
    	} else {
    		if(server == null) {
          	 SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        	 server = settings.getString("server", getString(R.string.baseurl));
    		}
    	}
    	return server;
    }
    
	/**
	 * Lazily parses the app_id resource while the cached id is zero; a non-numeric resource makes
	 * Integer.parseInt throw.
	 */
	public static int getAppId(Context context) {
		if(APP_ID == 0) {
			APP_ID = Integer.parseInt(context.getString(R.string.app_id));
		}
		
		return APP_ID;
	}
	
    /**
     * Uses the current time in milliseconds as a one-time key and returns it so the caller can
     * hand it to getFeed later. Two calls within the same millisecond share a key, so the later
     * feed replaces the earlier one. A failure while storing is only logged, and the key is still
     * returned.
     */
    public String setNextFeed(Activity activity, JSONObject feed) {
    	String key = "" + System.currentTimeMillis();
    	
    	try {
    		activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).edit().putString(key, feed.toString()).commit();
    	} catch(Exception e) {
    		// just to make app keep running
    		e.printStackTrace();
    	}
    	
    	return key;
    }
    
    
    /**
     * A one-shot read: the entry is removed as soon as it is read. For an unknown key the empty
     * string fails to parse, so the feed from the previous call, or null, is returned.
     */
    public JSONObject getFeed(Activity activity, String key) {
    	String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).getString(key, "");
    	activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).edit().remove(key).commit();
		
		try {
			this.feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return this.feeds;
    }
    
    /**
     * A null argument is ignored, leaving both the memory copy and the stored copy unchanged.
     */
    public static void setJsonApp(Context context, JSONObject jsonApp) {
    	if(jsonApp != null) {
    		AppsBuilderApplication.jsonApp = jsonApp;
        	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putString("json", jsonApp.toString()).commit();
    	}
    }
    
    /**
     * The source order is the in-memory copy, then the "json" preference, then
     * Utilities.getCacheJsonFile. If parsing fails, jsonApp stays null and null is returned. A
     * successfully loaded tree is written back to preferences when getAppId is non-zero, so the
     * next cold start reads it from preferences.
     */
    public static JSONObject getJsonApp(Context context) {    	
    	if(jsonApp == null) {
           	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
           	String sInfos = settings.getString("json", "");
           	if(TextUtils.isEmpty(sInfos)) {
           		sInfos = Utilities.getCacheJsonFile(context);
           	}
           	
            try {
        		jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
            
            if(AppsBuilderApplication.getAppId(context) != 0) {
            	setJsonApp(context, jsonApp);
            }
    	}
        
    	return jsonApp;
    }
    
	public void setFacebookPreferences(boolean enabled) {
    	SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
    	settings.edit().putBoolean("facebookAuth", enabled).commit();
	}
	
	
	public boolean getFacebookAuthenticate() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
    	return settings.getBoolean("facebookAuth", false);
	}
	
	public void setMailingListRegistered(boolean enabled) {
    	SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
    	settings.edit().putBoolean("mailing_list", enabled).commit();
	}
	
	
	public boolean getMailingListRegistered() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
    	return settings.getBoolean("mailing_list", false);
	}
	
	
	/**
	 * A single player is created per application instance on first request and reused after that.
	 */
	public FFmpegMediaPlayer getMediaPlayer() {
		if(player == null) {
			player = new FFmpegMediaPlayer();
		}
		
		return player;
	}
	
	/**
	 * SUCCESS only for a non-null JSON with a non-empty "categories" array; the activity argument
	 * is not used.
	 */
	public ABResult checkForIntegrity(Activity activity, JSONObject jsonApp) {
		if(jsonApp != null && jsonApp.has("categories") && jsonApp.optJSONArray("categories").length() > 0) {
			return ABResult.SUCCESS;
		} 
		
		return ABResult.FAILED;
	}
	
	public void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
		Utilities.logout(activity, callback);
	}
	
	
	/**
	 * Authentication is required only when the page has pageoption.auth, and "enable" defaults to
	 * true when that object omits it. The NullPointerException catch covers a "pageoption" value
	 * that is not an object, because optJSONObject then returns null. Without auth, the listener
	 * is called synchronously on the caller's thread; otherwise the auth check is posted to the UI
	 * thread.
	 */
	public void checkAuthApp(final Activity activity, final View view, JSONObject page,final OnABAuthListener listener, final boolean isHome) {
		JSONObject jAuth = null;
		boolean enable = false;
		try {
			if(page != null && page.has("pageoption")) {
				jAuth = page.optJSONObject("pageoption").optJSONObject("auth");
			}
			
			if(jAuth != null) {
				enable = jAuth.optBoolean("enable", true);
			}
		} catch(NullPointerException e) {
			e.printStackTrace();
		}
		
		if(jAuth == null || !enable) {
			// no authentication required from user
			listener.onAuthListener(ABResult.SUCCESS);
		} else {
			prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					Utilities.checkForAppAuth(activity, view, listener, isHome);
				}
			});
		}
	}
	
	/**
	 * Does nothing when the activity is null, so the runnable is silently dropped.
	 */
	public static void prepareRunnableMainThread(Activity parent, Runnable r) {
	    if (parent != null ) {
	    	parent.runOnUiThread(r);
	    }
	}
	
	/**
	 * Turns off both logout flags only when the app-level pageoption exists and has no "auth" key;
	 * if pageoption is absent, nothing changes. Any exception, such as a null app JSON, is only
	 * logged.
	 */
	public void checkForAuth(final Activity activity) {
		JSONObject jsonApp = AppsBuilderApplication.getJsonApp(activity);
		/**
		 * Check if app has defined authentication. 
		 */
		try {

			JSONObject pageoption = jsonApp.optJSONObject("pageoption");
			if(pageoption != null && !pageoption.has("auth")) {
				/**
				 * There is no authentication required for this app (static content)
				 */
				setButtonLogout(activity, false, false);
		    }
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The mailing-list dialog is shown only when it is enabled and the user has not yet answered.
	 * Both the yes and the no button mark the user as registered, so the question is never asked
	 * again.
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
		JSONObject mailingList = Utilities.getMailingListEnabled(activity);
		
		if(mailingList != null && mailingList.optBoolean("enable", false) && !getMailingListRegistered()) {
			final String mailingListMessageThanks = mailingList.optString("message_thx", "");
			final String mailingListMessage = mailingList.optString("message", "");
			
			// An empty or invalid email shows a retry bar and leaves the dialog open without
			// calling the callback. A valid email hides the dialog and fires the registration
			// request with no result listener. The callback runs only when the thank-you bar's OK
			// is tapped.
			final Runnable yesClick = new Runnable() {
				@Override
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);
					boolean cancel = false;
					EditText emailView = (EditText) activity.findViewById(R.id.email);
					String emailSet = emailView.getText().toString();
					EmailValidator ev = EmailValidator.getInstance();
					if(TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
						cancel = true;
					} 

					MessageBar mMessageBar = getAbMessageBar(activity, false);
					if(cancel) {
						mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {}
						});
					} else {
						setMailingListRegistered(true);
						activity.findViewById(R.id.login).setVisibility(View.GONE);
						HashMap<String, String> data = new HashMap<String, String>();
						String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
						data.put("email", emailSet);
						Utilities.getRemoteFile(activity, sUrl, data, null, false);
		    				
						mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {
								callback.callback(ABResult.SUCCESS);							
							}
						});

					}	
				}
			};
				
			final Runnable noClick = new Runnable() {
				@Override
				public void run() {
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};
			
			// The dialog views are built and styled on the UI thread, because this method may be
			// called from elsewhere.
			AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					View view = Utilities.inflateLoginView(activity);
					Utilities.prepareDialogStyle(activity, view);
					
					TextView messageView = (TextView) view.findViewById(R.id.message);
					EditText emailView = (EditText) view.findViewById(R.id.email);
					messageView.setText(mailingListMessage);
					emailView.setHint("email@");
					emailView.setText("");
					emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					emailView.setVisibility(View.VISIBLE);
					
					Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
				}
				});
		} else {
			callback.callback(ABResult.SUCCESS);
		}
	}
	
	
	/**
	 * Fetches the promo message for this app id from the server. An empty "message" reports
	 * SUCCESS at once; otherwise the HTML is shown in an overlay and SUCCESS is reported when OK
	 * is tapped.
	 */
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(activity);
		
		final AppsBuilderApplication app = (AppsBuilderApplication)activity.getApplication();
		String url = app.getServer()  + String.format(activity.getString(R.string.get_promo_popup), getAppId(activity));
		
		Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					final String content = new JSONObject(response._result).optString("message");
					if(TextUtils.isEmpty(content)) {
						listener.callback(ABResult.SUCCESS);
					} else {
						final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
						// Posting to the content view moves the inflation onto the UI thread,
						// whichever thread delivered the download result.
						container.post(new Runnable() {
							@Override
							public void run() {
					    		LayoutInflater inflater = activity.getLayoutInflater();
					    		final View mContainer = inflater.inflate(R.layout.promopopup, container)
					    				.findViewById(R.id.promopopupContainer);
					    		mContainer.setVisibility(View.VISIBLE);
					    		
					    		WebView mWebView = (WebView)mContainer.findViewById(R.id.content);
					    		TextView mButton = (TextView)mContainer.findViewById(R.id.mbButton);
					    		mButton.setText("OK");
					    		mButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
									}
								});
					    		// The server URL is the base, so relative links and images in the
					    		// HTML resolve against it.
					    		mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
							}
						});
					}
				} catch(Exception e) {
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
			}
		}, false);
	}
	

	/**
	 * Walks a path of indexes through nested "child" arrays and sets the last node's "child" to
	 * the given array. For example, [2, 0] reaches categories[2].child[0]. The cached app JSON is
	 * changed in place, and nothing is written back to preferences here. A null or empty path does
	 * nothing, and a bad index is only logged.
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray childCategories) {
		if(position != null && position.size() != 0) {
			int i = 0;
			JSONArray categories;
			try {
				categories = getJsonApp(activity).getJSONArray("categories");
				for(i=0;i< position.size()-1;i++) {
					categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
				}
				
				categories.getJSONObject(position.get(i)).put("child", childCategories);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Uses the same path walk as addContentToTree but returns the node reached. A null or empty
	 * path returns the whole app JSON, and a path that does not resolve returns null.
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> positions) {
		JSONObject json = getJsonApp(activity);
		
		if(positions != null && positions.size() != 0) {
			try {
				int i;
				JSONArray categories;
				try {
							categories = json.getJSONArray("categories");
							for(i=0;i< positions.size()-1;i++) {
								categories = categories.getJSONObject(positions.get(i)).getJSONArray("child");
							}
							json = categories.getJSONObject(positions.get(i));
				} catch(NullPointerException e) {
					e.printStackTrace();
					json = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				json = null;
			}
		}

		return json;
	}
	
	/**
	 * Restores the session from saved state when available, or builds a new one for appId, and
	 * makes it the active session. A session whose token is already loaded is opened right away.
	 * In the created, failed or closed states, the session is opened for reading when the network
	 * is up, or a connection message is shown otherwise. Results arrive in call().
	 */
	public void facebookLoginClicked(final Activity activity, String appId, Bundle savedInstanceState, OnABAuthListener callback) {
		this.activity = activity;
		this.authCallback = callback;
		// start Facebook Login
		Session session = null;
		if(session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(activity, null, this, savedInstanceState);
			}

			if (session == null) {
				session = new Session.Builder(activity).setApplicationId(appId).build();
			}
			Session.setActiveSession(session);

			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(activity).setCallback(this));
			}
		}
		
		if ((session.getState().equals(SessionState.CREATED)) || (session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)) || (session.getState().equals(SessionState.CLOSED)))  {
			if(Utilities.isNetworkAvailable(activity)) {
				if (!session.isOpened() && !session.isClosed()) {
					facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(activity).setCallback(this));
				} else {
					Session.openActiveSession(activity, true, this);
					facebookSessionStarted = true;
				}
			} else {
				AppsBuilderApplication app = (AppsBuilderApplication)activity.getApplication();

				final MessageBar mMessageBar = app.getAbMessageBar(activity, true);
				mMessageBar.show("Check your internet connection", "OK", -1, null);
			}
		}

	}

	/**
	 * Called when the facebook session status changes
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		// Every state change, including errors, is handled by the session state alone; the
		// exception argument is not inspected.
		facebookView(session);
			
	}
	
	
	/**
	 * Update the authentication status of the application when the facebook login is a success.
	 * Once the authentication is performed perform the function onAuthListener if defined in the Listener.

	 * @param session Facebok Session 
	 */
	private void facebookView(final Session session) {
		// On an open session, SUCCESS is reported right away, without waiting for the background
		// request. That request registers the access token with the server and stores the returned
		// user_profile. A missing or malformed response leaves the stored profile unchanged.
		if (session.isOpened()) {
			setFacebookPreferences(true);

			// Register the Facebook token on the server and store the returned user profile.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final AppsBuilderApplication app = (AppsBuilderApplication)activity.getApplication(); 
					HashMap<String, String> data = new HashMap<String, String>();
					String url = app.getServer() + String.format(getString(R.string.facebook_register), getAppId(activity));
					data.put("token", session.getAccessToken());

					Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {
						@Override
						public void onAsyncDownloadComplete(DownloadData response) {
							String sResponse = response._result;

							try {
								JSONObject jResponse = new JSONObject(sResponse);
								app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
							} catch (Exception e) {
								// wrong response from server
							}
						}
					}, false);
				}
			}).start();

			authCallback.onAuthListener(ABResult.SUCCESS);
		} else if (facebookSessionStarted && session.isClosed()) {
		}
	}

	/**
	 * Only the Facebook session is closed and its token cleared; the stored facebookAuth flag is
	 * reset along with it.
	 */
	public void onClickLogout(Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication)activity.getApplication();
		Session session = Session.getActiveSession();
		// getActiveSession returns null when no session was set since the start.
		if (session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();
			app.setFacebookPreferences(false);
		}
	}
	
	
	/**
	 * Syncs the local beacon table with the app JSON. Every beacon is first disabled, then beacons
	 * whose id is already stored are updated and new ids are added. For example, stored ids {1, 2}
	 * and JSON ids {2, 3} leave 1 disabled, update 2 and add 3. SUCCESS is reported after the
	 * Bluetooth check, whatever that check returns.
	 */
	public void beacons(final Activity activity, final OnJobCompleteListener callback) {
		if(!hasBeacons(activity)) {
			callback.callback(ABResult.SUCCESS);
		} else {
			JSONObject json = AppsBuilderApplication.getJsonApp(getApplicationContext());
			JSONArray ibeacons = json.optJSONArray("beacons");
			
			if(ibeacons != null && ibeacons.length() > 0) {
    			List<Integer> ids = new ArrayList<Integer>();
		        DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
		        dbHelper.open();
		        // reset all beacons to disable
		        dbHelper.disableAllBeacons();
		        // add or update beacons from the server
		        
		        Cursor cursor = dbHelper.getAllBeacons();
				// The ids are collected before any insert, so the membership test below only sees
				// beacons that existed before this sync.
				while(cursor.moveToNext()) {
					ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
				}
				cursor.close();
				
				for(int x=0;x<ibeacons.length();x++) {
					JSONObject ibeacon = ibeacons.optJSONObject(x);
			        if(ids.contains(ibeacon.optInt("id"))) {
			        	dbHelper.updateBeacon(
								ibeacon.optInt("id"), 
								ibeacon.optBoolean("enabled"),
								ibeacon.optString("uuid"),
								ibeacon.optInt("major"),
								ibeacon.optInt("minor"),
								ibeacon.optDouble("longitude"),
								ibeacon.optDouble("latitude"),
								ibeacon.optString("message"),
								ibeacon.optString("redirect_url"),
								ibeacon.optString("distance"),
								ibeacon.optInt("timeout"));
			        } else {
				        dbHelper.addBeacon(
								ibeacon.optInt("id"), 
								ibeacon.optBoolean("enabled"),
								ibeacon.optString("uuid"),
								ibeacon.optInt("major"),
								ibeacon.optInt("minor"),
								ibeacon.optDouble("longitude"),
								ibeacon.optDouble("latitude"),
								ibeacon.optString("message"),
								ibeacon.optString("redirect_url"),
								ibeacon.optString("distance"),
								ibeacon.optInt("timeout"));
			        }
				}

				dbHelper.close();
				Utilities.verifyBluetooth(activity, new OnSuccessListener() {
					@Override
					public void callback(boolean result) {
						callback.callback(ABResult.SUCCESS);
					}
				});
			}
		}
	}

	/**
	 * Stores the profile string exactly as the server returned it; enabledUserProfile judges it
	 * only by length.
	 */
	public void setUserProfile(Context context, String profile) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putString("user_profile", profile).commit();
	}
	
	
	public String getUserProfile(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getString("user_profile", "");
	}
	
	
	/**
	 * A profile counts as present only when its stored string is longer than three characters, so
	 * "" and "{}" (two characters) both count as no profile.
	 */
	public boolean enabledUserProfile(Context context) {
		String profile = getUserProfile(context);
		
		return profile.length() > 3;
	}
	

}
