/*
 * Binds one conversation's messages to list rows. Items are plain Objects: a MatchDraft is drawn
 * as a bubble, and any other type gets a row with the container and both bubbles hidden. getView
 * inflates item_chat_one_to_one only for new rows and caches the child views in a
 * MessageViewHolder stored as the row's tag. Each later bind reuses those views and picks the own
 * or the other bubble from the ownership string. The text size depends on message length. A
 * separator shows the pending text, and a seen icon depends on lastConnection, which callers set
 * through setLastConnection. A long press on a MatchDraft bubble copies its team name.
 */
package app.chat;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbetec.R;

import app.limits.ChatHostActivity;
import app.model.CommentViewModel;
import app.model.MatchDraft;

import java.util.ArrayList;
import java.util.Date;

public class MessageListAdapter extends BaseAdapter {
	
	/**
	 * Reassigned on every getView call, so it only refers to the row being bound at that moment.
	 */
	MessageViewHolder holder;
	/**
	 * Stored as given, not copied, so the caller's list and this adapter see the same items.
	 */
	protected ArrayList<Object> items;
	protected ChatHostActivity activity;
	private Date lastConnection;
	
	public MessageListAdapter(Activity act, ArrayList<Object> data) {
		
        // The cast means only a ChatHostActivity can build this adapter; any other Activity throws
        // ClassCastException.
        activity = (ChatHostActivity)act;        
        items = data;        
	}
	
	public void copyText(String text) {
		
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);  
        ClipData clip = ClipData.newPlainText("Comment Text",text);
        clipboard.setPrimaryClip(clip);
        
