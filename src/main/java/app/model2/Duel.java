/*
 * Models one row of a duel list. It stores the row's text, flags, images and times, turns raw
 * timestamps and durations into display labels, and orders rows through compareTo. The later duel
 * accessors delegate to the generic ones, so handle, group, displayName, lastActivity, timestamp,
 * duration and outgoing drive both views. Sorting reads handle, blocked, visible, group, outgoing,
 * lastActivity and the expiry timestamp with clockOffset, so these must be set before a list is
 * sorted. formatDate and updateDuration read localized words from an Activity.
 */
package app.model2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.zalbetec.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.util.DateUtils2;

public class Duel implements Comparable<Duel> {
	private int unreadCount;
	private String text;
	private Date timestamp, lastActivity;
	private String timestampText;
	private String displayName, statusText, avatarUrl;
	private int position;
	private int colorRes = R.color.avatarGreen;
	private boolean incoming, outgoing, group, blocked, active;
	private boolean selected = false;
	private boolean typing;
	private String subtitle;
	private Bitmap thumbnail;
	private long lastSeen, lastSent;
	private String dayLabel, timeLabel;
	private long duration;
	private long rank;
	/**
	 * Milliseconds added to the local clock before measuring the time left until timestamp, for
	 * rows that are not outgoing.
	 */
	private long clockOffset;
	private String durationText = "";
	/**
	 * Null notify and visible read back as true through their getters; favorite is returned as
	 * stored, null included.
	 */
	private Boolean notify, visible, favorite;
	private String phone;
	private String handle;
	private String preview;
	private Bitmap avatar;
	private boolean starred;
	
	/**
	 * Handle, name, status and phone start as empty strings, so the row is unreachable and
	 * hasHandle is false until setHandle gives a non-empty value.
	 */
	public Duel(boolean outgoing, boolean incoming){
		this.outgoing = outgoing;
		this.handle = "";
		this.displayName = "";
		this.statusText = "";
		this.thumbnail = null;
		this.phone = "";
		this.incoming = incoming;
		this.visible = Boolean.TRUE;
	}
	
	public boolean getOutgoing(){
		return outgoing;
	}
	
	public boolean getStarred(){
		return starred;
	}
	
	public boolean getGroup(){
		return group;
	}
	
	public boolean getSelected(){
		return selected;
	}
	
	public boolean getIncoming(){
		return incoming;
	}
	
	public boolean getActive(){
		return active;
	}
	
	public Boolean getNotify(){
		return notify != null ? notify : Boolean.TRUE;
	}
	
	public Boolean getVisible(){
		return visible != null ? visible : Boolean.TRUE;
	}
	
	public void setTyping(boolean typing){
		this.typing = typing;
	}

	public void setAvatar(Bitmap avatar) {
		this.avatar = avatar;
	}
	
	public void setText(String text){
		this.text = text;
	}
	
