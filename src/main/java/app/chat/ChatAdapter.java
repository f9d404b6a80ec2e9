/*
 * Binds a list of FeedComment objects to list rows and provides a section index over them for fast
 * scrolling. The constructor sorts each comment's match time into a one-letter section. It records
 * where each section first occurs, in order of first appearance, and precomputes a
 * position-to-section table that getPositionForSection and getSectionForPosition read. getView
 * reuses rows through the ViewHolder kept in the row tag and decides whether the match-time text
 * stays or is replaced, from the period or the match-time text. It then fills the row by the
 * comment's ownership value: "propio" and "ajeno" as chat bubbles with a cached avatar, and goal
 * or card values as an event line with an icon. The section tables are built once, so later
 * changes to the list are not reflected in them.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.escenario.EscenarioPrincipalGlobalActivity;
import com.zalbetec.common.AvatarNoNick;
import com.zalbetec.utilities.customlayouts.FadingImageView;

import app.model.FeedComment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class ChatAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * The caller's list itself, since it is assigned and not copied; getCount, getItem and getView
     * read it directly.
     */
    protected ArrayList<FeedComment> events;
    /**
     * Section letter mapped to the position where that letter first occurs. It is created as a
     * LinkedHashMap, so key order is the order of first appearance, and that order fixes the order
     * of sections.
     */
    protected HashMap<String, Integer> sectionIndexes;
    /**
     * Row position mapped to an index into sections, filled for every position of the list at
     * construction.
     */
    protected HashMap<Integer, Integer> positionToSection;
    protected Activity activity;
    protected String[] sections;

    /**
     * Reassigned at the start of each getView call and only read within that call; the click
     * listeners capture the comment, not this field.
     */
    ViewHolder holder;

    public ChatAdapter(Activity context, ArrayList<FeedComment> chatEvents) {
        this.activity = context;

        this.events = chatEvents;
        this.sectionIndexes = new LinkedHashMap();

        // Example: match times PRE, PRE, 12', DES give section P starting at 0, J at 2 and D at 3.
        int l = chatEvents.size();
        for (int i = 0; i < l; i++) {
            String section;
            // An event without a match time goes with the "ERR" ones, as getView shows it.
            String matchTime = chatEvents.get(i).getMatchTime();
            if (matchTime == null || matchTime.equals("ERR")) {

                section = "E";
            } else if (matchTime.equals("PRE")) {

                section = "P";
            } else if (matchTime.equals("FIN")) {

                section = "F";
            } else if (matchTime.equals("DES")) {

                section = "D";
            } else {

                // Any other value, such as a minute like 45', falls into J.
                section = "J";
            }

            // Only the first position for each letter is kept; later events with the same letter
            // do not move that section's start.
            if (this.sectionIndexes.get(section) == null) this.sectionIndexes.put(section, i);
                }

        Set<String> obj = sectionIndexes.keySet();
        ArrayList objL = new ArrayList(obj);
        sections = new String[objL.size()];
        objL.toArray(sections);
        positionToSection = new HashMap();
        // Each position gets the highest section index whose start is at or before it. With starts
        // P=0, J=2, D=3, position 1 maps to 0, 2 to 1 and 3 to 2. If letters interleave, as in
        // PRE, 10', PRE, position 2 maps to J because P's start stays at 0.
        for (int i = l - 1; i >= 0; i--) {
            for (int j = sections.length - 1; j >= 0; j--) {
                if (i >= sectionIndexes.get(sections[j]).intValue()) {
                    positionToSection.put(i, j);
                    break;
                }
            }
        }

    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    /**
     * A section past the end is clamped to the start of the last section, and with no sections at
     * all the result is 0.
     */
    @Override
    public int getPositionForSection(int section) {
        if (section >= sections.length) {
            if (sections.length > 0)
                return sectionIndexes.get(sections[sections.length-1]);
            else
                return 0;
        }
        return sectionIndexes.get(sections[section]).intValue();
    }

    /**
     * Positions without an entry, such as any past the list size, fall back to section 0.
     */
    @Override
    public int getSectionForPosition(int position) {
        if (positionToSection == null) return 0;
        if (positionToSection.get(position) == null) return 0;
        return positionToSection.get(position).intValue();
    }

    @Override
    public Object[] getSections() {
        return this.sections;
    }

    /**
     * Makes the image visible and runs the repeating grow animation from resources with a linear
     * interpolator; getView calls it on every bind, so a recycled row restarts it.
     */
    private void startGrowAnimation(ImageView iv) {
        iv.setVisibility(View.VISIBLE);
        Animation growAnimation = AnimationUtils.loadAnimation(activity, R.anim.button_grow_repeat);
        growAnimation.setInterpolator(new LinearInterpolator());
        growAnimation.setStartTime(2000);
        iv.startAnimation(growAnimation);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View rowView;
        final FeedComment cEvent = events.get(position);

        // A new row inflates the layout and looks up each child once into a fresh ViewHolder
        // stored as the row's tag; a recycled row takes its holder back from that tag.
        if (convertView == null) {

            holder = new ViewHolder();
            LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = mInflater.inflate(R.layout.item_chat_escenario,null);
            holder.chatContainer = (RelativeLayout) rowView.findViewById(R.id.rlChatEscenario);
            holder.chatLayout = (RelativeLayout) rowView.findViewById(R.id.rlChat);
            holder.eventLayout = (RelativeLayout) rowView.findViewById(R.id.rlChatEvent);
            holder.likeLayout = (LinearLayout) rowView.findViewById(R.id.lyChatLike);
            holder.chatTextLayout = (LinearLayout) rowView.findViewById(R.id.lyChat);
            holder.refLayout = (LinearLayout) rowView.findViewById(R.id.lyRef);
            holder.refText = (TextView) rowView.findViewById(R.id.tvRef);
            holder.clickImage = (ImageView) rowView.findViewById(R.id.imClick);
            holder.avatarContainer = (RelativeLayout) rowView.findViewById(R.id.rlAvatarChatContainer);
            holder.trollsOtherLayout = (RelativeLayout) rowView.findViewById(R.id.rlTrollsOther);
            holder.likesOtherLayout = (RelativeLayout) rowView.findViewById(R.id.rlLikesOther);
            holder.likesOtherText = (TextView) rowView.findViewById(R.id.tvLikesOther);
            holder.trollsOtherText = (TextView) rowView.findViewById(R.id.tvTrollsOther);
            holder.trollsOtherLayout.setVisibility(View.GONE);
            holder.likesOtherLayout.setVisibility(View.GONE);
            holder.eventText = (TextView) rowView.findViewById(R.id.tvEvent);
            holder.eventImage = (ImageView) rowView.findViewById(R.id.imEvent);
            holder.nickText = (TextView) rowView.findViewById(R.id.tvNick);
            holder.avatarImage = (FadingImageView) rowView.findViewById(R.id.imAvatarChat);
            holder.avatarImage.setFadeLength(activity, 20);
            holder.avatarImage.setFadeDirection(FadingImageView.FadeDirection.BOTTOM_SIDE);
            holder.likeImage = (ImageView) rowView.findViewById(R.id.imLikeChat);
            holder.chatText = (TextView) rowView.findViewById(R.id.tvChat);
            holder.chatHourText = (TextView) rowView.findViewById(R.id.tvChatHour);
            holder.chatTimeText = (TextView) rowView.findViewById(R.id.tvChatTime);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }

        startGrowAnimation(holder.clickImage);

        boolean skipNick = false;
        boolean hideEntireView = false;
        boolean playerNameNotAvailable = false;

        // Read before this bind writes the nick, so for a recycled row it holds the previous
        // comment's nick; the final visibility step depends on it.
        String nickShowing = holder.nickText.getText().toString();
        holder.chatContainer.setVisibility(View.VISIBLE);

        String matchTime = cEvent.getMatchTime();
        Integer period = cEvent.getPeriod();

        // Defaults to ERR, so a null or blank match time takes the ERR branch further down, which
        // keeps the time text, and that text stays hidden.
        String[] matchTimeParts = { "ERR" };
        holder.chatTimeText.setVisibility(View.GONE);
        // Example: "45'+2" splits on the apostrophe into 45 and +2 and shows the full string. A
        // first part containing a dash instead shows the bench string, keeps the text hidden and
        // sets playerNameNotAvailable.
        if ((matchTime != null) && (!matchTime.isEmpty()) && (!matchTime.trim().isEmpty())) {
            matchTimeParts = matchTime.split("'");
            if (matchTimeParts.length>0 && matchTimeParts[0].contains("-")) {
                matchTime = activity.getString(R.string.card_bench);
                playerNameNotAvailable = true;
            } else {
                holder.chatTimeText.setVisibility(View.VISIBLE);
            }
            holder.chatTimeText.setText(matchTime);
        }

        // Counters show only for positive values. Each branch sets visibility both ways because
        // the row may be recycled from one that showed them.
        if (cEvent.getLikes() > 0) {
            holder.likesOtherText.setText(Integer.toString(cEvent.getLikes()));
            holder.likesOtherLayout.setVisibility(View.VISIBLE);
        } else {
            holder.likesOtherLayout.setVisibility(View.GONE);
        }
        if (cEvent.getTrollFlags() > 0) {
            holder.trollsOtherText.setText(Integer.toString(cEvent.getTrollFlags()));
            holder.trollsOtherLayout.setVisibility(View.VISIBLE);
        } else {
            holder.trollsOtherLayout.setVisibility(View.GONE);
        }

        // When false, the match time text is replaced by the comment's time label.
        boolean keepMatchTime;
        // A period other than null or -1 decides. With -2 the time is kept, and shown, only when
        // the bench string was set; 0 and 4 replace it; any other period keeps it.
        if (period != null && period.intValue() != -1) {
            switch (period){
                case -2:
                    if (playerNameNotAvailable) {
                        holder.chatTimeText.setVisibility(View.VISIBLE);
                        keepMatchTime = true;
                    } else {
                        holder.chatTimeText.setVisibility(View.GONE);
                        keepMatchTime = false;
                    }
                    break;
                case 0:
                case 4:
                    keepMatchTime = false;
                    break;
                default:
                    keepMatchTime = true;
                    break;
            }
        } else {
            // Without a usable period, the first part of the match time decides. ERR or ERROR keep
            // the text, and DES, FIN and PRE codes or their localized period strings replace it.
            // Anything else keeps it, a number below zero also hides it, and text that does not
            // parse as a number is passed over by the empty catch.
            if (matchTimeParts[0].equals("ERR") || matchTimeParts[0].equals("ERROR")) {
                keepMatchTime = true;
            } else if (matchTimeParts[0].equals("DES") || matchTimeParts[0].equals(activity.getString(R.string.chat_period_half_time))) {
                keepMatchTime = false;
            } else if (matchTimeParts[0].equals("FIN") || matchTimeParts[0].equals(activity.getString(R.string.chat_period_after))) {
                keepMatchTime = false;
            } else if (matchTimeParts[0].equals("PRE") || matchTimeParts[0].equals(activity.getString(R.string.chat_period_before))) {
                keepMatchTime = false;
            } else {
                try {
                    float matchTimeN = Float.parseFloat(matchTimeParts[0]);
                    if (matchTimeN < 0) holder.chatTimeText.setVisibility(View.GONE);
                } catch(Exception e) {
                }
                keepMatchTime = true;
            }
        }



        // Reset to hidden first so a recycled row does not show a previous comment's reference.
        // The listener is set or cleared for the same reason, and a click casts the activity and
        // hands it the parent comment.
        holder.refLayout.setVisibility(View.GONE);
        if (cEvent.getParent() != null) {
            holder.refLayout.setVisibility(View.VISIBLE);
            holder.refText.setText(cEvent.getParent().getAuthor());
            holder.refLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    ((EscenarioPrincipalGlobalActivity)activity).sendToFragment(cEvent.getParent());
                }
            });
        } else {
            holder.refLayout.setOnClickListener(null);
        }
        // Forwards the comment id only when the activity's class name equals
        // EscenarioPrincipalGlobalActivity's, so a subclass does not match. Event rows clear this
        // listener again in the switch below.
        holder.avatarContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (activity != null) {
                    if (activity.getClass().getName().equals(EscenarioPrincipalGlobalActivity.class.getName())) {
                        ((EscenarioPrincipalGlobalActivity) activity).onAvatarClick(cEvent.getId());
                    }
                }
            }
        });


        // Fill the rows
        String ownership = cEvent.getOwnership();
        // ownership must not be null, since a switch on a null String throws NullPointerException.
        switch (ownership) {
            case "propio":
                holder.chatHourText.setTextColor(activity.getResources().getColor(R.color.white));
                holder.nickText.setText(cEvent.getAuthor());
                // Avatars are cached in MainActivity by comment id. On a miss with a category, one
                // is drawn by AvatarNoNick and cached; with no category the image is set to null,
                // which clears any avatar left from a recycled row.
                Bitmap loc_img_map = MainActivity.getCachedBitmap(cEvent.getId());
                if (loc_img_map == null) {
                    AvatarNoNick avatarNoNick = new AvatarNoNick(activity);
                    if (cEvent.getCategory() != null) {
                        avatarNoNick.setAvatarBig(cEvent.getCategory());
                        loc_img_map = avatarNoNick.getBitmap();
                        MainActivity.cacheBitmap(cEvent.getId(), loc_img_map);
                    }
                }
                holder.avatarImage.setImageBitmap(loc_img_map);


                if (cEvent.isSpam())
                { }
                // Own comments never show the like icon.
                holder.likeImage.setVisibility(View.GONE);

                String chatTextSh = cEvent.getText();

                textSizeForLength(chatTextSh.length());
                holder.chatText.setText(chatTextSh);
                holder.chatHourText.setText(cEvent.getDateLabel());
                if (!keepMatchTime)
                    holder.chatTimeText.setText(cEvent.getTimeLabel());
                holder.chatLayout.setVisibility(View.VISIBLE);
                holder.eventLayout.setVisibility(View.GONE);
                break;
            case "ajeno" :
                String chatEventName = cEvent.getAuthor();
                // A missing or empty author hides the bubble and marks the whole row hidden;
                // skipNick records that a nick was written.
                if ((chatEventName != null) && (!chatEventName.equals(""))) {
                    holder.nickText.setText(chatEventName);
                    holder.chatContainer.setVisibility(View.VISIBLE);
                    skipNick = true;
                } else {
                    holder.chatContainer.setVisibility(View.GONE);
                    skipNick = false;
                    hideEntireView = true;
                }


                Bitmap loc_img_map2 = MainActivity.getCachedBitmap(cEvent.getId());
                // On a cache miss, a category lets the avatar be drawn and cached as for own
                // comments. Without one the row is hidden even when an author was present, and a
                // cached avatar skips both steps.
                if (loc_img_map2 == null){
                    if (cEvent.getCategory() != null) {
                        AvatarNoNick avatarNoNick = new AvatarNoNick(activity);
                        avatarNoNick.setAvatarBig(cEvent.getCategory());
                        loc_img_map2 = avatarNoNick.getBitmap();
                        MainActivity.cacheBitmap(cEvent.getId(), loc_img_map2);
                        // Shows the bubble again only if the author check above did not already
                        // hide the row.
                        if (!hideEntireView) holder.chatContainer.setVisibility(View.VISIBLE);
                        skipNick = true;
                    } else {
                        holder.chatContainer.setVisibility(View.GONE);
                        skipNick = false;
                        hideEntireView = true;
                    }
                }
                holder.avatarImage.setImageBitmap(loc_img_map2);

                String chatTextSh2 = cEvent.getText();

                textSizeForLength(chatTextSh2.length());
                holder.chatText.setText(chatTextSh2);
                holder.chatHourText.setText(cEvent.getDateLabel());
                holder.chatHourText.setTextColor(activity.getResources().getColor(R.color.white));
                if (!keepMatchTime)
                    holder.chatTimeText.setText(cEvent.getTimeLabel());
                holder.chatLayout.setVisibility(View.VISIBLE);
                holder.eventLayout.setVisibility(View.GONE);
                // All three branches apply the same rule: the like icon shows exactly when the
                // comment is not yet liked.
                if (cEvent.isRead()) {
                    cEvent.isSpam();
                    if (cEvent.isLiked()) {
                        holder.likeImage.setVisibility(View.GONE);
                    } else {
                        holder.likeImage.setVisibility(View.VISIBLE);
                    }
                } else if (!cEvent.isVisible()) {
                    cEvent.isSpam();
                    if (cEvent.isLiked()) {
                        holder.likeImage.setVisibility(View.GONE);
                    } else {
                        holder.likeImage.setVisibility(View.VISIBLE);
                    }
                } else if (cEvent.isLiked()) {
                    holder.likeImage.setVisibility(View.GONE);
                } else {
                    holder.likeImage.setVisibility(View.VISIBLE);
                }

                // The icon is then forced hidden unless the activity is exactly
                // EscenarioPrincipalGlobalActivity and reports that likes are allowed.
                boolean likeAllowed = false;
                if (activity.getClass().getName().equals(EscenarioPrincipalGlobalActivity.class.getName())) {
                    likeAllowed = ((EscenarioPrincipalGlobalActivity) activity).isLikeAllowed();
                }
                if ( !likeAllowed )
                {
                    holder.likeImage.setVisibility(View.GONE);
                }
                break;
            case "goal":
            case "YellowRed":
            case "Yellow":
            case "Red":
                // Event rows drop the avatar click listener set above, swap the chat layout for
                // the event layout and always show the match-time text.
                holder.avatarContainer.setOnClickListener(null);
                holder.chatHourText.setTextColor(activity.getResources().getColor(R.color.avatarBlonde));
                holder.chatLayout.setVisibility(View.GONE);
                holder.eventLayout.setVisibility(View.VISIBLE);
                holder.chatTimeText.setVisibility(View.VISIBLE);
                holder.chatHourText.setText(cEvent.getDateLabel());

                // Starts as the second card icon; the inner switch picks the icon and the heading
                // for each of the four ownership values.
                int icon = R.drawable.ic_escenario_tarjeta02_big;
                String chatEventStr = "";

                String myName = cEvent.getDisplayName();
                String myTitle = cEvent.getTitle();
                switch (ownership) {
                    case "Yellow":
                        icon = R.drawable.ic_escenario_tarjeta01_big;
                        chatEventStr += activity.getString(R.string.match_chat_card_yellow) + "\n";

                        break;
                    case "Red":
                        icon = R.drawable.ic_escenario_tarjeta02_big;
                        chatEventStr += activity.getString(R.string.match_chat_card_red) + "\n";

                        break;
                    case "YellowRed":
                        icon = R.drawable.ic_escenario_tarjeta02_big;
                        chatEventStr += activity.getString(R.string.match_chat_card_yellowred) + "\n";

                        break;
                    case "goal":
                        icon = R.drawable.ic_main_porra_balon;
                        // The goal heading is followed by a space and the card headings by a line
                        // break, so the name or title follows on the same line or on the next one.
                        chatEventStr += activity.getString(R.string.match_chat_goal) + " ";
                        break;
                }


                // Example: for Yellow with display name N and title T, the text is the yellow-card
                // string, a line break, then N (T). With no display name it is the heading
                // followed by the title alone.
                if ((myName == null) || (myName.equals(""))) {
                    chatEventStr += cEvent.getTitle();
                } else {
                    chatEventStr += myName + " (" + myTitle + ")";
                }
                holder.eventImage.setImageResource(icon);
                holder.eventText.setText(chatEventStr);
                break;
        }

        // A hidden row stays in the list, one pixel high and GONE. A row left GONE by an earlier
        // binding is made visible again with wrap-content height. So is one whose earlier nick was
        // empty while this bind wrote a nick.
        if (hideEntireView) {
            rowView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            rowView.setVisibility(View.GONE);
        } else if (rowView.getVisibility() == View.GONE) {
            rowView.setVisibility(View.VISIBLE);
            rowView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (skipNick && nickShowing.equals("")) {
            rowView.setVisibility(View.VISIBLE);
            rowView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        return rowView;
    }

    /**
     * Maps a text length to a size tier: under 6 gives 18, 6 to 11 gives 17, 12 to 20 gives 16, 21
     * to 26 gives 15, and 27 or more gives 14. A 20-character text gives 16, and negative lengths
     * fall in the first tier.
     */
    public int textSizeForLength(int length) {
        int default_size = 18;
        if (length < 6) {
            default_size = 18;
        } else if (length < 12) {
            default_size = 17;
        } else if (length < 21) {
            default_size = 16;
        } else if (length < 27) {
            default_size = 15;
        } else {
            default_size = 14;
        }

        return default_size;
    }

    /**
     * Child views of one row, looked up once when the row is inflated and stored as its tag, so
     * binds of recycled rows skip the lookups.
     */
    static class ViewHolder {
        public RelativeLayout chatContainer;
        public RelativeLayout chatLayout;
        public RelativeLayout eventLayout;
        public RelativeLayout avatarContainer;
        public RelativeLayout trollsOtherLayout;
        public RelativeLayout likesOtherLayout;
        public TextView trollsOtherText;
        public TextView likesOtherText;
        public TextView nickText;
        public FadingImageView avatarImage;
        public TextView chatText;
        public TextView chatHourText;
        public ImageView likeImage;
        public LinearLayout likeLayout;
        public LinearLayout chatTextLayout;
        public LinearLayout refLayout;
        public TextView refText;
        public ImageView eventImage;
        public ImageView clickImage;
        public TextView eventText;
        public TextView chatTimeText;
    }

}
