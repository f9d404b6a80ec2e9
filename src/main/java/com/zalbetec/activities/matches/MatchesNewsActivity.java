package com.zalbetec.activities.matches;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.adapter.NewsAdapter;
import app.model.NewsItem;
import app.util.BitmapUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchesNewsActivity extends ImmersiveAppActivity {
	
	/** FRAGMENT AND VIEW GROUPS REFERENCES **/
	private ArrayList<NewsItem> news;
	private NewsAdapter newsAdapter;
	private ListView newsList;
	
	private boolean autoScroll = false;
	
	private void addNewsFromJson(JSONObject jsonNews) {
		try {
			String text = jsonNews.getString("text");
			String time = jsonNews.getString("time");
			addNews(new NewsItem(text, time));
		} catch (JSONException e) {
			// Do nothing
		}
	}
	
	private void loadNewsFromIntent(Intent intent) {
		// Read the news JSON from the intent
		String content = intent.getStringExtra("news");
	    
		if (content != null) {
			try {
				JSONArray jArray = new JSONArray(content);
				// Iterates from the last element to the first, so items are added in reverse array
				// order.
				for (int i = jArray.length() - 1; i >= 0; --i) {
					addNewsFromJson(jArray.getJSONObject(i));
				}
				// Runs only when the whole array parsed; a bad object further on skips this log.
				Log.e("News", "News in Call: " + jArray.toString());
			} catch (JSONException e) {
				// Do nothing
			}
		}
	        
		// This will scroll to the latest news
		scrollToLatest();
	}
	
	/**
	 * A null item or one with a null code is dropped; a numeric code below zero is dropped.
	 */
	public void addNews(NewsItem newsItem) {
		// News with a negative code, or with the code -1 or -5, are not added
		if (newsItem == null) {
			return;
		}
		
		if (news == null) {
			news = new ArrayList<NewsItem>();
		}
		
		// Parse the code as an integer when present
		String codeStr = newsItem.getCode();
		if (codeStr != null) {
			try {
				// A non-numeric code lands in the catch below; "-1" and "-5" always parse, so that
				// check there never matches.
				int code = Integer.valueOf(codeStr);
				if (code >= 0) {
					news.add(newsItem);
				}
				else
					return;
			} catch (Exception e) {
				// The code is not a number
				if (codeStr.equals("-1") || codeStr.equals("-5")) {
					return;
				}
				news.add(newsItem);
			}
		}
	}
	
	public void scrollToLatest() {
		if (newsAdapter != null && newsList != null) {
			// Check if we are at the last item on the list
	        final boolean wasAtBottom = newsList.getChildAt(newsList.getChildCount() - 1) != null
	        		&& newsList.getLastVisiblePosition() == newsList.getAdapter().getCount() - 1
	        		&& newsList.getChildAt(newsList.getChildCount() - 1).getBottom() <= newsList.getHeight();

	        // Notify the data set has changed
	        newsAdapter.notifyDataSetChanged();

	        // Add a post after refresh to set the position point
	        newsList.post(new Runnable() {
	            @Override
	            public void run() {
	            	// When the user had scrolled up, the top item and its pixel offset are kept so
	            	// new items do not move the view.
	            	if (!wasAtBottom) {
	            		// Stick position to where it was before by getting the offset for the top item
        				// Also save the item index we are looking for
	            		final int index = newsList.getFirstVisiblePosition();
	            		View first = newsList.getChildAt(0);
	            		// With no visible child, the item count minus one is used as the offset.
	            		int offset = (first == null ? newsList.getCount() - 1 : first.getTop() - newsList.getPaddingTop());

	            		// Set a post to refresh the view position
	            		newsList.post(new Runnable() {
	            			@Override
	            			public void run() {
	            				newsList.setSelectionFromTop(index, offset);

	            				// Make the whole view visible back
	            				newsList.setVisibility(View.VISIBLE);
	            			}
	            		});
	            	}
	            	else
	            		newsList.setSelection(newsList.getCount() - 1);
	            }
	        });
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matches_news);
        
        // Set the background
        Resources res = getResources();
        ImageView newsBgView = (ImageView) findViewById(R.id.imNewsBg);
        Bitmap background = BitmapUtils.loadBitmap(res, R.drawable.main_bg_green_circle_to_black_from_top);
        BitmapDrawable backgroundDrawable = new BitmapDrawable(res, background);
        newsBgView.setBackground(backgroundDrawable);
        
        // Initialize view references
        newsList = (ListView) findViewById(R.id.lvNews);
        newsList.setDivider(null);
        newsList.setDividerHeight(0);
        
        // Initiate NewsAdapter
        news = new ArrayList<NewsItem>();
        newsAdapter = new NewsAdapter(this, news);
        newsList.setAdapter(newsAdapter);
        
        // Load the news from the intent
        loadNewsFromIntent(getIntent());
    }
	
	// Detaches the background drawable callbacks of the whole view tree
	public void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
		    if (view instanceof ViewGroup) {
		        // Recurses into every child, so the whole tree below the view is detached.
		        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
		            unbindDrawables(((ViewGroup) view).getChildAt(i));
		        }
		    }
		}
	}
}
