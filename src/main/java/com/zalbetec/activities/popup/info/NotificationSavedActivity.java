/*
 * Shows a confirmation text from the intent and closes on OK or on a tap on the root layout. When
 * asked through an extra, it also reads the user's id, token and notification counts from
 * AppDatabase and POSTs them in a single fire-and-forget request. A reply that reports an invalid
 * session restarts InitActivity as a logout, and any other reply or failure is only logged.
 */
package com.zalbetec.activities.popup.info;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.db.AppDatabase;
import app.limits.AppUrls;
import app.util.AppConstants;
import app.util.AppServices;
import app.util.SoundPlayer;

/**
 * Small popup that confirms something was saved (or explains why not) with the text passed in
 * TEXT and one OK button. With "notificationsReactivate" it also sends the notification settings
 * stored on the device to the server, so a reactivation made in a help popup is kept there too.
 */
public class NotificationSavedActivity extends ImmersiveAppActivity implements View.OnClickListener {

    private RelativeLayout rlNotificationSaved;
    private RelativeLayout btnOk;

    @Override
    public void onClick(View v) {
        // A tap on the root layout closes the popup just as OK does.
        if (v.getId() == btnOk.getId() || v.getId() == rlNotificationSaved.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_saved);
        rlNotificationSaved = (RelativeLayout) findViewById(R.id.rlNotificationSaved);
        btnOk = (RelativeLayout) findViewById(R.id.btnOk);
        TextView tvText = (TextView) findViewById(R.id.tvNotificationSavedText);

        Intent intent = getIntent();
        // Without TEXT the layout's own text stays.
        String text = intent.getStringExtra("TEXT");
        if (text != null && !text.equals("")) {
            tvText.setText(text);
        }

        rlNotificationSaved.setOnClickListener(this);
        btnOk.setOnClickListener(this);

        // The extra defaults to false, so the network call happens only when a caller sets it to
        // true.
        if (intent.getBooleanExtra("notificationsReactivate", false)) {
            sendNotificationSettings();
        }
    }

    private void sendNotificationSettings() {
        AppDatabase db = new AppDatabase(this);
        // The two entries are added to the URL as path segments, id first and token second,
        // separated by "/".
        String[] credentials = db.getUserIdAndToken();
        // Declared final so the anonymous getParams below can read it when the request body is
        // built.
        final HashMap<String, Integer> settings = db.getNotificationCounts();
        String url = AppUrls.getUpdateNotificationsUrl() + credentials[0] + "/" + credentials[1];
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String error = json.getString("error");
                    // Only the session codes "1", "2" and "3" are acted on. "0" and any other code
                    // are ignored, and the popup stays until the user closes it.
                    if (error.equals("1") || error.equals("2") || error.equals("3")) {
                        Intent intent = new Intent(getApplicationContext(), InitActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("LOGOUT", true);
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    // A malformed reply is logged along with its body, and the user sees nothing.
                    Log.e("Notifications", "Bad reply: " + response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure is only logged. The device keeps its settings whether or not
                // the server got them.
                Log.e("Notifications", "Update failed");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // A setting missing on the device is sent as 0 (off).
                HashMap<String, String> params = new HashMap<>();
                // Each of the five form fields is always sent, so the server gets the full set on
                // every call.
                params.put(AppConstants.sourceOthers, valueOf(settings, AppConstants.sourceOthers));
                params.put(AppConstants.sourceMatches, valueOf(settings, AppConstants.sourceMatches));
                params.put("fromPorras", valueOf(settings, "fromPorras"));
                params.put(AppConstants.sourceChats, valueOf(settings, AppConstants.sourceChats));
                params.put(AppConstants.sourceLineups, valueOf(settings, AppConstants.sourceLineups));
                return params;
            }
        };
        // Caching is turned off so the POST goes to the server on every call.
        request.setShouldCache(false);
        // The request is added to the queue held by AppServices rather than to one owned by this
        // activity, so nothing here cancels it when the popup closes.
        AppServices.getInstance(getApplicationContext()).getService().add(request);
    }

    /**
     * Turns a stored count into a form value. A missing key gives "0", and a present value gives
     * its decimal text, so 2 becomes "2".
     */
    private static String valueOf(HashMap<String, Integer> settings, String key) {
        Integer value = settings.get(key);
        return value == null ? "0" : value.toString();
    }
}
