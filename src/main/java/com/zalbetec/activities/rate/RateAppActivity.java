/*
 * Shows a rate prompt with three choices and records the one taken in three flags. "Rate" reports
 * the choice through sendRating and opens the store, and onResume closes the screen once the user
 * comes back. "No" reports the choice and opens RateAppDislikeActivity in dislike mode, whose
 * return closes this screen. "Later" reports the choice and plays a short farewell before closing.
 * onBackPressed ignores the back key until a flag is set, and the closing and finishCalled flags
 * let the close path reach finish() once.
 */
package com.zalbetec.activities.rate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.limits.AppUrls;

import app.util.AppServices;

import org.json.JSONException;
import org.json.JSONObject;

import app.text.SpanHelper;
import app.text.SpanHelper.StyledSegment;

import app.util.SoundPlayer;

import app.db.AppDatabase;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class RateAppActivity extends ImmersiveAppActivity implements OnClickListener
{

	private ImageView laterEmojiView;
	private LinearLayout rateClickLayout;
	private RelativeLayout laterButton;
	private TextView clueText;
	private TextView clueText2;
	private RelativeLayout noButton;
	private TextView rateNowText;
	private LinearLayout starsLayout;

	private boolean rateClicked = false;
	private boolean noClicked = false;
	private boolean laterClicked = false;
	private boolean finishCalled = false;
	/**
	 * Set once the delayed "later" farewell has started, so the re-entered onBackPressed goes
	 * straight to finish().
	 */
	private boolean closing = false;
	private RelativeLayout rateLayout;

	@Override
	public void onActivityResult(int request, int result, Intent data)
	{
		super.onActivityResult(request, result, data);

		// Request 2 is the dislike screen, and any result from it closes this one. For request 1,
		// result 1 opens the store; any other result counts as a refusal, so the choice gate in
		// onBackPressed lets the screen close.
		switch (request)
		{
		case 1:

			switch (result)
			{
			case 1:
				openStore();
				break;
			default:
				rateClicked = false;
				noClicked = true;
				onBackPressed();
				break;
			}

			break;

		case 2:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onBackPressed()
	{
		// With no choice made, the back key does nothing. With "later", the first call swaps the
		// prompt for the emoji, sets closing and re-posts itself after 3000 ms. That second call,
		// like a rate or no choice, falls through to finish().
		if (!closing)
		{
			if (rateClicked || noClicked || laterClicked)
			{
				if (laterClicked)
				{
					laterEmojiView.setVisibility(View.VISIBLE);
					rateLayout.setVisibility(View.GONE);
					closing = true;
					SoundPlayer.playSound(this, R.raw.duelo_pierde);

					new Handler().postDelayed(new Runnable()
					{

						@Override
						public void run()
						{
							onBackPressed();

						}
					}, 3000);

					return;
				}
			}
			else
			{
				return;
			}
		}

		// Keeps finish() from running twice, for example when the user presses back while the
		// delayed runnable is still pending.
		if (!finishCalled)
		{
			finishCalled = true;
			finish();
		}

	}

	private void openStore()
	{
		final String appPackageName = getPackageName();
		try
		{
			// The market: scheme targets the store app; when no activity handles it, the web URL
			// for the same package is opened instead.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + appPackageName)));
		}
		catch (android.content.ActivityNotFoundException anfe)
		{
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	@Override
	public void onClick(View source)
	{
		if (source.getId() == laterButton.getId())
		{
			SoundPlayer.playSound(getApplicationContext(),
					R.raw.boton_tipo_1);
			// The flag must be set before onBackPressed, or the choice gate would swallow the
			// call.
			laterClicked = true;
			sendRating(false, true);
			onBackPressed();
		}
		else if (source.getId() == rateClickLayout.getId())
		{

			SoundPlayer.playSound(getApplicationContext(),
					R.raw.boton_tipo_1);

			sendRating(true, false);
			// This flag makes onResume finish the screen when the user returns from the store.
			rateClicked = true;
			openStore();
		}
		else if (source.getId() == noButton.getId())
		{
			sendRating(false, false);
			noClicked = true;
			// Not liking it asks why; back from there (request 2) this screen closes.
			Intent dislike = new Intent(this, RateAppDislikeActivity.class);
			dislike.putExtra("dislike", true);
			startActivityForResult(dislike, 2);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate_app);

		clueText = (TextView) findViewById(R.id.tvClue);
		clueText2 = (TextView) findViewById(R.id.tvClue2);

		noButton = (RelativeLayout) findViewById(R.id.btnNo);
		laterButton = (RelativeLayout) findViewById(R.id.btnLater);
		rateLayout = (RelativeLayout) findViewById(R.id.rlRate);
		laterEmojiView = (ImageView) findViewById(R.id.imLaterEmoji);

		rateLayout.setVisibility(View.VISIBLE);
		laterEmojiView.setVisibility(View.GONE);

		rateClickLayout = (LinearLayout) findViewById(R.id.lyRateClick);
		starsLayout = (LinearLayout) findViewById(R.id.lyStars);
		rateNowText = (TextView) findViewById(R.id.tvRateNow);
		setupClues();

		noButton.setOnClickListener(this);
		rateClickLayout.setOnClickListener(this);
		laterButton.setOnClickListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// rateClicked is false on the first resume, so this only fires after a return from the
		// store.
		if (rateClicked)
		{
			finish();
		}
	}

	private void setupClues()
	{
		// Each clue is built from three segments in one colour; the outer two carry the Dimbo font
		// path and the middle one passes none.
		ArrayList<StyledSegment> segments = new ArrayList<StyledSegment>();

		segments.add(new StyledSegment(getString(R.string.rate_top_1),
				R.color.orange, "fonts/Dimbo-Regular.ttf"));
		segments.add(new StyledSegment(getString(R.string.rate_top_2),
				R.color.orange, null));
		segments.add(new StyledSegment(getString(R.string.rate_top_3),
				R.color.orange, "fonts/Dimbo-Regular.ttf"));

		SpanHelper.setBoldStyledText(this, clueText, null, segments);

		segments = new ArrayList<StyledSegment>();

		segments.add(new StyledSegment(getString(R.string.rate_bottom_1),
				R.color.white, "fonts/Dimbo-Regular.ttf"));
		segments.add(new StyledSegment(getString(R.string.rate_bottom_2),
				R.color.white, null));
		segments.add(new StyledSegment(getString(R.string.rate_bottom_3),
				R.color.white, "fonts/Dimbo-Regular.ttf"));

		SpanHelper.setBoldStyledText(this, clueText2, null, segments);

	}

	/**
	 * Posts the choice as "rated" and "later" form fields; for example, tapping "later" sends
	 * rated=false, later=true. Callers carry on at once, and a failed request is ignored.
	 */
	public void sendRating(final boolean rated, final boolean later)
	{
		AppDatabase database = new AppDatabase(getApplicationContext());

		String[] tokens = database.getUserIdAndToken();

		// The user id and token from the local database are appended as two path segments after
		// the base URL.
		String url = AppUrls.getSetRatedAppPostUrl() + tokens[0] + "/"
				+ tokens[1];

		RequestQueue volleyQueue = AppServices.getInstance(
				getApplicationContext()).getService();

		Listener<String> listener = new Listener<String>()
		{

			@Override
			public void onResponse(String response)
			{

				JSONObject responseJson;
				try
				{
					responseJson = new JSONObject(response);
					String error = responseJson.getString("error");

					// Codes "1", "2" and "3" all clear the task and restart at InitActivity with
					// LOGOUT set. Any other code, or a reply with no "error" field (caught as
					// JSONException), leaves the screen alone.
					if (error.equals("1") | error.equals("2"))
					{
						Intent i = new Intent(getApplicationContext(),
								InitActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("LOGOUT", true);
						startActivity(i);
						finish();
					}
					else if (error.equals("3"))
					{
						Intent i = new Intent(getApplicationContext(),
								InitActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("LOGOUT", true);
						startActivity(i);
						finish();
					}
					else
					{
						responseJson.getString("message_es");
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

		};

		ErrorListener errorListener = new ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
			}
		};

		Request<String> request = new StringRequest(Method.POST, url, listener,
				errorListener)
		{

			@Override
			protected Map<String, String> getParams()
			{

				Map<String, String> params = new HashMap<String, String>();
				params.put("rated", Boolean.toString(rated));
				params.put("later", Boolean.toString(later));
				return params;
			}
		};

		request.setShouldCache(false);
		// A 120000 ms timeout, zero retries and a backoff multiplier of 1 mean the post is sent
		// once.
		DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(120000, 0, 1);
		request.setRetryPolicy(retryPolicy);
		// Clears the queue's whole response cache, not only this URL's entries, before queueing
		// the request.
		volleyQueue.getCache().clear();
		volleyQueue.add(request);
	}

}
