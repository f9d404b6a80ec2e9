package app.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.AvatarZoomActivity;
import com.zalbetec.activities.ChatActivity;
import com.zalbetec.activities.MainActivity;

import app.model.CommentViewModel;
import app.util.FlashAnimator;

import java.util.ArrayList;

/**
 * Row adapter for the chat list; it only builds rows while hosted by a ChatActivity, and rows are
 * re-bound on every getView call.
 */
public class ChatListAdapter extends BaseAdapter {
	
	ViewHolder holder;
	protected ArrayList<CommentViewModel> items;
	protected ChatActivity activity;
	private boolean selectionMode = false;
	private boolean showJail = false;
	
	private final float smallTextSize;
	private final float largeTextSize;
	
	public ChatListAdapter(Activity act, ArrayList<CommentViewModel> data) {
		
        // Exact class-name match: a subclass of ChatActivity leaves activity null, and getView
        // then returns convertView unchanged.
        if (act != null && 
        		act.getClass().getName().equals(ChatActivity.class.getName())) {
        	
        	activity = (ChatActivity)act;
        }
        
        items = data;
        
        // act is dereferenced here without the null check above, so a null act throws at
        // construction.
        smallTextSize = (float) act.getResources().getDimension(R.dimen.size_15);
        largeTextSize = (float) act.getResources().getDimension(R.dimen.size_23);
	}
	
	private void openAvatar(String url) {
		
		if (activity != null) {
			
			Intent intent = new Intent(activity, AvatarZoomActivity.class);
			intent.putExtra("PARTICIPANT_AVATAR", url);
			activity.startActivity(intent);
		}
	}

	public void showMenu(String userid, String avatarJson, String nick, String country) {
		activity.confirmDelete(userid, avatarJson, nick, country);
	}
	public void setShowJail(boolean state) {
		showJail = state;
	}
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	// Without a ChatActivity host nothing is inflated; convertView may be returned as null.
    	if (activity==null) return convertView;
    	
