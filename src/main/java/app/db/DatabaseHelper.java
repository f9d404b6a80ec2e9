/*
 * Creates and migrates the app's local SQLite database through SQLiteOpenHelper. The helper calls
 * onCreate for a new database and onUpgrade when the stored version is lower than
 * DATABASE_VERSION. The CREATE TABLE strings are shared by both paths. Each uses IF NOT EXISTS, so
 * running one again leaves an existing table and its rows untouched. onUpgrade makes independent
 * version-range checks in ascending order, so an old database runs every step between its version
 * and the new one.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.AppConstants;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * The file name given to SQLiteOpenHelper. Changing it makes the helper open a different,
	 * empty database.
	 */
	private static String DATABASE_NAME = "Zalbetec";
	/**
	 * The schema versions at which Notifications gained the AppConstants.sourceChats column and
	 * then the AppConstants.sourceLineups column. onUpgrade compares against these.
	 */
	private static int VERSION_ADD_NOTIFICATIONS = 15;
	private static int VERSION_ADD_NOTIFICATIONS_DEFAULT = 16;
	/**
	 * Raising this triggers onUpgrade on existing installs. It must be at least
	 * VERSION_ADD_NOTIFICATIONS_DEFAULT for the last migration step to run.
	 */
	private static int DATABASE_VERSION = 16;
	
	String createUserLogin = "CREATE TABLE IF NOT EXISTS UserLogin (id TEXT PRIMARY KEY, facebookID TEXT, token TEXT, nick TEXT, points INT, coins INT)"; 
	String createPrivacy = "CREATE TABLE IF NOT EXISTS Privacy (id TEXT PRIMARY KEY, allowMessages INT, allowWinks INT, allowFacebookProfile INT)"; 
	String createSound = "CREATE TABLE IF NOT EXISTS Sound (id TEXT PRIMARY KEY, soundEnabled TEXT)";
	String createNotifications = "CREATE TABLE IF NOT EXISTS Notifications (id TEXT PRIMARY KEY, fromOthers INT, fromPartidos INT, fromPorras INT, fromChats INT, fromLineups INTsqlTableNotifications)";
	
	String createPendingChatNotifications="CREATE TABLE IF NOT EXISTS PendingChatNotifications ( message_id TEXT PRIMARY KEY, id TEXT, participant_id TEXT, participant_nick TEXT, text TEXT)";

	String createPorras = "CREATE TABLE IF NOT EXISTS Porras (porra_id TEXT PRIMARY KEY)";
	String createAvatar = "CREATE TABLE IF NOT EXISTS Avatar (id TEXT PRIMARY KEY, avatar TEXT)";
	/**
	 * porra_id references Porras. SQLite enforces that only when foreign keys are switched on for
	 * the connection.
	 */
	String createComments = "CREATE TABLE IF NOT EXISTS Comments (comment_id TEXT PRIMARY KEY, porra_id TEXT REFERENCES Porras (porra_id), read TEXT NOT NULL, participant_id TEXT, comment_text TEXT, match_time TEXT, date_time TEXT, period INT)";
	/**
	 * The composite key allows one row per participant and porra pair.
	 */
	String createLikes = "CREATE TABLE IF NOT EXISTS Likes (participant_id TEXT, numLikes INT, porra_id TEXT, PRIMARY KEY (participant_id, porra_id))";
	String createChats = "CREATE TABLE IF NOT EXISTS Chats (id TEXT, message_id TEXT PRIMARY KEY, participant_id TEXT, propio TEXT, read TEXT NOT NULL, comment_text TEXT, date_time TEXT, active_matches TEXT)";
	String createLanguage = "CREATE TABLE IF NOT EXISTS Language (id TEXT PRIMARY KEY, language TEXT)"; 
	String createPremium = "CREATE TABLE IF NOT EXISTS Premium (id TEXT PRIMARY KEY, date TEXT, premium TEXT)";
	String createTricks = "CREATE TABLE IF NOT EXISTS Tricks (id TEXT PRIMARY KEY, trick INT)";
	String createReferral = "CREATE TABLE IF NOT EXISTS Referral (id TEXT PRIMARY KEY, referralCode TEXT)";
	String createTimesInPorras= "CREATE TABLE IF NOT EXISTS TimesInPorras (id TEXT PRIMARY KEY, times INT)";
	String createLastTimeRankingPopup="CREATE TABLE IF NOT EXISTS LastTimeRankingPopup (id TEXT PRIMARY KEY, points INT)";
	String createDuels="CREATE TABLE IF NOT EXISTS Duels (id TEXT PRIMARY KEY, json TEXT, elo INT)";
	String createMatches="CREATE TABLE IF NOT EXISTS Matches (id TEXT PRIMARY KEY, reminded TEXT)";
	String createCalls="CREATE TABLE IF NOT EXISTS Calls (id TEXT PRIMARY KEY, hashCode INT, json TEXT)";
	String createSuggestions="CREATE TABLE IF NOT EXISTS Suggestions (id TEXT PRIMARY KEY, pro TEXT, against TEXT)";
	String createSuggestionsPorra="CREATE TABLE IF NOT EXISTS SuggestionsPorra (porra_id TEXT PRIMARY KEY REFERENCES Porras (porra_id), json_array TEXT)";
	String createFamousAvatar= "CREATE TABLE IF NOT EXISTS FamousAvatar (id TEXT PRIMARY KEY, date TEXT, times INT, json_array TEXT)";
	String createUrlDates="CREATE TABLE IF NOT EXISTS UrlDates (id TEXT PRIMARY KEY, date TEXT)";
	String createGlobalPorra = "CREATE TABLE IF NOT EXISTS GlobalPorra (porraID TEXT PRIMARY KEY, dataIndexUsers INT, participants TEXT, dataIndexNews INT, news TEXT, dataIndexComments INT, comments TEXT)";
	String createTexts = "CREATE TABLE IF NOT EXISTS Texts (id TEXT PRIMARY KEY, text TEXT)"; 

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only for a new database and creates every table at once. None of the onUpgrade
		// steps run on a fresh install, and Porras is created before Comments and
		// SuggestionsPorra, which reference it.
		db.execSQL(createUserLogin);
		db.execSQL(createPorras);
		db.execSQL(createAvatar);
		db.execSQL(createComments);
		db.execSQL(createNotifications);
		db.execSQL(createPrivacy);
		db.execSQL(createLikes);
		db.execSQL(createChats);
		db.execSQL(createSound);
		db.execSQL(createLanguage);
		db.execSQL(createPremium);
		db.execSQL(createPendingChatNotifications);
		db.execSQL(createTricks);
		db.execSQL(createReferral);
		db.execSQL(createTimesInPorras);
		db.execSQL(createLastTimeRankingPopup);
		db.execSQL(createDuels);
		db.execSQL(createMatches);
		db.execSQL(createCalls);
		db.execSQL(createSuggestionsPorra);
		db.execSQL(createUrlDates);
		db.execSQL(createSuggestions);
		db.execSQL(createFamousAvatar);
		db.execSQL(createGlobalPorra);
		db.execSQL(createTexts);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The column-probing steps below share this variable, and each step closes its cursor
		// before the next one reuses it.
		Cursor cur=null;
		// Only a version-1 database has Chats dropped and rebuilt, and any stored chat rows are
		// lost.
		if(oldVersion==1 && newVersion>=1){
			db.execSQL("DROP TABLE IF EXISTS Chats");
			db.execSQL(createChats);
		}
		if(oldVersion<=3 && newVersion >=4){
			// Comments is created if missing. A SELECT * cursor then exposes the table's current
			// columns, and getColumnIndex returns -1 when period is absent, so the column is added
			// only to older tables.
			db.execSQL(createComments);
			try {
				cur=db.rawQuery("SELECT * FROM Comments", null);
				if(cur.getColumnIndex("period")<0)
					db.execSQL("ALTER TABLE Comments ADD COLUMN period INT");
				cur.close();
			}catch(Throwable e) {
				if (cur != null)
					cur.close();
				throw e;
			}
		}
		// Each of these steps adds one table. For example, upgrading from 6 to 16 skips the
		// version 5 and 6 steps and runs the version 7 step onward. Versions 11 and 12 have no
		// step.
		if(oldVersion<5 && newVersion >=5){
			db.execSQL(createDuels);
		}
		if(oldVersion<6 && newVersion >=6){
			db.execSQL(createMatches);
		}
		if(oldVersion<7 && newVersion >=7){
			db.execSQL(createCalls);
		}
		if(oldVersion<8 && newVersion >=8){
			db.execSQL(createUrlDates);
		}
		if(oldVersion<9 && newVersion >=9){
			db.execSQL(createSuggestions);
			db.execSQL(createSuggestionsPorra);
			// Both tables are emptied so that rows already in an existing table do not survive the
			// upgrade.
			db.execSQL("DELETE FROM Suggestions");
			db.execSQL("DELETE FROM SuggestionsPorra");
		}
		if(oldVersion<10 && newVersion >=10){
			db.execSQL(createFamousAvatar);
		}
		if(oldVersion<13 && newVersion >=13){
			// GlobalPorra is dropped first, so the CREATE builds it with the current column list
			// rather than keeping an older layout.
			db.execSQL("DROP TABLE IF EXISTS GlobalPorra");
			db.execSQL(createGlobalPorra);
			db.execSQL("DELETE FROM GlobalPorra");
		}
		if(oldVersion<14 && newVersion >=14){
			// Texts is rebuilt the same way, which discards any cached texts.
			db.execSQL("DROP TABLE IF EXISTS Texts");
			db.execSQL(createTexts);
			db.execSQL("DELETE FROM Texts");
		}
		if(oldVersion<VERSION_ADD_NOTIFICATIONS && newVersion >=VERSION_ADD_NOTIFICATIONS){
			db.execSQL(createNotifications); //only creates the table if it does not exist
			try {
				cur=db.rawQuery("SELECT * FROM Notifications", null);
				// The column is added with DEFAULT 1, so rows already in the table read 1 for it.
				if(cur.getColumnIndex(AppConstants.sourceChats)<0)
					db.execSQL("ALTER TABLE Notifications ADD COLUMN "+AppConstants.sourceChats+" INT DEFAULT 1");
				cur.close();
			}catch(Throwable e) {
				if (cur != null)
					cur.close();
				throw e;
			}
		}
		if(oldVersion<VERSION_ADD_NOTIFICATIONS_DEFAULT && newVersion >=VERSION_ADD_NOTIFICATIONS_DEFAULT){
			db.execSQL(createNotifications); //only creates the table if it does not exist
			try {
				cur = db.rawQuery("SELECT * FROM Notifications", null);
				// The lineups column defaults to 0, so rows already in the table read 0 for it.
				if (cur.getColumnIndex(AppConstants.sourceLineups) < 0)
					db.execSQL("ALTER TABLE Notifications ADD COLUMN " + AppConstants.sourceLineups + " INT DEFAULT 0");
			} catch (Throwable e) {
				if (cur != null)
					cur.close();
				throw e;
			}
			// In this step the cursor is closed after the try block, and the catch closes it when
			// an error occurs.
			cur.close();
		}

	}
}
