/*
 * Binds Team objects to friend-search rows that show an avatar and a name, and turns avatar taps
 * into either a selection result or a chat request on the hosting FriendSearchActivity. getView
 * looks for each avatar in three places: the team's own logo, then the activity's bitmap cache,
 * and last a bitmap rendered from the team's raw JSON in a task posted to a Handler. The
 * selectionMode flag is shared by the click handler and both gray-filter helpers, so in selection
 * mode every team looks and acts as enabled.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbetec.R;
import com.zalbetec.activities.FriendSearchActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.common.AvatarNoNick;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Avatar2;
import app.model.Team;
import app.util.SoundPlayer;

public class FriendSearchAdapter extends BaseAdapter {
    protected ArrayList<Team> friends;
	protected FriendSearchActivity activity;
    private boolean loaded = false;
    /**
     * When true, taps return the team to the activity instead of opening a chat, and no row is
     * grayed.
     */
    private boolean selectionMode = false;
    /**
     * Avatar size in pixels converted from 80x90 dp; at a density of 2.0 this is 160x180. Both
     * stay 0 if the constructor gets a null activity, and grayFilter then stays null.
     */
    private int avatarWidth;
    private int avatarHeight;
    ColorFilter grayFilter;

	public FriendSearchAdapter(Activity a, ArrayList<Team> friends) {
		// getView and the click handler use this activity's cache, chat and finish methods, so any
		// other activity type throws ClassCastException here.
		activity = (FriendSearchActivity)a;
		this.friends = friends;
		
		if (a != null) {
			DisplayMetrics dm = a.getResources().getDisplayMetrics();
			avatarWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, dm);
			avatarHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, dm);

			float[] mat = new float[] {1, 0, 1, 0, 1,
					0, 1, 0, 0, 1,
					0, 0, 1, 0, 1,
					0, 0, 0, 1, 1};
			ColorMatrix colorMatrix = new ColorMatrix(mat);
			colorMatrix.reset();
			// A saturation of 0.1 keeps a tenth of the colour, so inactive teams appear almost
			// gray.
			colorMatrix.setSaturation(0.1f);

			grayFilter = new ColorMatrixColorFilter(colorMatrix);
		}
    }
	
	@Override
	public int getCount() {
		return friends.size();
	}
	
	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Holder of the row bound most recently; each getView call replaces it, either from the
	 * recycled view's tag or with a new holder for a new view.
	 */
	FriendHolder holder;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Team team = friends.get(position);
		
		if(convertView == null){
			holder = new FriendHolder();
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      	convertView = inflater.inflate(R.layout.item_search_friend, null);
	      	holder.avatar = (AvatarNoNick) convertView.findViewById(R.id.imAvatarSearchFriend);
			holder.nickText = (TextView) convertView.findViewById(R.id.tvNick);
			holder.nickImage = (ImageView) convertView.findViewById(R.id.imNick);
			convertView.setTag(holder);
		}else{
			holder = (FriendHolder) convertView.getTag();
		}

		final String nick = team.getName();
		Bitmap bm = team.getLogo();
		// A null logo means this team has no bitmap yet, so the activity cache keyed by nick is
		// tried next.
		if (bm == null) {
			Log.e("Avatar", "No est\u00e1");
            bm = activity.getCachedBitmap(nick);
            if (bm == null) {
        		final AvatarNoNick avatarNoNick = holder.avatar;

                // The Handler is bound to the looper of the thread calling getView, so rendering
                // runs as a later message on that thread. The row below is first bound with the
                // null bitmap, and the posted task then replaces it.
                Handler h = new Handler();
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        AvatarNoNick a = new AvatarNoNick(activity);
                        try {
                            // Stores the rendered bitmap on the team, in the activity cache under
                            // the nick and in MainActivity's cache under the short name, so later
                            // binds skip rendering. Malformed JSON leaves the row without an
                            // avatar.
                            a.setAvatarSized(new Avatar2(new JSONObject(team.getRawData())), avatarWidth, avatarHeight);

                            Bitmap b = a.getBitmap();
                            team.setLogo(b);
                            activity.cacheBitmap(nick, b);
                            MainActivity.cacheBitmap(team.getShortName(), b);

                            avatarNoNick.setAvatar(b);
                            applyAvatarGrayFilter(team, avatarNoNick);
                        } catch (JSONException e) {
                        }
                    }
                });
            }
		}

        holder.avatar.setAvatar(bm);
        applyAvatarGrayFilter(team, holder.avatar);
        applyImageGrayFilter(team, holder.nickImage);
		holder.nickText.setText(nick);

        holder.avatar.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View v) {
				SoundPlayer.playSound(activity, R.raw.btn_generico);
                // selectionMode is read at tap time, so setSelectionMode also changes clicks on
                // rows already shown. An inactive team outside selection mode only gets a toast.
                if (selectionMode) {
                    activity.finishWithUser(team.getShortName(), team.getName());
                } else {
                    if (team.isActive()) {
                        activity.openChat(team.getShortName(), team.getRawData(), team.getName(), team.getCode(), team.getShield(),
                                team.getCity(), team.getFullName(), team.isFavourite());
                    } else {
                        Toast.makeText(activity, R.string.chat_not_enabled_other_search, Toast.LENGTH_SHORT).show();
                    }
                }
			}
		});

		return convertView;
	}

    /**
     * Clears the filter whenever one is not wanted, so a recycled view never keeps the previous
     * row's gray.
     */
    private void applyImageGrayFilter(Team team, ImageView image) {
        if (selectionMode || team.isActive()) {
            image.clearColorFilter();
        } else {
            image.setColorFilter(grayFilter);
        }
    }

    private void applyAvatarGrayFilter(Team team, AvatarNoNick image) {
        if (selectionMode || team.isActive()) {
            image.clearColorFilter();
        } else {
            image.applyColorFilter(grayFilter);
        }
    }

    /**
     * Filters change only when rows are next bound; this setter does not refresh the list.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    static class FriendHolder {
	   	public AvatarNoNick avatar;
		public TextView nickText;
	    public ImageView nickImage;
	}
}
