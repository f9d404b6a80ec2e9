/*
 * Turns chat data into rows of six strings and hands them to AppDatabase.saveChats under a chat
 * id, opening a new AppDatabase on the given Activity for each call. postChat stores one row built
 * from explicit fields, while postChats converts a list of MatchDraft objects. Booleans are
 * written as "TRUE" or "FALSE", and replies are stored as JSON array text.
 */
package app.util;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;

import app.db.AppDatabase;
import app.model.MatchDraft;

public class ChatPoster {

    public static void postChat (Activity activity, String chatId, String authorType, boolean won,
                                 String chatTime, String chatText, String chatCategory,
                                 JSONArray responses) {

        // A null responses becomes an empty array, so the stored reply text is "[]".
        if (null == responses) {
            responses = new JSONArray();
        }
        final AppDatabase db = new AppDatabase(activity);
        ArrayList<ArrayList<String>> chatItems = new ArrayList<>();
        final ArrayList<String> chatItem = new ArrayList<>();
        String realWon;
        String realReplies;
        // prepare winner value
        if (won) {
            realWon = "TRUE";
        } else {
            realWon = "FALSE";
        }
        realReplies = responses.toString();
        // add one chat item
        chatItem.add(authorType);
        chatItem.add(realWon);
        chatItem.add(chatTime);
        chatItem.add(chatText);
        chatItem.add(chatCategory);
        chatItem.add(realReplies);

        chatItems.add(chatItem);

        Log.e ("ChatsPost", "Addec chat and saved -> " + chatText + " | SIZE = " + chatItems.size());
        Log.e ("ChatsPost", "Last chat = " + chatItems.get(chatItems.size()-1));
        db.saveChats(chatId, chatItems);
    }

    public static void postChats (Activity activity, String chatId, ArrayList<Object> chatItems) {
        final AppDatabase db = new AppDatabase(activity);
        ArrayList<ArrayList<String>> dbItems = new ArrayList<ArrayList<String>>();

        int size = chatItems.size();
        for (int i = 0; i < size; ++i) {
            // Compares exact class names, so a subclass of MatchDraft also fails the check; a null
            // element throws from getClass().
            if (! (chatItems.get(i).getClass().getName().equals(MatchDraft.class.getName()))) {
                // Returns before saveChats, so a single non-MatchDraft item discards the rows
                // already built and nothing is saved.
                return;
            }
            // this is MatchDraft
            MatchDraft fanChatItem;
            fanChatItem = (MatchDraft)chatItems.get(i);

            boolean won = fanChatItem.isOwned();
            boolean selected = fanChatItem.isFinished();
            String name = fanChatItem.getTeamName();
            // getStartTime fills the fifth field and getOpponent the first, giving the row order
            // time, won, selected, name, category, replies.
            String category = fanChatItem.getStartTime();
            String time = fanChatItem.getOpponent();
            // print to db
            final ArrayList<String> dbRow = new ArrayList<String>();
            String realWon = "FALSE";
            String realSelected = "FALSE";
            if (selected) {
                realSelected = "TRUE";
            }
            if (won) {
                realWon = "TRUE";
            }
            final JSONArray emptyReplies = new JSONArray();
            String realReplies = emptyReplies.toString();
            dbRow.add(time);
            dbRow.add(realWon);
            dbRow.add(realSelected);
            dbRow.add(name);
            dbRow.add(category);
            dbRow.add(realReplies);

            dbItems.add(dbRow);
        }

        db.saveChats(chatId, dbItems);
    }
}
