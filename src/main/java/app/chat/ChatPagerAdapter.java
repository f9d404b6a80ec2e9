/*
 * Shows a single chat-list page in a pager and passes chat events on to the ChatFragment behind
 * that page. getItem(0) builds the fragment on first request and keeps it in fragments[0]. Every
 * forwarding method checks that slot first, so events that arrive before the pager has asked for
 * page 0 are dropped. Titles come from a string-array resource and are indexed by page position.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zalbetec.R;

import app.model.CommentViewModel;

import chat.ChatFragment;

public class ChatPagerAdapter extends FragmentStatePagerAdapter {
	
	private FragmentManager fragmentManager; 
	private String[] titles;
	/**
	 * Static, so it is shared by every instance: each construction overwrites the initial 2 with
	 * 1, and getCount then reports one page.
	 */
	private static int pageCount = 2;
	private Fragment[] fragments;
	private boolean navigationEnabled;
	private Context appContext;
	
    public ChatPagerAdapter(Activity activity, FragmentManager fm, boolean navigationEnabled) {
    	
		super(fm);
		this.fragmentManager = fm;
		this.navigationEnabled = navigationEnabled;
		
		// One slot for the one page; the cached instance is the one the forwarding methods reach.
		fragments = new Fragment[1];
		
		pageCount = 1;
		// getPageTitle indexes this array by position, so the resource needs at least one entry or
		// page 0 throws.
		titles = activity.getResources().getStringArray(R.array.chat_navigation);
		
		appContext = activity.getApplicationContext();
	} 
	
	/**
	 * This and the other forwarding methods do nothing until getItem(0) has created the fragment.
	 */
	public void setChatInfo(CommentViewModel item, Bitmap avatar, Activity activity) {
		
		if(fragments!=null && fragments[0]!=null)
			((ChatFragment) this.fragments[0]).setAvatarLoaded(item, avatar, activity);	
	
	}
	
    // Page count
    @Override
    public int getCount() {
		return pageCount;
    }
    
    // Page title
    @Override
    public CharSequence getPageTitle(int position) {
      return titles[position];
    }

    // Page fragment; only the chat list page exists
    @Override
    public Fragment getItem(int position) {
    
    	Fragment fragment = null;
    	 
    	switch (position) {
		
		case 0:

			// Reusing the cached fragment makes repeated getItem(0) calls return the instance that
			// the forwarders address.
			if(this.fragments[0]==null){
				
				this.fragments[0] = ChatFragment.newInstance();	
				fragment = this.fragments[0];
			}else{
				
				fragment = (ChatFragment) this.fragments[0];
			}
				
			break;
		}    	

    	return fragment;
    }


	public void setLoading(boolean refresh) {
		// Always passes true as the first argument together with the caller's refresh flag.
		if(fragments!=null && fragments[0]!=null) 
			((ChatFragment) fragments[0]).loadChatsList(true, refresh);		
	}
    	
	// No pager state is saved
	@Override
	public Parcelable saveState() {
		
		return null;
	}

	public void bindItem(CommentViewModel item, int position, ImageView avatar, TextView nick) {
		
		if(fragments!=null && fragments[0]!=null)
			((ChatFragment) fragments[0]).openChat(item, position, avatar, nick);
	}
	
	/**
	 * Sends the same six arguments to notifyCommentAdded and then to notifyCommentChanged, in that
	 * order.
	 */
	public void updateHeader(String participantURL, String nick, String text, Bitmap avatar, boolean refresh, String avatarUrlJson) {
		
		if(fragments!=null && fragments[0]!=null) {
			
			((ChatFragment) fragments[0]).notifyCommentAdded(participantURL, nick, text, avatar, refresh, avatarUrlJson);
			((ChatFragment) fragments[0]).notifyCommentChanged(participantURL, nick, text, avatar, refresh, avatarUrlJson);
		}
			
	}

	/**
	 * Despite its name, this releases the fragment's chat resources through releaseChatResources
	 * rather than reloading anything.
	 */
	public void refresh() {
		
		if(fragments!=null && fragments[0]!=null)
			((ChatFragment) fragments[0]).releaseChatResources();
	}
}
