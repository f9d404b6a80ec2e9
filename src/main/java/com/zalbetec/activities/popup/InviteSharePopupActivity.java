/*
 * Shows a share popup that either displays four random avatars or an invite layout, depending on
 * the intent extras, and stretches its window to the full display width. The result goes back to
 * the caller through three paths. The share button returns 33. Back or close returns
 * RESULT_CANCELED. When an activity started with request code 5 comes back with RESULT_OK, its
 * data is passed on unchanged. Each view field is looked up in onCreate, so onCreate must run
 * before onClick can compare ids against them.
 */
package com.zalbetec.activities.popup;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import java.util.ArrayList;

import app.limits.AvatarImage;

import app.util.AvatarPicker;
import app.util.ShareHelper;
import app.util.SoundPlayer;

public class InviteSharePopupActivity extends ImmersiveAppActivity implements View.OnClickListener {
	
	private RelativeLayout logoLayout,inviteLayout,avatarsLayout,inviteShareLayout,closeLayout;
	private Button btnBack,btnFriendsFb,btnWhatsApp,btnShare,btnInstagram,btnTwitter;
	/**
	 * True whenever the intent carries a "friends" extra, whatever its value.
	 */
	private boolean hasFriends;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_share_popup);

		closeLayout = (RelativeLayout) findViewById(R.id.btnClose);
		closeLayout.setOnClickListener(this);

		//Button
		btnBack = (Button) findViewById(R.id.btnBack);
		btnShare = (Button) findViewById(R.id.btnShare);
		btnWhatsApp = (Button) findViewById(R.id.btnWhatsApp);
		btnTwitter = (Button) findViewById(R.id.btnTwitter);
		btnInstagram = (Button) findViewById(R.id.btnInstagram);
		btnFriendsFb = (Button) findViewById(R.id.btnFriendsFb);
		
		
		//Layout
		logoLayout = (RelativeLayout) findViewById(R.id.imLogo);
		inviteLayout = (RelativeLayout) findViewById(R.id.rlInvite);
		avatarsLayout = (RelativeLayout) findViewById(R.id.rlAvatares);
		inviteShareLayout = (RelativeLayout) findViewById(R.id.rlInviteShare);

		logoLayout.setVisibility(View.VISIBLE);
		avatarsLayout.setVisibility(View.VISIBLE);
		inviteLayout.setVisibility(View.GONE);

		Intent intent = getIntent();
		hasFriends = intent.hasExtra("friends");

		// "globalPorra" takes priority over "friends": when both extras are present, the avatars
		// are loaded and the logo stays visible. The invite layout replaces the logo and avatars
		// only when "friends" is present without "globalPorra".
		if(intent.hasExtra("globalPorra"))
			loadAvatars();
		else {
			if(hasFriends) {
				logoLayout.setVisibility(View.GONE);
				inviteLayout.setVisibility(View.VISIBLE);
				avatarsLayout.setVisibility(View.GONE);
			} else
				loadAvatars();
		}

		btnShare.setOnClickListener(this);
		btnWhatsApp.setOnClickListener(this);
		btnTwitter.setOnClickListener(this);
		btnInstagram.setOnClickListener(this);
		btnTwitter.setOnClickListener(this);
		btnFriendsFb.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		
		fitWindowWidth();
	}
	
	/**
	 * Fills four image views with four different random avatars. Each avatar's id is collected in
	 * usedAvatars so later picks can exclude it.
	 */
	private void loadAvatars() {
		ImageView im0 = (ImageView) findViewById(R.id.imAvatar0);
		ImageView im1 = (ImageView) findViewById(R.id.imAvatar1);
		ImageView im2 = (ImageView) findViewById(R.id.imAvatar2);
		ImageView im3 = (ImageView) findViewById(R.id.imAvatar3);

		ArrayList<Integer> usedAvatars = new ArrayList<Integer>();
		Resources resources = getResources();
		String packageName = getPackageName();

		// applyDimension converts dp to pixels using the display density. At density 2.0, 150 dp
		// becomes 300 px and 180 dp becomes 360 px; the int cast drops any fraction.
		int targetWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, resources.getDisplayMetrics());
		int targetHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, resources.getDisplayMetrics());
		
		// Each pick excludes the avatars already shown
		AvatarImage img = AvatarPicker.randomUniqueAvatar(resources, packageName, targetWidth, targetHeight, usedAvatars);
		usedAvatars.add(img.id);
		im0.setImageBitmap(img.bitmap);

		img = AvatarPicker.randomUniqueAvatar(resources, packageName, targetWidth, targetHeight, usedAvatars);
		usedAvatars.add(img.id);
		im1.setImageBitmap(img.bitmap);

		img = AvatarPicker.randomUniqueAvatar(resources, packageName, targetWidth, targetHeight, usedAvatars);
		usedAvatars.add(img.id);
		im2.setImageBitmap(img.bitmap);

		img = AvatarPicker.randomUniqueAvatar(resources, packageName, targetWidth, targetHeight, usedAvatars);
		usedAvatars.add(img.id);
		im3.setImageBitmap(img.bitmap);
	}
	
	/**
	 * Widens the window to the full display width but keeps the height from inviteShareLayout's
	 * layout params. That height is passed through as given, whether it is a pixel size or a
	 * MATCH_PARENT/WRAP_CONTENT constant. It must run after setContentView, because the layout has
	 * to exist first.
	 */
	private void fitWindowWidth() {
		ViewGroup.LayoutParams p = inviteShareLayout.getLayoutParams();
		
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        
        getWindow().setLayout(width, p.height);
	}
	
	public void finishWithShareResult() {
		// Calls super.onBackPressed directly so this class's onBackPressed does not play its sound
		// or replace 33 with RESULT_CANCELED.
		setResult(33);
		super.onBackPressed();
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only request code 5 with RESULT_OK is handled. Any other result leaves the popup open.
		if (requestCode == 5) {
			if (resultCode == RESULT_OK) {
				// Invite passing
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		SoundPlayer.playSound(this, R.raw.popup_in);
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		// Back and close go through onBackPressed so its sound and canceled result apply. The
		// return stops the share sound from also playing.
		if (v.getId() == btnBack.getId() || v.getId() == closeLayout.getId()) {
			onBackPressed();
			return;
		}
		// The share sound plays for every other clicked view, even one that matches none of the
		// branches below.
		SoundPlayer.playSound(this, R.raw.btn_share);
		if (v.getId() == btnShare.getId()) {
			finishWithShareResult();
		} else if (v.getId() == btnFriendsFb.getId()) {
			ShareHelper.shareToFacebook(this);
		} else if (v.getId() == btnWhatsApp.getId()) {
			ShareHelper.shareToWhatsApp(this);
		} else if (v.getId() == btnInstagram.getId()) {
			ShareHelper.shareToInstagram(this);
		} else if (v.getId() == btnTwitter.getId()) {
			ShareHelper.shareToTwitter(this);
		}
	}
}