        // Confirms the copy to the user with a short toast.
        Toast.makeText(activity, R.string.copied, Toast.LENGTH_SHORT).show();
	}
	
	

	public Date getLastConnection() {
		return lastConnection;
	}

	public void setLastConnection(Date lastConnection) {
		this.lastConnection = lastConnection;
	}

	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Object getItem(int position) {
		
		// Positions at or past the end return null instead of throwing; negative positions still
		// reach the list.
		if (getCount() <= position) return null;
		
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell items apart.
		return 0;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	if (items != null) {

			Object item = items.get(position);

			// Exact class comparison, so a subclass of MatchDraft would not count as a message.
			boolean isGroupChat = item.getClass().equals(MatchDraft.class);
			boolean isLastChat = item.getClass().equals(CommentViewModel.class);
			String isOwner = "";
			String timestamp = "";
			String pendingText = null;
			String message = "";
			// A null convertView means a new row, so the layout is inflated and its views are
			// looked up once; recycled rows reuse the holder from the tag.
			if (convertView == null) {

				holder = new MessageViewHolder();
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_chat_one_to_one, null);

				holder.separatorDate = (TextView) convertView.findViewById(R.id.tvSeparatorDate);
				holder.separator = (RelativeLayout) convertView.findViewById(R.id.rlSeparator);

				holder.oneToOneRow = (RelativeLayout) convertView.findViewById(R.id.rlChatOneToOne);
				holder.ownBubble = (RelativeLayout) convertView.findViewById(R.id.rlChatPropio);
				holder.otherBubble = (RelativeLayout) convertView.findViewById(R.id.rlChatAjeno);
				holder.otherLayout = (LinearLayout) convertView.findViewById(R.id.lyChatAjeno);
				holder.chatContainer = (RelativeLayout) convertView.findViewById(R.id.rlChatContainer);

				holder.ownText = (TextView) convertView.findViewById(R.id.tvChatPropio);
				holder.ownHour = (TextView) convertView.findViewById(R.id.tvChatPropioHour);

				holder.otherText = (TextView) convertView.findViewById(R.id.tvChatAjeno);
				holder.otherHour = (TextView) convertView.findViewById(R.id.tvChatAjenoHour);
				
				holder.seenIcon = (ImageView) convertView.findViewById(R.id.imSeen);

				convertView.setTag(holder);

			} else {

				holder = (MessageViewHolder) convertView.getTag();
			}
			
			// Reset first because a recycled row may still show the icon from its previous item.
			holder.seenIcon.setVisibility(View.INVISIBLE);
			
			if (isGroupChat) {

				MatchDraft comment = (MatchDraft) item;

				holder.chatContainer.setVisibility(View.VISIBLE);
				isOwner = comment.getOwnership();
				timestamp = comment.getEndTime();
				message = comment.getTeamName();
				pendingText = comment.getPendingText();
				
				// Logs the date comparison only for items whose team name is "J3" when both dates
				// are present.
				if (comment.getTeamName().equals("J3") && lastConnection != null && comment.getDate() != null) {
					
					Log.e("DateChat","LastConnection = " + lastConnection.toString());
					Log.e("DateChat","ChatDate = " + comment.getDate().toString());
					Log.e("DateChat",":::::::::::::::::::::: " + comment.getDate().before(lastConnection));
				}
				
				// Messages sent before the other user's last connection are marked as seen
				if (lastConnection!=null && (comment.getDate()==null || comment.getDate().before(lastConnection))) {
					
				   // A null message date also counts as seen. For example, with lastConnection at
				   // 10:00, a message from 09:59 shows the icon and one from 10:01 does not.
				   // Nothing shows while lastConnection is null.
				   holder.seenIcon.setVisibility(View.VISIBLE);
				}

			} else {

				// Non-MatchDraft items keep ownership "", so neither bubble branch below runs for
				// them.
				holder.chatContainer.setVisibility(View.GONE);
				holder.ownBubble.setVisibility(View.GONE);
				holder.otherBubble.setVisibility(View.GONE);
			}
			
			// pendingText is only set for MatchDraft items, so other rows always hide the
			// separator.
			if (pendingText != null) {
				
				holder.separator.setVisibility(View.VISIBLE);
				holder.separatorDate.setText(pendingText);
			} else {

				holder.separator.setVisibility(View.GONE);				
			}
			
			// A null ownership becomes "" so the equals checks cannot throw; any value other than
			// "propio" or "ajeno" leaves the bubbles untouched.
			if (isOwner == null) isOwner = "";

			if (isOwner.equals("propio")) {

				// For example, a 10-character message gets size 19.
				int textSize = textSizeFor(message.length());

				holder.ownText.setText(message);
				holder.ownText.setTextSize(textSize);
				holder.ownHour.setText(timestamp);

				holder.ownBubble.setVisibility(View.VISIBLE);
				holder.otherBubble.setVisibility(View.GONE);

				if (isGroupChat) {

					// The listener is replaced on each bind so it copies this row's item;
					// returning false leaves the long click unconsumed.
					holder.ownBubble.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							
							MatchDraft chat = (MatchDraft)item;
							copyText(chat.getTeamName());
							
							return false;					
						}
					});			
				}

			} else {

				if (isOwner.equals("ajeno")) {

					int textSize = textSizeFor(message.length());

					holder.otherText.setText(message);
					holder.otherText.setTextSize(textSize);
					holder.otherHour.setText(timestamp);

					holder.ownBubble.setVisibility(View.GONE);
					holder.otherBubble.setVisibility(View.VISIBLE);
					
					if (isGroupChat) {

						holder.otherBubble.setOnLongClickListener(new View.OnLongClickListener() {
							
							@Override
							public boolean onLongClick(View v) {
								
								MatchDraft chat = (MatchDraft)item;
								copyText(chat.getTeamName());
								
								return false;					
							}
						});			
					}
				}
			}
		} else {
    		
    		// With no item list, the row is inflated with an empty holder whose view fields stay
    		// null.
    		if (convertView == null) {
        		
        		holder = new MessageViewHolder();
        		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		convertView = inflater.inflate(R.layout.item_chat_one_to_one, null);
        		convertView.setTag(holder);
        		
        	} else holder = (MessageViewHolder) convertView.getTag();
        }

        return convertView;
    }

    /**
     * The fields are filled by findViewById from item_chat_one_to_one and reused while the row is
     * recycled.
     */
    static class MessageViewHolder {
    	
		public RelativeLayout oneToOneRow;
		public LinearLayout otherLayout;
		public RelativeLayout separator;
		public RelativeLayout ownBubble;
		public RelativeLayout otherBubble;
		public RelativeLayout chatContainer;
		public TextView ownText;
		public TextView ownHour;
		public TextView separatorDate;
		public TextView otherText;
		public TextView otherHour;		
		public ImageView seenIcon;
    }
    
    /**
     * The size drops by one per length band: 0–5 gives 20, 6–11 gives 19, 12–20 gives 18, 21–26
     * gives 17, and 27 or more gives 16. For example, 25 characters gives 17. setTextSize reads
     * the value as scaled pixels.
     */
    public int textSizeFor(int length) {
    	
    	int size;
    	
    	if (length < 6) size = 20;
    	else if (length < 12) size = 19;
    	else if (length < 21) size = 18;
    	else if (length < 27) size = 17;    		
    	else size = 16;
    	
    	return size;
    }
}
