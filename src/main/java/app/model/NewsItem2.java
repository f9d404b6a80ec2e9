/*
 * Holds one news entry: its headline, summary, body, link, images and dates, plus read, pinned and
 * priority flags. parseDate turns a UTC timestamp into a Date and a short display text relative to
 * today. compareTo puts important items first, then the newest, then sorts by name ignoring case.
 */
package app.model;

import android.content.res.Resources;
import android.graphics.Bitmap;

import app.util.DateUtils2;

import com.zalbetec.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NewsItem2 implements Comparable {

	private String name;
	private String title;
	private String source;
	private String headline;
	private String summary;
	private String url;
	private Date date;
	private String shortDate;
	private String displayDate;
	private boolean read;
	private int index;
	private int count;
	private boolean important;
	private Bitmap thumbnail;
	private Bitmap image;
	private int priority;
	private boolean pinned;
	private String body;

	/**
	 * Class constructor
	 */
	public NewsItem2(boolean importantVal) {
		// Headline, name, url and body start non-null. Title, source, summary, both images and
		// every date field start null, and read and count start as false and 0.
		this.important = importantVal;
		this.headline = "";
		this.name = "";
		this.url = "";
		this.index = 0;
		this.priority = 0;
		this.pinned = false;
		this.thumbnail = null;
		this.body = "";
	}

	public void setIndex(int indexVal) {
		this.index = indexVal;
	}
	
	public void setPinned(boolean pinnedVal) {
		this.pinned = pinnedVal;
	}
	
	public Bitmap getImage() {
		return image;
	}

	public String getSource() { return this.source; }

	public String getTitle() {
		return title;
	}

	
	/**
	 * Compare method for ArrayList sorting purposes
	 */
	@Override
	public int compareTo(Object object) {
		
		// Only an object of exactly this class is ranked; anything else, including a subclass,
		// returns 0, and a null argument throws at getClass.
		if (object.getClass().equals(NewsItem2.class)) {
			
			if (this.isImportant() == true && ((NewsItem2)object).isImportant() == false)
				return -1;
			else if (this.isImportant() == false && ((NewsItem2)object).isImportant() == true)
				return 1;

			Date date1 = this.getDate();
			Date date2 = ((NewsItem2)object).getDate();

			if (date1 != null && date2 != null) {
				// The arguments are swapped to put the newest item first, so a later date returns
				// a negative value.
				return date2.compareTo(date1);
			} else {
				// A dated item goes ahead of an undated one; when both lack a date, the names
				// decide.
				if (date1 != null)
					return -1;
				else if (date2 != null)
					return 1;
			}
			
			String label1 = this.getName();
			String label2 = ((NewsItem2)object).getName();
			
			// Names compare ignoring case. A null name on either side throws, which can only
			// follow setName(null) because the constructor starts the name non-null.
			return label1.toLowerCase().compareTo(label2.toLowerCase());
			
		}
		else {
			return 0;
		}
	}

	public String getBody() {
		return body;
	}

	/**
	 * Method to return the URL web link
	 * @return the web link URL
	 */
	public String getUrl() {
		return this.url;
	}
	

	public String getHeadline() {
		return this.headline;
	}
	
	
	public Bitmap getThumbnail() {
		return this.thumbnail;
	}
	

	public String getShortDate()	{
		return this.shortDate;
	}
	
	
	public String getDisplayDate() {
		return this.displayDate;
	}
	
	
	public Date getDate() {
        return this.date;
    }
	
	
	public String getSummary() {
		return this.summary;
	}
	

	public String getName() { return this.name; }

	
	public int getIndex() {
		return this.index;
	}
	
	
	public int getCount() {
		return this.count;
	}
	

	public boolean isImportant() {
		return this.important;
	}
	
	
	public void setImage(Bitmap imageVal) {
		this.image = imageVal;
	}
	
	
	public void setSource(String value) {
		this.source = value;
	}
	
	
	public void setBody(String bodyVal) {
		this.body = bodyVal;
	}
	
	
	public void setUrl(String urlVal) {
		this.url = urlVal;
	}


    public void setRead(boolean isRead) {
		this.read = isRead;
	}

    
    public void setHeadline(String headlineVal) {
		this.headline = headlineVal;
	}


	public void setThumbnail(Bitmap thumbnailVal) {
		this.thumbnail = thumbnailVal;
	}

	
	public void setShortDate(String shortDateVal) {
		this.shortDate = shortDateVal;
	}
	
	/**
	 * Parses the UTC date and builds the display text: the time for today,
	 * "yesterday" plus the time for yesterday, otherwise day/month plus the time.
	 */
	public void parseDate(String dateVal, Resources resources) {
		// This local shadows the field and is copied to it only at the end.
		String displayDate = "";
		
		Calendar currentDate = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();

		String sDay = "";
		String sMonth = "";

		try {
    		// Expects a timestamp with milliseconds and a literal Z, read as UTC. If parsing
    		// fails, the exception is swallowed, the date field keeps its previous value and cal
    		// still holds the current time. The today branch is then taken, and the text gets no
    		// day, month or time.
    		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC" )); 
    		this.date = sdf.parse(dateVal);
    		// cal keeps the device's default time zone, so the day and time fields below are
    		// local, not UTC.
    		cal.setTime(this.date);
    
			// Calendar.MONTH counts from 0, hence the +1. Each part is then padded to two digits,
			// so hour 9 and minute 5 give "09:05".
			int iMonth = cal.get(Calendar.MONTH) + 1;
			sMonth = Integer.toString(iMonth);
			
			 if (iMonth < 10)
				sMonth = "0" + sMonth;
			 
			int iDay = cal.get(Calendar.DATE);
		    sDay = Integer.toString(iDay);
		    
		    if (iDay < 10)
		    	sDay = "0" + sDay;
		    
		    String sYear = Integer.toString(cal.get(Calendar.YEAR));
		    
		    int iHour = cal.get(Calendar.HOUR_OF_DAY);
		    String sHour = Integer.toString(iHour);
		    
		    if (iHour < 10)
		    	sHour = "0" + sHour;
		    
		    int iMinute = cal.get(Calendar.MINUTE);
		    String sMinute = Integer.toString(iMinute);
		    
		    if (iMinute < 10)
		    	sMinute = "0" + sMinute;

		    displayDate = sHour + ":" + sMinute;
		}	
		catch (Exception ignored) {

		}
		
		String dayMonth = sDay + "/" + sMonth;

	    	
		// Both the year and the day of year must match for today, so the same day of year in
		// another year falls through. That branch adds a line above the time holding either the
		// localized word for yesterday or the padded day, a slash and the month.
		if (cal.get(Calendar.YEAR) != currentDate.get(Calendar.YEAR) || cal.get(Calendar.DAY_OF_YEAR) != currentDate.get(Calendar.DAY_OF_YEAR)) {
			Calendar yesterday = DateUtils2.yesterday();
			
			if (cal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR))
				displayDate = resources.getString(R.string.yesterday) + "\n" + displayDate;
			else
				displayDate = dayMonth + "\n" + displayDate;
	    }

		this.displayDate = displayDate;
	}

	public void setSummary(String value)	{
		this.summary = value;
	}

	public void setName(String value)	{
		this.name = value;
	}
}
