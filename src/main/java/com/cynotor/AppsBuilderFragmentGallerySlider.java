/*
 * Shows a feed's items as a swipeable, zoomable full-screen image gallery with a caption, an info
 * popup, sharing, saving and an automatic slideshow. onCreate loads the item array from the
 * application's feed and the category JSON that drives the action bar and the share option.
 * onActivityCreated wires the ViewPager to GalleryPagerAdapter, which builds a PhotoView per page
 * and loads its "content" URL through the image loader. The shared index field holds the start
 * page, is restored from saved state, and is then advanced by the slideshow timer, which a photo
 * tap or onDestroyView cancels.
 */
package com.cynotor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.cynotor.Other.MessageBar;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class AppsBuilderFragmentGallerySlider extends Fragment {

	/**
	 * Page to show first and, during a slideshow, the next page to select; volatile so the Timer
	 * thread sees the increments made on the UI thread.
	 */
	private volatile int index;
	private ViewPager pager;
	private TextView infoDetails;
	/**
	 * Feed items; each page reads "content" (image URL), "title" and "description", and PDF
	 * categories also read "link".
	 */
	private JSONArray items;
	private Activity activity;
	/**
	 * Category JSON for the current category path; its "option" object controls sharing and how
	 * shareItem builds its intent.
	 */
	private JSONObject json;
	GalleryPagerAdapter galleryViewPageAdapter;
	
	/**
	 * Slideshow timer; null until a slideshow starts and again after onDestroyView.
	 */
	private Timer timerPlayGallery;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = getActivity();
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// Saved state wins over the argument, so recreation keeps the page the user was on;
		// onSaveInstanceState writes the pager's current item under the same key.
		if(savedInstanceState == null) index = getArguments().getInt("index");			
		else index = savedInstanceState.getInt("index", getArguments().getInt("index"));
		
		try {
			// Any failure here, including a null feed, leaves items as an empty array, so later
			// length checks and getCount see zero items rather than null.
			items = app.getFeed(getActivity(), getArguments().getString("feed")).optJSONArray("items");
		} catch (Exception e) {			
			items = new JSONArray();
		}

		ArrayList<Integer> treeCategory = new ArrayList<Integer>();
		// A missing "treeCategory" argument leaves the path empty when looking up the category.
		ArrayList<Integer> savedTree = getArguments().getIntegerArrayList("treeCategory");
		if(savedTree != null) treeCategory.addAll(savedTree);
		json = AppsBuilderApplication.getABCategory(activity, treeCategory);
		
		boolean home = getArguments().getBoolean("home", false);
		Utilities.setLayoutActionBar((ActionBarActivity) getActivity(), home, json);
		Utilities.setIconTitleActionBar(activity, home, json);		
		
		setHasOptionsMenu(true);	
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.slider_page_gallery, container, false);			
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pager is null if the view was never created; then nothing is saved and onCreate falls
		// back to the "index" argument.
		if(pager != null) outState.putInt("index", pager.getCurrentItem());
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Zero padding on the content frame and its parent lets the gallery fill the screen edge
		// to edge.
		getActivity().findViewById(R.id.content_frame).setPadding(0, 0, 0, 0);
        ((View) getActivity().findViewById(R.id.content_frame).getParent()).setPadding(0, 0, 0, 0);
		
        // Looked up through the activity, which works because the fragment's inflated view is
        // attached by the time onActivityCreated runs.
        pager = (ViewPager) activity.findViewById(R.id.view_pager_gallery);
        infoDetails = (TextView) activity.findViewById(R.id.view_info_details);
        
        galleryViewPageAdapter = new GalleryPagerAdapter();
        pager.setAdapter(galleryViewPageAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state) {}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				prepareInfoItem(position);				
			}	        	
        });
        
        pager.setCurrentItem(index);       
        // Called directly so the caption is set even when setCurrentItem does not change the page,
        // as with index 0 on a fresh pager.
        prepareInfoItem(index); 
        // Keeps two pages on each side alive, so neighbouring images stay loaded while swiping.
        pager.setOffscreenPageLimit(2);
	}
	
	@Override public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Cleared so entries added by the host activity do not appear alongside the gallery
		// actions.
		menu.clear();
		inflater.inflate(R.menu.gallerymenu, menu);
		if(menu.findItem(R.id.search)!=null) menu.findItem(R.id.search).setVisible(false);
		
		// With fewer than two items there is nothing to advance to, so the slideshow action is
		// hidden.
		if(items!=null && items.length()<2) menu.findItem(R.id.play_gallery).setVisible(false);
		
		// Sharing defaults to on; only an explicit "allow_sharing": false in the category option
		// passes a null icon name for the share item.
		boolean sharing = true;
		JSONObject option = null; 
		if(json!= null) option = json.optJSONObject("option");
		if(option != null) sharing = option.optBoolean("allow_sharing", true);
		if(sharing) Utilities.setIconMenu(getActivity(), "share", menu.findItem(R.id.share));
		else Utilities.setIconMenu(getActivity(), null, menu.findItem(R.id.share));
		Utilities.setIconMenu(getActivity(), "credits", menu.findItem(R.id.image_info));
		Utilities.setIconMenu(getActivity(), "save", menu.findItem(R.id.save));
	}
	
	@Override	
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.image_info) {
			
			showInfoItemPopup();
		} else if (id == R.id.save) {
			
			saveItem();			
		} else if (id == R.id.share) {			
			
			shareItem();
		} else if (id == R.id.play_gallery) {			
			
			playGallery();
		} else {			
			return super.onOptionsItemSelected(item);
		}	
		
		return true;
    }

		
	
	/**
	 * Starts from the current page and cancels any running timer first, so one slideshow runs at a
	 * time. The first tick fires at once (delay 0), then one every 2000 ms; each tick posts to the
	 * UI thread, which selects index and then increments it, so the first tick re-selects the
	 * current page. The timer cancels itself once index exceeds items.length().
	 */
	private void playGallery(){
		index = pager.getCurrentItem();
		if(timerPlayGallery!=null) timerPlayGallery.cancel();
		timerPlayGallery = new Timer(); 
		timerPlayGallery.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if(index > items.length()) timerPlayGallery.cancel();
				else getView().post(new Runnable() {
					@Override
					public void run() {
						pager.setCurrentItem(index++);
					}				
				});
					
				
			}			
		}, 0, 2000);
	}
	
	
	/**
	 * Categories whose option has a "pdf" key share the item's "link" as plain text, with the app
	 * server prefixed to paths starting with "/"; others share the "content" image as image/png
	 * through a Uri returned by the gallery helper. Any exception is only logged, so no chooser
	 * appears.
	 */
	private void shareItem(){
		int indexItem = pager.getCurrentItem();
		try{
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			
			JSONObject option = json.optJSONObject("option");
			if(option != null && option.has("pdf")){				
				String url = items.getJSONObject(indexItem).getString("link");
				AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
	            if(url.startsWith("/")) url = app.getServer()+ url;
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
			}else{				
				String url = items.getJSONObject(indexItem).getString("content");
				String title = items.getJSONObject(indexItem).getString("title");
				String desc = items.getJSONObject(indexItem).getString("description");
				Uri uri = Utilities.retrieveBitmapPathAndCreateMediaInGallery(getActivity(), title, desc, url);
				sharingIntent.setType("image/png");
				sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
			}
			
			startActivity(Intent.createChooser(sharingIntent,"Share"));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Stores the current image in the device gallery through the same helper that sharing uses,
	 * then confirms in a MessageBar; a missing title, description or content skips both the save
	 * and the message.
	 */
	private void saveItem(){
		int indexItem = pager.getCurrentItem();
		try {
			
			String title = items.getJSONObject(indexItem).getString("title");
			String desc = items.getJSONObject(indexItem).getString("description");
			String url = items.getJSONObject(indexItem).getString("content");
			Utilities.retrieveBitmapPathAndCreateMediaInGallery(getActivity(), title, desc, url);
			
			MessageBar mMessageBar = ((AppsBuilderApplication) getActivity().getApplication()).getAbMessageBar(getActivity(), false);
			mMessageBar.show("Image " + title + " has been saved in Gallery", "OK", -1, null);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	

	
	private void showInfoItemPopup(){
		
		int indexItem = pager.getCurrentItem();
		// Stays as shown if the title or description key is missing; a description is appended
		// only when non-empty.
		String info = "No info are available!";
		try {
			String title = items.getJSONObject(indexItem).getString("title");
			String desc = items.getJSONObject(indexItem).getString("description");
			
			info = "TITLE: " + title;
			if(!TextUtils.isEmpty(desc)) info += "\n\nDESCRIPTION:" + desc;			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		MessageBar abMessageBar = app.getAbMessageBar(activity, false);
		abMessageBar.show(info, "OK", -1, null);
	}
	

	
	/**
	 * Caption is the title, plus a newline and the description when that is non-empty; a missing
	 * key leaves the previous caption on screen.
	 */
	private void prepareInfoItem(int position){

		try {
			String title = items.getJSONObject(position).getString("title");
			String desc = items.getJSONObject(position).getString("description");
			
			String info = title;
			if(!TextUtils.isEmpty(desc)) info += "\n" + desc;
			infoDetails.setText(info);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
	}

	
	/**
	 * Fades the caption in over 300 ms, making it visible as the animation starts.
	 */
	private void showInfoItem(){
	    AlphaAnimation a = new AlphaAnimation( 0.0f, 1f );
	    final int duration = 300;
	    a.setDuration(duration);
	    a.setAnimationListener( new Animation.AnimationListener()
	    {
	        @Override
	        public void onAnimationEnd( Animation animation ) { }
	        @Override
	        public void onAnimationRepeat( Animation animation ) { }
	        @Override
	        public void onAnimationStart( Animation animation ) { 
	        	infoDetails.setVisibility(View.VISIBLE);
	        }
	    });
	    infoDetails.startAnimation(a);		
	}
	/**
	 * Fades the caption out over 300 ms; it is set to GONE only at the end so the fade stays
	 * visible.
	 */
	private void hideInfoItem(){
	    AlphaAnimation a = new AlphaAnimation( 1f, 0.0f );
	    final int duration = 300;
	    a.setDuration(duration);
	    a.setAnimationListener( new Animation.AnimationListener()
	    {
	        @Override
	        public void onAnimationEnd( Animation animation ) {
	        	infoDetails.setVisibility(View.GONE);
	        }
	        @Override
	        public void onAnimationRepeat( Animation animation ) { }
	        @Override
	        public void onAnimationStart( Animation animation ) { 
	        	infoDetails.setVisibility(View.VISIBLE);
	        }
	    });
	    infoDetails.startAnimation(a);		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the slideshow timer so it does not keep posting page changes after the fragment's
		// view is gone.
		if(timerPlayGallery!=null){
			timerPlayGallery.cancel();
			timerPlayGallery = null;
		}
	}
		

    /**
     * One page per item: each page is a new PhotoView created on demand and removed in
     * destroyItem, and the view itself is the page key checked by identity in isViewFromObject.
     */
    private class GalleryPagerAdapter extends PagerAdapter{
		
		@Override
		public int getCount() {			
			return items == null ? 0 : items.length();
		}

	    @Override
	    public View instantiateItem(ViewGroup container, int position) {
	    	final PhotoView imageView = new PhotoView(container.getContext());
	    	AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
	    	boolean isTab = app.isAppLayoutTab();
			// Tap-to-toggle of the action bar and caption is wired only when the app layout is not
			// the tab layout.
			if(!isTab)
		    	imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {				
					@Override
					public void onPhotoTap(View view, float x, float y) {					
						final ActionBar actionBar = ((ActionBarActivity) activity).getSupportActionBar();			
						// Any photo tap stops a running slideshow.
						if(timerPlayGallery!=null) timerPlayGallery.cancel();
						if(actionBar.isShowing()){							
							actionBar.hide();
							hideInfoItem();
						}else{
							actionBar.show();
							showInfoItem();
							// Hides the bar and caption again 2300 ms after showing them unless
							// the app uses a fixed menu; the getActivity check skips this once the
							// fragment is detached.
							Runnable changeMessage = new Runnable() {
							     @Override public void run() {
							    	if(getActivity() != null){
										AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();					
										if(!app.isAppLayoutFixedMenu()){
											actionBar.hide();
											infoDetails.setVisibility(View.GONE);
										}
							    	}
							     }
							 };
							 new Handler().postDelayed(changeMessage, 2300);										
						}					
					}
		    	});
	    	
	    	JSONObject item = items.optJSONObject(position);			
			String sUrl = null;
			try {
				sUrl = item.getString("content");
			} catch (JSONException e) {				
				e.printStackTrace();
			}			
			if(sUrl!=null){
		    	if(sUrl.startsWith("/")){
		    		sUrl = app.getServer() + sUrl;
		    	}
				// Bitmaps are requested at most 2048 by 2048; the first callback can carry a null
				// bitmap while loading, hence the check, and errors leave the page empty.
				AppsBuilderApplication.getImageLoader(activity).get(sUrl, new ImageLoader.ImageListener() {			    				    		
		    		@Override
					public void onErrorResponse(VolleyError error) {
						 
					}
		    		@Override
					public void onResponse(ImageLoader.ImageContainer response,
							boolean isImmediate) {
						if(response.getBitmap() != null)
				    		imageView.setImageBitmap(response.getBitmap());
					}				
				}, 2048, 2048);
				container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
	        return imageView;	        
	    }
	    
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        container.removeView((View) object);
	    }	
	    
	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == object;
	    }	      
	}
    
    
	/**
	 * ViewPager whose touch interception catches IllegalArgumentException, logs it and returns
	 * false, so the event is not intercepted and goes on to the child view.
	 */
	public static class HackyViewPager extends ViewPager {

		public HackyViewPager(Context context) {
			super(context);
		}

		public HackyViewPager(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			boolean ret;
			try{
				ret = super.onInterceptTouchEvent(ev);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				ret = false;
			}
			return ret;
		}
	}    
	
}
