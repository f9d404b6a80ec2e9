/*
 * Shows a help screen that, when opened with the fromConfig extra, also lets the user type an
 * opinion and post it to the server. The opinion box switches between a read-only text view and an
 * edit field: startOpinionEdit and startEdit open the field, and the back key through commitEdit
 * closes it again, with editingOpinion tracking which state is active. The OK button goes through
 * submitOrExit either to sendInfo, which posts the text with Volley and handles the JSON reply,
 * or, outside the settings flow, to a reminder popup. The listeners and request are kept in fields
 * so buildRequest can use the listeners sendInfo has just created.
 */
package com.zalbetec.activities.popup.faq;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.popup.info.NotificationSavedActivity;
import com.zalbetec.utilities.customlayouts.HideNavigationEditText;
import com.zalbetec.utilities.customlayouts.LoadingDialog;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.db.AppDatabase;
import app.limits.AppUrls;
import app.util.SoundPlayer;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class FAQActivity extends ImmersiveAppActivity implements View.OnClickListener {

    private RelativeLayout btnOk;
    private TextView tvOpinion;
    private ImageView imOpinion;
    private LinearLayout lyOpinionContainer;
    private HideNavigationEditText etOpinion;
    private RelativeLayout rlOpinion;

    /**
     * True from the moment editing starts until the next back press, whichever branch that press
     * takes.
     */
    private boolean editingOpinion = false;
    /**
     * Read once from the intent in onCreate; decides both whether the opinion box is shown and
     * what the OK button does.
     */
    private boolean fromConfig;

    private RequestQueue requestQueue;
    private String url;
    private StringRequest request;
    private Response.Listener<String> responseListener;
    private Response.ErrorListener errorListener;

    private LoadingDialog loadingDialog;

    private void submitOrExit() {

        if(fromConfig) {

            final String text = etOpinion.getText().toString();
            Log.e("FAQ", "text: " + text);
            // Blank input, including text made only of spaces, closes the screen without
            // contacting the server.
            if(text.trim().isEmpty() || text.trim().length() <= 0) {
                Log.e("FAQ", "Empty");
                finish();
            } else {
                Log.e("FAQ", "sendInfo");
                sendInfo();
            }
        } else {
            Log.e("FAQ", "popup");
            // Outside the settings flow the OK button opens a reminder popup and closes this
            // screen in the same step.
            final Intent intent = new Intent(getApplicationContext(), NotificationSavedActivity.class);
            intent.putExtra("TEXT", getResources().getString(R.string.popup_faq_info_remember_config));
            intent.putExtra("faq", true);

            startActivity(intent);
            finish();
        }
    }

    private void sendInfo() {
        // Index 0 is the user id and index 1 the token; both become parts of the URL in
        // buildRequest.
        final String[] userIdAndToken = new AppDatabase(getApplicationContext()).getUserIdAndToken();

        // Created lazily and then kept, so repeated submissions reuse one queue.
        if(requestQueue == null) requestQueue = Volley.newRequestQueue(getApplicationContext());

        responseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    if(loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
                    JSONObject jsonObject = new JSONObject(response);

                    final String error = jsonObject.getString("error");
                    Log.e("JSON", jsonObject.toString());
                    // The reply's error field is compared as a string: 0 closes the screen, 1 to 3
                    // restart InitActivity in a cleared task with the LOGOUT extra, and any other
                    // value keeps the screen open.
                    if (error.equals("0")) {

                        finish();

                    } else if (error.equals("1") | error.equals("2")
                            | error.equals("3")) {

                        final Intent intent = new Intent(getApplicationContext(), InitActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("LOGOUT", true);
                        startActivity(intent);

                        finish();

                    } else {

                        final String message = jsonObject.getString("message_es");
                    }

                } catch (JSONException e) {

                    if(loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
                    e.printStackTrace();
                    // A reply that is not valid JSON or lacks the error field only shows a toast,
                    // and the screen stays open.
                    Toast.makeText(getApplicationContext(), "No se ha podido realizar la accion", Toast.LENGTH_SHORT).show();
                }
            }
        };

        errorListener = new Response.ErrorListener() {


            @Override
            public void onErrorResponse(VolleyError error) {

                // On a network or server error only the loading dialog is dismissed; the screen
                // stays open and no message is shown.
                if(loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();

            }

        };

        // Must run after both listeners are assigned, because the request is constructed with the
        // current values of those fields.
        buildRequest(userIdAndToken);

        request.setShouldCache(false);
        request.setTag(this);
        // 120 * 1000 gives a 120000 ms timeout, and 0 retries means a timed-out post is not
        // resent.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(120 * 1000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        requestQueue.getCache().clear();
        requestQueue.add(request);
    }

    private void buildRequest(final String[] userIdAndToken) {
        // For example, an id of 42 and a token of abc give the base URL followed by 42/abc.
        url = AppUrls.getSendOpinionUrl() + userIdAndToken[0] + "/" + userIdAndToken[1];

        // 1 is the POST request method
        request = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {

            @Override
            protected Map<String, String> getParams() {

                final HashMap<String, String> params = new HashMap<String, String>();

                // The text is read when Volley builds the request body, so it reflects the field
                // at send time rather than when the request was built.
                params.put("text", etOpinion.getText().toString());

                return params;
            }

        };
    }

    public void commitEdit(final EditText editText, final TextView tvEdit, final ImageView imEdit) {

        editText.setVisibility(View.GONE);
        tvEdit.setVisibility(View.VISIBLE);
        tvEdit.setText(editText.getText());

        // The edit icon is shown only when the committed text is empty.
        if (!tvEdit.getText().toString().equals("") && !tvEdit.getText().toString().isEmpty()) {
            imEdit.setVisibility(View.GONE);
        } else {
            imEdit.setVisibility(View.VISIBLE);
        }

        editText.clearFocus();

        SoundPlayer.playSound(getApplicationContext(), R.raw.btn_generico);
    }

    public void commitOpinion() {
        commitEdit(etOpinion, tvOpinion, imOpinion);
    }

    public void startEdit(final EditText editText, final TextView tvEdit, final ImageView imEdit) {
        SoundPlayer.playSound(getApplicationContext(), R.raw.btn_generico);
        tvEdit.setVisibility(View.GONE);
        imEdit.setVisibility(View.GONE);
        editText.setVisibility(View.VISIBLE);

        // After a 200 ms delay the field takes focus, receives a synthetic down and up touch at
        // (0,0) that acts as a tap on it, and has its cursor moved to the end of the existing
        // text.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                editText.requestFocus();

                editText.dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, 0, 0, 0));
                editText.dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, 0, 0, 0));

                editText.setSelection(editText.getText().length());
            }
        }, 200);
    }

    @Override
    public void onBackPressed() {

        // While editing, back only commits the text and keeps the screen open; a second back press
        // then closes it.
        if (editingOpinion) {
            commitOpinion();
        } else {
            super.onBackPressed();
        }

        editingOpinion = false;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == btnOk.getId()) {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            submitOrExit();
        } else if (v.getId() == tvOpinion.getId()) {
            startOpinionEdit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        btnOk = (RelativeLayout) findViewById(R.id.btnOk);
        btnOk.setOnClickListener(this);

        lyOpinionContainer = (LinearLayout) findViewById(R.id.lyOpinionContainer);
        rlOpinion = (RelativeLayout) findViewById(R.id.rlOpinion);
        tvOpinion = (TextView) findViewById(R.id.tvOpinion);
        tvOpinion.setOnClickListener(this);
        imOpinion = (ImageView) findViewById(R.id.imOpinion);
        etOpinion = (HideNavigationEditText) findViewById(R.id.etOpinion);

        fromConfig = getIntent().getBooleanExtra("fromConfig", false);

        if(fromConfig) {
            lyOpinionContainer.setVisibility(View.VISIBLE);
            rlOpinion.setVisibility(View.VISIBLE);
        } else {
            // Outside the settings flow only the help content is shown; rlOpinion keeps the
            // visibility set in the layout.
            lyOpinionContainer.setVisibility(View.GONE);
        }
    }

    public void startOpinionEdit() {
        editingOpinion = true;
        startEdit(etOpinion, tvOpinion, imOpinion);
    }
}
