/*
 * Checks, on a Robolectric application, three things about AppDatabase. It reports the login
 * state, keeps the language per user, and after the login is cleared returns to the language saved
 * while nobody was logged in.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    @Test
    public void languageAndLoginAreStoredPerUserAndCleared() {
        AppDatabase db = new AppDatabase(RuntimeEnvironment.getApplication());
        assertFalse(db.isUserLoggedIn());
        db.saveLanguage("es");
        assertEquals("es", db.getLanguage());

        // Positional arguments: the user id, Facebook id, token and nick come first, as the
        // assertions below read them back.
        db.saveUserLogin("7", "fb7", "tok", "pepe", "10", "3", "1", "1", "1", "1", "1", "1", "1", "1");
        assertTrue(db.isUserLoggedIn());
        assertEquals("fb7", db.getFacebookId());
        assertEquals("7", db.getUserIdAndToken()[0]);
        assertEquals("tok", db.getUserIdAndToken()[1]);
        // the language is kept per user: the new user has none yet
        assertEquals("", db.getLanguage());

        db.clearUserLogin();
        assertFalse(db.isUserLoggedIn());
        // Clearing brings back "es", the language stored before this user logged in.
        assertEquals("es", db.getLanguage());
    }
}
