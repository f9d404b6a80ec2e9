/*
 * Shows a rules page in a WebView and a button that starts a duel; the page URL is picked by the
 * language stored in AppDatabase. onCreateView wires the button, the WebView clients and the
 * settings. The page loads only if the fragment has an activity at that moment. The host must be a
 * StrategoalGameActivity, since onClick casts to it.
 */
package app.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalbetec.R;
import com.zalbetec.activities.strategoal.StrategoalGameActivity;

import java.util.Date;

import app.limits.AppUrls;
import app.db.AppDatabase;

@TargetApi(19)
public class RulesFragment extends Fragment implements View.OnClickListener {

	private ImageView duelButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView;
		// Captured once; the WebView callbacks use this reference rather than calling getActivity
		// later.
		final Activity hostActivity = getActivity();

		rootView = inflater.inflate(R.layout.fragment_strategoal_rules,
				container, false);

		duelButton = (ImageView) rootView.findViewById(R.id.btnDuel);
		duelButton.setOnClickListener(this);
		webView = (WebView) rootView.findViewById(R.id.wvRules);

		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// WebView.setWebContentsDebuggingEnabled exists from API 19, hence the version check;
		// debugging is turned off here.
		if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {
			final boolean IS_DEBUGGABLE = false;
			WebView.setWebContentsDebuggingEnabled(IS_DEBUGGABLE);
		}
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				Activity activity = hostActivity;
				if (activity != null) {
					// Forwards page load progress, multiplied by 1000, to the host activity.
					activity.setProgress(progress * 1000);
				}
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Activity activity = hostActivity;
				if (activity != null) {
					// Load errors reach the user as a short toast with the WebView's description.
					Toast.makeText(activity, "Error: " + description,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		if (hostActivity != null) {
			AppDatabase db = new AppDatabase(hostActivity);
			String url = AppUrls.getDuelInfoUrl(db.getLanguage());

			Date cacheDate = db.getUrlDate(url);
			Date nowDate = new Date();

			if (cacheDate != null) {
				nowDate.after(cacheDate);
			}

			String cacheDirPath = hostActivity.getApplicationContext()
					.getCacheDir().getAbsolutePath();
			webView.getSettings().setAppCachePath(cacheDirPath);
			webView.getSettings().setAllowFileAccess(true);
			// The application cache is off, and standard HTTP caching rules apply.
			webView.getSettings().setAppCacheEnabled(false);
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

			// Mixed-content settings exist from API 21.
			if (currentapiVersion >= 21) {
				webView.getSettings().setMixedContentMode(
						WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			}
			webView.getSettings().setAllowFileAccessFromFileURLs(false);

			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

			webView.getSettings().setLoadsImagesAutomatically(true);

			webView.loadUrl(url);
			// A transparent background lets the layout behind the WebView show through.
			webView.setBackgroundColor(0x00000000);
		}

		return rootView;
	}

	@Override
	public void onClick(View v) {
		final FragmentActivity activity = getActivity();

		if(activity == null)
			return;

		StrategoalGameActivity ga = (StrategoalGameActivity)activity;

		// Only the duel button triggers an action.
		if (v.getId() == duelButton.getId()) {
			ga.startDuel();
		}
	}

	/**
	 * Stores nothing in the bundle and does not call the superclass.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
	}

	WebView webView;
}
