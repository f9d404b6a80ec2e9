/*
 * Turns one comment's data into display fields, chiefly date labels derived from a UTC timestamp
 * string. The constructor parses the timestamp and reads its fields through a Calendar in the
 * device's default time zone. It then compares that day with today and with DateUtils2.yesterday()
 * to choose the day label. The original JSON is kept as a string, and the avatar, selection,
 * expansion and reply count can change later through setters.
 */
package app.model;

import android.app.Activity;
import android.graphics.Bitmap;

import com.zalbetec.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import app.util.DateUtils2;

public class CommentViewModel {
    private String category, userName, name, sourceName, timeText, dayLabel, timeLabel, fullLabel;
    private String matchId, subtitle, matchTitle, shortDate, json;
    private boolean selected, important, visible, expanded;
    private Bitmap avatar, thumbnail;
    private int position, replyCount;
    private Date parsedDate;

    /**
     * The userPhoto argument ends up in the userName field that getUserName returns, while the
     * userName argument is stored as name. objComment must be non-null, since its toString is
     * taken.
     */
    public CommentViewModel(Activity activity, String userPhoto, String userName, int categoryIdx, String stDate, JSONObject objComment, String subjectName, String spaceName, String matchId, String description, boolean important, boolean visible, boolean selected) {
        // Inicializar datos
        this.name         = userName;
        this.position       = categoryIdx;

        // Obtener fecha
        Calendar currentCalendar = Calendar.getInstance();
        // Both calendars start at the current time. If parsing fails, commentCalendar keeps that
        // time, so the comment counts as today.
        Calendar commentCalendar = Calendar.getInstance();
        String stDay = "";
        String stMonth = "";
        String stYear = "";
        String stTime = "";

        try {
            // The pattern requires milliseconds and a literal Z. A timestamp without them throws
            // ParseException and falls into the catch below.
            DateFormat df       = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsed         = df.parse(stDate);
            // The parsed instant is UTC, but Calendar.getInstance uses the default time zone, so
            // every field read below is local time.
            commentCalendar.setTime(parsed);

            parsedDate          = parsed;

            // Generar mes
            int mnth = commentCalendar.get(Calendar.MONTH) + 1;
            // Calendar months are zero-based, hence the +1 above. Months and days below 10 get a
            // leading zero, so month index 2 becomes "03".
            stMonth = Integer.toString(mnth);
            if (mnth < 10) stMonth = "0" + stMonth;

            // Generar dia
            int day = commentCalendar.get(Calendar.DAY_OF_MONTH);
            stDay = Integer.toString(day);
            if (day < 10) stDay = "0" + stDay;

            // Generar año
            int year = commentCalendar.get(Calendar.YEAR);
            stYear = Integer.toString(year);

            // Generar hora
            int hour = commentCalendar.get(Calendar.HOUR_OF_DAY);
            stTime = Integer.toString(hour);
            if (hour < 10) stTime = "0" + stTime;

            int min = commentCalendar.get(Calendar.MINUTE);
            String stMin = Integer.toString(min);
            if (min < 10) stMin = "0" + stMin;

            stTime = stTime + ":" + stMin;

        } catch (Exception e) {
            stDay = "";
            stMonth = "";
            stYear = "";
            stTime = "";
        }

        this.shortDate = stDay + "/" + stMonth;
        this.timeText  = stTime;

        // Si el comentario fue hoy
        if (commentCalendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR) && commentCalendar.get(Calendar.DAY_OF_YEAR) == currentCalendar.get(Calendar.DAY_OF_YEAR)) {
            // A comment from today shows only its time, with no day label.
            this.dayLabel   = "";
            this.timeLabel  = stTime;
        }
        else {
            // Si fue ayer
            Calendar yesterdayCalendar = DateUtils2.yesterday();

            if (commentCalendar.get(Calendar.YEAR) == yesterdayCalendar.get(Calendar.YEAR) && commentCalendar.get(Calendar.DAY_OF_YEAR) == yesterdayCalendar.get(Calendar.DAY_OF_YEAR)) {
                // Without an activity no string resource can be loaded, so a comment from
                // yesterday falls back to the short date.
                if (activity != null)
                    this.dayLabel   = activity.getString(R.string.yesterday);
                else
                    this.dayLabel   = shortDate;

                this.timeLabel  = stTime;
            }
            else   // Si fue en otro dia
                this.dayLabel = shortDate;
                // This line is outside the unbraced else above, so it runs for both the yesterday
                // and the older cases; both assign the same stTime.
                this.timeLabel = stTime;
        }

        // Built from the padded parts, so it reads year/MM/dd - HH:mm in local time.
        this.fullLabel = stYear + "/" + stMonth + "/" + stDay + " - " + timeText;

        // Guardar el json original
        this.json = objComment.toString();

        this.category = subjectName;
        this.sourceName = spaceName;
        this.subtitle   = "";
        this.thumbnail  = null;
        this.matchId    = matchId;
        this.matchTitle = description;
        this.important = important;
        this.visible    = visible;
        this.userName   = userPhoto;
        this.selected   = selected;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public String getJson() {
        return json;
    }

    public String getUserName() {
        return userName;
    }

    public String getDayLabel() {
        return dayLabel;
    }

    public String getTimeLabel() {
        return timeLabel;
    }

    public String getFullLabel() {
        return fullLabel;
    }

    public String getMatchId() {
        return matchId;
    }

    public String getMatchTitle() {
        return matchTitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getSourceName() {
        return sourceName;
    }

    public int getPosition() {
        return position;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setReplyCount(int count) {
        this.replyCount = count;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public Date getParsedDate() {
        return parsedDate;
    }
}
