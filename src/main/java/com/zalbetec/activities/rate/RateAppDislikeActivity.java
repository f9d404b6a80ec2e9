/*
 * Collects feedback in one of two modes, chosen by the "dislike" extra: dislike mode offers four
 * reason checkboxes plus text, and opinion mode offers free text only. Each text area appears as a
 * placeholder label over an image. Tapping the label swaps in the real editor, and Done or back
 * swaps it back and copies the text across. The OK button follows hasContent, and pressing it
 * calls submit, which builds the listeners and then the mode's request in shared fields before
 * posting through Volley. A reply with error "0" finishes the screen, showing a thanks popup first
 * in opinion mode; error "1", "2" or "3" restarts at InitActivity with LOGOUT.
 */
package com.zalbetec.activities.rate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.popup.info.NotificationSavedActivity;
import com.zalbetec.utilities.customlayouts.HideNavigationEditText;
import com.zalbetec.utilities.customlayouts.LoadingDialog;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.limits.AppUrls;

import app.db.AppDatabase;

import app.util.BitmapUtils;

import app.util.SoundPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class RateAppDislikeActivity extends ImmersiveAppActivity implements
		OnClickListener
{
	private TextView titleText;
	private RelativeLayout okButton;

	private LinearLayout dislikeLayout;
	private TextView dislikeText;
	private ImageView dislikeImage;
	private HideNavigationEditText dislikeEdit;
	private RelativeLayout opinionLayout;
	private TextView opinionText;
	private ImageView opinionImage;
	private HideNavigationEditText opinionEdit;

	private CheckBox reason1Box;
	private CheckBox reason2Box;
	private CheckBox reason3Box;
	private CheckBox reason4Box;
	private ArrayList<CheckBox> reasonBoxes;

	/**
	 * True while an editor is open, so that back closes the editor rather than the screen.
	 */
	private boolean keepOpenOnBack = false;
	private boolean dislikeMode;
	private RequestQueue volleyQueue;
	private LoadingDialog loadingDialog;
	private String requestUrl;
	/**
	 * Filled in by submit on each press; the build methods read these fields, so they must be
	 * assigned first.
	 */
	private Listener<String> responseListener;
	private ErrorListener errorListener;
	private StringRequest request;

	// Strips non-ASCII characters and caps the text at 500 characters.
	private void addLengthWatcher(final EditText editText)
	{
		editText.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void afterTextChanged(final Editable s)
			{
				String originalText = s.toString();
				final int length = originalText.length();
				// Decomposes composed characters, then drops every non-ASCII character.
				originalText = Normalizer.normalize(originalText,
						Normalizer.Form.NFD);
				originalText = originalText.replaceAll("[^\\p{ASCII}]", "");

				// Example: "ab€" (length 3) becomes "ab" (length 2), so the lengths differ and the
				// field is rewritten with the cursor at the end. setText fires this watcher again,
				// but that pass removes nothing and stops.
				if (length != originalText.length())
				{
					editText.setText(originalText);
					editText.setSelection(originalText.length());
				}
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start,
					final int count, final int after)
			{

			}

			@Override
			public void onTextChanged(final CharSequence s, final int start,
					final int before, final int count)
			{
				// Over 500 characters, the text is cut to its first 500, a toast is shown and the
				// cursor moves to the end. The setText call re-enters the watcher with exactly 500
				// characters, so it does not loop.
				if (editText.length() > 500)
				{
					Toast.makeText(getApplicationContext(),
							getString(R.string.lessThan500Chars),
							Toast.LENGTH_SHORT).show();
					CharSequence subSequence = editText.getText()
							.subSequence(0, 500);
					editText.setText(subSequence);
					editText.setSelection(editText.getText().length());
				}
			}
		});
	}

	/**
	 * Posts only "text". getParams reads the editor when Volley builds the request body, so it
	 * sends the text present at send time.
	 */
	private void buildOpinionRequest(final String[] tokens)
	{
		String url = AppUrls.getSendOpinionUrl() + tokens[0] + "/" + tokens[1];
		this.requestUrl = url;

		this.request = new StringRequest(Method.POST, url, this.responseListener,
				this.errorListener)
		{
			@Override
			protected Map<String, String> getParams()
			{
				final Map<String, String> params = new HashMap<String, String>();
				params.put("text", RateAppDislikeActivity.this.opinionEdit
						.getText().toString());
				return params;
			}
		};
	}

	private void hideDislikeLayout()
	{
		this.dislikeLayout.setVisibility(View.GONE);
	}

	private void hideOpinionLayout()
	{
		this.opinionLayout.setVisibility(View.GONE);
	}

	private void showDislikeLayout()
	{
		this.dislikeLayout.setVisibility(View.VISIBLE);
	}

	private void showOpinionLayout()
	{
		this.opinionLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * Opens the confirmation popup with the thanks string; submit calls it only after a successful
	 * opinion post.
	 */
	private void showThanks()
	{
		final Intent notificationSaved = new Intent(getApplicationContext(),
				NotificationSavedActivity.class);
		notificationSaved.putExtra("TEXT", getString(R.string.thanks));
		startActivity(notificationSaved);
	}

	/**
	 * Joins the zero-based indexes of the ticked boxes with no separator; for example, the first
	 * and third ticked gives "02", and none ticked gives "".
	 */
	private String selectedReasons()
	{
		String reasons = "";

		for (int i = 0; i < this.reasonBoxes.size(); i++)
		{
			CheckBox checkBox = this.reasonBoxes.get(i);

			if (checkBox.isChecked())
			{
				reasons += Integer.toString(i);
			}
		}

		return reasons;
	}

	/**
	 * Shows the opinion area and caps its text. The keyboard's Done action hides the keyboard,
	 * restores immersive mode and closes the editor.
	 */
	private void setupOpinionMode()
	{
		hideDislikeLayout();
		showOpinionLayout();

		addLengthWatcher(this.opinionEdit);

		this.titleText.setText(R.string.rate_app_config_write_opinion);

		this.opinionEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		this.opinionEdit
				.setOnEditorActionListener(new OnEditorActionListener()
				{

					@Override
					public boolean onEditorAction(final TextView arg0,
							final int arg1, final KeyEvent arg2)
					{
						hideKeyboard(getWindow().getDecorView().findViewById(
								android.R.id.content));
						hideSystemUi();
						finishOpinionEdit();
						return true;
					}
				});
	}

	/**
	 * Each reason click re-runs updateOkButton, so ticking a box alone enables OK without any
	 * text.
	 */
	private void setupDislikeMode()
	{
		hideOpinionLayout();
		showDislikeLayout();

		addLengthWatcher(this.dislikeEdit);

		OnClickListener onReasonClick = new OnClickListener()
		{

			@Override
			public void onClick(final View v)
			{
				updateOkButton();
				SoundPlayer.playSound(getApplicationContext(),
						R.raw.boton_tipo_1);
			}
		};

		this.titleText.setText(getText(R.string.rate_app_dislike_why)
				.toString().toUpperCase());
		this.reason1Box.setOnClickListener(onReasonClick);
		this.reason2Box.setOnClickListener(onReasonClick);
		this.reason3Box.setOnClickListener(onReasonClick);
		this.reason4Box.setOnClickListener(onReasonClick);

		this.dislikeEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		this.dislikeEdit
				.setOnEditorActionListener(new OnEditorActionListener()
				{

					@Override
					public boolean onEditorAction(final TextView arg0,
							final int arg1, final KeyEvent arg2)
					{
						hideKeyboard(getWindow().getDecorView().findViewById(
								android.R.id.content));
						hideSystemUi();
						finishDislikeEdit();
						return true;
					}
				});
	}

	/**
	 * The user id and token are read again on each submit. A queue is created here only if the one
	 * from onCreate is missing.
	 */
	private void submit()
	{	
		final AppDatabase database = new AppDatabase(getApplicationContext());
		final String[] tokens = database.getUserIdAndToken();

		if (this.volleyQueue == null)
		{
			this.volleyQueue = Volley.newRequestQueue(getApplicationContext());
		}

		this.responseListener = new Listener<String>()
		{

			@Override
			public void onResponse(final String response)
			{
				try
				{
					// The dialog is dismissed before parsing, and again in the catch, so a bad
					// reply cannot leave it on screen.
					if (RateAppDislikeActivity.this.loadingDialog != null
							&& RateAppDislikeActivity.this.loadingDialog
									.isShowing())
					{
						RateAppDislikeActivity.this.loadingDialog.dismiss();
					}

					final JSONObject responseJson = new JSONObject(response);
					final String error = responseJson.getString("error");

					Log.e("JSON", responseJson.toString());

					// "0" is success: opinion mode thanks the user before closing, while dislike
					// mode closes quietly.
					if (error.equals("0"))
					{
						if (!RateAppDislikeActivity.this.dislikeMode)
						{
							showThanks();
						}

						finish();
					}
					else if (error.equals("1") | error.equals("2"))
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
				catch (final JSONException e)
				{
					if (RateAppDislikeActivity.this.loadingDialog != null
							&& RateAppDislikeActivity.this.loadingDialog
									.isShowing())
					{
						RateAppDislikeActivity.this.loadingDialog.dismiss();
					}

					e.printStackTrace();
					final Toast toast = Toast.makeText(getApplicationContext(),
							"No se ha podido realizar la accion",
							Toast.LENGTH_SHORT);
					toast.show();
				}

			}

		};

		// Network failures only dismiss the dialog, so OK can be pressed again.
		this.errorListener = new ErrorListener()
		{

			@Override
			public void onErrorResponse(final VolleyError error)
			{
				if (RateAppDislikeActivity.this.loadingDialog != null
						&& RateAppDislikeActivity.this.loadingDialog
								.isShowing())
				{
					RateAppDislikeActivity.this.loadingDialog.dismiss();
				}
			}
		};

		// The listeners above must already be assigned here, because the build methods pass these
		// fields into the StringRequest constructor.
		if (this.dislikeMode)
		{
			buildDislikeRequest(tokens);
		}
		else
		{
			buildOpinionRequest(tokens);
		}

		this.request.setShouldCache(false);
		// Tagging the request with this activity lets the queue cancel it by tag.
		this.request.setTag(this);
		
		// A 120 s timeout and zero retries mean each submit is sent once.
		final DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(120000, 0, 1);
		this.request.setRetryPolicy(retryPolicy);

		this.volleyQueue.getCache().clear();
		this.volleyQueue.add(request);
	}

	private void buildDislikeRequest(final String[] tokens)
	{
		String url = AppUrls.getSendDislikeUrl() + tokens[0] + "/" + tokens[1];
		this.requestUrl = url;

		this.request = new StringRequest(Method.POST, url, this.responseListener,
				this.errorListener)
		{

			@Override
			protected Map<String, String> getParams()
			{
				final Map<String, String> params = new HashMap<String, String>();
				// "problems" carries the index string, for example "13" for the second and fourth
				// boxes; both fields are read at send time.
				params.put("problems", selectedReasons());
				params.put("text", RateAppDislikeActivity.this.dislikeEdit
						.getText().toString());
				return params;
			}
		};
	}

	public void setKeepOpenOnBack(final boolean keepOpenOnBack)
	{
		this.keepOpenOnBack = keepOpenOnBack;
	}

	public void showOkButton()
	{
		this.okButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the placeholder label and overlay, shows the real editor and sets keepOpenOnBack.
	 * After 200 ms the field gets focus, receives a synthetic down and up touch at (0,0) as if
	 * tapped, and has its cursor moved to the end.
	 */
	public void showEditor(final EditText editText, final TextView fakeEdit,
			final ImageView layerImage)
	{
		SoundPlayer.playSound(getApplicationContext(),
				R.raw.btn_generico);

		fakeEdit.setVisibility(View.GONE);
		layerImage.setVisibility(View.GONE);
		editText.setVisibility(View.VISIBLE);
		setKeepOpenOnBack(true);

		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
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

	public void showDislikeEditor()
	{
		showEditor(this.dislikeEdit, this.dislikeText, this.dislikeImage);
	}

	public void showOpinionEditor()
	{
		showEditor(this.opinionEdit, this.opinionText, this.opinionImage);
	}


	public void hideKeyboard(final View view)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void updateOkButton()
	{
		if (hasContent())
		{
			showOkButton();
		}
		else
		{
			hideOkButton();
		}
	}

	public void hideOkButton()
	{
		// INVISIBLE rather than GONE keeps the button's space in the layout.
		this.okButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onBackPressed()
	{
		// With an editor open, back closes it and refreshes OK instead of leaving. The flag is
		// cleared on either path, so the next back press closes the screen.
		if (this.keepOpenOnBack)
		{
			if (this.dislikeMode)
			{
				finishDislikeEdit();
			}
			else
			{
				finishOpinionEdit();
			}
		}
		else
		{
			super.onBackPressed();
		}

		this.keepOpenOnBack = false;
	}

	@Override
	public void onClick(final View source)
	{
		int id = source.getId();

		if (id == this.dislikeText.getId())
		{
			showDislikeEditor();
		}
		else if (id == this.opinionText.getId())
		{
			showOpinionEditor();

		}
		else if (id == this.okButton.getId())
		{
			SoundPlayer.playSound(this, R.raw.boton_tipo_1);

			// In opinion mode, blank or whitespace-only text closes the screen without posting,
			// since hasContent never hides OK in this mode.
			if (!this.dislikeMode)
			{
				final String text = this.opinionEdit.getText().toString();
				if (text.trim().isEmpty() || text.trim().length() <= 0)
				{
					finish();
					return;
				}
			}

			submit();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate_app_dislike);

		final ImageView gradientImage = (ImageView) findViewById(R.id.imGrada);

		// Runs after layout, so the bitmap is decoded to the view's measured width and height.
		gradientImage.post(new Runnable()
		{
			@Override
			public void run()
			{
				Bitmap gradientImageBitmap = BitmapUtils.decodeScaledBitmap(getResources(),
						R.drawable.ini_grada,
						gradientImage.getMeasuredWidth(),
						gradientImage.getMeasuredHeight());

				gradientImage.setImageBitmap(gradientImageBitmap);
				gradientImage.setVisibility(View.VISIBLE);
			}
		});

		this.titleText = (TextView) findViewById(R.id.tvTitle);

		this.okButton = (RelativeLayout) findViewById(R.id.btnOk);
		this.okButton.setOnClickListener(this);

		this.dislikeLayout = (LinearLayout) findViewById(R.id.lyDislike);
		this.dislikeText = (TextView) findViewById(R.id.tvDislikeText);
		this.dislikeText.setOnClickListener(this);
		this.dislikeImage = (ImageView) findViewById(R.id.imDislike);
		this.dislikeEdit = (HideNavigationEditText) findViewById(R.id.etDislike);

		this.opinionLayout = (RelativeLayout) findViewById(R.id.rlOpinion);
		this.opinionText = (TextView) findViewById(R.id.tvOpinion);
		this.opinionText.setOnClickListener(this);
		this.opinionImage = (ImageView) findViewById(R.id.imOpinion);
		this.opinionEdit = (HideNavigationEditText) findViewById(R.id.etOpinion);

		this.reason1Box = (CheckBox) findViewById(R.id.cbReason1);
		this.reason2Box = (CheckBox) findViewById(R.id.cbReason2);
		this.reason3Box = (CheckBox) findViewById(R.id.cbReason3);
		this.reason4Box = (CheckBox) findViewById(R.id.cbReason4);

		this.reasonBoxes = new ArrayList<CheckBox>();
		this.reasonBoxes.add(this.reason1Box);
		this.reasonBoxes.add(this.reason2Box);
		this.reasonBoxes.add(this.reason3Box);
		this.reasonBoxes.add(this.reason4Box);

		this.volleyQueue = Volley.newRequestQueue(getApplicationContext());
		this.loadingDialog = new LoadingDialog(this);

		final Intent startIntent = getIntent();

		// The "dislike" extra defaults to false, which gives opinion mode; RateAppActivity's no
		// button passes true.
		if (startIntent.getBooleanExtra("dislike", false))
		{
			this.dislikeMode = true;
			setupDislikeMode();
		}
		else
		{
			this.dislikeMode = false;
			setupOpinionMode();
		}

		// Sets the first OK state: shown in opinion mode, and hidden in dislike mode until a box
		// is ticked or text is entered.
		updateOkButton();
	}

	/**
	 * Copies the typed text to the label and shows the overlay image only when that text is empty.
	 */
	public void finishEditing(final EditText editText, final TextView fakeEdit,
			final ImageView layerImage)
	{
		editText.setVisibility(View.GONE);
		fakeEdit.setVisibility(View.VISIBLE);
		fakeEdit.setText(editText.getText());

		if (!fakeEdit.getText().toString().equals("")
				&& !fakeEdit.getText().toString().isEmpty())
		{
			layerImage.setVisibility(View.GONE);
		}
		else
		{
			layerImage.setVisibility(View.VISIBLE);
		}

		editText.clearFocus();

		SoundPlayer.playSound(getApplicationContext(),
				R.raw.btn_generico);
	}

	public void finishDislikeEdit()
	{
		finishEditing(this.dislikeEdit, this.dislikeText, this.dislikeImage);
		updateOkButton();
	}

	public void finishOpinionEdit()
	{
		finishEditing(this.opinionEdit, this.opinionText, this.opinionImage);
		updateOkButton();
	}

	/**
	 * Re-applies the full-screen immersive flags; the Done handlers call it after hiding the
	 * keyboard.
	 */
	public void hideSystemUi()
	{
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		getWindow().getDecorView().setSystemUiVisibility(flags);
	}

	/**
	 * In dislike mode, returns false only when no box is ticked and the trimmed text is empty, for
	 * example "  " with nothing ticked. In opinion mode it always returns true.
	 */
	public boolean hasContent()
	{
		if (this.dislikeMode)
		{
			String text = this.dislikeEdit.getText().toString();

			if (!this.reason1Box.isChecked() && !this.reason2Box.isChecked()
					&& !this.reason3Box.isChecked()
					&& !this.reason4Box.isChecked())
			{
				if (text.trim().isEmpty() || text.trim().length() <= 0)
				{
					return false;
				}
			}
		}

		return true;
	}
}