	// Splits a UTC timestamp into a day label (empty for today, "yesterday" or dd/MM) and an HH:mm time label.
	public void formatDate(String str, Activity activity) {
		// Both calendars start at the current time; if parsing fails, then stays at now, so the
		// row falls into the today branch with an empty time.
		Calendar now = Calendar.getInstance(), then = Calendar.getInstance();
		String month = "", day = "", time, year, hour, minute;
		String date;
		try {
			// The pattern's Z is a literal, so UTC is set on the parser; the fields later read
			// from the default-zone Calendar are therefore local time.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date parsed = sdf.parse(str);
			then.setTime(parsed);
			parsed.setMinutes(parsed.getMinutes()-2);
			parsed.setSeconds(parsed.getSeconds()-30);
			// MONTH is zero-based, hence the +1; single digits get a leading zero, so a month
			// field of 2 becomes "03", and day, hour and minute are padded the same way.
			int temp = then.get(Calendar.MONTH)+1;
			month = Integer.toString(temp);
			if(temp < 10){
				month = "0" + month;
			}
			temp = then.get(Calendar.DAY_OF_MONTH);
			day = Integer.toString(temp);
			if(temp < 10){
				day = "0" + day;
			}
			year = Integer.toString(then.get(Calendar.YEAR));
			temp = then.get(Calendar.HOUR_OF_DAY);
			hour = Integer.toString(temp);
			if(temp < 10){
				hour = "0" + hour;
			}
			temp = then.get(Calendar.MINUTE);
			minute = Integer.toString(temp);
			if(temp < 10){
				minute = "0" + minute;
			}
			time = hour + ":" + minute;
		} catch (Exception ex) {
			time = "";
		}
		// After a parse failure, day and month are still empty, giving "/", but that case always
		// lands in the today branch.
		date = day + "/" + month;
		if(then.get(Calendar.YEAR) == now.get(Calendar.YEAR) && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)){
        	dayLabel = "";
        	timeLabel = time;
        }else{
        	Calendar yesterday = DateUtils2.yesterday();
        	if(then.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && then.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)){
        		// Without an Activity the localized word cannot be read, so the dd/MM date is
        		// shown instead.
        		dayLabel = activity != null ? activity.getString(R.string.yesterday) : date; 
        		timeLabel = time;
        	}else{
        		dayLabel = date;
        		timeLabel = time;
        	}
        }
	}

	public void setLastActivity(Date date) {
		this.lastActivity = date;
	}

	public void setOutgoing(boolean outgoing){
		this.outgoing = outgoing;
	}
	
	public void setSubtitle(String subtitle){
		this.subtitle = subtitle;
	}
	
	public void setPhone(String phone){
		this.phone = phone;
	}
	
	public void setStatusText(String status){
		this.statusText = status;
	}
	
	public void setAvatarUrl(String url){
		this.avatarUrl = url;
	}
	
	public void setPreview(String preview){
		this.preview = preview;
	}
	
	public void setStarred(boolean star){
		this.starred = star;
	}
	
	public void setHandle(String handle){
		this.handle = handle;
	}
	
	public void setBlocked(boolean blocked){
		this.blocked = blocked;
	}
	
	public void setFavorite(Boolean favorite){
		this.favorite = favorite;
	}
	
	public void setThumbnail(Bitmap bmp){
		this.thumbnail = bmp;
	}
	
	public void setGroup(boolean group){
		this.group = group;
	}
	
	public void setDisplayName(String displayName){
		this.displayName = displayName;
	}
	
	/**
	 * Only this row's outgoing flag picks the rule. Rows that are not outgoing rank by
	 * reachability, turn, handle and expiry; outgoing rows rank by latest activity, then name. An
	 * argument of any other class compares as equal.
	 */
	public int compareTo(Duel duel){
		if(duel.getClass().equals(Duel.class)){
			if(!outgoing){
				// A reachable row with group set goes first unless the other row is also one, in
				// which case both fall through to the expiry comparison. After that, an
				// unreachable row comes before a reachable one: a blocked, hidden row sorts above
				// an ordinary reachable row without group.
				if(isReachable() && getGroup()){
					if(!duel.getGroup() || !duel.isReachable()){
						return -1;
					}
				}else if(duel.isReachable() && duel.getGroup()){
					return 1;
				}else if(!isReachable() && duel.isReachable()){
					return -1;
				}else if(isReachable() && !duel.isReachable()){
					return 1;
				}
				// When both are unreachable, one without a handle comes first. Otherwise they
				// compare as equal.
				if(!isReachable() && !duel.isReachable()){
					if(!hasHandle() && duel.hasHandle()){
						return -1;
					}
					return hasHandle() && !duel.hasHandle() ? 1 : 0;
				}
				// Remaining ties are ordered by the time until expiry, the sooner first, both
				// measured from the same instant.
				long now = new Date().getTime();
				long left = getTimeUntil(now), right = duel.getTimeUntil(now);
				return left < right ? -1 : (left > right ? 1 : 0);
			}else{
				// Newer activity comes first because the arguments are swapped in b.compareTo(a).
				// A dated row comes before an undated one, and two undated rows are ordered by
				// lower-cased display name, which must not be null.
				Date a = this.getLastActivity(), b = duel.getLastActivity();
				if(a != null && b != null){
					return b.compareTo(a);
				}else if(b != null){
					return 1;
				}else if(a != null){
					return -1;
				}else{
					return this.getDisplayName().toLowerCase().compareTo(duel.getDisplayName().toLowerCase());
				}
			}
		}
		return 0;
	}
	
	public void setSelected(boolean selected){
		this.selected = selected;
	}

	public Bitmap getAvatar() {
		return avatar;
	}
	
	public void setPosition(int position){
		this.position = position;
	}
	
	public String getText(){
		return this.text;
	}
	
	public void setIncoming(boolean incoming){
		this.incoming = incoming;
	}
	
	public Date getLastActivity(){
		return this.lastActivity;
	}
	
	public void setActive(boolean active){
		this.active = active;
	}
	
	public String getDayLabel(){
		return dayLabel;
	}
	
	public void setLastSeen(long lastSeen){
		this.lastSeen = lastSeen;
	}
	
	public String getTimeLabel(){
		return timeLabel;
	}
	
	public void setLastSent(long lastSent){
		this.lastSent = lastSent;
	}
	
	public String getTimestampText(){
		return this.timestampText;
	}
	
	/**
	 * Parses with the formatDate pattern but in the default time zone. On failure it logs and
	 * falls back to the current time, so this path never leaves timestamp null.
	 */
	public void setTimestampText(String timestamp){
		this.timestampText = timestamp;
		Date d;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			d = sdf.parse(timestamp);
		} catch (Exception e) {
			Log.e("DateTime", "Error: "+e);
			d = new Date();
		}
		this.timestamp = d;
	}
	
	public String getSubtitle(){
		return this.subtitle;
	}
	
	public void setTimestampAndOffset(Date timestamp, long clockOffset){
		this.timestamp = timestamp;
		this.clockOffset = clockOffset;
	}
	
	public String getPhone(){
		return this.phone;
	}
	
	// Formats a duration in milliseconds as hours, minutes and seconds.
	public void updateDuration(long duration, Activity activity){
		this.duration = duration;
		// A zero or negative duration is still stored, but durationText and colorRes keep their
		// previous values.
		if(duration > 0){
			// Whole seconds are split into parts. For example, 3725000 ms gives 3725 s, so seconds
			// 5, minutes 62 - 60 = 2 and hours 1; the text is 1 with the hour word, then 02 and 05
			// with their words.
			long temp = duration / 1000L, seconds, minutes, hours;
			seconds = temp - (60L * (temp/60L));
			minutes = (temp/60L) - (60L * (((temp/60L)/60L)));
			hours = (temp/60L)/60L;
			StringBuilder sb = new StringBuilder("");
			String secs, mins;
			if(seconds < 10){
				sb.append("0");
			}
			sb.append(Long.toString(seconds));
			secs = sb.toString();
			sb = new StringBuilder("");
			if(minutes < 10){
				sb.append("0");
			}
			sb.append(Long.toString(minutes));
			mins = sb.toString();
			durationText = "";
			// Hours are not padded, and a part that is zero is left out. Under one second the text
			// stays empty and the Activity is never read; otherwise the Activity must not be null.
			if(hours > 0){
				colorRes = R.color.white;
				durationText = hours + activity.getString(R.string.hour) + " ";
			}else{
				colorRes = R.color.white;
			}
			
			if(minutes > 0){
				durationText += mins + activity.getString(R.string.minute) + " ";
			}
			if(seconds > 0){
				durationText += secs + activity.getString(R.string.sec);
			}
		}
	}
	
	public String getStatusText(){
		return statusText;
	}
	
	public void setNotify(Boolean notify){
		this.notify = notify;
	}
	
	public String getAvatarUrl(){
		return avatarUrl;
	}
	
	public void setVisible(Boolean visible){
		this.visible = visible;
	}
	
	public String getPreview(){
		return this.preview;
	}
	
	public void setUnreadCount(int unreadCount){
		this.unreadCount = unreadCount;
	}
	
	public String getHandle(){
		return this.handle;
	}
	
	public String getDisplayName(){
		return this.displayName;
	}
	
	public int getPosition(){
		return this.position;
	}
	
	public long getLastSeen(){
		return lastSeen;
	}
	
	public long getLastSent(){
		return lastSent;
	}
	
	public long getTimeUntil(){
		return getTimeUntil(new Date().getTime());
	}

	/**
	 * For a row that is not outgoing, the result is timestamp minus (now + clockOffset): with
	 * timestamp 60000 ms after now and an offset of 10000, it gives 50000. For an outgoing row it
	 * is the gap from lastActivity to timestamp, so both must be set. A negative value means the
	 * moment has passed.
	 */
	private long getTimeUntil(long now){
		Date d = new Date(now);
		if(!outgoing){
			d.setTime(d.getTime()+clockOffset);
		}else{
			d = lastActivity;
		}
		return timestamp.getTime() - d.getTime();
	}
	
	public long getDuration(){
		return duration;
	}
	
	public String getDurationText(){
		return durationText;
	}
	
	public int getUnreadCount(){
		return unreadCount;
	}
	
	/**
	 * A row with no handle is never reachable. A blocked row is reachable only while visible is
	 * true, and visible is unboxed here, so it must not be null.
	 */
	public boolean isReachable(){
		if(handle == null || handle.equals("")){
			return false;
		}
		if(blocked){
			if(visible){
				return true;
			}
			return false;
		}
		return true;
	}
	
	public boolean hasHandle(){
		if(handle == null || handle.equals("")){
			return false;
		}
		return true;
	}
	
	public boolean getBlocked(){
		return blocked;
	}
	
	public Boolean getFavorite(){
		return favorite;
	}
	
	public boolean getTyping(){
		return typing;
	}

	// Duel list API. The list screen and the avatar loader use these names; the ones that map to
	// the fields above (opponent id as handle, turn as group, nick as display name, date as last
	// activity) keep compareTo ordering ongoing duels by turn and ended ones by date.

	private String gameId, porraName, description = "", userName, userLink, parentId;
	/**
	 * Defaults: accepted, userTwoSorted and hasTurns start true, winner and both time-left values
	 * start at -1, and winnerFlag and parentId start null.
	 */
	private boolean mine, accepted = true, noPointsMatch, seen, userTwoSorted = true, hasTurns = true, highlighted;
	private Integer winner = -1;
	private Boolean winnerFlag;
	private long timeLeftOne = -1, timeLeftTwo = -1;

	/**
	 * The opponent id is stored as the handle, so an empty id makes the duel unreachable and
	 * changes its place in compareTo.
	 */
	public void setUserId(String opponentId){
		setHandle(opponentId);
	}

	public String getOpponentId(){
		return getHandle();
	}

	public void setNick(String nick){
		setDisplayName(nick);
	}

	public String getNick(){
		return getDisplayName();
	}

	public void setDescription(String description){
		this.description = description;
	}

	public String getDescription(){
		return description;
	}

	public void setMine(boolean mine){
		this.mine = mine;
	}

	public boolean isMine(){
		return mine;
	}

	/**
	 * My turn is the group flag, which compareTo uses to put reachable duels awaiting this user
	 * first.
	 */
	public void setMyTurn(boolean myTurn){
		setGroup(myTurn);
	}

	public boolean isMyTurn(){
		return getGroup();
	}

	public void setAccepted(boolean accepted){
		this.accepted = accepted;
	}

	public boolean isAccepted(){
		return accepted;
	}

	public void setNoPointsMatch(boolean noPointsMatch){
		this.noPointsMatch = noPointsMatch;
	}

	/**
	 * The flag is inverted, so a duel is a points match unless setNoPointsMatch(true) was called.
	 */
	public boolean isPointsMatch(){
		return !noPointsMatch;
	}

	/**
	 * Index (in the server's game) of the user who won, -1 while nobody has.
	 */
	public void setWinner(Integer winner){
		this.winner = winner;
	}

	public Integer getWinner(){
		return winner;
	}

	/**
	 * Whether this user won; null while the duel has no winner.
	 */
	public void setWinnerFlag(Boolean winnerFlag){
		this.winnerFlag = winnerFlag;
	}

	public Boolean getWinnerFlag(){
		return winnerFlag;
	}

	public void setGameId(String gameId){
		this.gameId = gameId;
	}

	public String getId(){
		return gameId;
	}

	public void setDate(Date date){
		setLastActivity(date);
	}

	public Date getDate(){
		return getLastActivity();
	}

	/**
	 * Runs formatDate, so the text must follow the server pattern; the results are read through
	 * getDayLabel and getTimeLabel.
	 */
	public void setDateLabel(String date, Activity activity){
		formatDate(date, activity);
	}

	public void setSeen(boolean seen){
		this.seen = seen;
	}

	public boolean isSeen(){
		return seen;
	}

	/**
	 * The expiration becomes timestamp and the server offset becomes clockOffset; getTimeUntil
	 * needs both to order ongoing duels.
	 */
	public void setExpiration(Date expiration, long serverOffset){
		setTimestampAndOffset(expiration, serverOffset);
	}

	/**
	 * The expiration in the server's text format, read back the same way the list parses it.
	 */
	public String getExpirationDate(){
		// Formats in the default zone, matching setTimestampText, so text set there reads back as
		// the same instant.
		if(timestamp == null){
			return null;
		}
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(timestamp);
	}

	/**
	 * The time left is stored as duration, and getTimeLeftToPlayOther returns the same value.
	 */
	public void setTimeLeft(long timeLeft, Activity activity){
		updateDuration(timeLeft, activity);
	}

	public long getTimeLeftToPlayOther(){
		return getDuration();
	}

	public void setTimeLeftOne(long timeLeftOne){
		this.timeLeftOne = timeLeftOne;
	}

	public long getTimeLeftOne(){
		return timeLeftOne;
	}

	public void setTimeLeftTwo(long timeLeftTwo){
		this.timeLeftTwo = timeLeftTwo;
	}

	public long getTimeLeftTwo(){
		return timeLeftTwo;
	}

	public void setPorraName(String porraName){
		this.porraName = porraName;
	}

	public String getPorraName(){
		return porraName;
	}

	public void setUserTwoSorted(boolean userTwoSorted){
		this.userTwoSorted = userTwoSorted;
	}

	public boolean isUserTwoSorted(){
		return userTwoSorted;
	}

	public void setHasTurns(boolean hasTurns){
		this.hasTurns = hasTurns;
	}

	public boolean hasTurns(){
		return hasTurns;
	}

	public void setFacebookAvatar(Bitmap facebookAvatar){
		setThumbnail(facebookAvatar);
	}

	public Bitmap getFacebookAvatar(){
		return thumbnail;
	}

	public void setUserName(String userName){
		this.userName = userName;
	}

	public String getUserName(){
		return userName;
	}

	public void setUserLink(String userLink){
		this.userLink = userLink;
	}

	public String getUserLink(){
		return userLink;
	}

	public void setIndex(int index){
		setPosition(index);
	}

	public int getIndex(){
		return getPosition();
	}

	public void setHighlighted(boolean highlighted){
		this.highlighted = highlighted;
	}

	public boolean isHighlighted(){
		return highlighted;
	}

	/**
	 * Id of the duel this one repeats; null for a duel of its own, which is the only kind the
	 * server list sends.
	 */
	public String getParentId(){
		return parentId;
	}

	/**
	 * The opponent's avatar description, as the server sends it in the avatar field.
	 */
	public String getJson(){
		return getAvatarUrl();
	}

	/**
	 * A duel counts as ended when the outgoing flag is set, which switches compareTo to date
	 * order.
	 */
	public boolean isEnded(){
		return getOutgoing();
	}

	/**
	 * Fills the line shown under the nick once every field is set: the porra the duel was
	 * started from, when there is one.
	 */
	public void prepare(){
		// A null or empty porra name leaves description unchanged, which is empty by default.
		if(porraName != null && !porraName.equals("")){
			description = porraName;
		}
	}
}