    	// A position past the end skips binding but still reaches the animation code below, which
    	// reads holder from the previous call.
    	if(items!=null && items.size()>position) {
    	
	    	final CommentViewModel item = items.get(position);
	    	
	    	if (convertView == null) {
	    		
	    		holder = new ViewHolder();
	    		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		
	    		convertView = inflater.inflate(R.layout.item_chat_list, null);
	    		
	    		ImageView jail = convertView.findViewById(R.id.imJail);
				// Jail visibility is set only when a row is first inflated; recycled rows keep the
				// state they were created with until new rows are made.
				if (showJail) {
	
					jail.setVisibility(View.VISIBLE);
	
				} else {
	
					jail.setVisibility(View.GONE);
				}
	
	    		holder.row = convertView.findViewById(R.id.rlItemChat);
	    		
	    		holder.avatar = convertView.findViewById(R.id.imAvatarChat);
	    		holder.goalIcon = convertView.findViewById(R.id.imFriendGoal);
	    		holder.facebookIcon = convertView.findViewById(R.id.imFriendFacebook);
				holder.nick = convertView.findViewById(R.id.tvNick);
				holder.lastMessage = convertView.findViewById(R.id.tvLastChatMessage);
				holder.lastDate = convertView.findViewById(R.id.tvLastChatDate);
				holder.lastDateHour = convertView.findViewById(R.id.tvLastChatDateHour);
				holder.pendingCount = convertView.findViewById(R.id.tvChatNumPending);
	    		
				convertView.setTag(holder);
	    		
	    	} else {
	    		
	    		holder = (ViewHolder) convertView.getTag();
	    	}
	    	
	    	// Listeners are replaced on every bind so a recycled row never acts on the item it
	    	// showed before.
	    	holder.row.setOnClickListener(new ItemClickListener(holder, item, position));
			
			holder.row.setOnLongClickListener(new View.OnLongClickListener() {
	
				@Override
				public boolean onLongClick(View v) {
	
					// Ignored while the activity is not resumed; returning false lets the long
					// press fall through unhandled.
					if (activity == null || !activity.isResumed()) return false;
	
					// Arguments are passed in the order userid, avatarJson, nick, country, taken
					// from category, json, source name and user name.
					showMenu(item.getCategory(), item.getJson(), item.getSourceName(), item.getUserName());
	
					return true;
				}
	
			});
			
			Bitmap avatar = item.getAvatar();					
			String nick = item.getSourceName();
			
			// Missing avatars are filled from the shared cache and stored back on the item, so
			// later binds skip the lookup.
			if(avatar==null) {
				avatar = MainActivity.getCachedBitmap(item.getCategory());
				item.setAvatar(avatar);
			}
			
			holder.avatar.setImageBitmap(avatar);
			
			holder.nick.setText(nick);
			
			holder.avatar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
	
					openAvatar(item.getJson());
				}
			});
			
			// The item's position field holds the unread count shown in the badge.
			int chatCount = item.getPosition();
			
			holder.pendingCount.setText(Integer.toString(chatCount));		
	
			holder.lastMessage.setText( item.getName() );
			
			holder.lastDate.setText(item.getDayLabel());
			
			holder.lastDateHour.setText(item.getTimeLabel());
					
			// Empty labels hide their view; a null label throws here.
			if (item.getDayLabel().equals(""))
				holder.lastDate.setVisibility(View.GONE);
			else
				holder.lastDate.setVisibility(View.VISIBLE);
			
			if (item.getTimeLabel().equals(""))
				holder.lastDateHour.setVisibility(View.GONE);
			else
				holder.lastDateHour.setVisibility(View.VISIBLE);
			
			// Zero or negative counts hide the badge and use the small text size; any unread count
			// switches to orange dates and the large size.
			if (chatCount<=0) {
				
				holder.lastDate.setTextColor(activity.getResources().getColor(R.color.white));
				holder.lastDateHour.setTextColor(activity.getResources().getColor(R.color.white));
				holder.lastMessage.setTextColor(activity.getResources().getColor(R.color.white));
				holder.pendingCount.setVisibility(View.GONE);
				holder.lastMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
				
			} else {
				
				holder.lastDate.setTextColor(activity.getResources().getColor(R.color.avatarOrange));
				holder.lastDateHour.setTextColor(activity.getResources().getColor(R.color.avatarOrange));
				holder.lastMessage.setTextColor(activity.getResources().getColor(R.color.white));
				holder.lastMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize);
				holder.pendingCount.setVisibility(View.VISIBLE);
			}
	
			if (MainActivity.hasLookup(item.getCategory())) { 
				
				holder.goalIcon.setVisibility(View.VISIBLE);
			} else {
				
				holder.goalIcon.setVisibility(View.GONE);
			}
			
			if (MainActivity.hasList(item.getCategory())) { 
				
				holder.facebookIcon.setVisibility(View.VISIBLE);
			} else {
				
				holder.facebookIcon.setVisibility(View.GONE);
			}
    	}
		
		// Animate the row only when the recycled view now shows another position
		if (activity != null && position!=holder.getPosition()) {
			
	        Animation slideUpIn = AnimationUtils.loadAnimation(activity, R.anim.appear_grow);
	        if (convertView != null && slideUpIn != null)
	        	convertView.startAnimation(slideUpIn);
		}
		
		// Recorded after the check above so the next bind can tell whether this view moved to
		// another position.
		holder.setPosition(position);

        return convertView;
    }

    static class ViewHolder {
    	
		public RelativeLayout row;
		public ImageView avatar;
		public ImageView goalIcon;
		public ImageView facebookIcon;
		public TextView nick;
		public TextView lastMessage;
		public TextView lastDate;
		public TextView lastDateHour;
		public TextView pendingCount;
		private int position;
		
		public int getPosition() {
			return position;
		}
		public void setPosition(int position) {
			this.position = position;
		}
    }
    
  /**
   * Captures holder, item and position at bind time so the delayed open uses the row that was
   * tapped.
   */
  private class ItemClickListener implements View.OnClickListener{
  	
  	final ViewHolder holder;
  	final CommentViewModel item;
  	final int position;
  	
  	  public ItemClickListener(ViewHolder holder, CommentViewModel item, int position) {
  		  
  		  this.holder = holder;
  		  this.item = item;
  		  this.position = position;
  	  }
  	  
      @Override
	  public void onClick(View view) {
    	  
    	  if (activity == null || !activity.isResumed()) return;
    	  
    	  // Flash the row, then open the chat once the flash has finished
    	  int duration = FlashAnimator.flashColor(ChatListAdapter.this.activity, 
    			  this.holder.row, 500, 3, R.color.yellow);
    	  
    	  new Handler().postDelayed(new DelayedOpenTask(), duration);  	  
      }
      
      private class DelayedOpenTask implements Runnable {
    	  
    	  DelayedOpenTask(){}
  		
    	  @Override
    	  public void run() {

			  // Runs later on the main thread; activity is not checked again here.
			  activity.loadAvatar(item, position, holder.avatar , holder.nick);
  		  }
  	  }
  }
}
