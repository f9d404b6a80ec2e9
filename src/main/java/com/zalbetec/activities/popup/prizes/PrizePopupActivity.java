/*
 * Shows a prize popup that collects or confirms the email a prize is paid to. onCreate reads
 * intent extras and picks one of three screens: follower tokens, a ranking list built from a JSON
 * array of winners, or a single prize for porraId. The email form accepts two matching, valid
 * addresses. continueWithPayment then either opens AutomaticPaymentsActivity (request 60) or posts
 * at once, and both paths reach sendPrizeRequest, whose success opens a confirm dialog (request
 * 25) that finishes the activity. The automaticPayments flag is loaded from AppDatabase, saved
 * again after request 60, and picks which confirm dialog opens. onBackPressed steps back through
 * the screens using layout visibility plus the backLocked and exitRequested flags.
 */
package com.zalbetec.activities.popup.prizes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.popup.confirm.ConfirmDialogActivity;
import com.zalbetec.activities.popup.confirm.ConfirmLightBluePopupActivity;
import com.zalbetec.utilities.customlayouts.GifView;
import com.zalbetec.utilities.customlayouts.HideNavigationEditText;
import com.zalbetec.utilities.customlayouts.LoadingDialog;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import java.util.HashMap;
import java.util.Map;

import app.limits.AppUrls;
import app.db.AppDatabase;
import app.util.CodeLabel;
import app.util.ImmersiveMode;
import app.util.SoundPlayer;

import app.anim.AnimationHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/**
 * Registered as click listener for rootLayout, okButton and the prize, token and ranking views,
 * but onClick only acts on rootLayout, okButton and the three retrieve rows.
 */
