/*
 * Shows blocked friends, one MediaItem per row, each with an avatar, a nick and two buttons that
 * all call back into the hosting FriendsActivity. getView recycles rows through a
 * BlockedFriendHolder tag. The first time a row is shown, it draws the avatar from its JSON and
 * stores the bitmap back on the item so later binds reuse it. Tapping the avatar opens
 * AvatarZoomActivity, the settings button plays a sound and starts the block confirmation, and the
 * chat button opens a chat only while the activity reports that clicks are enabled. The
 * constructor casts its Activity argument, so that argument must be a FriendsActivity.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.AvatarZoomActivity;
import com.zalbetec.activities.FriendsActivity;
import com.zalbetec.common.Avatar;

import app.model.Avatar2;
import app.model.MediaItem;
import app.util.SoundPlayer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsBlockedAdapter extends BaseAdapter {
    protected ArrayList<MediaItem> friends;
    protected FriendsActivity friendsActivity;
    /**
     * Holds the row bound most recently; it is replaced on every getView call.
     */
    BlockedFriendHolder holder;
    private boolean enabled = false;

    static class BlockedFriendHolder {
        public ImageView avatarImage;
        public TextView nickLabel;
        public ImageView settingsButton;
        public ImageView chatButton;
    }

    public FriendsBlockedAdapter(Activity activity, ArrayList<MediaItem> friends) {
        this.friendsActivity = (FriendsActivity) activity;
        this.friends = friends;
    }

    public int getCount() {
        return this.friends.size();
    }

    public Object getItem(int position) {
        return this.friends.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Each friend item's fields map onto the row as follows: getCode is the nick, getTitle is the
     * avatar JSON, and getPhoto is the cached bitmap.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // With no list there is nothing to bind, so the recycled view is returned as it is.
        if (this.friends == null) {
            return convertView;
        }
        final MediaItem friend = this.friends.get(position);
        if (convertView == null) {
            this.holder = new BlockedFriendHolder();
            convertView = ((LayoutInflater) this.friendsActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_blocked, null);
            this.holder.avatarImage = (ImageView) convertView.findViewById(R.id.imAvatarBlocked);
            this.holder.nickLabel = (TextView) convertView.findViewById(R.id.tvNick);
            this.holder.settingsButton = (ImageView) convertView.findViewById(R.id.btnBlockedSettings);
            this.holder.chatButton = (ImageView) convertView.findViewById(R.id.btnBlockedChat);
            convertView.setTag(this.holder);
        } else {
            this.holder = (BlockedFriendHolder) convertView.getTag();
        }
        String nick = friend.getCode();
        Bitmap avatarImage = friend.getPhoto();
        // Only items without a cached bitmap are drawn, so the JSON parsing and drawing happen
        // once per item.
        if (avatarImage == null) {
            Avatar avatar = new Avatar(this.friendsActivity);
            try {
                // If the JSON fails to parse, the sizing, loading and nick steps are all skipped.
                // The bitmap is still taken from the Avatar and cached on the item.
                JSONObject avatarJson = new JSONObject(friend.getTitle());
                // At density 2.0, 80x109 dp becomes 160x218 px.
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80.0f,
                        this.friendsActivity.getResources().getDisplayMetrics());
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 109.0f,
                        this.friendsActivity.getResources().getDisplayMetrics());
                avatar.loadAvatar(new Avatar2(avatarJson), width, height);
                avatar.setNick(nick);
            } catch (JSONException e) {

            }
            avatarImage = avatar.getBitmap();
            // Caching the bitmap on the item lets later binds of the same friend, such as after
            // scrolling back, skip the drawing.
            friend.setPhoto(avatarImage);
        }
        this.holder.avatarImage.setImageBitmap(avatarImage);
        this.holder.nickLabel.setText(nick);
        // Listeners are set on every bind and replace those left by the row's previous item, so
        // each listener captures the friend at this position.
        this.holder.avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAvatarZoom(
                        friend.getTitle()
                );
            }
        });
        this.holder.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.playSound(FriendsBlockedAdapter.this.friendsActivity.getApplicationContext(), R.raw.btn_generico);
                // Argument order: subtitle is mId, title is avatar, code is nick, url is
                // playerId, thumbnail is photo, path is onlineGame, note is state.
                FriendsBlockedAdapter.this.rejectRequest(
                        friend.getSubtitle(),
                        friend.getTitle(),
                        friend.getCode(),
                        friend.getUrl(),
                        friend.getThumbnail(),
                        friend.getPath(),
                        friend.getNote()
                );
            }
        });
        this.holder.chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap needs both a non-null activity and isClickEnabled. Otherwise it does
                // nothing, and unlike the settings button it plays no sound.
                if (FriendsBlockedAdapter.this.friendsActivity != null && FriendsBlockedAdapter.this.friendsActivity.isClickEnabled()) {
                     FriendsBlockedAdapter.this.acceptRequest(
                            friend.getSubtitle(),
                            friend.getTitle(),
                            friend.getCode(),
                            friend.getUrl(),
                            friend.getThumbnail(),
                            friend.getPath(),
                            friend.getNote()
                    );
                }
            }
        });
        return convertView;
    }

    /**
     * Passes the seven values to openChat in the same order and adds true as the final argument.
     */
    public void acceptRequest(String mId, String avatar, String nick, String playerId, Bitmap photo, String onlineGame, String state) {
        this.friendsActivity.openChat(mId, avatar, nick, playerId, photo, onlineGame, state, true);
    }

    /**
     * Passes the same seven values to startBlockConfirm with no trailing flag.
     */
    public void rejectRequest(String mId, String avatar, String nick, String playerId, Bitmap photo, String onlineGame, String state) {
        this.friendsActivity.startBlockConfirm(mId, avatar, nick, playerId, photo, onlineGame, state);
    }

    /**
     * The avatar JSON is sent as the PARTICIPANT_AVATAR extra. Nothing is started when the
     * activity is null.
     */
    private void openAvatarZoom(String keyAvatar) {
        if (this.friendsActivity != null) {
            Intent intent = new Intent(this.friendsActivity, AvatarZoomActivity.class);
            intent.putExtra("PARTICIPANT_AVATAR", keyAvatar);
            this.friendsActivity.startActivity(intent);
        }
    }
}
