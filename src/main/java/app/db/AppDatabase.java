/*
 * Stores the app's local state in SQLite: the logged-in user, notification settings, cached server
 * responses and their refresh times, chat messages, read markers, sound and language choices, and
 * several counters. Each method that touches the database locks the shared dbHelper, opens a
 * database handle, and usually creates its table first if it is missing. It then runs one query or
 * write and closes the handle again, so calls never overlap and no handle is kept between calls.
 * Most per-user rows are keyed by the id in the first UserLogin row, so saveUserLogin has to run
 * before those methods return user-specific data. saveCall, saveGlobalPorra and saveUrlDate write
 * on an AsyncTask, so a read made right after them may still see the old value.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.zalbetec.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.TimeZone;

import app.util.AppConstants;
import app.util.CodeLabel;
import app.util.DateUtils2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDatabase {

	/**
	 * Static, so every AppDatabase instance shares one helper. Only the first constructor call
	 * builds it; later instances ignore their own Context. Every database method synchronizes on
	 * this object, which runs calls from all instances and threads one at a time.
	 */
	private static DatabaseHelper dbHelper;
	/**
	 * These suffixes are appended to a comment id to build the comment_id of a "read" marker row
	 * in Comments. For example, id "42" with readPopUpFlag gives "42ReadPopUp". isPopUpRead and
	 * markPopUpRead use readPopUpFlag.
	 */
	private String readAvatarFlag = "ReadAvatar";
	private String readPopUpFlag = "ReadPopUp";
	private String readLikesFlag = "ReadLikes";
	private String readClueFlag = "ReadClue";
	private String readClueEnCursoFlag = "ReadClueEnCurso";
	private String readClueScoreHalfTimeFlag = "ReadClueChangeScoreHalfTime";
	/**
	 * Building the helper here is what lets every later synchronized (dbHelper) block work. Until
	 * one AppDatabase has been constructed, the lock object is null.
	 */
	public AppDatabase(Context ctx) {
		if(dbHelper == null){
			Log.e("DatabaseTest", "Creating dbm");
			dbHelper = new DatabaseHelper(ctx);
		}
	}

	/**
	 * Returns the same empty string that getStoredText, getAvatar, getNick, getLanguage and
	 * getFacebookId return when no row matches.
	 */
	public String getBlankValue()
	{
		return "";
	}

	/**
	 * Returns the id column of the first UserLogin row, or "" when there is none. The caller
	 * passes in its open handle and must close it afterwards, because this helper closes only its
	 * cursor. Every caller already holds the dbHelper lock.
	 */
	private String currentUserId(SQLiteDatabase sqLiteDatabase)
	{
		String ret = "";
		String[] columns = new String[] {"id"};
		Cursor cursor = null;
		try {
			SQLiteDatabase db = sqLiteDatabase;
			if(!db.isOpen())
				db = dbHelper.getWritableDatabase();
			// A query with no selection reads the table in storage order. Only the first row is
			// used, so the id of the current user is whichever login row comes first.
			cursor = db.query(
					"UserLogin",
		    		columns, 
		    		null, 
		    		null, 
		    		null, 
		    		null, 
		    		null
			);
		    if (cursor.moveToFirst()) {
		    	ret = cursor.getString(0);
		    } else {
		    	ret = "";
		    }
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}

	/**
	 * Builds a map from the five Notifications column names to integer values for the current
	 * user's row. When that user has no row, the map is empty rather than filled with zeros, so
	 * callers must handle missing keys.
	 */
	public HashMap<String,Integer> getNotificationCounts() {
	    synchronized (dbHelper) {
	    HashMap<String, Integer> ret = new HashMap<>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The user id is read before the query because the Notifications row is keyed by it. When
		// nobody is logged in the id is "", and that normally matches no row.
		String mine = currentUserId(db);
		String select = "id = ?";
		String[] selectionArgs = {
				mine
        };
		String[] columns = new String[]{
				AppConstants.sourceOthers,
				"fromPartidos",
				"fromPorras",
				AppConstants.sourceChats,
				AppConstants.sourceLineups};
		Cursor cursor = null;
		try {
			if(!db.isOpen())
				db = dbHelper.getWritableDatabase();

			cursor = db.query(
					"Notifications",
					columns,
					select,
					selectionArgs,
					null,
					null,
					null
			);

			// Each column is read as text. A NULL becomes 0 and any other value goes through
			// Integer.parseInt. A non-numeric value throws NumberFormatException out of the
			// method, after the finally block has closed the cursor and the database.
			if (cursor.moveToFirst()) {
				String v1 = cursor.getString(0);
				String v2 = cursor.getString(1);
				String v3 = cursor.getString(2);
				String v4 = cursor.getString(3);
				String v5 = cursor.getString(4);
				if(v1 == null)
					ret.put(AppConstants.sourceOthers, 0);
				else
					ret.put(AppConstants.sourceOthers, Integer.parseInt(v1));

				if(v2 == null)
					ret.put("fromPartidos", 0);
				else
					ret.put("fromPartidos", Integer.parseInt(v2));

				if(v3 == null)
					ret.put("fromPorras", 0);
				else
					ret.put("fromPorras", Integer.parseInt(v3));

				if(v4 == null)
					ret.put(AppConstants.sourceChats, 0);
				else
					ret.put(AppConstants.sourceChats, Integer.parseInt(v4));

				if(v5 == null)
					ret.put(AppConstants.sourceLineups, 0);
				else
					ret.put(AppConstants.sourceLineups, Integer.parseInt(v5));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// Closing here is the pattern used throughout: the handle is released after every
			// call, and the next method gets a fresh one from dbHelper.getWritableDatabase().
			db.close();
		}
		return ret;
	    }
	}

    /**
     * Tells whether markMatchReminded has stored a row for this match id.
     */
    public boolean isMatchReminded(String id) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                if(!db.isOpen())
                    db = dbHelper.getWritableDatabase();
                // The table is created on demand so the query below also works on a fresh
                // database. Any failure here is swallowed and the query runs anyway.
                db.execSQL("CREATE TABLE IF NOT EXISTS Matches (id TEXT PRIMARY KEY, reminded TEXT)");
            } catch (Exception ex) {
            }
            boolean ret = false;
            String[] columns = new String[]{"reminded"};
            String select = "id = ?";
            String[] selectionArgs = {id};
            Cursor cursor = null;
            try {
                if(!db.isOpen())
                    db = dbHelper.getWritableDatabase();
                cursor = db.query(
                        "Matches",
                        columns,
                        select,
                        selectionArgs,
                        null,
                        null,
                        null
                );

                // Any row counts as reminded, whatever the reminded column holds.
                // markMatchReminded always writes "true" there anyway.
                if (cursor.moveToFirst()) {
                    ret = true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
            return ret;
        }
    }

	/**
	 * Counts the stored chat messages between the current user (Chats.id) and the given
	 * participant. The result is 0 when none are stored.
	 */
	public Integer countChatMessages(String id) {
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    int count = 0;
	    String mine = currentUserId(db);
        try {
            if(!db.isOpen())
                db = dbHelper.getWritableDatabase();
            db.execSQL("CREATE TABLE IF NOT EXISTS Chats (id TEXT, message_id TEXT PRIMARY KEY, participant_id TEXT, propio TEXT, read TEXT NOT NULL, comment_text TEXT, date_time TEXT, active_matches TEXT)");
        } catch (Exception ex) {
        }
	    String[] columns = new String[]{"message_id"};
		String select = "id = ? and participant_id = ?";
		String[] selectionArgs = { mine, id };
		Cursor cursor = null;
		try {
			try {
				if (!db.isOpen())
					db = dbHelper.getWritableDatabase();
				cursor = db.query(
						"Chats",
						columns,
						select,
						selectionArgs,
						null,
						null,
						null
				);
			} catch (Exception ex) {
				// If the query fails, for example because an older Chats table lacks a column, the
				// table is dropped and rebuilt with the current schema. Every stored chat row of
				// every user is discarded, so the repeated query returns 0.
				if (!db.isOpen())
					db = dbHelper.getWritableDatabase();
				db.execSQL("DROP TABLE IF EXISTS Chats");
				db.execSQL("CREATE TABLE Chats (id TEXT, message_id TEXT PRIMARY KEY, participant_id TEXT, propio TEXT, read TEXT NOT NULL, comment_text TEXT, date_time TEXT, active_matches TEXT)");
				if (!db.isOpen())
					db = dbHelper.getWritableDatabase();
				cursor = db.query(
						"Chats",
						columns,
						select,
						selectionArgs,
						null,
						null,
						null
				);
			}

			// Counts by stepping through every row. The total equals the number of matching
			// messages.
			if (cursor.moveToFirst()) {
				do {
					count++;
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		return count;
	    }
	}

    /**
     * Finds the refresh delay for a cached call name and converts it from minutes to seconds. The
     * name is looked up without a user prefix, which matches how saveCallTimes stores these
     * entries.
     */
    public int getCallDelayMinutes(String url) {
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS Calls (id TEXT PRIMARY KEY, hashCode INT, json TEXT)");
        } catch (Exception ex) {
        }
        float ret = -1;
        // One string that names two columns. It is pasted into the SELECT list, so the cursor
        // still has two columns and index 1 is json.
        String[] columns = new String[] {"hashCode, json"};
        String select = "id = ?";
		String[] selectionArgs = {
			url
		};
        Cursor cursor = null;
        try {
            if(!db.isOpen())
                db = dbHelper.getWritableDatabase();
            cursor = db.query(
                "Calls",
                columns,
                select,
                selectionArgs,
                null,
                null,
                null
            );

            if (cursor.moveToFirst()) {
                // The delay is read from the json column, where saveCallTimes stores the minute
                // value as text such as "0.5". getFloat converts that text to a number.
                ret = cursor.getFloat(1);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        // Built-in minute values are used when no row was found, or when the stored value is
        // negative. For example, "repCallRanking" with no stored row gives 200, and a name not
        // listed here gives 1.
        if(ret < 0) {
        	switch (url){
				// Time --> Minutes de delay
				case "repCallMainMenuEnCurso":
				case "repCallPorraEnCurso":
					ret = 0.5f;
					break;
				case "repCallRanking":
					ret = 200;
					break;
				case "repCallMatchList":
					ret = 1;
					break;
				case "repCallTipsterStarted":
				case "repCallPorraLast":
				case "repCallMatchInfoEnded":
					ret = 10000;
					break;
				case "repCallPorraFast":
					ret = 1;
					break;
				case "repCallMainMenu":
				case "repCallPorraSlow":
				case "repCallPorraComments":
					ret = 4;
					break;
				case "repCallPorraSuperSlow":
					ret = 12;
					break;
				case "repCallPorraCompiled":
					ret = 240;
					break;
				case "repCallUserInfo":
				case "repCallFriends":
				case "repCallFollowedUsers":
				case "repCallMatchesResultsUser":
				case "repCallMatchesResults":
				case "repCallLeagueStandings":
					ret = 15;
					break;
				case "repCallTipster":
				case "repCallClickTutorial":
					ret = 5;
					break;
				case "repCallMatchesTeam":
					ret = 300;
					break;
				case "repCallRetrieveTutorial":
					ret = 10;
					break;
				default:
					ret = 1;
					break;
			}
		}
        // Minutes times 60, truncated to int. The result is 30 for 0.5 minutes, 12000 for 200
        // minutes and 60 for the default of 1.
        return (int) (ret*60);
	    }
	}

	/**
	 * Returns the text stored under this key by saveText, or "" when there is no row. getAboutMe
	 * uses it with a per-user key.
	 */
	public String getStoredText(String url) {
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if(!db.isOpen())
                db = dbHelper.getWritableDatabase();
        		db.execSQL("CREATE TABLE IF NOT EXISTS Texts (id TEXT PRIMARY KEY, text TEXT)");
        } catch (Exception ex) {
        }

        String ret = "";  
        String[] columns = new String[] {"text"};
        String select = "id = ?";
		String[] selectionArgs = {
			url
		};
        Cursor cursor = null;
        try {
            if(!db.isOpen())
                db = dbHelper.getWritableDatabase();
            cursor = db.query(
                "Texts",
                columns,
                select,
                selectionArgs,
                null,
                null,
                null
            );

            if (cursor.moveToFirst()) {
                ret = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return ret;
	    }
	}

	/**
	 * Returns the stored counter for this id, or 0 when no row exists. An absent id and a stored 0
	 * therefore look the same here.
	 */
	public int getTrick(String id) {
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if(!db.isOpen())
                db = dbHelper.getWritableDatabase();
        		db.execSQL("CREATE TABLE IF NOT EXISTS Tricks (id TEXT PRIMARY KEY, trick INT)");
        } catch (Exception ex) {
        }

        int ret = 0;
        String[] columns = new String[] {"trick"};
        String select = "id = ?";
		String[] selectionArgs = {
			id
		};
        Cursor cursor = null;
        try {
            if(!db.isOpen())
                db = dbHelper.getWritableDatabase();
            cursor = db.query(
                "Tricks",
                columns,
                select,
                selectionArgs,
                null,
                null,
                null
            );

            if (cursor.moveToFirst()) {
                ret = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return ret;
	    }
	}

	/**
	 * Same lookup as getTrick, but the result is -1 when no row exists. That lets callers tell a
	 * missing entry from a stored 0.
	 */
	public int getStoredTrick(String id) {
	    synchronized (dbHelper) {
		    SQLiteDatabase db = dbHelper.getWritableDatabase();
		    try {
			    if (!db.isOpen())
				    db = dbHelper.getWritableDatabase();
			    db.execSQL("CREATE TABLE IF NOT EXISTS Tricks (id TEXT PRIMARY KEY, trick INT)");
		    } catch (Exception ex) {
		    }

		    int ret = -1;
		    String[] columns = new String[]{"trick"};
		    String select = "id = ?";
		    String[] selectionArgs = {
				    id
		    };
		    Cursor cursor = null;
		    try {
			    if (!db.isOpen())
				    db = dbHelper.getWritableDatabase();
			    cursor = db.query(
					    "Tricks",
					    columns,
					    select,
					    selectionArgs,
					    null,
					    null,
					    null
			    );

			    if (cursor.moveToFirst()) {
				    ret = cursor.getInt(0);
			    }
		    } finally {
			    if (cursor != null) {
				    cursor.close();
			    }
			    db.close();
		    }
		    return ret;
	    }
	}

	/**
	 * Returns the date stored for this key by saveUrlDate. The result is null when there is no
	 * row, when the column is NULL, or when the text doesn't parse.
	 */
	public Date getUrlDate(String url) {
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    try {
	        if(!db.isOpen())
	            db = dbHelper.getWritableDatabase();
	    		db.execSQL("CREATE TABLE IF NOT EXISTS UrlDates (id TEXT PRIMARY KEY, date TEXT)");
	    } catch (Exception ex) {
	    }

	    Date ret = null;  
	    String sDate = ""; 
	    String[] columns = new String[] {"date"};
	    String select = "id = ?";
		String[] selectionArgs = {
			url
		};
	    Cursor cursor = null;
	    try {
	        if(!db.isOpen())
	            db = dbHelper.getWritableDatabase();
	        cursor = db.query(
	            "UrlDates",
	            columns,
	            select,
	            selectionArgs,
	            null,
	            null,
	            null
	        );

	        // Besides the first-row check, this guards against a NULL column, so sDate stays ""
	        // and parsing is skipped.
	        if (cursor.moveToFirst() && cursor.getColumnCount() > 0 && !cursor.isNull(0)) {
	        	sDate = cursor.getString(0);
	        }
	    } finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	        db.close();
	    }
	    if(!sDate.equals("")){
	    	try {
                // 'Z' is a quoted literal here, not a zone pattern. The text is therefore read as
                // wall-clock time in the device's default zone, not as UTC. Any parse error is
                // swallowed and null is returned.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                sdf.setTimeZone(TimeZone.getDefault());
                ret = sdf.parse(sDate);
			} catch (Exception ex) {
			}
	    }
	    return ret;
	    }
	}
 
	/**
	 * Reads the Tricks counter stored under the current user id plus "_NEW_USER". The result is
	 * true only when that counter is above zero.
	 */
	public boolean isNewUserCallPending() {
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    String mine = currentUserId(db);
	    // For user id "7" the key is "7_NEW_USER". With nobody logged in it is just "_NEW_USER".
	    String idCall = mine + "_NEW_USER";
	    Log.e("ID","HasToCheckCall ID = " + idCall);
        try {
            if(!db.isOpen())
                db = dbHelper.getWritableDatabase();
        		db.execSQL("CREATE TABLE IF NOT EXISTS Tricks (id TEXT PRIMARY KEY, trick INT)");
        } catch (Exception ex) {
        }
        
        int trickCount = 0;
        String[] columns = new String[] {"trick"};
        String select = "id = ?";
		String[] selectionArgs = {
			idCall
		};
		Cursor cursor = null;
        try {
            if(!db.isOpen())
                db = dbHelper.getWritableDatabase();
            cursor = db.query(
    			"Tricks",
    			columns,
    			select,
    			selectionArgs,
    			null,
    			null,
    			null
            );
            
            if (cursor.moveToFirst()) {
	    		trickCount = cursor.getInt(0);
	    	}
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
            db.close();
        }
        return trickCount > 0;
	    }
	}

    /**
     * Tells whether any Tricks row exists for this id. The stored value matters only when it
     * equals the sentinel.
     */
    public boolean hasTrickFlag(String idTrick) {
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if(!db.isOpen())
                db = dbHelper.getWritableDatabase();
        		db.execSQL("CREATE TABLE IF NOT EXISTS Tricks (id TEXT PRIMARY KEY, trick INT)");
        } catch (Exception ex) {
        }
        
        // -2 stands for "no row found". The answer is true whenever a row was read, unless that
        // row itself holds -2.
        int trickCount = -2;  
        String[] columns = new String[] {"trick"};
        String select = "id = ?";
		String[] selectionArgs = {
			idTrick
		};
		Cursor cursor = null; 
        try {
            if(!db.isOpen())
                db = dbHelper.getWritableDatabase();
            cursor = db.query(
    			"Tricks",
    			columns,
    			select,
    			selectionArgs,
    			null,
    			null,
    			null
            );
            
            if (cursor.moveToFirst()) {
	    		trickCount = cursor.getInt(0);
	    	} 
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
            db.close();
        }
        // For example, a stored 0 or 5 gives true, while a missing row or a stored -2 gives false.
        return trickCount != -2;
	    }
	}

	/**
	 * Checks for the pop-up read marker that markPopUpRead writes for this id.
	 */
	public boolean isPopUpRead(String idComment) {
		return hasReadComment(idComment,readPopUpFlag);
	}
	 
	/**
	 * Looks for the marker row that saveCommentRead wrote for this id and flag. That row sits in
	 * Comments under the quoted id as porra_id and id+flag as comment_id.
	 */
	public boolean hasReadComment(String idComment, String readFlag) { 
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if(!db.isOpen())
                db = dbHelper.getWritableDatabase();
        		// Porras is created before Comments because the Comments schema references
        		// Porras(porra_id).
        		db.execSQL("CREATE TABLE IF NOT EXISTS Porras (porra_id TEXT PRIMARY KEY)");
        } catch (Exception ex) {
        }
        
        try {
        	if(!db.isOpen())
        		db = dbHelper.getWritableDatabase();
        	db.execSQL("CREATE TABLE IF NOT EXISTS Comments (comment_id TEXT PRIMARY KEY, porra_id TEXT REFERENCES Porras (porra_id), read TEXT NOT NULL, participant_id TEXT, comment_text TEXT, match_time TEXT, date_time TEXT, period INT)");
        } catch (Exception ex) {
        }
          
        boolean ret = false; 
		String[] columns = new String[] { "participant_id" };
		String select = "porra_id = ? and comment_id = ?";
		// The keys must be built exactly as saveCommentRead builds them. For idComment "42" and
		// readPopUpFlag, porra_id is "'42'", quotes included, and comment_id is "42ReadPopUp".
		String[] selectionArgs = { 
			"'" + idComment + "'",
			idComment + readFlag
		};
		Cursor cursor = null;
        try {        
        	if(!db.isOpen())
        		db = dbHelper.getWritableDatabase();
        	cursor = db.query(
					"Comments",
					columns,
					select,
					selectionArgs,
					null,
					null,
					null  
        	);
        
        	// The inner loop only moves the cursor to the end. The result is true as soon as at
        	// least one matching row exists.
        	if (cursor.moveToFirst()) { 
	    		while (cursor.moveToNext()) {
	    		}
	    		ret=true;
	    	} 
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
            db.close();
        }
        return ret;
	    }
	} 
	
	/**
	 * Returns the stored sound preference, which is true unless explicitly turned off.
	 */
	public boolean isSoundEnabled() {
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
		    try {
			    if (!db.isOpen())
				    db = dbHelper.getWritableDatabase();
			    db.execSQL("CREATE TABLE IF NOT EXISTS Sound (id TEXT PRIMARY KEY, soundEnabled TEXT)");
		    } catch (Exception ex) {
		    }

		    boolean ret = true;
		    String defaultValue = "TRUE";
		    String[] columns = new String[]{"soundEnabled"};

		    Cursor cursor = null;
		    try {
			    if (!db.isOpen())
				    db = dbHelper.getWritableDatabase();
			    // No selection is used, so the first row of Sound is read. setSoundEnabled always
			    // writes under id "0", so that row holds the setting.
			    cursor = db.query(
					    "Sound",
					    columns,
					    null,
					    null,
					    null,
					    null,
					    null
			    );

			    if (cursor.moveToFirst()) {
				    defaultValue = cursor.getString(0);
			    }
		    } finally {
			    if (cursor != null) {
				    cursor.close();
			    }
			    db.close();
		    }
		    // Only the exact text "FALSE" disables sound. A missing row, "TRUE" or any other value
		    // leaves it enabled.
		    if (defaultValue.equals("FALSE"))
			    ret = false;
		    return ret;
	    }
	}

	/**
	 * Tells whether a sound preference has ever been saved, meaning Sound has a row with a
	 * non-empty value. This separates "never chosen" from the default true of isSoundEnabled.
	 */
	public boolean hasSoundSetting() {
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if(!db.isOpen())
                db = dbHelper.getWritableDatabase();
        		db.execSQL("CREATE TABLE IF NOT EXISTS Sound (id TEXT PRIMARY KEY, soundEnabled TEXT)");
        } catch (Exception ex) {
        }
		    
        boolean ret = false;
        String defaultValue = "";
        String[] columns = new String[] {"soundEnabled"};
         
        Cursor cursor = null;
        try {
            if(!db.isOpen())
                db = dbHelper.getWritableDatabase();
            cursor = db.query(
                "Sound",
                columns,
                null,
                null,
                null,
                null,
                null
            );

            if (cursor.moveToFirst()) {
	    		defaultValue = cursor.getString(0);
	    	} 
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
            db.close();
        }
        if(!defaultValue.equals(""))
		    ret = true;
        return ret;
	    }
	}

	/**
	 * Writes the login, privacy and notification rows for a new session, all keyed by userId.
	 * Later methods find the current user through the UserLogin row written here.
	 */
	public void saveUserLogin(String userId, String fbId, String token,
			String nick, String points, String coins, String allowFacebookProfile, String allowMessages, String allowWinks,
			String notifOthers, String notifPartidos, String notifPorras, String notifChats, String notifLineups){
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    try {
              if(!db.isOpen()) 
            db = dbHelper.getWritableDatabase();
           // These are plain INSERTs inside a single try. If one throws, the inserts after it are
           // skipped, and the error is swallowed without any sign to the caller.
           db.execSQL("INSERT INTO UserLogin (id,facebookID,token,nick,points,coins) VALUES (?,?,?,?,?,?)",
                   new Object[]{userId, fbId, token, nick, points, coins});
               db.execSQL("INSERT INTO Privacy (id,allowMessages,allowWinks,allowFacebookProfile) VALUES (?,?,?,?)",
                           new Object[]{userId, allowMessages, allowWinks, allowFacebookProfile});
               db.execSQL("INSERT INTO Notifications (id,fromOthers,fromPartidos,fromPorras,fromChats,fromLineups) VALUES (?,?,?,?,?,?)",
                       new Object[]{userId, notifOthers, notifPartidos, notifPorras, notifChats, notifLineups});
           } catch (Exception ex) {
           }
	    db.close();
	    }
	}

	/**
	 * Signs the user out locally by deleting every UserLogin and Privacy row. Notifications and
	 * the other tables keep their rows, still keyed by the old user id.
	 */
	public void clearUserLogin(){
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("UserLogin", null, null); //remove all logins from the DB
        db.delete("Privacy", null, null);
        db.close(); 
	    }
	}

	/**
	 * The key is "aboutMe" followed by the current user id. With no login row, Java concatenation
	 * makes that part the text "null".
	 */
	public void setAboutMe(String text){
		saveText("aboutMe"+getUserIdAndToken()[0],text);
	}

	public String getAboutMe(){
		return getStoredText("aboutMe"+getUserIdAndToken()[0]);
	}
	
	/**
	 * Stores the avatar text under the current user id, replacing any earlier value for that user.
	 * getAvatar reads it back with the same key.
	 */
	public void saveAvatar(String avatar) {
		    synchronized (dbHelper) {
		    SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if(!db.isOpen())
                db = dbHelper.getWritableDatabase();
        		db.execSQL("CREATE TABLE IF NOT EXISTS Avatar (id TEXT PRIMARY KEY, avatar TEXT)");
        } catch (Exception ex) {
        }
        
        try {
            ContentValues newValues = new ContentValues();
            
            newValues.put("id",currentUserId(db));
            newValues.put("avatar",avatar);
            
            if(!db.isOpen()) 
            	db = dbHelper.getWritableDatabase(); 
            // CONFLICT_REPLACE overwrites the row that has the same id instead of failing on the
            // primary key. This gives one avatar per user.
            db.insertWithOnConflict("Avatar", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception ex) {  
            db.close(); 
        }
	    }
	}

	/**
	 * Caches a server response and its hash in Calls on a background thread and returns at once.
	 * The write happens later, so a getCall made straight after this may not see it.
	 */
	public void saveCall(final String url, final int hashCode, final String json) {
		Log.e("CallDB","Set call "+"->");
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (dbHelper) {
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					try {
						if (!db.isOpen())
							db = dbHelper.getWritableDatabase();
						db.execSQL("CREATE TABLE IF NOT EXISTS Calls (id TEXT PRIMARY KEY, hashCode INT, json TEXT)");
					} catch (Exception ex) {
					}

					ContentValues newValues = new ContentValues();
					// These three names are stored globally. Every other name is prefixed with the
					// current user id and "_", for example "7_repCallRanking". getCall builds its
					// key the same way, and both lists have to stay identical.
					if(url.equals("emailLogin") || url.equals("LAST_LOGIN_PERMANENT")
							|| url.equals("PRIVACY_ACCEPTED"))
						newValues.put("id", url);
					else
						newValues.put("id", currentUserId(db) + "_" + url);
					newValues.put("hashCode", hashCode);
					// A null response is stored as the text "null". getCall treats that text as
					// "no cached response" and returns null.
					if(json == null){
						newValues.put("json", "null");
					}else{
						newValues.put("json", json);
					}

					if (!db.isOpen())
						db = dbHelper.getWritableDatabase();
					db.insertWithOnConflict("Calls", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);
					db.close();

					Log.e("CallDB", "-> DB closed");
				}
			}
		});
	}

	/**
	 * Stores the given messages as the conversation between the current user and participant id.
	 * Each inner list holds [message_id, propio, match id, text, datetime, active matches], and
	 * the match id is not stored.
	 */
	public void saveChats(String id, ArrayList<ArrayList<String>> chats){
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
           String mine = currentUserId(db);
           try {
               if(!db.isOpen()) 
            	   db = dbHelper.getWritableDatabase();
               db.execSQL("CREATE TABLE IF NOT EXISTS Chats (id TEXT, message_id TEXT PRIMARY KEY, participant_id TEXT, propio TEXT, read TEXT NOT NULL, comment_text TEXT, date_time TEXT, active_matches TEXT)");
           } catch (Exception ex) {
           }
            
            int len = 0;
            len = chats.size();
            //[chat_id,propio,id_match,text,datetime,activeMatchesString]
            String usuarioID = "'" + id + "'";
            // Each message is upserted on its message_id. A failure on one message is swallowed
            // and the loop goes on to the next.
            for (int i = 0; i < len; i++) {
            	ArrayList<String> chat = chats.get(i); 
            	String mId=chat.get(0);
            	String prop=chat.get(1);
            	String idMatch=chat.get(2);
            	String text=chat.get(3);
            	String datetime=chat.get(4);
				String activeMatchesString=chat.get(5);
               try { 
                   ContentValues newValues = new ContentValues();
                   newValues.put("id",mine);  
                   newValues.put("message_id",mId); 
                   newValues.put("participant_id",id); 
                   newValues.put("propio",prop);
                   // Every message saved here is marked as read.
                   newValues.put("read","TRUE");
                   newValues.put("comment_text",text);
                   newValues.put("date_time",datetime);
					newValues.put("active_matches",activeMatchesString);
                   if(!db.isOpen()) 
                	   db = dbHelper.getWritableDatabase();
                   db.insertWithOnConflict("Chats", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);
               } catch (Exception ex) {
               }
			}  
            db.close();
	    }
	}

	/**
	 * Upserts the elo for a rival. CONFLICT_REPLACE replaces the whole row, so an existing json
	 * value for that rival becomes NULL because it is not part of newValues.
	 */
	public void saveDuelElo(String rival, int elo){
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
           try {
               if(!db.isOpen()) 
            	   db = dbHelper.getWritableDatabase();
               db.execSQL("CREATE TABLE IF NOT EXISTS Duels (id TEXT PRIMARY KEY, json TEXT, elo INT)");
           } catch (Exception ex) {
           }
           ContentValues newValues = new ContentValues();
           newValues.put("id",rival); 
           newValues.put("elo",elo);
           if(!db.isOpen()) 
        	   db = dbHelper.getWritableDatabase();
           db.insertWithOnConflict("Duels", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);
           db.close();
	    }
	}

	/**
	 * Stores a date, a counter and a JSON array under one key. A null array is saved as "[]".
	 * showNoResponseError uses this to store its next allowed time.
	 */
	public void saveFamousAvatar(String call,Date date,int times,JSONArray jArray) {
	    synchronized (dbHelper) {
		    if (jArray == null) {
			    jArray = new JSONArray();
		    }
		    // The date is stored as the string DateUtils2.truncateMillis returns.
		    // getFamousAvatarDate parses it back with the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z',
		    // and text it cannot parse gives null there.
		    String sDate = DateUtils2.truncateMillis(date);

		    SQLiteDatabase db = dbHelper.getWritableDatabase();
		    try {
			    if (!db.isOpen())
				    db = dbHelper.getWritableDatabase();
			    db.execSQL("CREATE TABLE IF NOT EXISTS FamousAvatar (id TEXT PRIMARY KEY, date TEXT, times INT, json_array TEXT)");
		    } catch (Exception ex) {
		    }

		    try {
			    ContentValues newValues = new ContentValues();
			    newValues.put("id", call);
			    newValues.put("date", sDate);
			    newValues.put("times", times);
			    newValues.put("json_array", jArray.toString());

			    if (!db.isOpen())
				    db = dbHelper.getWritableDatabase();
			    db.insertWithOnConflict("FamousAvatar", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);
		    } finally {
			    db.close();
		    }
	    }
	}

	/**
	 * Caches the participants, news and comments arrays, with their data indexes, for one porra id
	 * on a background thread. participants and comments must not be null, because toString() is
	 * called on them inside the task.
	 */
	public void saveGlobalPorra(final String porraID,
	                            final int dataIndexUsers, final JSONArray participants,
	                            final int dataIndexNews, final JSONArray news,
	                            final int dataIndexComments, final JSONArray comments){
		Log.e("CallDB","Set call "+"->");
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (dbHelper) {
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					try {
						if (!db.isOpen())
							db = dbHelper.getWritableDatabase();
						db.execSQL("CREATE TABLE IF NOT EXISTS GlobalPorra (porraID TEXT PRIMARY KEY, dataIndexUsers INT, participants TEXT, dataIndexNews INT, news TEXT, dataIndexComments INT, comments TEXT)");
					} catch (Exception ex) {
					}

					try {
						ContentValues newValues = new ContentValues();
						newValues.put("porraID", porraID);
						newValues.put("dataIndexUsers", dataIndexUsers);
						newValues.put("participants", participants.toString());
						// news is optional. When it is null, dataIndexNews and news are left out,
						// and because CONFLICT_REPLACE replaces the whole row, both end up NULL
						// even if an earlier save had filled them. getGlobalPorraArray then
						// returns an empty array for "news".
						if (news != null) {
							newValues.put("dataIndexNews", dataIndexNews);
							newValues.put("news", news.toString());
						}
						newValues.put("dataIndexComments", dataIndexComments);
						newValues.put("comments", comments.toString());

						if (!db.isOpen())
							db = dbHelper.getWritableDatabase();
						db.insertWithOnConflict("GlobalPorra", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);
					} finally {
						db.close();
					}
				}
			}
		});
	}

	/**
	 * Stores the language under the current user id, replacing that user's earlier choice.
	 * getLanguage reads it back with the same key.
	 */
	public void saveLanguage(String lang) {
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if(!db.isOpen()) 
            	db = dbHelper.getWritableDatabase();
            db.execSQL("CREATE TABLE IF NOT EXISTS Language (id TEXT PRIMARY KEY, language TEXT)");
        } catch (Exception ex) {
        }
            
        try {
            ContentValues newValues = new ContentValues();
            
            newValues.put("id",currentUserId(db));
            newValues.put("language",lang);
            if(!db.isOpen()) 
            	db = dbHelper.getWritableDatabase();
            db.insertWithOnConflict("Language", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ex) {
        }

        db.close();
	    }
	}

    /**
     * Null or empty nicks are ignored before any lock is taken. Otherwise the nick is set on the
     * UserLogin row whose id equals the facebookID argument, and nothing changes if no row has
     * that id.
     */
    public void updateNick(String facebookID,String nick) {
        if(nick==null||nick.equals("")) return;
        synchronized (dbHelper) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
           try {  
               if(!db.isOpen()) 
            	   db = dbHelper.getWritableDatabase();
                     db.execSQL("UPDATE UserLogin SET  nick = ? WHERE id = ?", new Object[]{nick, facebookID});
           } catch (Exception ex) {
           }  
           db.close();
        }
    }

	// userId is not used; the row is keyed by the logged-in user's id
	public void saveNotifications(String userId, String notifOthers, String notifPartidos,
			String notifPorras, String notifChats, String notifLineups){
	    // Upserts the five notification settings for the current user's row. The columns are named
	    // by the AppConstants source names plus "fromPartidos" and "fromPorras", the same keys
	    // getNotificationCounts reads.
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
           try {
               if(!db.isOpen()) 
            	   db = dbHelper.getWritableDatabase();
               db.execSQL("CREATE TABLE IF NOT EXISTS Notifications (id TEXT PRIMARY KEY, fromOthers INT, fromPartidos INT, fromPorras INT, fromChats INT, fromLineups INTsqlTableNotifications)");
           } catch (Exception ex) {
           }

           ContentValues newValues = new ContentValues();
           
           newValues.put("id",currentUserId(db));
           newValues.put(AppConstants.sourceOthers,notifOthers);
           newValues.put("fromPartidos",notifPartidos);
           newValues.put("fromPorras",notifPorras);
		   // Empty or null values get defaults: chats become "0" and lineups become "1". The other
		   // three values are stored as given.
		   if(notifChats==null||notifChats.equals(""))
		   		newValues.put(AppConstants.sourceChats,"0");
			else
				newValues.put(AppConstants.sourceChats,notifChats);
			if(notifLineups==null||notifLineups.equals(""))
				newValues.put(AppConstants.sourceLineups,"1");
			else
				newValues.put(AppConstants.sourceLineups,notifLineups);
		   if(!db.isOpen())
			   db = dbHelper.getWritableDatabase();
		   db.insertWithOnConflict("Notifications", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);
           db.close();
	    }
	}

	/**
	 * Marks the match id as reminded, which makes isMatchReminded return true for it. Writing
	 * twice just replaces the row.
	 */
	public void markMatchReminded(String id) {
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				if (!db.isOpen())
					db = dbHelper.getWritableDatabase();
				db.execSQL("CREATE TABLE IF NOT EXISTS Matches (id TEXT PRIMARY KEY, reminded TEXT)");
			} catch (Exception ex) {
			}

			ContentValues newValues = new ContentValues();

			newValues.put("id", id);
			newValues.put("reminded", "true");
			if (!db.isOpen())
				db = dbHelper.getWritableDatabase();
			db.insertWithOnConflict("Matches", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);
			db.close();
		}
	}

	/**
	 * Writes the pop-up read marker that isPopUpRead checks, with "Popup leido" as the marker's
	 * comment text.
	 */
	public void markPopUpRead(String idComment) {
		saveCommentRead(idComment,readPopUpFlag,"Popup leido");
	}

	/**
	 * Queues one chat notification for the current user, keyed by message id. Saving the same
	 * message id again replaces the entry. getPendingChatNotifications lists these entries, and
	 * deletePendingChatNotification removes them per participant.
	 */
	public void savePendingChatNotification(String messageId, String id_participant, String participant_nick, String text_notification){
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				if (!db.isOpen())
					db = dbHelper.getWritableDatabase();
				db.execSQL("CREATE TABLE IF NOT EXISTS PendingChatNotifications ( message_id TEXT PRIMARY KEY, id TEXT, participant_id TEXT, participant_nick TEXT, text TEXT)");
			} catch (Exception ex) {
			}
			String mine = currentUserId(db);
			try {
				ContentValues newValues = new ContentValues();

				newValues.put("id", mine);
				newValues.put("message_id", messageId);
				newValues.put("participant_id", id_participant);
				newValues.put("participant_nick", participant_nick);
				newValues.put("text", text_notification);
				if (!db.isOpen())
					db = dbHelper.getWritableDatabase();
				db.insertWithOnConflict("PendingChatNotifications", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);
			} catch (Exception ex) {
			}
			db.close();
		}
	}
	
	/**
	 * Writes a read-marker row into Comments for this id and flag. hasReadComment later finds it
	 * by the same two keys.
	 */
	public void saveCommentRead(String idComment, String readFlag, String text) {
	    synchronized (dbHelper) {
	    String readCommentId = idComment + readFlag;
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
           try {
               if(!db.isOpen()) 
            	   db = dbHelper.getWritableDatabase();
               db.execSQL("CREATE TABLE IF NOT EXISTS Porras (porra_id TEXT PRIMARY KEY)");
           } catch (Exception ex) {
           }
           
           try {
           	if(!db.isOpen())
           		db = dbHelper.getWritableDatabase();
           	db.execSQL("CREATE TABLE IF NOT EXISTS Comments (comment_id TEXT PRIMARY KEY, porra_id TEXT REFERENCES Porras (porra_id), read TEXT NOT NULL, participant_id TEXT, comment_text TEXT, match_time TEXT, date_time TEXT, period INT)");
		    } catch (Exception ex) {
		    }

		    String[] columns = new String[]{"porra_id"};

		    // Leer porras, si la porra no existe la generamos arriba
		    String select = "porra_id = ?";
		    String[] selectionArgs = {
				    "'" + idComment + "'"
		    };
		    // The parent Porras row is created under the quoted id, for example "'42'".
		    // CONFLICT_IGNORE leaves an existing row untouched instead of failing on the duplicate
		    // key.
		    ContentValues newValuesPorra = new ContentValues();
		    newValuesPorra.put("porra_id", selectionArgs[0]);

		    if (!db.isOpen())
			    db = dbHelper.getWritableDatabase();
		    db.insertWithOnConflict("Porras", null, newValuesPorra, SQLiteDatabase.CONFLICT_IGNORE);

           Cursor cursor = null;
           try {
			   if (!db.isOpen())
				   db = dbHelper.getWritableDatabase();
			   cursor = db.query(
					   "Porras",
					   columns,
					   select,
					   selectionArgs,
					   null,
					   null,
					   null
			   );
               
               // The marker is written only when the porra row is found. It was inserted just
               // above, so the query normally finds it.
               if (cursor.moveToFirst()) {
               	try {
               		ContentValues newValues = new ContentValues();
               		// For idComment "42" and readPopUpFlag, the marker's comment_id is
               		// "42ReadPopUp". Filler values "0" go in the other fields, and read is always
               		// "TRUE".
               		newValues.put("comment_id", readCommentId); 
               		newValues.put("participant_id", "0"); 
               		newValues.put("comment_text", text); 
               		newValues.put("porra_id", selectionArgs[0]);
               		newValues.put("match_time", "0"); 
               		newValues.put("date_time", "0"); 
               		newValues.put("read","TRUE");
               		if(!db.isOpen()) 
               			db = dbHelper.getWritableDatabase();
               		db.insertWithOnConflict("Comments",null, newValues, SQLiteDatabase.CONFLICT_REPLACE);
               	} catch (Exception ex) {
               	}
               } 
           } finally {
               if (cursor != null) {
               	cursor.close();
               }
               db.close();
           }
	    }
	}

	public void resetUrlDate(String url) {
		// A null date stores yesterday's date for the url
		saveUrlDate(url,null);
	}

	/**
	 * Loads the server's refresh delays into Calls, one row per entry, under the unprefixed name
	 * that getCallDelayMinutes looks up.
	 */
	public void saveCallTimes(JSONArray jArray){
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
           try {
               if(!db.isOpen()) 
            	   db = dbHelper.getWritableDatabase();
               db.execSQL("CREATE TABLE IF NOT EXISTS Calls (id TEXT PRIMARY KEY, hashCode INT, json TEXT)");
           } catch (Exception ex) {
           }
           
           for (int i = 0; i < jArray.length(); i++) {
			   try {
				   JSONObject oneObject = jArray.getJSONObject(i);
				   // Pulling items from the array
				   String timeToCallName = oneObject.getString("timeToCallName");
				   // Each object needs a "timeToCallName" and a "timeToCall" that parses as a
				   // number of minutes. The value is stored back as text in the json column with
				   // hashCode 0, so { "timeToCall": "0.5" } is stored as "0.5". An object missing
				   // either key is skipped.
				   double timeToCall = Double.parseDouble(oneObject.getString("timeToCall"));
				   
	               ContentValues newValues = new ContentValues();
	               
	               newValues.put("id", timeToCallName);
	               newValues.put("hashCode", 0);
	               newValues.put("json", Double.toString(timeToCall));
	               if(!db.isOpen()) 
	            	   db = dbHelper.getWritableDatabase();
	               db.insertWithOnConflict("Calls",null, newValues, SQLiteDatabase.CONFLICT_REPLACE);
			   } catch (JSONException e) {
			   }
		   }
           db.close();
	    }
	} 
	
	 /**
	  * Tells whether any Comments row exists under the quoted id as porra_id. This includes the
	  * read markers that saveCommentRead writes.
	  */
	 public boolean hasComment(String idComment) {
	    synchronized (dbHelper) {
	    ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] columns = new String[] { 
			"comment_id"
		};
		String select = "porra_id = ?";
		String[] selectionArgs = { 
			"'" + idComment + "'"
		};
        try {
        	if(!db.isOpen())
        		db = dbHelper.getWritableDatabase();
        	db.execSQL("CREATE TABLE IF NOT EXISTS Comments (comment_id TEXT PRIMARY KEY, porra_id TEXT REFERENCES Porras (porra_id), read TEXT NOT NULL, participant_id TEXT, comment_text TEXT, match_time TEXT, date_time TEXT, period INT)");
        } catch (Exception ex) {
        }
        
	   	Cursor cursor = null; 
        try {        
        	if(!db.isOpen())
        		db = dbHelper.getWritableDatabase();
        	cursor = db.query(
					"Comments",
					columns,
					select,
					selectionArgs,
					null,
					null,
					null  
        	);
        
        	if (cursor.moveToFirst()) { 
	    		// Returning inside try still runs the finally block, so the cursor and database
	    		// are closed on this path too.
	    		return true;
	    	} 
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        	db.close();
        }
        return false;
	    }
	 }	

	/**
	 * Stores the preference in the single Sound row with id "0", as "TRUE" or "FALSE". That is the
	 * form isSoundEnabled and hasSoundSetting read.
	 */
	public void setSoundEnabled(boolean enabled) {
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if(!db.isOpen()) 
            	db = dbHelper.getWritableDatabase();
            db.execSQL("CREATE TABLE IF NOT EXISTS Sound (id TEXT PRIMARY KEY, soundEnabled TEXT)");
        } catch (Exception ex) {
        }
            
        try {
            ContentValues newValues = new ContentValues();
            
            newValues.put("id","0");
            String value;
			if(enabled) {
				value = "TRUE";
			}else{
				value = "FALSE";
			}
			newValues.put("soundEnabled",value);
			if(!db.isOpen()) 
				db = dbHelper.getWritableDatabase(); 
			db.insertWithOnConflict("Sound", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);
			db.close();
		} catch (Exception ex) {
        	db.close();
        } 
	    }
	}	

	/**
	 * A user counts as logged in when UserLogin has at least one row. clearUserLogin empties the
	 * table, which makes this false.
	 */
	public boolean isUserLoggedIn() {
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    String[] columns = new String[] { 
	    	"id"
	    };
	    boolean ret = false;
	    Cursor cursor = null;
        try {
            if(!db.isOpen())
            	db = dbHelper.getWritableDatabase();
            cursor = db.query(
                "UserLogin", 
                columns, 
                null, 
                null, 
                null, 
                null, 
                null
            );
            if (cursor.moveToFirst()) { 
	    		ret=true; 
	    	} 
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
            db.close();
        }
		    return ret;
	    }
	}

	/**
	 * Upserts free text under any key, replacing the earlier text. getStoredText reads it back and
	 * returns "" for keys never saved.
	 */
	public void saveText(String url,String text) {
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if(!db.isOpen()) 
            	db = dbHelper.getWritableDatabase();
            db.execSQL("CREATE TABLE IF NOT EXISTS Texts (id TEXT PRIMARY KEY, text TEXT)");
        } catch (Exception ex) {
        }
            
        ContentValues newValues = new ContentValues();
        newValues.put("id",url); 
        newValues.put("text",text);
        
		if(!db.isOpen()) 
			db = dbHelper.getWritableDatabase();
		db.insertWithOnConflict("Texts", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
	    }
	}

	/**
	 * Deletes every stored message between the current user and this participant. Other users'
	 * copies of the same conversation are kept.
	 */
	public void deleteChat(String id) {
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
           String mine = currentUserId(db);
           try {
               if(!db.isOpen()) 
            	   db = dbHelper.getWritableDatabase();
               db.execSQL("CREATE TABLE IF NOT EXISTS Chats (id TEXT, message_id TEXT PRIMARY KEY, participant_id TEXT, propio TEXT, read TEXT NOT NULL, comment_text TEXT, date_time TEXT, active_matches TEXT)");
           } catch (Exception ex) {
           }  
            try { 
            	String where="id = ? and participant_id = ?";
	            String whereArgs[] = {
	            	mine,
	            	id
	            };
                db.delete("Chats", where, whereArgs); 
                db.close();
            } catch (Exception ex) {
                db.close();
            }
	    }
	}

	/**
	 * Upserts the counter for this id, overwriting the earlier value. getTrick, getStoredTrick,
	 * hasTrickFlag and isNewUserCallPending read it.
	 */
	public void saveTrickCount(int trickCount,String id) {
		    synchronized (dbHelper) {
		    SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                if(!db.isOpen()) 
                	db = dbHelper.getWritableDatabase();
                db.execSQL("CREATE TABLE IF NOT EXISTS Tricks (id TEXT PRIMARY KEY, trick INT)");
            } catch (Exception ex) {
            }
                
            ContentValues newValues = new ContentValues();
            
            newValues.put("id",id); 
            newValues.put("trick",trickCount); 
            if(!db.isOpen()) 
            	db = dbHelper.getWritableDatabase(); 
            db.insertWithOnConflict("Tricks", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
		    }
	}

	/**
	 * Removes all queued notifications from this participant for the current user only. Entries
	 * are matched on both id and participant_id.
	 */
	public void deletePendingChatNotification(String id_participant) {
		synchronized (dbHelper) {
			  SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				if (!db.isOpen())
					db = dbHelper.getWritableDatabase();
				db.execSQL("CREATE TABLE IF NOT EXISTS PendingChatNotifications ( message_id TEXT PRIMARY KEY, id TEXT, participant_id TEXT, participant_nick TEXT, text TEXT)");
			} catch (Exception ex) {
			}
			String mine = currentUserId(db);
			String whereArgs[] = {
					mine,
					id_participant
			};
			try {
				String where = "id = ? AND participant_id = ?";
				db.delete("PendingChatNotifications", where, whereArgs);
				db.close();
			} catch (Exception ex) {
				db.close();
			}
		}
	}
	
	/**
	 * Records the date for a key on a background thread and returns at once. A null date stores
	 * "now minus one day".
	 */
	public void saveUrlDate(final String url, final Date date) {
		Log.e("CallDB","Set call "+"->");
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (dbHelper) {
					String sDate;
					if (date != null) {
						sDate = DateUtils2.truncateMillis(date);
					} else {
						// Calendar.add with -1 DATE moves back one calendar day from the current
						// moment, keeping the time of day.
						Date today = new Date();
						Calendar cal = Calendar.getInstance();
						cal.setTime(today);
						cal.add(Calendar.DATE, -1);
						Date yesterday = cal.getTime();
						sDate = DateUtils2.truncateMillis(yesterday);
					}
					Log.e("SetDate", "#################################################");
					Log.e("SetDate", "URL: " + url + " %% Date: " + sDate);
					Log.e("SetDate", "#################################################");
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					try {
						if (!db.isOpen())
							db = dbHelper.getWritableDatabase();
						db.execSQL("CREATE TABLE IF NOT EXISTS UrlDates (id TEXT PRIMARY KEY, date TEXT)");
					} catch (Exception ex) {
					}

					try {
						ContentValues newValues = new ContentValues();

						newValues.put("id", url);
						newValues.put("date", sDate);

						if (!db.isOpen())
							db = dbHelper.getWritableDatabase();
						db.insertWithOnConflict("UrlDates", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);
					} finally {
						db.close();
					}
				}
			}
		});
	}

	/**
	 * Removes the cached porra row, if any. Afterwards getGlobalPorraArray returns an empty array
	 * and getGlobalPorraIndex returns -1 for that id.
	 */
	public void deleteGlobalPorra(String id) {
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
           try {
               if(!db.isOpen()) 
            	   db = dbHelper.getWritableDatabase();
               db.execSQL("CREATE TABLE IF NOT EXISTS GlobalPorra (porraID TEXT PRIMARY KEY, dataIndexUsers INT, participants TEXT, dataIndexNews INT, news TEXT, dataIndexComments INT, comments TEXT)");
           } catch (Exception ex) {
           }  
            try { 
            	String where = "porraID = ?";
                db.delete("GlobalPorra", where, new String[]{id});
            } catch (Exception ex) {
            }
            db.close();
	    }
	}

	/**
	 * Shows the no-response toast at most once every two minutes. After showing it, the method
	 * stores now plus two minutes under "error_no_response" as the next time it may show.
	 */
	public void showNoResponseError(Context context){
		Date dateFamous = getFamousAvatarDate("error_no_response");
		Date today = new Date();
		// The toast shows when no time has been stored yet, or when the stored time has passed.
		// For example, an error one minute after the last toast is silent, and one three minutes
		// after it shows. A stored time that can't be parsed reads as null, so the toast would
		// show every time.
		if (dateFamous == null || today.after(dateFamous)) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.add(Calendar.MINUTE, 2);
			saveFamousAvatar("error_no_response", cal.getTime(), 0, new JSONArray());
			Toast.makeText(context, context.getResources().getString(R.string.error_no_response), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores yesterday's date under "stats_prizes_" plus the current user id.
	 */
	public void resetStatsPrizesDate() {
		saveUrlDate("stats_prizes_"+getUserIdAndToken()[0], null);
	}

	/**
	 * Returns the elo stored for this rival, or null when saveDuelElo has never stored one. The
	 * Integer return type is what makes that null possible.
	 */
	public Integer getDuelElo(String id){
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
           try {
               if(!db.isOpen()) 
            	   db = dbHelper.getWritableDatabase();
               db.execSQL("CREATE TABLE IF NOT EXISTS Duels (id TEXT PRIMARY KEY, json TEXT, elo INT)");
           } catch (Exception ex) {
           }
            
           Integer elo = null;
           String[] columns = new String[] { 
           		"elo"
           };
           String select = "id = ?";
		   String[] selectionArgs = {
		       id
		   };
           Cursor cursor = null;
           try { 
               if(!db.isOpen()) 
            	   db = dbHelper.getWritableDatabase();
               cursor = db.query(
    			"Duels", 
    			columns, 
    			select, 
    			selectionArgs, 
    			null, 
    			null, 
    			null
               );  
               if (cursor.moveToFirst()) {
					elo = cursor.getInt(0);
              	}  
           } finally { 
        	   if (cursor != null) {
        		   cursor.close();
        	   }
        	   db.close();
           }
           return elo;
	    }
	}
	
	/**
	 * Returns the current user's avatar from saveAvatar, or "" when none has been saved.
	 */
	public String getAvatar() {
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
           try {
               if(!db.isOpen())
                   db = dbHelper.getWritableDatabase();
               db.execSQL("CREATE TABLE IF NOT EXISTS Avatar (id TEXT PRIMARY KEY, avatar TEXT)");
           } catch (Exception ex) {
           }
           
           String ret = "";
           String mine = currentUserId(db);
           String[] columns = new String[] { 
               "avatar"
           };
           String select = "id = ?";
  		   String[] selectionArgs = {
  			   mine
  		   };
           Cursor cursor = null;
           try { 
               if(!db.isOpen()) 
            	   db = dbHelper.getWritableDatabase();
               cursor = db.query(
                   "Avatar", 
                   columns, 
                   select, 
                   selectionArgs, 
                   null, 
                   null, 
                   null
               );  
               if (cursor.moveToFirst()) { 
               	ret = cursor.getString(0); 
              	}  
           } finally { 
        	   if (cursor != null) {
        		   cursor.close();
        	   }
        	   db.close();
           }
           return ret;
	    } 
	}

	/**
	 * Returns the messages between the current user and participant id, oldest first. Each entry
	 * is [message_id, propio, read, comment_text, date_time, active_matches]. A null id returns an
	 * empty list without touching the database.
	 */
	public ArrayList<ArrayList<String>> getChats(String id){
	    synchronized (dbHelper) {
		   ArrayList<ArrayList<String>> ret = new ArrayList<ArrayList<String>>();
			if(id==null) return ret;
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String mine = currentUserId(db);
	    try {
	        if(!db.isOpen()) 
	        	db = dbHelper.getWritableDatabase();
	        db.execSQL("CREATE TABLE IF NOT EXISTS Chats (id TEXT, message_id TEXT PRIMARY KEY, participant_id TEXT, propio TEXT, read TEXT NOT NULL, comment_text TEXT, date_time TEXT, active_matches TEXT)");
	    } catch (Exception ex) {
	    }
        String[] columns = new String[] {
               "message_id, propio, read, comment_text, date_time, active_matches"};
        String select = "id = ? and participant_id = ?";
		String[] selectionArgs = { 
			mine, 
			id 
		};
        Cursor cursor = null; 
        try { 
            try {
                if(!db.isOpen())
                    db = dbHelper.getWritableDatabase();
                cursor = db.query(
                    "Chats",
                    columns,
                    select,
                    selectionArgs,
                    null,
                    null,
                    null
                );
            }catch (Exception ex) {
                // If the query fails, the Chats table is dropped and rebuilt for the current
                // schema, losing every stored message, and the query is repeated on the empty
                // table.
                if (!db.isOpen())
                    db = dbHelper.getWritableDatabase();
                db.execSQL("DROP TABLE IF EXISTS Chats");
                db.execSQL("CREATE TABLE Chats (id TEXT, message_id TEXT PRIMARY KEY, participant_id TEXT, propio TEXT, read TEXT NOT NULL, comment_text TEXT, date_time TEXT, active_matches TEXT)");
                if (!db.isOpen())
                    db = dbHelper.getWritableDatabase();
                cursor = db.query(
                        "Chats",
                        columns,
                        select,
                        selectionArgs,
                        null,
                        null,
                        null
                );
            }
			// Orders entries by date_time, which must use the Date.toString layout in English to
			// parse. Earlier dates come first, and entries that fail to parse go last. For
			// example, 09:00, 10:00 and an unparseable entry come out as 09:00, 10:00,
			// unparseable.
			Comparator<ArrayList<String>> comparator = new Comparator<ArrayList<String>>() {
				@Override
				public int compare(ArrayList<String> lhs, ArrayList<String> rhs) {
					SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy",
							Locale.ENGLISH);
					Date date_lhs=null;
					Date date_rhs=null;
					try{
						date_lhs=df.parse(lhs.get(4));
					}catch (ParseException ex){
						ex.printStackTrace();
					}
					try{
						date_rhs=df.parse(rhs.get(4));
					}catch (ParseException ex){
						ex.printStackTrace();
					}
					if(date_lhs==null&&date_rhs==null)
						return 0;
					else if (date_rhs == null)
						return -1;
					else if (date_lhs == null)
						return 1;
					return date_lhs.compareTo(date_rhs);
				}
			};
			// The 10 is only the starting capacity, not a limit on how many entries the queue
			// holds.
			PriorityQueue<ArrayList<String>> orderedQueue
					= new PriorityQueue<ArrayList<String>>(10, comparator);
        	if (cursor.moveToFirst()) {
				do {
					ArrayList<String> chat = new ArrayList<String>();
					chat.add(cursor.getString(0));
					chat.add(cursor.getString(1));
					chat.add(cursor.getString(2));
					chat.add(cursor.getString(3));
					chat.add(cursor.getString(4));
					chat.add(cursor.getString(5));
					orderedQueue.add(chat);
				} while (cursor.moveToNext());
	    	}
			// Entries are polled one by one because only poll() returns a PriorityQueue in
			// comparator order. Iterating the queue directly would not.
			int len = orderedQueue.size();
			for(int i=0;i<len;i++) {
				ret.add(orderedQueue.poll());
			}
        } finally { 
     	   if (cursor != null) {
     		   cursor.close();
     	   }
     	   db.close();
        }
        return ret;
	    }
	}

	/**
	 * Lists the current user's queued chat notifications, each as [message_id, participant_id,
	 * participant_nick, text], in the order the query returns them.
	 */
	public ArrayList<ArrayList<String>> getPendingChatNotifications(){
		synchronized (dbHelper) {
			ArrayList<ArrayList<String>> ret = new ArrayList<>();
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				if (!db.isOpen())
					db = dbHelper.getWritableDatabase();
				db.execSQL("CREATE TABLE IF NOT EXISTS PendingChatNotifications ( message_id TEXT PRIMARY KEY, id TEXT, participant_id TEXT, participant_nick TEXT, text TEXT)");
			} catch (Exception ex) {
			}
			String mine = currentUserId(db);
			String[] columns = new String[]{
					"message_id, participant_id, participant_nick, text"};
			String select = "id = ?";
			String[] selectionArgs = {
					mine
			};
			Cursor cursor = null;
			try {
				try {
					if (!db.isOpen())
						db = dbHelper.getWritableDatabase();
					cursor = db.query(
							"PendingChatNotifications",
							columns,
							select,
							selectionArgs,
							null,
							null,
							null
					);
				} catch (Exception ex) {
					if (!db.isOpen())
						db = dbHelper.getWritableDatabase();
					// On a failing query, the table is dropped and rebuilt with the current
					// schema, clearing all queued notifications before the query is retried.
					db.execSQL("DROP TABLE IF EXISTS PendingChatNotifications");
					db.execSQL("CREATE TABLE PendingChatNotifications ( message_id TEXT PRIMARY KEY, id TEXT, participant_id TEXT, participant_nick TEXT, text TEXT)");
					if (!db.isOpen())
						db = dbHelper.getWritableDatabase();
					cursor = db.query(
							"PendingChatNotifications",
							columns,
							select,
							selectionArgs,
							null,
							null,
							null
					);
				}
				if (cursor.moveToFirst()) {
					do {
						ArrayList<String> chat = new ArrayList<>();
						chat.add(cursor.getString(0));
						chat.add(cursor.getString(1));
						chat.add(cursor.getString(2));
						chat.add(cursor.getString(3));

						ret.add(chat);
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
			return ret;
		}
	}

	/**
	 * Returns {id, token} from the first UserLogin row. With no login, both slots stay null rather
	 * than "".
	 */
	public String[] getUserIdAndToken() {
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    String[] columns = new String[] {"id,token"};
	    String[] ret = new String[2];
	    Cursor cursor = null;
        try {
            if(!db.isOpen())
            	db = dbHelper.getWritableDatabase();
            cursor = db.query(
                "UserLogin",
                columns,
                null,
                null,
                null,
                null,
                null
            );
            if (cursor.moveToFirst()) {
            	ret[0] = cursor.getString(0);
            	ret[1] = cursor.getString(1);
            }
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
            db.close();
        }
	    return ret;
	    }
	}

	/**
	 * Returns the facebookID of the first UserLogin row, or "" when nobody is logged in.
	 */
	public String getFacebookId() {
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    String[] columns = new String[] {"facebookID"};
	    String ret = "";
	    Cursor cursor = null;
        try {
            if(!db.isOpen())
            	db = dbHelper.getWritableDatabase();
            cursor = db.query(
                "UserLogin",
                columns,
                null,
                null,
                null,
                null,
                null
            );
            if (cursor.moveToFirst()) {
            	ret = cursor.getString(0);
            }
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
            db.close();
        }
	    return ret;
	    }
	}

	/**
	 * Returns the date saved by saveFamousAvatar for this key. The result is null when there is no
	 * row or the text doesn't parse.
	 */
	public Date getFamousAvatarDate(String call) {
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if(!db.isOpen())
            	db = dbHelper.getWritableDatabase();
            db.execSQL("CREATE TABLE IF NOT EXISTS FamousAvatar (id TEXT PRIMARY KEY, date TEXT, times INT, json_array TEXT)");
        } catch (Exception ex) {
        }

        Date ret = null;
        String sDate = "";
        String[] columns = new String[] {"date"};
        String select = "id = ?";
		String[] selectionArgs = {
			call
		};
        Cursor cursor = null;
        try {
            if(!db.isOpen())
            	db = dbHelper.getWritableDatabase();
            cursor = db.query(
                "FamousAvatar",
                columns,
                select,
                selectionArgs,
                null,
                null,
                null
            );
            if (cursor.moveToFirst()) {
            	sDate = cursor.getString(0);
            }
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
            db.close();
        }
        if(!sDate.equals("")){
        	try {
        		// No time zone is set, so like getUrlDate, the text is read in the default zone
        		// with 'Z' as a literal character.
        		ret = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).parse(sDate);
        	} catch (Exception ex) {
        	}
        }
        return ret;
	    }
	}

	/**
	 * Returns the counter saved for this key, or -1 when no row exists.
	 */
	public int getFamousAvatarTimes(String call) {
	    synchronized (dbHelper) {
	    int ret = -1;
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if(!db.isOpen())
            	db = dbHelper.getWritableDatabase();
            db.execSQL("CREATE TABLE IF NOT EXISTS FamousAvatar (id TEXT PRIMARY KEY, date TEXT, times INT, json_array TEXT)");
        } catch (Exception ex) {
        }

        String[] columns = new String[] {"times"};
        String select = "id = ?";
		String[] selectionArgs = {
			call
		};
        Cursor cursor = null;
        try {
            if(!db.isOpen())
            	db = dbHelper.getWritableDatabase();
            cursor = db.query(
                "FamousAvatar",
                columns,
                select,
                selectionArgs,
                null,
                null,
                null
            );
            if (cursor.moveToFirst()) {
            	ret = cursor.getInt(0);
            }
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
            db.close();
        }
        return ret;
	    }
	}

	/**
	 * Returns the JSON array saved for this key. A missing row or text that isn't a valid array
	 * gives an empty array.
	 */
	public JSONArray getFamousAvatarJson(String call) {
	    synchronized (dbHelper) {
	    String json = "";
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if(!db.isOpen())
            	db = dbHelper.getWritableDatabase();
            db.execSQL("CREATE TABLE IF NOT EXISTS FamousAvatar (id TEXT PRIMARY KEY, date TEXT, times INT, json_array TEXT)");
        } catch (Exception ex) {
        }

        String[] columns = new String[] {"json_array"};
        String select = "id = ?";
		String[] selectionArgs = {
			call
		};
        Cursor cursor = null;
        try {
            if(!db.isOpen())
            	db = dbHelper.getWritableDatabase();
            cursor = db.query(
                "FamousAvatar",
                columns,
                select,
                selectionArgs,
                null,
                null,
                null
            );
            if (cursor.moveToFirst()) {
            	json = cursor.getString(0);
            }
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
            db.close();
        }
        JSONArray ret;
        try {
        	// With no row, json is still "", which fails to parse and falls back to an empty
        	// array.
        	ret = new JSONArray(json);
        } catch (JSONException e) {
        	ret = new JSONArray();
        }
        return ret;
	    }
	}

	/**
	 * Reads one array column (participants, news or comments) of a cached porra. The column name
	 * is used as given in the SELECT list.
	 */
	public JSONArray getGlobalPorraArray(String porraID, String column) {
	    synchronized (dbHelper) {
	    String json = "";
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if(!db.isOpen())
            	db = dbHelper.getWritableDatabase();
            db.execSQL("CREATE TABLE IF NOT EXISTS GlobalPorra (porraID TEXT PRIMARY KEY, dataIndexUsers INT, participants TEXT, dataIndexNews INT, news TEXT, dataIndexComments INT, comments TEXT)");
        } catch (Exception ex) {
        }

        String[] columns = new String[] {column};
        String select = "porraID = ?";
		String[] selectionArgs = {
			porraID
		};
        Cursor cursor = null;
        try {
            if(!db.isOpen())
            	db = dbHelper.getWritableDatabase();
            cursor = db.query(
                "GlobalPorra",
                columns,
                select,
                selectionArgs,
                null,
                null,
                null
            );
            if (cursor.moveToFirst()) {
            	json = cursor.getString(0);
            }
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
            db.close();
        }
        JSONArray ret = new JSONArray();
        // A NULL column, such as news after a save without news, is read as null and gives an
        // empty array. Malformed text also gives an empty array.
        if (json != null) {
        	try {
        		ret = new JSONArray(json);
        	} catch (JSONException e) {
        	}
        }
        return ret;
	    }
	}

	/**
	 * Reads one data index column of a cached porra. The result is -1 when the porra has no cached
	 * row.
	 */
	public int getGlobalPorraIndex(String porraID, String column) {
	    synchronized (dbHelper) {
	    int ret = -1;
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if(!db.isOpen())
            	db = dbHelper.getWritableDatabase();
            db.execSQL("CREATE TABLE IF NOT EXISTS GlobalPorra (porraID TEXT PRIMARY KEY, dataIndexUsers INT, participants TEXT, dataIndexNews INT, news TEXT, dataIndexComments INT, comments TEXT)");
        } catch (Exception ex) {
        }

        String[] columns = new String[] {column};
        String select = "porraID = ?";
		String[] selectionArgs = {
			porraID
		};
        Cursor cursor = null;
        try {
            if(!db.isOpen())
            	db = dbHelper.getWritableDatabase();
            cursor = db.query(
                "GlobalPorra",
                columns,
                select,
                selectionArgs,
                null,
                null,
                null
            );
            if (cursor.moveToFirst()) {
            	ret = cursor.getInt(0);
            }
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
            db.close();
        }
        return ret;
	    }
	}

	/**
	 * Returns the cached hash and response for a call name, or null when nothing usable is cached.
	 */
	public CodeLabel getCall(String url) {
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if(!db.isOpen())
            	db = dbHelper.getWritableDatabase();
            db.execSQL("CREATE TABLE IF NOT EXISTS Calls (id TEXT PRIMARY KEY, hashCode INT, json TEXT)");
        } catch (Exception ex) {
        }

        String[] columns = new String[] {"hashCode, json"};
        String idCall;
        // The key must be built exactly as saveCall builds it: these three names are global, and
        // every other name carries the current user's id prefix.
        if(url.equals("emailLogin") || url.equals("LAST_LOGIN_PERMANENT")
        		|| url.equals("PRIVACY_ACCEPTED"))
        	idCall = url;
        else
        	idCall = currentUserId(db) + "_" + url;
        int hashCode = 0;
        String select = "id = ?";
		String[] selectionArgs = {
			idCall
		};
        CodeLabel ret = null;
        Cursor cursor = null;
        try {
            if(!db.isOpen())
            	db = dbHelper.getWritableDatabase();
            cursor = db.query(
                "Calls",
                columns,
                select,
                selectionArgs,
                null,
                null,
                null
            );
            if (cursor.moveToFirst()) {
            	int columnCount = cursor.getColumnCount();
            	int count = cursor.getCount();
            	if (columnCount > 0 && count > 0) {
            		if (!cursor.isNull(0))
            			hashCode = cursor.getInt(0);
            		String json;
            		if (!cursor.isNull(1))
            			json = cursor.getString(1);
            		else
            			json = null;
            		// A response is returned only when the json is present, not empty and not the
            		// text "null" that saveCall stores for null. A NULL hashCode becomes 0.
            		if (json != null && !json.equals("") && !json.equals("null"))
            			ret = new CodeLabel(hashCode, json);
            	}
            }
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
            db.close();
        }
        return ret;
	    }
	}

	/**
	 * Returns the language saved by saveLanguage for the current user, or "" when none has been
	 * saved.
	 */
	public String getLanguage() {
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if(!db.isOpen())
            	db = dbHelper.getWritableDatabase();
            db.execSQL("CREATE TABLE IF NOT EXISTS Language (id TEXT PRIMARY KEY, language TEXT)");
        } catch (Exception ex) {
        }

        String[] selectionArgs = {
        	currentUserId(db)
        };
        String[] columns = new String[] {"language"};
        String ret = "";
        Cursor cursor = null;
        try {
            if(!db.isOpen())
            	db = dbHelper.getWritableDatabase();
            cursor = db.query(
                "Language",
                columns,
                "id = ?",
                selectionArgs,
                null,
                null,
                null
            );
            if (cursor.moveToFirst()) {
            	ret = cursor.getString(0);
            }
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
            db.close();
        }
        return ret;
	    }
	}

	/**
	 * Returns the nick of the first UserLogin row, or "" when nobody is logged in. updateNick
	 * changes it.
	 */
	public String getNick() {
	    synchronized (dbHelper) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    String[] columns = new String[] {"nick"};
	    String ret = "";
	    Cursor cursor = null;
        try {
            if(!db.isOpen())
            	db = dbHelper.getWritableDatabase();
            cursor = db.query(
                "UserLogin",
                columns,
                null,
                null,
                null,
                null,
                null
            );
            if (cursor.moveToFirst()) {
            	ret = cursor.getString(0);
            }
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
            db.close();
        }
	    return ret;
	    }
	}

}
