/*
 * Chat page with the game's rival. Messages live in a string list shown by an ArrayAdapter.
 * loadChat replaces the list with the server's copy; sendMessage appends the sent text after the
 * server accepts it. Both send the rival's id, plus the chat id once the host has one, and store
 * any chat id returned on the host. They go through post, which adds the user id and token to the
 * URL, and readAnswer, which checks the error code. messageCount tracks the list size between
 * loads so new messages can raise the host's pending badge.
 */
package com.zalbetec.fragments.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.utilities.BaseGameActivity;

import app.db.AppDatabase;
import app.limits.AppUrls;
import app.util.AppServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat with the rival of a game, shown as a page of the game screen. The host (a
 * BaseGameActivity) says who the rival is and keeps the chat id the server gives.
 */
public class ChatFragment extends Fragment implements View.OnClickListener {

    private ListView messagesList;
    private TextView emptyText;
    private EditText messageInput;
    private Button sendButton;
    private ArrayAdapter<String> adapter;
    /**
     * Owned by the adapter. It is changed in place and followed by showMessages so the list view
     * refreshes.
     */
    private ArrayList<String> lines = new ArrayList<>();
    /**
     * Number of lines after the last load or send. The next load compares against it to count new
     * messages.
     */
    private int messageCount = 0;
    /**
     * May be set before the view exists. applyCommentsEnabled in onCreateView then applies it to
     * the widgets.
     */
    private boolean commentsEnabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_duel_chat, container, false);

        messagesList = (ListView) rootView.findViewById(R.id.lvDuelChat);
        emptyText = (TextView) rootView.findViewById(R.id.tvNoDuelChat);
        messageInput = (EditText) rootView.findViewById(R.id.etDuelChat);
        sendButton = (Button) rootView.findViewById(R.id.btnSendDuelChat);

        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, lines);
        messagesList.setAdapter(adapter);
        sendButton.setOnClickListener(this);
        applyCommentsEnabled();

        // The first load starts as soon as the view is built. It needs the host's rival id,
        // otherwise it does nothing.
        loadChat();
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == sendButton.getId()) {
            String text = messageInput.getText().toString();
            // Whitespace-only text is not sent. The field is emptied at once, without waiting for
            // the server's answer.
            if (!text.trim().isEmpty()) {
                sendMessage(text, false, getActivity(), "");
                messageInput.setText("");
            }
        }
    }

    /**
     * Returns null when detached or when the host is not a BaseGameActivity. The callbacks call it
     * again because the fragment may detach while a request is in flight.
     */
    private BaseGameActivity getGameHost() {
        Activity activity = getActivity();
        return activity instanceof BaseGameActivity ? (BaseGameActivity) activity : null;
    }

    /**
     * Asks the server for the messages with the rival: userID and, once known, chatID.
     * The answer holds chatID and chat.chat, the messages (senderID, text).
     */
    public void loadChat() {
        final BaseGameActivity host = getGameHost();
        // Without a rival id there is nobody to chat with, so no request is made.
        if (host == null || host.getParticipantId() == null || host.getParticipantId().equals("")) return;

        Map<String, String> params = new HashMap<>();
        params.put("userID", host.getParticipantId());
        if (host.getChatId() != null) {
            params.put("chatID", host.getChatId());
        }
        post(AppUrls.getChatByIdUrl(), params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject json = readAnswer(response);
                if (json == null) return;
                BaseGameActivity current = getGameHost();
                if (current == null) return;

                String chatId = json.optString("chatID", "");
                if (!chatId.equals("")) {
                    current.setChatId(chatId);
                }
                JSONObject chat = json.optJSONObject("chat");
                JSONArray messages = chat != null ? chat.optJSONArray("chat") : null;
                // The list is rebuilt in full from the server's copy on every load.
                lines.clear();
                if (messages != null) {
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject message = messages.optJSONObject(i);
                        if (message != null) {
                            lines.add(formatLine(current, message.optString("senderID"), message.optString("text")));
                        }
                    }
                }
                // For example, 5 lines before and 8 now gives 3 new messages. A shorter list gives
                // a negative count, which is not reported.
                int newMessages = lines.size() - messageCount;
                messageCount = lines.size();
                // Messages that came while the chat page was away count on the badge.
                if (!current.isOnChatPage() && newMessages > 0) {
                    // The badge is set only while another page is showing. PageChangeListener
                    // resets it when the chat page is opened.
                    current.setPendingChatCount(newMessages);
                }
                showMessages();
            }
        });
    }

    /**
     * Sends a message to the rival. silent asks the server not to notify it. The last argument
     * is not used by the duel chat.
     */
    public void sendMessage(final String text, boolean silent, Activity activity, String unused) {
        final BaseGameActivity host = getGameHost();
        // Nothing is sent without a game host or while comments are disabled.
        if (host == null || !commentsEnabled) return;

        Map<String, String> params = new HashMap<>();
        params.put("userID", host.getParticipantId());
        if (host.getChatId() != null) {
            params.put("chatID", host.getChatId());
        }
        params.put("text", text);
        // Sent as the string "true" or "false".
        params.put("silent", Boolean.toString(silent));
        post(AppUrls.getSendMessageUrl(), params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject json = readAnswer(response);
                BaseGameActivity current = getGameHost();
                if (json == null || current == null) return;
                String chatId = json.optString("chatID", "");
                if (!chatId.equals("")) {
                    current.setChatId(chatId);
                }
                // The empty sender id never equals a non-empty rival id, so the line is labelled
                // with the user's own nick.
                lines.add(formatLine(current, "", text));
                // Moving the count forward keeps the user's own message from counting as new at
                // the next load, as long as the server's list then has the same length.
                messageCount = lines.size();
                showMessages();
            }
        });
    }

    private String formatLine(BaseGameActivity host, String userId, String text) {
        // Lines whose sender matches the rival's id get the rival's nick; any other sender gets
        // the user's nick. A null nick prints as an empty name.
        boolean fromRival = userId != null && userId.equals(host.getParticipantId());
        String nick = fromRival ? host.getParticipantNick() : host.getMyNick();
        return (nick != null ? nick : "") + ": " + text;
    }

    private void showMessages() {
        // Before onCreateView there is no adapter or view to update. Scrolling to the last row
        // keeps the newest message visible.
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(lines.isEmpty() ? View.VISIBLE : View.GONE);
        if (!lines.isEmpty()) {
            messagesList.setSelection(lines.size() - 1);
        }
    }

    public void setCommentsEnabled(boolean enabled) {
        commentsEnabled = enabled;
        applyCommentsEnabled();
    }

    /**
     * Both widgets are created together in onCreateView, so checking one is enough.
     */
    private void applyCommentsEnabled() {
        if (messageInput != null) {
            messageInput.setEnabled(commentsEnabled);
            sendButton.setEnabled(commentsEnabled);
        }
    }

    /**
     * A screen opened from the chat came back; what it changed shows after a reload.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code leaves the chat as it is.
        if (resultCode == Activity.RESULT_OK) {
            loadChat();
        }
    }

    /**
     * Returns the answer when its error is "0"; a session error sends the user to log in again.
     */
    private JSONObject readAnswer(String response) {
        // Returns null when detached, when the JSON fails to parse, or for any error other than
        // "0". Errors 1 to 3 also restart at InitActivity with LOGOUT set.
        Activity activity = getActivity();
        if (activity == null) return null;
        try {
            JSONObject json = new JSONObject(response);
            String error = json.getString("error");
            if (error.equals("0")) {
                return json;
            } else if (error.equals("1") || error.equals("2") || error.equals("3")) {
                Intent i = new Intent(activity.getApplicationContext(), InitActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("LOGOUT", true);
                activity.startActivity(i);
                activity.finish();
            }
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Skipped when detached. The user id and token become two path segments after baseUrl, and
     * params is sent as the POST form body.
     */
    private void post(String baseUrl, final Map<String, String> params, Response.Listener<String> listener) {
        final Activity activity = getActivity();
        if (activity == null) return;

        String[] userData = new AppDatabase(activity).getUserIdAndToken();
        String url = baseUrl + userData[0] + "/" + userData[1];

        StringRequest request = new StringRequest(Request.Method.POST, url, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request only shows a no-connection toast, and only while the fragment
                // is still attached.
                Activity current = getActivity();
                if (current != null) {
                    Toast.makeText(current.getApplicationContext(), current.getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        request.setShouldCache(false);
        // 60000 ms timeout with no retries, so a timed-out send is not repeated automatically.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppServices.getInstance(activity).getService().add(request);
    }
}