public class PrizePopupActivity extends ImmersiveAppActivity implements
		View.OnClickListener {
	/**
	 * Full-screen container whose click acts as back; hidden when an email is already known so
	 * only the confirm dialog shows.
	 */
	private RelativeLayout rootLayout;
	private LinearLayout espLayout, engLayout, itaLayout,
			frcLayout, gerLayout, eurLayout;
	private TextView espText, engText, itaText, frcText,
			gerText, eurText;
	/**
	 * Taken from the "porraID" extra; getParams sends porraID and email only when this is
	 * non-null.
	 */
	private String porraId;
	/**
	 * Amount text shown with a € suffix and passed to the confirm dialog; becomes "-" when the
	 * extra is missing, or the summed total in ranking mode.
	 */
	private String prize = "X";
	
	private RelativeLayout okButton;
	private HideNavigationEditText emailFirst;
	private HideNavigationEditText emailSecond;
	private RequestQueue requestQueue;
	private LinearLayout topLayout, midLayout, botLayout;
	private RelativeLayout retrieveLayout;
	private TextView topPrizeText;
	private LoadingDialog loadingDialog;
	/**
	 * When true, onBackPressed does not leave the screen; it is cleared at the end of each back
	 * press that is not handled by the ranking or form branch.
	 */
	private boolean backLocked = false;
	private boolean hasPendingPrize = false;

	/**
	 * Set in onCreate from the "ranking" extra; selects the URL, request params, back behaviour
	 * and the result returned on request 25.
	 */
	private boolean rankingMode;
	private RelativeLayout rankingLayout;
	/**
	 * Set when any winner has no email and never reset, so one such winner is enough to send
	 * back-navigation to the email form.
	 */
	private boolean hasWinnerWithoutEmail = false;
	/**
	 * Overwritten for each parsed winner, so after parsing it holds the email of the last winner
	 * processed.
	 */
	private String winnerEmail = null;
	private TextView titleText;
	private LinearLayout listPrizesLayout;
	
	private LinearLayout topTokenLayout,midTokenLayout,botTokenLayout;
	private RelativeLayout tokenLayout;
	/**
	 * Written only by checkEmailsMatch, already lowercased and trimmed.
	 */
	private String email;
	/**
	 * Makes sure the plain exit branch calls super.onBackPressed at most once.
	 */
	private boolean exitRequested = false;
	/**
	 * Defaults to true and is replaced by the stored value in onCreate.
	 */
	private boolean automaticPayments = true;

	/**
	 * One watcher is shared by both fields, so an edit to either one re-checks the pair.
	 */
	private void watchEmailFields(final EditText etMail1,
			final EditText etMail2) {

		TextWatcher emailWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty first field always hides okButton, whatever the second field holds.
				if (etMail1.getText().toString().length() == 0) {
					etMail1.setBackgroundResource(R.drawable.ic_escenario_chat_campotxt_bg_empty);
					okButton.setVisibility(View.INVISIBLE);
				} else if (hasSameLength(etMail1, etMail2)) {
					if (etMail1.getText().toString()
							.equals(etMail2.getText().toString())) {
						etMail1.setBackgroundResource(R.drawable.ic_escenario_chat_campotxt_bg_shine);
						// Runs again on every change that leaves both texts equal, including the
						// rewrite done by checkEmailsMatch, replaying the grow animation each
						// time.
						revealView(okButton);
					} else {
						etMail1.setBackgroundResource(R.drawable.ic_escenario_chat_campotxt_bg_empty);
						okButton.setVisibility(View.INVISIBLE);
					}
				} else {
					etMail1.setBackgroundResource(R.drawable.ic_escenario_chat_campotxt_bg_empty);
					okButton.setVisibility(View.INVISIBLE);
				}
			}
		};

		etMail1.addTextChangedListener(emailWatcher);
		etMail2.addTextChangedListener(emailWatcher);
	}

	/**
	 * Stretches the window to the full display width while keeping rootLayout's layout-param
	 * height.
	 */
	private void adjustWindowWidth() {
		ViewGroup.LayoutParams currentLayoutParams = rootLayout
				.getLayoutParams();
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		int width = size.x;
		getWindow().setLayout(width, currentLayoutParams.height);
	}

	/**
	 * Both calls pass the same first argument, with second values 100 and 900. This is the same
	 * pattern showRetrieveLayout uses for its three rows.
	 */
	private void animateTitleAndList() {
		// HACEMOS LA ANIMACION DEL TITULO
		titleText.startAnimation(AnimationHelper.buildAppearAnimation(900,
				100, titleText));
		// ANIMAMOS LA LISTA
		listPrizesLayout.startAnimation(AnimationHelper
				.buildAppearAnimation(900, 900, listPrizesLayout));

	}

	/**
	 * The view is made visible before the animation starts so the animation has something to draw.
	 */
	private void revealView(View view) {
		Animation x = AnimationUtils.loadAnimation(
				PrizePopupActivity.this,
				R.anim.appear_grow_overshoot);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(x);
	}

	/**
	 * Both branches end in sendPrizeRequest with the prize and email fields: the
	 * automatic-payments path calls it from onActivityResult on request 60.
	 */
	private void continueWithPayment() {
		if (automaticPayments) {
			Intent automaticPaymentsIntent = new Intent(
					PrizePopupActivity.this,
					AutomaticPaymentsActivity.class);
			automaticPaymentsIntent.putExtra("automaticPayments",
					automaticPayments);
			startActivityForResult(automaticPaymentsIntent, 60);
		} else {
			sendPrizeRequest(prize, email);
		}
	}

	/**
	 * Hides the retrieve and ranking screens so only the token screen remains.
	 */
	private void showFollowerTokens() {
		retrieveLayout.setVisibility(View.GONE);
		rankingLayout.setVisibility(View.GONE);
		tokenLayout.setVisibility(View.VISIBLE);
		
		GifView boxGif = (GifView) findViewById(R.id.gifBox);
		boxGif.setGifImageDrawableId(R.drawable.spinning_orange_box);
		// A COMENZAR A REPRODUCIR LA ANIMACION
		boxGif.play(PrizePopupActivity.this);
		
		AnimationHelper.prepareForAnimation(tokenLayout);
		
		// The "animation" extra defaults to true; passing false shows the three rows at once
		// without the staggered appearance.
		if (getIntent().getBooleanExtra("animation", true)) {
			// HACEMOS LA ANIMACION DE LOS TOKENS
			topTokenLayout.startAnimation(AnimationHelper.buildAppearAnimation(900,
					100, topTokenLayout));
			midTokenLayout.startAnimation(AnimationHelper.buildAppearAnimation(900,
					900, midTokenLayout));
			botTokenLayout.startAnimation(AnimationHelper.buildAppearAnimation(900,
					1700, botTokenLayout));
		} else {
			// SI NO HAY ANIMACION, LOS MOSTRAMOS
			topTokenLayout.setVisibility(View.VISIBLE);
			midTokenLayout.setVisibility(View.VISIBLE);
			botTokenLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles back on the ranking list. If any winner lacked an email, it opens the email form.
	 * Otherwise it opens the confirm dialog with the summed prize and the last parsed winnerEmail,
	 * with no server request.
	 */
	private void handleWinnerBack() {
		// ESTE TOMA DONDE DOY BACK EN LA LISTA DE
		// GANADORES, DEBO CAMBIAR DE LISTA A DONDE DOY EL
		// PREMIO O
		// PEDIR EL MAIL SI ES QUE NO LO TIENE
		rankingLayout.setVisibility(View.GONE);
		if (hasWinnerWithoutEmail) {
			showRetrieveLayout();
		} else {
			startConfirmDialog(prize, winnerEmail);
		}
	}

	/**
	 * Rows use second arguments 100, 900 and 1700 so they are built with increasing values in
	 * top-to-bottom order.
	 */
	private void showRetrieveLayout() {
		AnimationHelper.prepareForAnimation(retrieveLayout);
		retrieveLayout.setVisibility(View.VISIBLE);

		topLayout.startAnimation(AnimationHelper.buildAppearAnimation(900,
				100, topLayout));
		midLayout.startAnimation(AnimationHelper
				.buildAppearAnimation(900, 900, midLayout));
		botLayout.startAnimation(AnimationHelper
				.buildAppearAnimation(900, 1700, botLayout));
	}

	private boolean checkEmailsMatch() {
		String emailOne = emailFirst.getText().toString()
				.toLowerCase().trim();
		String emailTwo = emailSecond.getText().toString()
				.toLowerCase().trim();
		// Writing the text back fires the shared TextWatcher, which re-evaluates okButton
		// visibility against the normalised text.
		emailFirst.setText(emailOne);
		emailSecond.setText(emailTwo);
		if (!emailOne.equals(emailTwo)) {
			Log.e("Email", "Emails don't match");
			return false;
		} else {
			// GUARDAMOS EL EMAIL
			email = emailOne;
			return true;
		}
	}

	/**
	 * Compares raw lengths with no trimming, as the watcher sees them.
	 */
	private boolean hasSameLength(EditText etMail1, EditText etMail2) {
		if (etMail1.getText().toString().length() == etMail2.getText()
				.toString().length())
			return true;
		return false;
	}
	
	/**
	 * Trimming makes whitespace-only input count as empty. The equals("") and isEmpty() checks
	 * test the same condition.
	 */
	private boolean emailsNotEmpty() {
		String emailOne = emailFirst.getText().toString()
				.toLowerCase().trim();
		String emailTwo = emailSecond.getText().toString()
				.toLowerCase().trim();
		
		if (emailOne.equals("") || emailOne.isEmpty()
				|| emailTwo.equals("") || emailTwo.isEmpty()) {
			return false;
		} else {	
			return true;
		}
	}
	
	/**
	 * Both fields must match the Android Patterns.EMAIL_ADDRESS pattern after lowercasing and
	 * trimming.
	 */
	private boolean emailsValid() {
		String emailOne = emailFirst.getText().toString()
				.toLowerCase().trim();
		String emailTwo = emailSecond.getText().toString()
				.toLowerCase().trim();
				
		return Patterns.EMAIL_ADDRESS.matcher(emailOne).matches()
				&& Patterns.EMAIL_ADDRESS.matcher(emailTwo)
						.matches();
	}

	/**
	 * Must run before any screen is shown, since showRetrieveLayout, dismissAfterAnimation and the
	 * ranking animation use these fields.
	 */
	private void bindPrizeViews() {
		topLayout = (LinearLayout) findViewById(R.id.lyTop);
		midLayout = (LinearLayout) findViewById(R.id.lyMid);
		botLayout = (LinearLayout) findViewById(R.id.lyBot);

		topLayout.setOnClickListener(this);
		midLayout.setOnClickListener(this);
		botLayout.setOnClickListener(this);

		/** TOKENS **/
		topTokenLayout = (LinearLayout) findViewById(R.id.lyTopToken);
		midTokenLayout = (LinearLayout) findViewById(R.id.lyMidToken);
		botTokenLayout = (LinearLayout) findViewById(R.id.lyBotToken);

		// These views have no branch in onClick, so a tap on them does nothing. Because they are
		// clickable, the tap also does not reach rootLayout's back handling.
		topTokenLayout.setOnClickListener(this);
		midTokenLayout.setOnClickListener(this);
		botTokenLayout.setOnClickListener(this);

		/** RANKING **/
		listPrizesLayout = (LinearLayout) findViewById(R.id.lyListPrizes);
		titleText = (TextView) findViewById(R.id.tvTitlePrize);

		listPrizesLayout.setOnClickListener(this);
		titleText.setOnClickListener(this);
	}

	/**
	 * Only the first animateDisappear return value is kept. It is used as the delay in
	 * milliseconds before the form is hidden.
	 */
	private void dismissAfterAnimation() {
		int bgDisappear = 0;
		bgDisappear = AnimationHelper.animateDisappear(
				PrizePopupActivity.this, topLayout,
				R.drawable.ic_duelo_cartel);
		AnimationHelper.animateDisappear(PrizePopupActivity.this, midLayout,
				R.drawable.ic_duelo_cartel);
		AnimationHelper.animateDisappear(PrizePopupActivity.this, botLayout,
				R.drawable.ic_duelo_cartel);
		new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					retrieveLayout.setVisibility(View.GONE);
					// Calls the base class back directly, skipping this class's onBackPressed, so
					// backLocked and exitRequested are not consulted here.
					PrizePopupActivity.super.onBackPressed();
				}
		}, bgDisappear);
	}

	/**
	 * Handles the single-prize mode that is neither followerTokens nor ranking.
	 */
	private void readPrizeIntent(Intent i) {
		porraId = i.getStringExtra("porraID");

		prize = i.getStringExtra("prize");

		if (prize == null) {
			prize = "-";
		}
		// A missing prize extra shows "-€".
		topPrizeText.setText(prize + "€");

		if (i.hasExtra("email")) {
			String inAppEmail = i.getStringExtra("email");
			// A non-empty stored email skips the form and opens the confirm dialog directly. No
			// request is sent on this path.
			if (inAppEmail != null && !inAppEmail.equals("")) {
				// CASO EN LA QUE EL USUARIO SI
				// TENGA EMAIL ASOCIADO A LA CUENTA
				rootLayout.setVisibility(View.GONE);
				startConfirmDialog(prize, inAppEmail);
				return;
			}
		}
		// SI LLEGAMOS AQUI EL USUARIO AUN NO HA
		// INGRESADO UN EMAIL ASOCIADO A SU CUENTA
		showRetrieveLayout();
	}

	/**
	 * Builds the ranking screen from the "prizes" JSON array. All six league rows start hidden,
	 * and only rows whose winner id matches a case and whose prize is above zero become visible.
	 */
	private void readRankingPrizes(Intent i) {
		String strResponse = i.getStringExtra("prizes");

		// AQUI HACEMOS TODAS LAS LISTAS OCULTAS EN 0
		espLayout.setVisibility(View.GONE);
		frcLayout.setVisibility(View.GONE);
		engLayout.setVisibility(View.GONE);
		gerLayout.setVisibility(View.GONE);
		itaLayout.setVisibility(View.GONE);
		eurLayout.setVisibility(View.GONE);

		// Worked example: winners {id "1", prize 10.0} and {id "32", prize 5.5} give a total of
		// 15.5. The engText row shows "10.0€" and the espText row shows "5.5€". If the array fails
		// to parse, the total stays 0 and the screen shows "0.0€".
		double totalPrize = 0;
		try {

			JSONArray jResponse = new JSONArray(strResponse);

			for (int index = 0; index < jResponse.length(); index++) {
				JSONObject jWinner = jResponse.getJSONObject(index);

				// UN GANADOR CON DATOS INCOMPLETOS SE SALTA
				try {
					winnerEmail = null;
					try {
						winnerEmail = jWinner.getString("email");
					} catch (JSONException e) {
						// SIGNIFICA QUE NO TIENE
						// EMAIL ASOCIADO A SU CUENTA
					}

					if (winnerEmail == null || winnerEmail.equals("")) {
						hasWinnerWithoutEmail = true;
					}

					String porraPrize = jWinner.getString("id");
					// This local double shadows the prize field. The field is only replaced after
					// the loop.
					double prize = jWinner.getDouble("prize");
					// Added before the prize > 0 check, so zero or negative prizes and ids without
					// a matching case still count toward the total.
					totalPrize += prize;

					if (prize > 0) {
						// String switch on the winner's id. Each case selects one league row and
						// its text view.
						switch (porraPrize) {
						// HACEMOS UN SWITCH PARA ENCONTRAR EL VIEW CON EL
						// ID DE LA
						// PORRA DE ESE PREMIO Y HACERLO VISIBLE POR SI SOLO
						case "32":
							espLayout.setVisibility(View.VISIBLE);
							espText.setText(Double.toString(prize) + "€");
							break;
						case "1":
							engLayout.setVisibility(View.VISIBLE);
							engText.setText(Double.toString(prize) + "€");
							break;
						case "7":
							frcLayout.setVisibility(View.VISIBLE);
							frcText.setText(Double.toString(prize) + "€");
							break;
						case "30":
							gerLayout.setVisibility(View.VISIBLE);
							gerText.setText(Double.toString(prize) + "€");
							break;
						case "31":
							itaLayout.setVisibility(View.VISIBLE);
							itaText.setText(Double.toString(prize) + "€");
							break;
						case "EUR1":
							eurLayout.setVisibility(View.VISIBLE);
							eurText.setText(Double.toString(prize) + "€");
							break;
						}
					}
				} catch (JSONException e) {
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// The field now holds the total, which handleWinnerBack later passes to the confirm
		// dialog.
		prize = Double.toString(totalPrize);
		topPrizeText.setText(prize + "€");
		retrieveLayout.setVisibility(View.GONE);
		rankingLayout.setVisibility(View.VISIBLE);
		// LUEGO DE HABER LLENADO LA LISTA DE TODAS
		// LAS LIGAS CON SU MONTO CORRESPONDIENTE,
		// VAMOS A INICIAR LA ANIMACION COMPLETA
		// DE LA PANTALLA
		animateTitleAndList();
	}

	/**
	 * With automaticPayments set, opens ConfirmDialogActivity with a "TEXT" message that includes
	 * the prize and userEmail. Otherwise it opens ConfirmLightBluePopupActivity with a lowercase
	 * "text" key holding the prize only. Both use ONLY_ACCEPT and request 25, whose result
	 * finishes this activity.
	 */
	public void startConfirmDialog(String prize, String userEmail) {
		// AQUI INICIAMOS EL DIALOG DE CONFIRMAR
		// PREMIO
		Intent confirmIntent;
		if (automaticPayments) {
			confirmIntent = new Intent(getApplicationContext(),
					ConfirmDialogActivity.class);
			confirmIntent.putExtra(
					"TEXT",
					getResources().getString(
							R.string.winner_popup_end_confirm_1)
							+ " "
							+ prize
							+ " "
							+ getResources().getString(
									R.string.winner_popup_end_confirm_2)
							+ " "
							+ userEmail
							+ " "
							+ getResources().getString(
									R.string.winner_popup_end_confirm_3));
		} else {
			confirmIntent = new Intent(getApplicationContext(),
					ConfirmLightBluePopupActivity.class);
			confirmIntent.putExtra("animation", true);
			confirmIntent.putExtra("text",
					getResources().getString(
							R.string.prize_popup_winner_no_auto_1)
							+ " " + prize
							+ " "
							+ getResources().getString(
									R.string.prize_popup_winner_no_auto_2));
		}
		confirmIntent.putExtra("ONLY_ACCEPT", true);
		startActivityForResult(confirmIntent, 25);
	}

	// Metodo invocado desde el onClick
	public void hideKeyboard(View view) {
		// Any view attached to this window supplies a usable window token for hiding the soft
		// keyboard.
		InputMethodManager inputMethodManager = ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE));
		inputMethodManager.hideSoftInputFromWindow(
				view.getWindowToken(), 0);
	}

	/**
	 * resultCode is ignored for both requests; only requestCode decides the path.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 25) { // Confirmacion de premio
			// In ranking mode returns result code 1 with the email field. That value is null when
			// the form was never submitted, as on the handleWinnerBack confirm path.
			if (rankingMode) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("email", email);
				setResult(1, returnIntent);
			}
			finish();
		} else if (requestCode == 60) { 
			// Respuesta desde el popup de pagos automáticos.
			// Se actualizará el estado de la configuración de pagos automáticos y
			// se enviará la petición con el premio ganado al servidor
			if (data != null) {
				automaticPayments = data.getBooleanExtra("automaticPayments", automaticPayments);
				// Guardar la configuración de pagos automáticos
				try {
					AppDatabase db = new AppDatabase(PrizePopupActivity.this);
					JSONObject json = new JSONObject();
					json.put("automaticPayments", automaticPayments);
					// Stored under key "automaticPayments" as JSON of the same shape that onCreate
					// parses.
					db.saveCall("automaticPayments", 0, json.toString());
				} catch (JSONException e) { }
			}
			
			sendPrizeRequest(prize, email);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Checked before backLocked, so back on the ranking list always switches screens, even
		// when locked.
		if (rankingMode && rankingLayout.getVisibility() == View.VISIBLE) {
			handleWinnerBack();
			return;
		}

		if (!backLocked) {
			// While the email form is visible, back plays the disappear animation and exits after
			// it.
			if (retrieveLayout.getVisibility() == View.VISIBLE) {
				dismissAfterAnimation();
				return;
			} else if (!exitRequested) {
				exitRequested = true;
				super.onBackPressed();
			}
		}

		// INDEPENDIENTEMENTE DE SI SE HACE O NO EL
		// ONBACKPRESSED() DEBEMOS DESENFOCAR LOS EDITTEXT
		emailFirst.clearFocus();
		emailSecond.clearFocus();
		// A lock set through setBackLocked covers only back presses up to the next one that
		// reaches this line.
		backLocked = false;
	}

	@Override
	public void onClick(View target) {
		// Tapping the backdrop behaves exactly like back.
		if (target.getId() == rootLayout.getId()) {
			this.onBackPressed();
		} else if (target.getId() == topLayout.getId()
				|| target.getId() == midLayout.getId()
				|| target.getId() == botLayout.getId()) {
			// Tapping a form row outside the fields dismisses the keyboard.
			hideKeyboard(getWindow().getDecorView().findViewById(
					android.R.id.content));
		} else if (target.getId() == okButton.getId()) {

			SoundPlayer.playSound(PrizePopupActivity.this,
					R.raw.boton_tipo_1);

			validateAndConfirm();
		}
	}

	/**
	 * Views and the watcher must be set up before the mode dispatch, because every branch uses
	 * those fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prize_popup);
		
		/** Liga Español **/
		espLayout = (LinearLayout) findViewById(R.id.lyLeagueEsp);
		espText = (TextView) findViewById(R.id.tvPrizeEsp);
		
		/** Liga Francia **/
		frcLayout = (LinearLayout) findViewById(R.id.lyLeagueFrc);
		frcText = (TextView) findViewById(R.id.tvPrizeFrc);
		
		/** Liga Inglaterra **/
		engLayout = (LinearLayout) findViewById(R.id.lyLeagueEng);
		engText = (TextView) findViewById(R.id.tvPrizeEng);
		
		/** Liga Alemania **/
		gerLayout = (LinearLayout) findViewById(R.id.lyLeagueGer);
		gerText = (TextView) findViewById(R.id.tvPrizeGer);
		
		/** Liga Italia **/
		itaLayout = (LinearLayout) findViewById(R.id.lyLeagueIta);
		itaText = (TextView) findViewById(R.id.tvPrizeIta);
		
		/** Liga Europa **/
		eurLayout = (LinearLayout) findViewById(R.id.lyLeagueEur);
		eurText = (TextView) findViewById(R.id.tvPrizeEur);

		okButton = (RelativeLayout) findViewById(R.id.btnOk);
		okButton.setOnClickListener(this);

		topPrizeText = (TextView) findViewById(R.id.tvPrizeTop2);

		emailFirst = (HideNavigationEditText) findViewById(R.id.etEmailFirst);
		emailSecond = (HideNavigationEditText) findViewById(R.id.etEmailSecond);

		watchEmailFields(emailFirst, emailSecond);

		/** TOKEN LAYOUT **/
		tokenLayout = (RelativeLayout) findViewById(R.id.lyPrizeToken);
		// Token and ranking screens start hidden; only the chosen branch shows one.
		tokenLayout.setVisibility(View.GONE);

		retrieveLayout = (RelativeLayout) findViewById(R.id.lyRetrievePrizePorra);
		bindPrizeViews();

		rankingLayout = (RelativeLayout) findViewById(R.id.lyWinPrizeRanking);
		rankingLayout.setVisibility(View.GONE);

		rootLayout = (RelativeLayout) findViewById(R.id.rlPrizePopup);
		rootLayout.setOnClickListener(this);
		// INICIAMOS LA COLA DE PETICIONES
		requestQueue = Volley.newRequestQueue(getApplicationContext());
		
		loadingDialog = new LoadingDialog(this);

		// Leer de la base de datos el valor de pagos automáticos
		AppDatabase appDB = new AppDatabase(this);
		// A missing row keeps true, and a parse failure leaves the field's default of true.
		CodeLabel automaticPaymentsCall = appDB.getCall("automaticPayments");
		if (automaticPaymentsCall != null) {
			try {
				JSONObject json = new JSONObject(automaticPaymentsCall.getLabel());
				automaticPayments = json.getBoolean("automaticPayments");
			} catch (JSONException e) { }
		} else {
			automaticPayments = true;
		}

		Intent intent = getIntent();

		// followerTokens takes priority. In that branch the ranking test is never evaluated, so
		// rankingMode stays false.
		if (intent.hasExtra("followerTokens")) { // Tokens por followers
			// NO LLENAMOS NADA DE ESO
			showFollowerTokens();
		} else if (rankingMode = intent.hasExtra("ranking")) { 
			// Caso en el cual abrimos la activiad como
			// el ranking de premios
			readRankingPrizes(intent);
		} else {
			// Todo lo que llene, sera para el premio de
			// mi porra
			readPrizeIntent(intent);
		}

		// Runs after the screen is chosen, so it also applies when rootLayout was hidden.
		adjustWindowWidth();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (requestQueue != null) {
			// sendPrizeRequest tags requests with this activity, which cancelAll(this) matches.
			// The accept-all filter then cancels anything left before the queue stops.
			requestQueue.cancelAll(getApplicationContext());

			requestQueue.cancelAll(this);
			requestQueue
					.cancelAll(new RequestQueue.RequestFilter() {
						@Override
						public boolean apply(Request<?> request) {
							return true;
						}
					});
			requestQueue.stop();
		}

		// sendPrizeRequest rebuilds the queue if it runs after this.
		requestQueue = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ImmersiveMode.enable(getWindow());
	}

	/**
	 * POSTs to a ranking or porra URL built from the base plus the two values from
	 * getUserIdAndToken joined by "/". The response's "error" field decides the outcome: "0"
	 * confirms, "1"–"3" log out, "4" and "5" show toasts. A response without that field goes to
	 * the catch block.
	 */
	public void sendPrizeRequest(final String prize,
			final String email) {
		final AppDatabase db = new AppDatabase(
				getApplicationContext());
		String result[] = db.getUserIdAndToken();
		String url;
		if (rankingMode) {
			url = AppUrls.getSendEmailDataRankingUrl() + result[0] + "/" + result[1];
		} else {
			url = AppUrls.getSendPorraEmailDataUrl() + result[0]
					+ "/" + result[1];
		}

		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}

		StringRequest jsonObjReq = new StringRequest(
				Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject result = new JSONObject(
									response);
							String error = result.getString("error");
							Log.e("JSON", result.toString());
							if (error.equals("0")) {
								// On success, the same confirm dialog used elsewhere is opened, so
								// closing it finishes the activity through request 25.
								startConfirmDialog(prize,
										email);
								db.resetStatsPrizesDate();
								String mySuccessMessage = getResources().getString(
										R.string.winner_popup_end_confirmed);

								Toast toast = Toast.makeText(getApplicationContext(),
										mySuccessMessage, Toast.LENGTH_LONG);
								toast.show();

							} else if (error.equals("1")
									| error.equals("2")
									| error.equals("3")) {
								// Clears the task and restarts InitActivity with LOGOUT set, then
								// closes this popup.
								Intent menuIntent = new Intent(
										getApplicationContext(),
										InitActivity.class);
								menuIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
										| Intent.FLAG_ACTIVITY_NEW_TASK);
								menuIntent.putExtra(
										"LOGOUT", true);
								startActivity(menuIntent);
								finish();
							} else if (error.equals("4")) {
								Toast.makeText(
										PrizePopupActivity.this
												.getApplicationContext(),
										R.string.error_default,
										Toast.LENGTH_SHORT)
										.show();
							} else if (error.equals("5")) {
								Toast.makeText(PrizePopupActivity.this
										.getApplicationContext(),
										getResources().getString(R.string.error_email_not_valid),
										Toast.LENGTH_SHORT)
								.show();
							} else {
								result.getString("message_es");
							}
						} catch (JSONException e) {
							// The loading dialog is dismissed only on a parse failure or a network
							// error.
							if (loadingDialog != null) {
								if (loadingDialog.isShowing()) {
									loadingDialog.dismiss();
								}
							}
							e.printStackTrace();

							Toast.makeText(
									PrizePopupActivity.this
											.getApplicationContext(),
									R.string.error_default,
									Toast.LENGTH_SHORT)
									.show();
						}
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (loadingDialog != null) {
							if (loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
						}
						Toast.makeText(
								PrizePopupActivity.this
										.getApplicationContext(),
								R.string.error_default,
								Toast.LENGTH_SHORT)
								.show();
					}
				}) {
			// Ranking mode sends only the email. Otherwise both porraID and email are sent only
			// when porraId is non-null, so the map is empty when it is null.
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				if (rankingMode) {
					params.put("email", email);
				} else {
					// SE PIDE EMAIL CUANDO SE
					// DESEA RECIBIR UN PREMIO REPARTIDO
					// DE
					// UNA PORRA ,
					// SE DEBE ENVIAR ID Y EMAIL
					if (porraId != null) {
						Log.e("Prize",
								"Porra ID: " + porraId);
						params.put("porraID", porraId);
					}

					if (porraId != null) {
						params.put("email", email);
					}
				}
				return params;
			}
		};

		// Caching is disabled for this request.
		jsonObjReq
				.setShouldCache(false);
		jsonObjReq
				.setTag(this);
		// 120000 ms is two minutes. With 0 retries and a backoff of 1.0, the request is tried
		// once.
		int socketTimeout = 120000;
		DefaultRetryPolicy policy = new DefaultRetryPolicy(
				socketTimeout,
				0,
				1.0F);
		jsonObjReq.setRetryPolicy(policy);
		// The cache returned by getCache() is cleared right before the new request is added.
		requestQueue.getCache().clear();
		requestQueue.add(jsonObjReq);
	}

	/**
	 * Checks run in this order: empty, invalid, mismatch, and only the first failure shows a
	 * toast. checkEmailsMatch runs last because it rewrites the fields and sets email, so email is
	 * stored only for valid input.
	 */
	public void validateAndConfirm() {
		if (!emailsNotEmpty()) {
			// HAY CAMPOS DE EMAIL VACIOS
			Toast.makeText(
					PrizePopupActivity.this.getApplicationContext(), 
					getResources().getString(R.string.error_no_email),
					Toast.LENGTH_SHORT).show();
		} else if (!emailsValid()) {
			// NO LLENO BIEN LOS CAMPOS DE EMAIL
			Toast.makeText(PrizePopupActivity.this
					.getApplicationContext(),
					getResources().getString(R.string.error_email_not_valid),
					Toast.LENGTH_SHORT).show();
		} else if (!checkEmailsMatch()) {
			// LOS EMAIL NO COINCIDEN
			Toast.makeText(PrizePopupActivity.this
					.getApplicationContext(),
					getResources().getString(R.string.error_email_mismatch),
					Toast.LENGTH_SHORT)
					.show();
		} else {
			// DESENFOCAMOS LOS EDITTEXT
			emailFirst.clearFocus();
			emailSecond.clearFocus();
			continueWithPayment();
		}
	}

	/**
	 * Public so other code can block the next back press.
	 */
	public void setBackLocked(boolean lockState) {
		this.backLocked = lockState;
	}
}
