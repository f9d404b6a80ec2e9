/*
 * Shows the user's follower-token balance and offers either to spend one token through a POST or,
 * with none left, to buy more through PurchasesActivity. The balance lives in followerTokens and
 * is copied to MainActivity.followerTokens after every change. The sending flag allows only one
 * spend request at a time. The request runs on a queue this activity creates on first use and
 * cancels in onDestroy.
 */
package com.zalbetec.activities.premium;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.db.AppDatabase;
import app.limits.AppUrls;
import app.util.SoundPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Popup that spends one follower token to see a followed user's bet in a porra. Started for
 * result with the followed user's "userID" and "nick", the "porraID" and the user's
 * "followerTokens". When the token is spent it returns RESULT_FIRST_USER with the new balance in
 * "followerTokens", so the caller reloads the matches; otherwise RESULT_CANCELED.
 */
public class FollowerTokensActivity extends ImmersiveAppActivity implements View.OnClickListener {

	/**
	 * Request code for the token purchase, checked in onActivityResult.
	 */
	private static final int REQUEST_PURCHASE = 100;

	private String userId;
	private String nick;
	private String porraId;
	/**
	 * Current balance on screen. It is set from the extra, from the server's reply or from a
	 * purchase result, and refreshTokens redraws it.
	 */
	private int followerTokens;

	private TextView tokensText;
	private TextView infoText;
	private RelativeLayout useButton;
	private RelativeLayout buyButton;
	private RelativeLayout cancelButton;

	/**
	 * True from the moment a spend request is queued until either listener runs. While it is true,
	 * further taps on the use button are ignored.
	 */
	private boolean sending = false;
	private RequestQueue requestQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_follower_tokens);

		Intent intent = getIntent();
		userId = intent.getStringExtra("userID");
		nick = intent.getStringExtra("nick");
		porraId = intent.getStringExtra("porraID");
		// Without the extra, the balance falls back to the value held in
		// MainActivity.followerTokens.
		followerTokens = intent.getIntExtra("followerTokens", MainActivity.followerTokens);

		// Nothing can be unlocked without the user and the porra.
		if (userId == null || porraId == null) {
			// The cancelled result is set before finishing. Returning right away skips view setup,
			// so onClick can never run with null buttons.
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		tokensText = (TextView) findViewById(R.id.tvTokens);
		infoText = (TextView) findViewById(R.id.tvFollowerTokensText);
		useButton = (RelativeLayout) findViewById(R.id.btnUseToken);
		buyButton = (RelativeLayout) findViewById(R.id.btnBuyTokens);
		cancelButton = (RelativeLayout) findViewById(R.id.btnCancel);
		useButton.setOnClickListener(this);
		buyButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// The default result: back, cancel or a failed request all return RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		refreshTokens();
	}

	/**
	 * With tokens left the use button is offered; with none, the button to get more.
	 */
	private void refreshTokens() {
		tokensText.setText(Integer.toString(followerTokens));
		// A missing nick adds only an empty string after the use text.
		String who = nick == null ? "" : nick;
		// A balance of zero or below, including a negative one, shows the buy button instead of
		// the use button.
		if (followerTokens > 0) {
			infoText.setText(getString(R.string.follower_tokens_use_text) + " " + who);
			useButton.setVisibility(View.VISIBLE);
			buyButton.setVisibility(View.GONE);
		} else {
			infoText.setText(getString(R.string.follower_tokens_none_text));
			useButton.setVisibility(View.GONE);
			buyButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == useButton.getId()) {
			SoundPlayer.playSound(this, R.raw.boton_tipo_1);
			// The button stays visible while the request is running. The guard in consumeToken is
			// what stops a second spend.
			consumeToken();
		} else if (v.getId() == buyButton.getId()) {
			SoundPlayer.playSound(this, R.raw.boton_tipo_1);
			Intent intent = new Intent(this, PurchasesActivity.class);
			// The purchase is for the item "10_tokens", and its result comes back under
			// REQUEST_PURCHASE.
			intent.putExtra("purchaseItemID", "10_tokens");
			startActivityForResult(intent, REQUEST_PURCHASE);
		} else if (v.getId() == cancelButton.getId()) {
			SoundPlayer.playSound(this, R.raw.popup_out);
			onBackPressed();
		}
	}

	/**
	 * Asks the server to spend one token on the followed user's bet in the porra.
	 */
	private void consumeToken() {
		// A repeat tap while a request is pending does nothing.
		if (sending) {
			return;
		}
		sending = true;

		final AppDatabase db = new AppDatabase(this);
		String[] params = db.getUserIdAndToken();
		// The stored id and token are added to the URL as path segments. The followed user and the
		// porra go in the form body.
		String url = AppUrls.getConsumeTokenUrl() + params[0] + "/" + params[1];

		// The queue is created only on the first spend and reused after that.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}

		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The flag is cleared before the reply is handled, so an error reply
						// allows another try.
						sending = false;
						handleResponse(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						sending = false;
						// A network failure shows a toast and keeps the popup open with the old
						// balance.
						Toast.makeText(FollowerTokensActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> data = new HashMap<>();
				data.put("userID", userId);
				data.put("porraID", porraId);
				return data;
			}
		};
		// 120-second timeout with zero retries, so one tap never spends two tokens through a
		// retried POST.
		request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));
		request.setShouldCache(false);
		requestQueue.add(request);
	}

	private void handleResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			String error = json.getString("error");
			if (error.equals("0")) {
				// The server gives the balance left; without it one token is taken off here.
				followerTokens = json.optInt("followerTokens", followerTokens - 1);
				// The shared static is updated so that screens opened later see the new balance
				// without asking the server.
				MainActivity.followerTokens = followerTokens;
				Intent data = new Intent();
				data.putExtra("followerTokens", followerTokens);
				data.putExtra("userID", userId);
				data.putExtra("porraID", porraId);
				// RESULT_FIRST_USER, not RESULT_OK, is the success code callers have to check. The
				// user and porra ids are sent back along with it.
				setResult(RESULT_FIRST_USER, data);
				finish();
			} else if (error.equals("1") || error.equals("2") || error.equals("3")) {
				Intent intent = new Intent(this, InitActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("LOGOUT", true);
				startActivity(intent);
				finish();
			} else {
				// Any other code shows a toast. The popup stays open and the balance does not
				// change.
				Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			// A reply that cannot be parsed is only printed to the log. The popup stays open with
			// its cancelled result.
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A purchase brings the new balance back.
		if (requestCode == REQUEST_PURCHASE && resultCode == RESULT_OK && data != null) {
			// A purchase result without the extra leaves the balance unchanged. With it,
			// refreshTokens may switch the buy button back to the use button.
			followerTokens = data.getIntExtra("followerTokens", followerTokens);
			MainActivity.followerTokens = followerTokens;
			refreshTokens();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (requestQueue != null) {
			// Pending requests are cancelled so their listeners cannot call finish or setResult on
			// a destroyed activity. Then the queue is stopped and dropped.
			requestQueue.cancelAll(new RequestQueue.RequestFilter() {
				@Override
				public boolean apply(Request<?> request) {
					return true;
				}
			});
			requestQueue.stop();
			requestQueue = null;
		}
	}
}
