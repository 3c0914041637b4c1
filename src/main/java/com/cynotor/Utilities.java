/*
 * Static helpers shared by the screens. getRemoteFile and download run network calls on new
 * threads, optionally keeping the body in a cache file that getCacheJsonFile reads back. Device
 * registration, login and logout post form data to server URLs built from string patterns and the
 * app id. The login flow puts a login view over the content, styles it as an overlay and wires OK
 * and Cancel, then reports SUCCESS or FAILED to an OnABAuthListener. Other helpers set the action
 * bar and menu icons, ask for Bluetooth and save a downloaded image to the media store.
 */
package com.cynotor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cynotor.AppsBuilderApplication.ABResult;
import com.cynotor.AppsBuilderApplication.DownloadData;
import com.cynotor.AppsBuilderApplication.OnABAuthListener;
import com.cynotor.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.cynotor.AppsBuilderApplication.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Utilities {

	/**
	 * The type that OnAsyncDownloadQueueCompleteListener hands on.
	 */
	public static class FileRequestQueue {
	}

	/**
	 * Posts this device to the server once, and keeps the id that the server gives it.
	 */
	public static void registerDevice(final Activity activity) {
		// A stored id means the device is registered, so nothing is sent. The id is stored only
		// once a reply parses, so a failed call is retried on the next call.
		if(!TextUtils.isEmpty(AppsBuilderApplication.getAppsBuilderId(activity))) {
			return;
		}
		
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> data = new HashMap<String, String>();
		// Having data makes the request a POST with the ANDROID_ID and model as form fields.
		data.put("device", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
		data.put("model", Build.MODEL);
		String url = app.getServer() + String.format(activity.getString(R.string.register_device), AppsBuilderApplication.getAppId(activity));
		getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					// A null body or a reply without an "id" string throws and is only logged;
					// this runs on the download thread.
					AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(response._result).getString("id"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, false);
	}

	public static JSONObject getMailingListEnabled(Activity activity) {
		// optJSONObject gives null when the definition has no mailing_list object.
		return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The decor view's token hides the keyboard whichever view holds focus.
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * GET without data, POST of the data as form fields, on a background thread. The listener gets
	 * the body, or null when the call failed; with cache the body is also kept in the cache file.
	 */
	public static void getRemoteFile(final Context context, final String url, final HashMap<String, String> data,
			final OnAsyncDownloadCompleteListener listener, final boolean cache) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// _result stays null when the download fails. A failing cache write is only logged
				// and the body is still passed on. Either way the listener runs once, on this
				// background thread, so UI work must be posted from it.
				DownloadData response = new DownloadData();
				try {
					response._result = new String(download(url, data), "UTF-8");
					if(cache) {
						File file = getCacheFile(context);
						// Creates the path_cache folder before the first write.
						file.getParentFile().mkdirs();
						OutputStream out = new FileOutputStream(file);
						out.write(response._result.getBytes("UTF-8"));
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(listener != null) listener.onAsyncDownloadComplete(response);
			}
		}).start();
	}

	private static byte[] download(String url, HashMap<String, String> data) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if(data != null) {
			StringBuilder form = new StringBuilder();
			for(Map.Entry<String, String> field : data.entrySet()) {
				// Fields are joined as key=value pairs separated by '&', each part URL-encoded in
				// UTF-8; e.g. model "A B" becomes model=A+B. A null value becomes the text "null"
				// through String.valueOf.
				if(form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
			}
			// setDoOutput makes HttpURLConnection send a POST with this body; without data the
			// request stays a GET.
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
		}
		// Status 400 and above becomes an IOException naming the url and code, which getRemoteFile
		// turns into a null result.
		if(connection.getResponseCode() >= 400) {
			throw new IOException(url + ": " + connection.getResponseCode());
		}
		
		return readAll(connection.getInputStream());
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies in 8192-byte chunks until read returns -1 at the end of the stream.
		byte[] buffer = new byte[8192];
		for(int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		
		return out.toByteArray();
	}

	private static File getCacheFile(Context context) {
		// path_cache is a format pattern filled with the app_id resource, and app.json sits in
		// that folder under the cache directory. getRemoteFile writes this path and
		// getCacheJsonFile reads it.
		return new File(context.getCacheDir(), String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id)) + "/app.json");
	}

	/**
	 * The app definition as last downloaded, or an empty string.
	 */
	public static String getCacheJsonFile(Context context) {
		try {
			// A missing or unreadable file gives an empty string instead of an exception.
			return new String(readAll(new FileInputStream(getCacheFile(context))), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Adds the login view over the activity's content, in place of an earlier one.
	 */
	public static View inflateLoginView(Activity activity) {
		// Removing an earlier login view keeps a single R.id.login in the content, so later
		// lookups find the new one.
		View old = activity.findViewById(R.id.login);
		if(old != null) ((ViewGroup) old.getParent()).removeView(old);
		
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		View view = activity.getLayoutInflater().inflate(R.layout.login, content, false);
		content.addView(view);
		return view;
	}

	/**
	 * Shows the view as a modal overlay in front of the screen.
	 */
	public static void prepareDialogStyle(Activity activity, View view) {
		// Being clickable stops taps from reaching the views beneath, and bringToFront places it
		// above content added earlier.
		view.setBackgroundColor(0xE0202020);
		view.setClickable(true);
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
	}

	/**
	 * OK runs okClick; Cancel, hidden when isHome, hides the view and runs cancelClick.
	 */
	public static void prepareRunnableAuth(Activity activity, final View view, final Runnable okClick, final Runnable cancelClick, boolean isHome) {
		view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK leaves the view showing; the caller hides it once the login succeeds.
				okClick.run();
			}
		});
		View cancel = view.findViewById(R.id.cancel);
		// With isHome, Cancel is gone and OK is the only way out.
		cancel.setVisibility(isHome ? View.GONE : View.VISIBLE);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view.setVisibility(View.GONE);
				cancelClick.run();
			}
		});
	}

	public static boolean isNetworkAvailable(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, and so false.
		return info != null && info.isConnected();
	}

	/**
	 * Bluetooth on: true at once; else a message asks to turn it on, and its button gives false.
	 */
	public static void verifyBluetooth(Activity activity, final OnSuccessListener listener) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A device without Bluetooth (null adapter) also gets the message. The listener hears
		// false only when the bar's button is tapped, since this bar does not hide by itself.
		if(adapter != null && adapter.isEnabled()) {
			listener.callback(true);
		} else {
			AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
			app.getAbMessageBar(activity, false).show("Turn on Bluetooth to receive the messages of nearby places.", "OK", -1,
					new com.cynotor.Other.MessageBar.OnMessageClickListener() {
				@Override
				public void onMessageClick() {
					listener.callback(false);
				}
			});
		}
	}

	public static void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> data = new HashMap<String, String>();
		// The server logout is sent without waiting, and the local state below is cleared whatever
		// its outcome.
		data.put("id", AppsBuilderApplication.getAppsBuilderId(activity));
		getRemoteFile(activity, app.getServer() + String.format(activity.getString(R.string.logout), AppsBuilderApplication.getAppId(activity)), data, callback, false);
		
		// Clears the stored auth_timeout, the profile and the logout button, and runs the Facebook
		// logout when getFacebookAuthenticate is true.
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("auth_timeout").commit();
		app.setUserProfile(activity, "");
		app.setButtonLogout(activity, false, false);
		if(app.getFacebookAuthenticate()) app.onClickLogout(activity);
	}

	/**
	 * Succeeds at once when the user has logged in; else asks for username and password in the
	 * login view and checks them on the server. Cancel fails.
	 */
	public static void checkForAppAuth(final Activity activity, final View view, final OnABAuthListener listener, final boolean isHome) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// Any timeout other than -1 counts as logged in and succeeds at once without showing the
		// login view.
		if(app.getTimeoutAuthentication(activity) != -1) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}
		
		// The content view is hidden behind the overlay and shown again only on success.
		if(view != null) view.setVisibility(View.GONE);
		final View loginView = inflateLoginView(activity);
		prepareDialogStyle(activity, loginView);
		((TextView) loginView.findViewById(R.id.message)).setText("Please log in to see this content.");
		final EditText usernameView = (EditText) loginView.findViewById(R.id.email);
		final EditText passwordView = (EditText) loginView.findViewById(R.id.password);
		usernameView.setHint("username");
		passwordView.setVisibility(View.VISIBLE);
		
		// Shared by the Facebook and username paths; it ignores the result it gets and reports
		// SUCCESS after storing the timeout and enabling logout.
		final OnABAuthListener accepted = new OnABAuthListener() {
			@Override
			public void onAuthListener(ABResult result) {
				app.setTimeoutAuthentication(activity);
				app.setButtonLogout(activity, true, isHome);
				loginView.setVisibility(View.GONE);
				if(view != null) view.setVisibility(View.VISIBLE);
				activity.invalidateOptionsMenu();
				listener.onAuthListener(ABResult.SUCCESS);
			}
		};
		
		JSONObject pageoption = AppsBuilderApplication.getJsonApp(activity).optJSONObject("pageoption");
		JSONObject auth = pageoption == null ? null : pageoption.optJSONObject("auth");
		// The Facebook button shows only when pageoption.auth.facebook_app_id is a non-empty
		// string; a missing object gives an empty id.
		final String facebookAppId = auth == null ? "" : auth.optString("facebook_app_id");
		View facebook = loginView.findViewById(R.id.facebook);
		facebook.setVisibility(TextUtils.isEmpty(facebookAppId) ? View.GONE : View.VISIBLE);
		facebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.facebookLoginClicked(activity, facebookAppId, null, accepted);
			}
		});
		
		Runnable okClick = new Runnable() {
			@Override
			public void run() {
				hideSoftwareKeyboard(activity);
				String username = usernameView.getText().toString();
				String password = passwordView.getText().toString();
				// Empty fields stop here with a message, and nothing is sent.
				if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
					app.getAbMessageBar(activity, false).show("Please insert username and password.", "OK", -1, null);
					return;
				}
				
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("username", username);
				data.put("password", password);
				// The device id from registerDevice goes along with the credentials.
				data.put("id", AppsBuilderApplication.getAppsBuilderId(activity));
				String url = app.getServer() + String.format(activity.getString(R.string.login), AppsBuilderApplication.getAppId(activity));
				getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(final DownloadData response) {
						// The reply arrives on the download thread, so the UI work is posted to
						// the main thread.
						AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
							@Override
							public void run() {
								try {
									// Success needs a JSON body with a user_profile object. A null
									// body, bad JSON or a missing key shows the wrong-credentials
									// message and leaves the view open for another try.
									app.setUserProfile(activity, new JSONObject(response._result).getJSONObject("user_profile").toString());
									accepted.onAuthListener(ABResult.SUCCESS);
								} catch (Exception e) {
									app.getAbMessageBar(activity, false).show("Wrong username or password.", "OK", -1, null);
								}
							}
						});
					}
				}, false);
			}
		};
		
		prepareRunnableAuth(activity, loginView, okClick, new Runnable() {
			@Override
			public void run() {
				// prepareRunnableAuth has already hidden the login view, and the content view
				// stays hidden.
				listener.onAuthListener(ABResult.FAILED);
			}
		}, isHome);
	}

	/**
	 * The action bar is shown, with the up arrow unless at home.
	 */
	public static void setLayoutActionBar(ActionBarActivity activity, boolean home, JSONObject json) {
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.show();
		// The up arrow is off at home and on elsewhere; AppsBuilderMain pops the back stack when
		// it is tapped.
		actionBar.setDisplayHomeAsUpEnabled(!home);
	}

	/**
	 * The title of the category, or of the app at home.
	 */
	public static void setIconTitleActionBar(Activity activity, boolean home, JSONObject json) {
		// At home, or with no category, the app definition's own title is used; a missing title
		// gives an empty string.
		JSONObject titled = home || json == null ? AppsBuilderApplication.getJsonApp(activity) : json;
		activity.setTitle(titled.optString("title"));
	}

	/**
	 * The placeholder icon of that name; a null name hides the item.
	 */
	public static void setIconMenu(Activity activity, String name, MenuItem item) {
		if(name == null) {
			item.setVisible(false);
		} else {
			// getIdentifier returns 0 when no drawable has that name.
			item.setIcon(activity.getResources().getIdentifier(name, "drawable", activity.getPackageName()));
		}
	}

	/**
	 * Stores the image at url (a path starting with "/" is on the server) in the device's media
	 * store with title and description, and gives its Uri.
	 */
	public static Uri retrieveBitmapPathAndCreateMediaInGallery(Activity activity, String title, String desc, String url) throws IOException {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// A leading slash marks a server path; e.g. "/img/a.png" becomes the server base followed
		// by "/img/a.png".
		final String sUrl = url.startsWith("/") ? app.getServer() + url : url;
		// A one-element array lets the worker thread hand the bytes back to this method.
		final byte[][] image = new byte[1][];
		// The network is not used on the main thread: the download runs on its own and is waited for.
		Thread downloader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					image[0] = download(sUrl, null);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		downloader.start();
		try {
			// An interrupt while waiting becomes an IOException, as does a failed download below.
			downloader.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		if(image[0] == null) {
			throw new IOException("No image at " + sUrl);
		}
		
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DESCRIPTION, desc);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// insert creates the gallery entry first, and the bytes are then written through the
		// stream opened for its Uri.
		Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		OutputStream out = activity.getContentResolver().openOutputStream(uri);
		out.write(image[0]);
		out.close();
		return uri;
	}
}
