/*
 * Draws a composite avatar as a RelativeLayout that holds a container of stacked ImageView layers
 * with a single-line nickname label pinned to the bottom. The load methods build drawable resource
 * names from an Avatar2 model's sex, part ids and variants, decode each name into a bitmap sized
 * to a target box, and tint hair, eyes, mouth, beards and eyebrows from an AvatarPalette.
 * loadAvatar and setAvatar(Avatar2) then stack the layers in a fixed order, flatten them into one
 * snapshot image, and set every part field to null. The next load call recreates any null part
 * view before using it. loadAvatarScaled scales and tints the part views it holds but neither
 * restacks nor flattens them, and setAvatar(Bitmap) swaps in a ready-made image.
 */
package com.zalbetec.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.TextViewOpenSansRegular;

import app.model.Avatar2;

import app.util.AvatarPalette;
import app.util.BitmapUtils;

import java.util.ArrayList;

public class Avatar extends RelativeLayout
{
	/**
	 * Part layers, one ImageView per drawable slice. initViews creates them, a flatten or
	 * setAvatar(Bitmap) sets them to null, and each load method recreates any that are null before
	 * decoding into it.
	 */
	private ImageView forehead;
	private ImageView hairBack;
	private ImageView hairBackEffects;
	private ImageView backHead;
	private ImageView neck;
	private ImageView jaw;
	private ImageView mouth;
	private ImageView mouthEffects;
	private ImageView beardJaw;
	private ImageView beardJawEffects;
	private ImageView beard;
	private ImageView beardEffects;
	private ImageView nose;
	private ImageView eyeWhite;
	private ImageView eyeBase;
	private ImageView eyeEffects;
	private ImageView eyebrows;
	private ImageView hair;
	private ImageView hairEffects;
	private ImageView accessory;
	private ImageView accessoryBack;
	/**
	 * Nickname label, added after the layer container so it is drawn on top of it; no load or
	 * flatten step ever nulls it.
	 */
	private TextView nick;
	/**
	 * Holds either the full stack of part views in restackLayers order or, after a flatten or
	 * setAvatar(Bitmap), one ImageView with the composite bitmap.
	 */
	private RelativeLayout layers;
	/**
	 * Width and height of the last decode box, stored by loadAvatar and loadAvatarScaled;
	 * setAvatar(Avatar2) decodes at the view's own size and does not store it.
	 */
	private int viewWidth;
	private int viewHeight;
	private ImageView shirt;
	/**
	 * Last factor passed to setScale or loadAvatarScaled; loadAvatarScaled applies it to each part
	 * view, while setScale applies it to the whole view.
	 */
	private double scale;
	/**
	 * Set by shrinkNick so that repeated calls reduce the text size only once.
	 */
	private boolean nickShrunk = false;

	/**
	 * Both constructors run initViews, so a view created in code and one inflated from XML start
	 * with the same children.
	 */
	public Avatar(Context context)
	{
		super(context);
		initViews();
	}
	
	public Avatar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews();
	}
	
	/**
	 * Creates every part view and the nickname label, puts the parts into the layer container, and
	 * adds the container and then the label to this layout.
	 */
	private void initViews()
	{
		// Only asks the runtime to collect garbage before two dozen views are allocated; the
		// runtime may ignore the request.
		System.gc();
		layers = new RelativeLayout(getContext());
		hairBack = new ImageView(getContext());
		hairBackEffects = new ImageView(getContext());
		forehead = new ImageView(getContext());
		backHead = new ImageView(getContext());
		neck = new ImageView(getContext());
		shirt = new ImageView(getContext());
		jaw = new ImageView(getContext());
		mouth = new ImageView(getContext());
		mouthEffects = new ImageView(getContext());
		beardJaw = new ImageView(getContext());
		beardJawEffects = new ImageView(getContext());
		beard = new ImageView(getContext());
		beardEffects = new ImageView(getContext());
		nose = new ImageView(getContext());
		eyeWhite = new ImageView(getContext());
		eyeBase = new ImageView(getContext());
		eyeEffects = new ImageView(getContext());
		eyebrows = new ImageView(getContext());
		accessoryBack = new ImageView(getContext());
		hair = new ImageView(getContext());
		hairEffects = new ImageView(getContext());
		accessory = new ImageView(getContext());
		nick = new TextViewOpenSansRegular(getContext());
		// Centred, single-line text keeps long nicknames on one row inside the label background;
		// shrinkNick later adjusts only the size.
		nick.setGravity(Gravity.CENTER);
		nick.setTextAppearance(getContext(), R.style.WhiteText);
		nick.setBackgroundResource(R.drawable.ic_porraglobal_ficha_nombre);
		nick.setSingleLine(true);
		LayoutParams nickParams;
		LayoutParams params;
		// The label spans the full width and sits at the bottom edge, with its height taken from
		// its text.
		nickParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		nickParams.addRule(CENTER_HORIZONTAL);
		nickParams.addRule(ALIGN_PARENT_BOTTOM);
		// Converts 70 dp and 90 dp to pixels for the current screen density. For example, at
		// density 2.0 the layer box is 140 by 180 pixels, and at density 1.5 it is 105 by 135.
		int width = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 70, getResources()
						.getDisplayMetrics());
		int height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 90, getResources()
						.getDisplayMetrics());
		params = new LayoutParams(width, height);
		params.addRule(ABOVE, nick.getId());
		params.addRule(CENTER_HORIZONTAL);
		// Fills the container before it is attached, so the first layout already shows the full
		// layer stack.
		restackLayers();
		// Adding the layers before the label makes the label the later child, so it is drawn over
		// the avatar where they overlap.
		addView(layers, params);
		addView(nick, nickParams);
	}
	
	/**
	 * Reduces the nickname text size once per view. The factor depends on the current text length,
	 * so set the nickname before calling this.
	 */
	public void shrinkNick()
	{
		if(!nickShrunk)
		{
			// Nicknames longer than eight characters shrink more. With a 40 px size, a
			// ten-character nick drops to 30 px and a five-character nick to 34 px.
			if(nick.getText().length() > 8)
			{
				// getTextSize returns pixels, so the new size is set in pixel units to keep the
				// multiplication in one unit.
				nick.setTextSize(TypedValue.COMPLEX_UNIT_PX, nick.getTextSize() * 0.75f);
			}
			else
			{
				nick.setTextSize(TypedValue.COMPLEX_UNIT_PX, nick.getTextSize() * 0.85f);
			}
		}
		// Any later call is ignored, even if setNick has since put a longer or shorter text in the
		// label.
		nickShrunk = true;
	}
	
	/**
	 * Tints the part views from palette lists keyed by part name. Each colour argument is a
	 * decimal index string that must parse with Integer.parseInt, otherwise a
	 * NumberFormatException is thrown; only beardJawCol also accepts null. sex must be non-null,
	 * and the part fields must hold views, as they do inside a load call before the flatten.
	 */
	public void applyColors(String sex, String hairCol, String eyesCol, String mouthCol, String beardCol, String beardJawCol, String eyebrowsCol)
	{
		AvatarPalette palette = new AvatarPalette(getContext());
		ArrayList<String> colors = palette.getColorPalette("hair");
		// An index at or past the end of the palette falls back to entry 0. With a five-colour
		// hair palette, "3" picks entry 3 and "7" picks entry 0.
		Integer index = Integer.parseInt(hairCol);
		if(index < colors.size())
		{
			// Color.parseColor turns the palette string into an ARGB int, and setColorFilter with
			// that int tints the layer's opaque pixels in that colour, keeping transparency.
			Integer currentColor = Color.parseColor(colors.get(index));
			// Hair colour is applied to both the front and the back hair so the two halves match.
			hair.setColorFilter(currentColor);
			hairBack.setColorFilter(currentColor);
		}
		else
		{
			Integer currentColor = Color.parseColor(colors.get(0));
			hair.setColorFilter(currentColor);
			hairBack.setColorFilter(currentColor);
		}
		colors = palette.getColorPalette("eyes");
		index = Integer.parseInt(eyesCol);
		if(index < colors.size())
		{
			Integer currentColor = Color.parseColor(colors.get(index));
			eyeBase.setColorFilter(currentColor);
		}
		else
		{
			Integer currentColor = Color.parseColor(colors.get(0));
			eyeBase.setColorFilter(currentColor);
		}
		// Only non-"man" sexes get a tinted mouth; "man" has its filter cleared so the
		// single-layer man mouth keeps its own colours.
		if(!sex.equals("man"))
		{
			colors = palette.getColorPalette("mouth");
			index = Integer.parseInt(mouthCol);
			if(index < colors.size())
			{
				Integer currentColor = Color.parseColor(colors.get(index));
				mouth.setColorFilter(currentColor);
			}
			else
			{
				Integer currentColor = Color.parseColor(colors.get(0));
				mouth.setColorFilter(currentColor);
			}
		}
		else
		{
			mouth.clearColorFilter();
		}
		// Beard tinting applies only to sex "man" or "woman"; any other value clears the filter.
		if(sex.equals("man") || sex.equals("woman"))
		{
			colors = palette.getColorPalette("beard");
			index = Integer.parseInt(beardCol);
			// The extra -1 test sends the "no colour" value to palette entry 0 instead of using it
			// as a list position.
			if(index < colors.size() && index != -1)
			{
				Integer currentColor = Color.parseColor(colors.get(index));
				beard.setColorFilter(currentColor);
			}
			else
			{
				Integer currentColor = Color.parseColor(colors.get(0));
				beard.setColorFilter(currentColor);
			}
		}
		else
		{
			beard.clearColorFilter();
		}
		if(sex.equals("man") || sex.equals("woman"))
		{
			colors = palette.getColorPalette("jawbeard");
			// A missing jaw-beard colour is treated as "0" before parsing, so null selects the
			// first palette entry.
			if(beardJawCol == null)
			{
				beardJawCol = "0";
			}
			index = Integer.parseInt(beardJawCol);
			if(index < colors.size() && index != -1)
			{
				Integer currentColor = Color.parseColor(colors.get(index));
				beardJaw.setColorFilter(currentColor);
			}
			else
			{
				Integer currentColor = Color.parseColor(colors.get(0));
				beardJaw.setColorFilter(currentColor);
			}
		}
		else
		{
			// Sexes other than "man" and "woman" clear the jaw-beard filter, as they do for the
			// beard.
			beardJaw.clearColorFilter();
		}
		colors = palette.getColorPalette("eyebrows");
		index = Integer.parseInt(eyebrowsCol);
		if(index < colors.size())
		{
			Integer currentColor = Color.parseColor(colors.get(index));
			eyebrows.setColorFilter(currentColor);
		}
		else
		{
			Integer currentColor = Color.parseColor(colors.get(0));
			eyebrows.setColorFilter(currentColor);
		}
	}
	
	/**
	 * Decodes drawable id through BitmapUtils.decodeSampledBitmap with width and height as the
	 * requested size, and is shared by every load path.
	 */
	public Bitmap decodeBitmap(Resources res, int id, int width, int height)
	{
		// freeMemory is the unallocated part of the current heap only. Below 1,500,000 bytes the
		// method asks for a collection before the decode allocates a new bitmap.
		if(Runtime.getRuntime().freeMemory() < 1500000)
		{
			System.gc();
		}
		Bitmap bmp = BitmapUtils.decodeSampledBitmap(res, id, width, height);
		return bmp;
	}
	
	/**
	 * GONE removes the label from layout as well as from view, unlike INVISIBLE.
	 */
	public void hideNick()
	{
		nick.setVisibility(GONE);
	}
	
	// Layers are stacked bottom to top in this order; the back accessory slot lies under the
	// eyebrows and hair, while the normal accessory slot is the topmost layer.
	private void restackLayers()
	{
		// Clears the container first because addView throws IllegalStateException for a view that
		// already has a parent. Every part field must be non-null here, or addView throws.
		layers.removeAllViews();
		layers.addView(hairBack);
		layers.addView(hairBackEffects);
		layers.addView(backHead);
		layers.addView(forehead);
		layers.addView(neck);
		layers.addView(shirt);
		layers.addView(jaw);
		layers.addView(mouth);
		layers.addView(mouthEffects);
		layers.addView(beard);
		layers.addView(beardEffects);
		layers.addView(beardJaw);
		layers.addView(beardJawEffects);
		layers.addView(nose);
		layers.addView(eyeWhite);
		layers.addView(eyeBase);
		layers.addView(eyeEffects);
		// The back accessory slot is added before the eyebrows and hair; the front accessory slot
		// is added after everything else.
		layers.addView(accessoryBack);
		layers.addView(eyebrows);
		layers.addView(hair);
		layers.addView(hairEffects);
		layers.addView(accessory);
	}
	
	/**
	 * Replaces the part stack with one ImageView that holds a snapshot of it, so the separate part
	 * views and their bitmaps can be released.
	 */
	public void flattenLayers()
	{
		ImageView newLayer = new ImageView(getContext());
		layers.setDrawingCacheEnabled(true);
		// Measuring with UNSPECIFIED lets the container take the natural size of its largest
		// child, and the layout at the origin gives the drawing cache that size.
		layers.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		layers.layout(0, 0, layers.getMeasuredWidth(), layers.getMeasuredHeight());
		layers.buildDrawingCache(true);
		// Copies the cache into a separate bitmap before caching is turned off, because disabling
		// the drawing cache discards the cached bitmap.
		Bitmap b = Bitmap.createBitmap(layers.getDrawingCache());
		layers.setDrawingCacheEnabled(false);
		if(b != null)
		{
			// The part views are detached only when a snapshot exists. Callers then set the part
			// fields to null so nothing holds the old layers.
			layers.removeAllViews();
			newLayer.setImageBitmap(b);
			layers.addView(newLayer);
		}
		System.gc();
	}
	
	/**
	 * Scales the whole view about its pivot, which defaults to its centre, and then moves it down
	 * by half its current height. For example, a view 200 px high at y = 50 ends up at y = 150.
	 * Each call adds another shift, and before layout getHeight is 0, so no shift happens then.
	 */
	public void setScale(float scale)
	{
		setScaleX(scale);
		setScaleY(scale);
		setY(getY() + getHeight() / 2);	
		this.scale = scale;
	}
	
	/**
	 * Takes the same snapshot that flattenLayers takes but leaves the container's children
	 * unchanged. The result can later be passed to setAvatar(Bitmap) to show the avatar without
	 * decoding again.
	 */
	public Bitmap getBitmap()
	{
		layers.setDrawingCacheEnabled(true);
		layers.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		layers.layout(0, 0, layers.getMeasuredWidth(), layers.getMeasuredHeight());
		layers.buildDrawingCache(true);
		Bitmap b = Bitmap.createBitmap(layers.getDrawingCache());
		layers.setDrawingCacheEnabled(false);
		return b;
	}
	
	/**
	 * Decodes every part at width by height, tints, stacks and flattens it, then nulls the part
	 * fields. A null model is replaced by a default Avatar2, and sex is used with equals, so it
	 * must not be null.
	 */
	public void loadAvatar(Avatar2 avatar, int width, int height)
	{
		if(avatar == null)
		{
			avatar = new Avatar2();
		}
		String identifier;
		String sex = avatar.getSex();
		// Drawable names follow prefix_sex_id_variant. For example, sex "woman" with hair id 3
		// gives "hairbase_woman_3_0" and "hairbackbase_woman_3_0".
		String hairBackBaseIdentifier = "hairbackbase_" + sex + "_" + avatar.getHairId() + "_" + "0";
		String hairBackEffectsIdentifier = "hairbackeffects_" + sex + "_" + avatar.getHairId() + "_" + "0";
		String foreheadIdentifier = "forehead_" + sex + "_" + avatar.getForeheadId() + "_" + avatar.getForeheadColor();
		String backHeadIdentifier = "backhead_" + sex + "_" + avatar.getBackheadId() + "_" + avatar.getBackheadColor();
		String neckIdentifier = "neck_" + sex + "_" + avatar.getNeckId() + "_" + avatar.getNeckColor();
		identifier = "shirt_" + sex + "_" + avatar.getShirtId() + "_" + "1";
		// Variant 1 is probed only to see whether this shirt type exists for the sex; the shirt
		// actually drawn uses the model's own variant. setShirtId writes into the caller's
		// model.
		int check = getResources().getIdentifier(identifier, "drawable", "com.zalbetec");
		// Fall back to the default shirt when this one has no drawable for the sex
		if(check == 0)
		{
			avatar.setShirtId("0");
		}
		String shirtIdentifier = "shirt_" + sex + "_" + avatar.getShirtId() + "_" + avatar.getShirtColor();
		String jawIdentifier = "jaw_" + sex + "_" + avatar.getJawId() + "_" + avatar.getJawColor();
		String beardIdentifier;
		String mouthIdentifier;
		String mouthEffectsIdentifier;
		String beardEffectsIdentifier;
		// For "man" the mouth is a single drawable with no effects layer. The empty effects name
		// makes the effects view hidden and cleared further down.
		if(sex.equals("man"))
		{
			mouthIdentifier = "mouth_" + sex + "_" + avatar.getMouthId() + "_" + "0";
			mouthEffectsIdentifier = "";
		}
		else
		{
			mouthIdentifier = "mouthbase_" + sex + "_" + avatar.getMouthId() + "_" + 0;
			mouthEffectsIdentifier = "moutheffects_" + sex + "_" + avatar.getMouthId() + "_" + "0";
		}
		// Sexes other than "man" use the man beard and jaw-beard drawables, so a beard id draws
		// the same art for every sex here.
		if(sex.equals("man"))
		{
			beardIdentifier = "beardbase_" + sex + "_" + avatar.getBeardId() + "_" + "0";
			beardEffectsIdentifier = "beardeffects_" + sex + "_" + avatar.getBeardId() + "_" + "0";
		}
		else
		{
			beardIdentifier = "beardbase_" + "man" + "_" + avatar.getBeardId() + "_0";
			beardEffectsIdentifier = "beardeffects_" + "man" + "_" + avatar.getBeardId() + "_0";
		}
		String beardJawEffectsIdentifier;
		String beardJawIdentifier;
		if(sex.equals("man"))
		{
			beardJawIdentifier = "beardjawbase_" + sex + "_" + avatar.getJawbeardId() + "_0";
			beardJawEffectsIdentifier = "beardjaweffects_" + sex + "_" + avatar.getJawbeardId() + "_0";
		}
		else
		{
			beardJawIdentifier = "beardjawbase_man_" + avatar.getJawbeardId() + "_0";
			beardJawEffectsIdentifier = "beardjaweffects_man_" + avatar.getJawbeardId() + "_0";
		}
		String noseIdentifier = "nose_" + sex + "_" + avatar.getNoseId() + "_" + avatar.getNoseColor();
		String eyeWhiteIdentifier = "eyewhite_" + sex + "_" + avatar.getEyesId() + "_" + 0;
		String eyeBaseIdentifier = "eyebase_" + sex + "_" + avatar.getEyesId() + "_" + 0;
		String eyeEffectsIdentifier = "eyeeffects_" + sex + "_" + avatar.getEyesId() + "_" + 0;
		String eyebrowsIdentifier = "eyebrows_" + sex + "_" + avatar.getEyebrowsId() + "_" + 0;
		String hairIdentifier = "hairbase_" + sex + "_" + avatar.getHairId() + "_" + "0";
		String hairEffectsIdentifier = "haireffects_" + sex + "_" + avatar.getHairId() + "_" + "0";
		String accessoryIdentifier = "accessory_" + sex + "_" + avatar.getAccessoryId() + "_" + avatar.getAccessoryColor();
		Resources res = getResources();
		this.viewWidth = width;
		this.viewHeight = height;
		// Part fields are null after any earlier flatten, so each slot is recreated before a
		// bitmap is decoded into it.
		if(hairBack == null)
		{
			 hairBack = new ImageView(getContext());
		}
		// getIdentifier returns 0 when no drawable has the built name; that id is passed to the
		// decoder unchanged.
		int id = res.getIdentifier(hairBackBaseIdentifier, "drawable", "com.zalbetec");
		hairBack.setImageBitmap(decodeBitmap(res, id, width, height));
		if(hairBackEffects == null)
		{
			 hairBackEffects = new ImageView(getContext());
		}
		id = res.getIdentifier(hairBackEffectsIdentifier, "drawable", "com.zalbetec");
		hairBackEffects.setImageBitmap(decodeBitmap(res, id, width, height));
		if(forehead == null)
		{
			 forehead = new ImageView(getContext());
		}
		id = res.getIdentifier(foreheadIdentifier, "drawable", "com.zalbetec");
		forehead.setImageBitmap(decodeBitmap(res, id, width, height));
		if(backHead == null)
		{
			 backHead = new ImageView(getContext());
		}
		id = res.getIdentifier(backHeadIdentifier, "drawable", "com.zalbetec");
		backHead.setImageBitmap(decodeBitmap(res, id, width, height));
		if(neck == null)
		{
			 neck = new ImageView(getContext());
		}
		id = res.getIdentifier(neckIdentifier, "drawable", "com.zalbetec");
		neck.setImageBitmap(decodeBitmap(res, id, width, height));
		if(shirt == null)
		{
			 shirt = new ImageView(getContext());
		}
		decodeBitmap(res, id, width, height);
		id = res.getIdentifier(shirtIdentifier, "drawable", "com.zalbetec");
		shirt.setImageBitmap(decodeBitmap(res, id, width, height));
		if(jaw == null)
		{
			jaw = new ImageView(getContext());
		}
		id = res.getIdentifier(jawIdentifier, "drawable", "com.zalbetec");
		jaw.setImageBitmap(decodeBitmap(res, id, width, height));
		if(mouth == null)
		{
			 mouth = new ImageView(getContext());
		}
		id = res.getIdentifier(mouthIdentifier, "drawable", "com.zalbetec");
		mouth.setImageBitmap(decodeBitmap(res, id, width, height));
		if(mouthEffects == null)
		{
			 mouthEffects = new ImageView(getContext());
		}
		// An empty effects name hides the mouth-effects view and clears its image, so no picture
		// from an earlier load stays visible.
		if(!mouthEffectsIdentifier.equals(""))
		{
			id = res.getIdentifier(mouthEffectsIdentifier, "drawable", "com.zalbetec");
			mouthEffects.setVisibility(View.VISIBLE);
			mouthEffects.setImageBitmap(decodeBitmap(res, id, width, height));
		}
		else
		{
			mouthEffects.setVisibility(View.GONE);
			mouthEffects.setImageResource(0);
		}
		if(beard == null)
		{
			 beard = new ImageView(getContext());
		}
		if(beardEffects == null)
		{
			beardEffects = new ImageView(getContext());
		}
		// An empty beard name hides both beard views; otherwise the base and effects drawables are
		// decoded and shown together.
		if(!beardIdentifier.equals(""))
		{
			id = res.getIdentifier(beardIdentifier, "drawable", "com.zalbetec");
			beard.setImageBitmap(decodeBitmap(res, id, width, height));
			beard.setVisibility(View.VISIBLE);
			id = res.getIdentifier(beardEffectsIdentifier, "drawable", "com.zalbetec");
			beardEffects.setImageBitmap(decodeBitmap(res, id, width, height));
			beardEffects.setVisibility(View.VISIBLE);
		}
		else
		{
			beard.setVisibility(View.GONE);
			beardEffects.setVisibility(View.GONE);
		}
		if(beardJaw == null)
		{
			 beardJaw = new ImageView(getContext());
		}
		if(beardJawEffects == null)
		{
			 beardJawEffects = new ImageView(getContext());
		}
		if(!beardJawIdentifier.equals(""))
		{
			id = res.getIdentifier(beardJawIdentifier, "drawable", "com.zalbetec");
			beardJaw.setImageBitmap(decodeBitmap(res, id, width, height));
			beardJaw.setVisibility(View.VISIBLE);
			id = res.getIdentifier(beardJawEffectsIdentifier, "drawable", "com.zalbetec");
			beardJawEffects.setImageBitmap(decodeBitmap(res, id, width, height));
			beardJawEffects.setVisibility(View.VISIBLE);
		}
		else
		{
			beardJaw.setVisibility(View.GONE);
			beardJawEffects.setVisibility(View.GONE);
		}
		if(nose == null)
		{
			 nose = new ImageView(getContext());
		}
		id = res.getIdentifier(noseIdentifier, "drawable", "com.zalbetec");
		nose.setImageBitmap(decodeBitmap(res, id, width, height));
		if(eyeWhite == null)
		{
			 eyeWhite = new ImageView(getContext());
		}
		id = res.getIdentifier(eyeWhiteIdentifier, "drawable", "com.zalbetec");
		eyeWhite.setImageBitmap(decodeBitmap(res, id, width, height));
		if(eyeBase == null)
		{
			 eyeBase = new ImageView(getContext());
		}
		id = res.getIdentifier(eyeBaseIdentifier, "drawable", "com.zalbetec");
		eyeBase.setImageBitmap(decodeBitmap(res, id, width, height));
		if(eyeEffects == null)
		{
			 eyeEffects = new ImageView(getContext());
		}
		id = res.getIdentifier(eyeEffectsIdentifier, "drawable", "com.zalbetec");
		eyeEffects.setImageBitmap(decodeBitmap(res, id, width, height));
		if(eyebrows == null)
		{
			 eyebrows = new ImageView(getContext());
		}
		id = res.getIdentifier(eyebrowsIdentifier, "drawable", "com.zalbetec");
		eyebrows.setImageBitmap(decodeBitmap(res, id, width, height));
		if(hair == null)
		{
			 hair = new ImageView(getContext());
		}
		id = res.getIdentifier(hairIdentifier, "drawable", "com.zalbetec");
		hair.setImageBitmap(decodeBitmap(res, id, width, height));
		if(hairEffects == null)
		{
			 hairEffects = new ImageView(getContext());
		}
		id = res.getIdentifier(hairEffectsIdentifier, "drawable", "com.zalbetec");
		hairEffects.setImageBitmap(decodeBitmap(res, id, width, height));
		if(accessory == null)
		{
			accessory = new ImageView(getContext());
		}
		if(accessoryBack == null)
		{
			accessoryBack = new ImageView(getContext());
		}
		// A null accessory id or "-1" hides both accessory slots. Any other id is decoded into
		// exactly one slot and the other slot is hidden.
		if(avatar.getAccessoryId() != null && !avatar.getAccessoryId().equals("-1"))
		{
			// These accessories go on the layer below the eyebrows and hair
			if(avatar.getAccessoryId().equals("17") || avatar.getAccessoryId().equals("18") ||
					avatar.getAccessoryId().equals("32"))
			{
				accessory.setVisibility(View.GONE);
				accessoryBack.setVisibility(View.VISIBLE);
				id = res.getIdentifier(accessoryIdentifier, "drawable", "com.zalbetec");
				accessoryBack.setImageBitmap(decodeBitmap(res, id, width, height));
			}
			else
			{
				id = res.getIdentifier(accessoryIdentifier, "drawable", "com.zalbetec");
				accessory.setImageBitmap(decodeBitmap(res, id, width, height));
				accessory.setVisibility(View.VISIBLE);
				accessoryBack.setVisibility(View.GONE);
			}
		}
		else
		{
			accessoryBack.setVisibility(View.GONE);
			accessory.setVisibility(View.GONE);
		}
		// Colours are applied after all bitmaps are set, because the filters act on the views that
		// now hold the new images.
		applyColors(avatar.getSex(), avatar.getHairColor(), avatar.getEyesColor(), avatar.getMouthColor(), avatar.getBeardColor(), avatar.getJawbeardColor(), avatar.getEyebrowsColor());
		// Restacking attaches any views recreated above to the container, in draw order, before
		// the snapshot is taken.
		restackLayers();
		flattenLayers();
		// Dropping every part reference after the flatten lets the detached views and their
		// bitmaps be collected. The next load recreates them one by one.
		forehead = null;
		backHead = null;
		beard = null;
		beardEffects = null;
		beardJaw = null;
		beardJawEffects = null;
		nose = null;
		hair = null;
		mouth = null;
		mouthEffects = null;
		hairBack = null;
		hairBackEffects = null;
		hairEffects = null;
		eyeBase = null;
		eyeWhite = null;
		eyeEffects = null;
		eyebrows = null;
		accessory = null;
		accessoryBack = null;
		shirt = null;
		jaw = null;
		neck = null;
	}
	
	/**
	 * Loads and tints each part into the views the fields currently hold and scales each view by
	 * scale about its own centre. It neither restacks nor flattens, so the result is on screen
	 * only while those views are still children of the container, that is, before any flatten.
	 */
	public void loadAvatarScaled(Avatar2 avatar, double scale, int width, int height)
	{
		if(avatar == null)
		{
			avatar = new Avatar2();
		}
		this.scale = scale;
		String identifier;
		String sex = avatar.getSex();
		// A model without a sex ends the call with only scale stored and no view changed.
		if(sex == null) return;
		String hairBackBaseIdentifier = "hairbackbase_" + sex + "_" + avatar.getHairId() + "_" + "0";
		String hairBackEffectsIdentifier = "hairbackeffects_" + sex + "_" + avatar.getHairId() + "_" + "0";
		String foreheadIdentifier = "forehead_" + sex + "_" + avatar.getForeheadId() + "_" + avatar.getForeheadColor();
		String backHeadIdentifier = "backhead_" + sex + "_" + avatar.getBackheadId() + "_" + avatar.getBackheadColor();
		String neckIdentifier = "neck_" + sex + "_" + avatar.getNeckId() + "_" + avatar.getNeckColor();
		identifier = "shirt_" + sex + "_" + avatar.getShirtId() + "_" + "1";
		int check = getResources().getIdentifier(identifier, "drawable", "com.zalbetec");
		if(check == 0)
		{
			avatar.setShirtId("0");
		}
		String shirtIdentifier = "shirt_" + sex + "_" + avatar.getShirtId() + "_" + avatar.getShirtColor();
		String jawIdentifier = "jaw_" + sex + "_" + avatar.getJawId() + "_" + avatar.getJawColor();
		String beardIdentifier;
		String mouthIdentifier;
		String mouthEffectsIdentifier;
		String beardJawEffectsIdentifier;
		String beardEffectsIdentifier;
		if(sex.equals("man"))
		{
			mouthIdentifier = "mouth_" + sex + "_" + avatar.getMouthId() + "_" + "0";
			mouthEffectsIdentifier = "";
		}
		else
		{
			mouthIdentifier = "mouthbase_" + sex + "_" + avatar.getMouthId() + "_" + 0;
			mouthEffectsIdentifier = "moutheffects_" + sex + "_" + avatar.getMouthId() + "_" + "0";
		}
		if(sex.equals("man"))
		{
			beardIdentifier = "beardbase_" + sex + "_" + avatar.getBeardId() + "_" + "0";
			beardEffectsIdentifier = "beardeffects_" + sex + "_" + avatar.getBeardId() + "_" + "0";
		}
		else
		{
			beardIdentifier = "beardbase_man_" + avatar.getBeardId() + "_0";
			beardEffectsIdentifier = "beardeffects_man_" + avatar.getBeardId() + "_0";
		}
		String beardJawIdentifier;
		if(sex.equals("man"))
		{
			beardJawIdentifier = "beardjawbase_" + sex + "_" + avatar.getJawbeardId() + "_0";
			beardJawEffectsIdentifier = "beardjaweffects_" + sex + "_" + avatar.getJawbeardId() + "_0";
		}
		else
		{
			beardJawIdentifier = "beardjawbase_man_" + avatar.getJawbeardId() + "_0";
			beardJawEffectsIdentifier = "beardjaweffects_man_" + avatar.getJawbeardId() + "_0";
		}
		String noseIdentifier = "nose_" + sex + "_" + avatar.getNoseId() + "_" + avatar.getNoseColor();
		String eyeWhiteIdentifier = "eyewhite_" + sex + "_" + avatar.getEyesId() + "_" + 0;
		String eyeBaseIdentifier = "eyebase_" + sex + "_" + avatar.getEyesId() + "_" + 0;
		String eyeEffectsIdentifier = "eyeeffects_" + sex + "_" + avatar.getEyesId() + "_" + 0;
		String eyebrowsIdentifier = "eyebrows_" + sex + "_" + avatar.getEyebrowsId() + "_" + 0;
		String hairIdentifier = "hairbase_" + sex + "_" + avatar.getHairId() + "_" + "0";
		String hairEffectsIdentifier = "haireffects_" + sex + "_" + avatar.getHairId() + "_" + "0";
		String accessoryIdentifier = "accessory_" + sex + "_" + avatar.getAccessoryId() + "_" + avatar.getAccessoryColor();
		Resources res = getResources();
		this.viewWidth = width;
		this.viewHeight = height;
		// Requests a collection once before the decode sequence when the free heap is under
		// 1,500,000 bytes; decodeBitmap repeats the check for each layer.
		if(Runtime.getRuntime().freeMemory() < 1500000)
		{
			System.gc();
		}
		if(hairBack == null)
		{
			 hairBack = new ImageView(getContext());
		}
		int id = res.getIdentifier(hairBackBaseIdentifier, "drawable", "com.zalbetec");
		hairBack.setImageBitmap(decodeBitmap(res, id, width, height));
		// Each layer is scaled separately about its own centre. All layers share the same size and
		// pivot, so they stay aligned with one another.
		this.hairBack.setScaleX((float) scale);
		this.hairBack.setScaleY((float) scale);
		if(hairBackEffects == null)
		{
			 hairBackEffects = new ImageView(getContext());
		}
		id = res.getIdentifier(hairBackEffectsIdentifier, "drawable", "com.zalbetec");
		hairBackEffects.setImageBitmap(decodeBitmap(res, id, width, height));
		this.hairBackEffects.setScaleX((float) scale);
		this.hairBackEffects.setScaleY((float) scale);
		if(forehead == null)
		{
			 forehead = new ImageView(getContext());
		}
		id = res.getIdentifier(foreheadIdentifier, "drawable", "com.zalbetec");
		forehead.setImageBitmap(decodeBitmap(res, id, width, height));
		this.forehead.setScaleX((float) scale);
		this.forehead.setScaleY((float) scale);
		if(backHead == null)
		{
			 backHead = new ImageView(getContext());
		}
		id = res.getIdentifier(backHeadIdentifier, "drawable", "com.zalbetec");
		backHead.setImageBitmap(decodeBitmap(res, id, width, height));
		this.backHead.setScaleX((float) scale);
		this.backHead.setScaleY((float) scale);
		if(neck == null)
		{
			 neck = new ImageView(getContext());
		}
		id = res.getIdentifier(neckIdentifier, "drawable", "com.zalbetec");
		neck.setImageBitmap(decodeBitmap(res, id, width, height));
		this.neck.setScaleX((float) scale);
		this.neck.setScaleY((float) scale);
		if(shirt == null)
		{
			 shirt = new ImageView(getContext());
		}
		id = res.getIdentifier(shirtIdentifier, "drawable", "com.zalbetec");
		shirt.setImageBitmap(decodeBitmap(res, id, width, height));
		this.shirt.setScaleX((float) scale);
		this.shirt.setScaleY((float) scale);
		if(jaw == null)
		{
			jaw = new ImageView(getContext());
		}
		id = res.getIdentifier(jawIdentifier, "drawable", "com.zalbetec");
		jaw.setImageBitmap(decodeBitmap(res, id, width, height));
		this.jaw.setScaleX((float) scale);
		this.jaw.setScaleY((float) scale);
		if(mouth == null)
		{
			 mouth = new ImageView(getContext());
		}
		id = res.getIdentifier(mouthIdentifier, "drawable", "com.zalbetec");
		mouth.setImageBitmap(decodeBitmap(res, id, width, height));
		this.mouth.setScaleX((float) scale);
		this.mouth.setScaleY((float) scale);
		if(mouthEffects == null)
		{
			 mouthEffects = new ImageView(getContext());
		}
		if(!mouthEffectsIdentifier.equals(""))
		{
			id = res.getIdentifier(mouthEffectsIdentifier, "drawable", "com.zalbetec");
			mouthEffects.setImageBitmap(decodeBitmap(res, id, width, height));
			mouthEffects.setVisibility(View.VISIBLE);
			mouthEffects.setScaleX((float) scale);
			mouthEffects.setScaleY((float) scale);
		}
		else
		{
			// The hidden mouth-effects view keeps its previous scale, which has no visible effect
			// while it is GONE.
			mouthEffects.setVisibility(View.GONE);
			mouthEffects.setImageResource(0);
		}
		if(beard == null)
		{
			 beard = new ImageView(getContext());
		}
		if(beardEffects == null)
		{
			beardEffects = new ImageView(getContext());
		}
		if(!beardIdentifier.equals(""))
		{
			id = res.getIdentifier(beardIdentifier, "drawable", "com.zalbetec");
			beard.setImageBitmap(decodeBitmap(res, id, width, height));
			beard.setVisibility(View.VISIBLE);
			this.beard.setScaleX((float) scale);
			this.beard.setScaleY((float) scale);
			id = res.getIdentifier(beardEffectsIdentifier, "drawable", "com.zalbetec");
			beardEffects.setImageBitmap(decodeBitmap(res, id, width, height));
			beardEffects.setVisibility(View.VISIBLE);
			this.beardEffects.setScaleX((float) scale);
			this.beardEffects.setScaleY((float) scale);
		}
		else
		{
			beard.setVisibility(View.GONE);
			beardEffects.setVisibility(View.GONE);
		}
		if(beardJaw == null)
		{
			 beardJaw = new ImageView(getContext());
		}
		if(beardJawEffects == null)
		{
			 beardJawEffects = new ImageView(getContext());
		}
		// The jaw beard layers get the same scale as the other layers.
		if(!beardJawIdentifier.equals(""))
		{
			id = res.getIdentifier(beardJawIdentifier, "drawable", "com.zalbetec");
			beardJaw.setImageBitmap(decodeBitmap(res, id, width, height));
			beardJaw.setVisibility(View.VISIBLE);
			this.beardJaw.setScaleX((float) scale);
			this.beardJaw.setScaleY((float) scale);
			id = res.getIdentifier(beardJawEffectsIdentifier, "drawable", "com.zalbetec");
			beardJawEffects.setImageBitmap(decodeBitmap(res, id, width, height));
			beardJawEffects.setVisibility(View.VISIBLE);
			this.beardJawEffects.setScaleX((float) scale);
			this.beardJawEffects.setScaleY((float) scale);
		}
		else
		{
			beardJaw.setVisibility(View.GONE);
			beardJawEffects.setVisibility(View.GONE);
		}
		if(nose == null)
		{
			 nose = new ImageView(getContext());
		}
		id = res.getIdentifier(noseIdentifier, "drawable", "com.zalbetec");
		nose.setImageBitmap(decodeBitmap(res, id, width, height));
		this.nose.setScaleX((float) scale);
		this.nose.setScaleY((float) scale);
		if(eyeWhite == null)
		{
			eyeWhite = new ImageView(getContext());
		}
		id = res.getIdentifier(eyeWhiteIdentifier, "drawable", "com.zalbetec");
		eyeWhite.setImageBitmap(decodeBitmap(res, id, width, height));
		this.eyeWhite.setScaleX((float) scale);
		this.eyeWhite.setScaleY((float) scale);
		if(eyeBase == null)
		{
			 eyeBase = new ImageView(getContext());
		}
		id = res.getIdentifier(eyeBaseIdentifier, "drawable", "com.zalbetec");
		eyeBase.setImageBitmap(decodeBitmap(res, id, width, height));
		this.eyeBase.setScaleX((float) scale);
		this.eyeBase.setScaleY((float) scale);
		if(eyeEffects == null)
		{
			 eyeEffects = new ImageView(getContext());
		}
		id = res.getIdentifier(eyeEffectsIdentifier, "drawable", "com.zalbetec");
		eyeEffects.setImageBitmap(decodeBitmap(res, id, width, height));
		this.eyeEffects.setScaleX((float) scale);
		this.eyeEffects.setScaleY((float) scale);
		if(eyebrows == null)
		{
			 eyebrows = new ImageView(getContext());
		}
		id = res.getIdentifier(eyebrowsIdentifier, "drawable", "com.zalbetec");
		eyebrows.setImageBitmap(decodeBitmap(res, id, width, height));
		this.eyebrows.setScaleX((float) scale);
		this.eyebrows.setScaleY((float) scale);
		if(hair == null)
		{
			 hair = new ImageView(getContext());
		}
		id = res.getIdentifier(hairIdentifier, "drawable", "com.zalbetec");
		hair.setImageBitmap(decodeBitmap(res, id, width, height));
		this.hair.setScaleX((float) scale);
		this.hair.setScaleY((float) scale);
		if(hairEffects == null)
		{
			 hairEffects = new ImageView(getContext());
		}
		id = res.getIdentifier(hairEffectsIdentifier, "drawable", "com.zalbetec");
		hairEffects.setImageBitmap(decodeBitmap(res, id, width, height));
		this.hairEffects.setScaleX((float) scale);
		this.hairEffects.setScaleY((float) scale);
		if(accessory == null)
		{
			accessory = new ImageView(getContext());
		}
		if(accessoryBack == null)
		{
			accessoryBack = new ImageView(getContext());
		}
		// The accessory rule matches loadAvatar: a null id or "-1" hides both slots, and each
		// remaining id fills exactly one slot, scaled like the other parts.
		if(avatar.getAccessoryId() != null && !avatar.getAccessoryId().equals("-1"))
		{
			if(avatar.getAccessoryId().equals("17") || avatar.getAccessoryId().equals("18")
					|| avatar.getAccessoryId().equals("32") )
			{
				accessory.setVisibility(View.GONE);
				accessoryBack.setVisibility(View.VISIBLE);
				id = res.getIdentifier(accessoryIdentifier, "drawable", "com.zalbetec");
				accessoryBack.setImageBitmap(decodeBitmap(res, id, width, height));
				this.accessoryBack.setScaleX((float) scale);
				this.accessoryBack.setScaleY((float) scale);
			}
			else
			{
				id = res.getIdentifier(accessoryIdentifier, "drawable", "com.zalbetec");
				accessory.setImageBitmap(decodeBitmap(res, id, width, height));
				accessory.setVisibility(View.VISIBLE);
				this.accessory.setScaleX((float) scale);
				this.accessory.setScaleY((float) scale);
				accessoryBack.setVisibility(View.GONE);
			}
		}
		else
		{
			accessoryBack.setVisibility(View.GONE);
			accessory.setVisibility(View.GONE);
		}
		// Tints the scaled views; this method does not flatten them, so they can be tinted again
		// by a later call.
		applyColors(avatar.getSex(), avatar.getHairColor(), avatar.getEyesColor(), avatar.getMouthColor(), avatar.getBeardColor(), avatar.getJawbeardColor(), avatar.getEyebrowsColor());
	}
	
	/**
	 * Works like loadAvatar but decodes at this view's current size and draws beards only for sex
	 * "man". It also stacks, flattens and nulls the part fields at the end.
	 */
	public void setAvatar(Avatar2 avatar)
	{
		if(avatar == null)
		{
			avatar = new Avatar2();
		}
		String identifier;
		String sex = avatar.getSex();
		String hairBackBaseIdentifier = "hairbackbase_" + sex + "_" + avatar.getHairId() + "_" + "0";
		String hairBackEffectsIdentifier = "hairbackeffects_" + sex + "_" + avatar.getHairId() + "_" + "0";
		String foreheadIdentifier = "forehead_" + sex + "_" + avatar.getForeheadId() + "_" + avatar.getForeheadColor();
		String backHeadIdentifier = "backhead_" + sex + "_" + avatar.getBackheadId() + "_" + avatar.getBackheadColor();
		String neckIdentifier = "neck_" + sex + "_" + avatar.getNeckId() + "_" + avatar.getNeckColor();
		identifier = "shirt_" + sex + "_" + avatar.getShirtId() + "_" + "1";
		int check = getResources().getIdentifier(identifier, "drawable", "com.zalbetec");
		if(check == 0)
		{
			avatar.setShirtId("0");
		}
		String shirtIdentifier = "shirt_" + sex + "_" + avatar.getShirtId() + "_" + avatar.getShirtColor();
		String jawIdentifier = "jaw_" + sex + "_" + avatar.getJawId() + "_" + avatar.getJawColor();
		String beardIdentifier;
		String mouthIdentifier;
		String mouthEffectsIdentifier;
		String beardJawEffectsIdentifier;
		String beardEffectsIdentifier;
		// "man" gets the single mouth drawable and no effects layer; every other sex gets separate
		// base and effects drawables.
		if(sex.equals("man"))
		{
			mouthIdentifier = "mouth_" + sex + "_" + avatar.getMouthId() + "_" + "0";
			mouthEffectsIdentifier = "";
		}
		else
		{
			mouthIdentifier = "mouthbase_" + sex + "_" + avatar.getMouthId() + "_" + 0;
			mouthEffectsIdentifier = "moutheffects_" + sex + "_" + avatar.getMouthId() + "_" + "0";
		}
		if(sex.equals("man"))
		{
			beardIdentifier = "beardbase_" + sex + "_" + avatar.getBeardId() + "_" + "0";
			beardEffectsIdentifier = "beardeffects_" + sex + "_" + avatar.getBeardId() + "_" + "0";
		}
		else
		{
			// Here the beard names are empty for sexes other than "man", so both beard views are
			// hidden, unlike the two load methods, which use the man drawables for every sex.
			beardIdentifier = "";
			beardEffectsIdentifier = "";
		}
		String beardJawIdentifier;
		if(sex.equals("man"))
		{
			beardJawIdentifier = "beardjawbase_" + sex + "_" + avatar.getJawbeardId() + "_0";
			beardJawEffectsIdentifier = "beardjaweffects_" + sex + "_" + avatar.getJawbeardId() + "_0";
		}
		else
		{
			// The same rule hides the jaw-beard layers for sexes other than "man".
			beardJawIdentifier = "";
			beardJawEffectsIdentifier = "";
		}
		String noseIdentifier = "nose_" + sex + "_" + avatar.getNoseId() + "_" + avatar.getNoseColor();
		String eyeWhiteIdentifier = "eyewhite_" + sex + "_" + avatar.getEyesId() + "_" + 0;
		String eyeBaseIdentifier = "eyebase_" + sex + "_" + avatar.getEyesId() + "_" + 0;
		String eyeEffectsIdentifier = "eyeeffects_" + sex + "_" + avatar.getEyesId() + "_" + 0;
		String eyebrowsIdentifier = "eyebrows_" + sex + "_" + avatar.getEyebrowsId() + "_" + 0;
		String hairIdentifier = "hairbase_" + sex + "_" + avatar.getHairId() + "_" + "0";
		String hairEffectsIdentifier = "haireffects_" + sex + "_" + avatar.getHairId() + "_" + "0";
		String accessoryIdentifier = "accessory_" + sex + "_" + avatar.getAccessoryId() + "_" + avatar.getAccessoryColor();
		Resources res = getResources();
		// getWidth and getHeight are 0 before the first layout pass, so the decode size depends on
		// when this is called.
		int width = getWidth();
		int height = getHeight();
		if(hairBack == null)
		{
			 hairBack = new ImageView(getContext());
		}
		int id = res.getIdentifier(hairBackBaseIdentifier, "drawable", "com.zalbetec");
		hairBack.setImageBitmap(decodeBitmap(res, id, width, height));
		if(hairBackEffects == null)
		{
			 hairBackEffects = new ImageView(getContext());
		}
		id = res.getIdentifier(hairBackEffectsIdentifier, "drawable", "com.zalbetec");
		hairBackEffects.setImageBitmap(decodeBitmap(res, id, width, height));
		if(forehead == null)
		{
			 forehead = new ImageView(getContext());
		}
		id = res.getIdentifier(foreheadIdentifier, "drawable", "com.zalbetec");
		forehead.setImageBitmap(decodeBitmap(res, id, width, height));
		if(backHead == null)
		{
			 backHead = new ImageView(getContext());
		}
		id = res.getIdentifier(backHeadIdentifier, "drawable", "com.zalbetec");
		backHead.setImageBitmap(decodeBitmap(res, id, width, height));
		if(neck == null)
		{
			 neck = new ImageView(getContext());
		}
		id = res.getIdentifier(neckIdentifier, "drawable", "com.zalbetec");
		neck.setImageBitmap(decodeBitmap(res, id, width, height));
		if(shirt == null)
		{
			 shirt = new ImageView(getContext());
		}
		id = res.getIdentifier(shirtIdentifier, "drawable", "com.zalbetec");
		shirt.setImageBitmap(decodeBitmap(res, id, width, height));
		if(jaw == null)
		{
			jaw = new ImageView(getContext());
		}
		id = res.getIdentifier(jawIdentifier, "drawable", "com.zalbetec");
		jaw.setImageBitmap(decodeBitmap(res, id, width, height));
		if(mouth == null)
		{
			 mouth = new ImageView(getContext());
		}
		id = res.getIdentifier(mouthIdentifier, "drawable", "com.zalbetec");
		mouth.setImageBitmap(decodeBitmap(res, id, width, height));
		if(mouthEffects == null)
		{
			 mouthEffects = new ImageView(getContext());
		}
		if(!mouthEffectsIdentifier.equals(""))
		{
			id = res.getIdentifier(mouthEffectsIdentifier, "drawable", "com.zalbetec");
			mouthEffects.setVisibility(View.VISIBLE);
			mouthEffects.setImageBitmap(decodeBitmap(res, id, width, height));
		}
		else
		{
			mouthEffects.setVisibility(View.GONE);
			mouthEffects.setImageResource(0);
		}
		if(beard == null)
		{
			 beard = new ImageView(getContext());
		}
		if(beardEffects == null)
		{
			beardEffects = new ImageView(getContext());
		}
		// Non-empty only for "man"; the else branch hides both beard views.
		if(!beardIdentifier.equals(""))
		{
			id = res.getIdentifier(beardIdentifier, "drawable", "com.zalbetec");
			beard.setImageBitmap(decodeBitmap(res, id, width, height));
			beard.setVisibility(View.VISIBLE);
			id = res.getIdentifier(beardEffectsIdentifier, "drawable", "com.zalbetec");
			beardEffects.setImageBitmap(decodeBitmap(res, id, width, height));
			beardEffects.setVisibility(View.VISIBLE);
		}
		else
		{
			beard.setVisibility(View.GONE);
			beardEffects.setVisibility(View.GONE);
		}
		if(beardJaw == null)
		{
			 beardJaw = new ImageView(getContext());
		}
		if(beardJawEffects == null)
		{
			 beardJawEffects = new ImageView(getContext());
		}
		if(!beardJawIdentifier.equals(""))
		{
			id = res.getIdentifier(beardJawIdentifier, "drawable", "com.zalbetec");
			beardJaw.setImageBitmap(decodeBitmap(res, id, width, height));
			beardJaw.setVisibility(View.VISIBLE);
			id = res.getIdentifier(beardJawEffectsIdentifier, "drawable", "com.zalbetec");
			beardJawEffects.setImageBitmap(decodeBitmap(res, id, width, height));
			beardJawEffects.setVisibility(View.VISIBLE);
		}
		else
		{
			beardJaw.setVisibility(View.GONE);
			beardJawEffects.setVisibility(View.GONE);
		}
		if(nose == null)
		{
			 nose = new ImageView(getContext());
		}
		id = res.getIdentifier(noseIdentifier, "drawable", "com.zalbetec");
		nose.setImageBitmap(decodeBitmap(res, id, width, height));
		if(eyeWhite == null)
		{
			eyeWhite = new ImageView(getContext());
		}
		id = res.getIdentifier(eyeWhiteIdentifier, "drawable", "com.zalbetec");
		eyeWhite.setImageBitmap(decodeBitmap(res, id, width, height));
		if(eyeBase == null)
		{
			 eyeBase = new ImageView(getContext());
		}
		id = res.getIdentifier(eyeBaseIdentifier, "drawable", "com.zalbetec");
		eyeBase.setImageBitmap(decodeBitmap(res, id, width, height));
		if(eyeEffects == null)
		{
			 eyeEffects = new ImageView(getContext());
		}
		id = res.getIdentifier(eyeEffectsIdentifier, "drawable", "com.zalbetec");
		eyeEffects.setImageBitmap(decodeBitmap(res, id, width, height));
		if(eyebrows == null)
		{
			 eyebrows = new ImageView(getContext());
		}
		id = res.getIdentifier(eyebrowsIdentifier, "drawable", "com.zalbetec");
		eyebrows.setImageBitmap(decodeBitmap(res, id, width, height));
		if(hair == null)
		{
			 hair = new ImageView(getContext());
		}
		id = res.getIdentifier(hairIdentifier, "drawable", "com.zalbetec");
		hair.setImageBitmap(decodeBitmap(res, id, width, height));
		if(hairEffects == null)
		{
			 hairEffects = new ImageView(getContext());
		}
		id = res.getIdentifier(hairEffectsIdentifier, "drawable", "com.zalbetec");
		hairEffects.setImageBitmap(decodeBitmap(res, id, width, height));
		if(accessory == null)
		{
			accessory = new ImageView(getContext());
		}
		if(accessoryBack == null)
		{
			accessoryBack = new ImageView(getContext());
		}
		// A null id or "-1" hides both accessory slots. The listed ids go to the back slot, and
		// all other ids go to the front slot.
		if(avatar.getAccessoryId() != null && !avatar.getAccessoryId().equals("-1"))
		{
			if(avatar.getAccessoryId().equals("17") || avatar.getAccessoryId().equals("18")
					|| avatar.getAccessoryId().equals("32") )
			{
				accessory.setVisibility(View.GONE);
				accessoryBack.setVisibility(View.VISIBLE);
				id = res.getIdentifier(accessoryIdentifier, "drawable", "com.zalbetec");
				accessoryBack.setImageBitmap(decodeBitmap(res, id, width, height));
			}
			else
			{
				id = res.getIdentifier(accessoryIdentifier, "drawable", "com.zalbetec");
				accessory.setImageBitmap(decodeBitmap(res, id, width, height));
				accessory.setVisibility(View.VISIBLE);
				accessoryBack.setVisibility(View.GONE);
			}
		}
		else
		{
			accessoryBack.setVisibility(View.GONE);
			accessory.setVisibility(View.GONE);
		}
		applyColors(avatar.getSex(), avatar.getHairColor(), avatar.getEyesColor(), avatar.getMouthColor(), avatar.getBeardColor(), avatar.getJawbeardColor(), avatar.getEyebrowsColor());
		// Restack, flatten and null the parts in the same order as loadAvatar, so the view ends
		// showing a single snapshot image.
		restackLayers();
		flattenLayers();
		forehead = null;
		backHead = null;
		beard = null;
		beardEffects = null;
		beardJaw = null;
		beardJawEffects = null;
		nose = null;
		hair = null;
		mouth = null;
		mouthEffects = null;
		hairBack = null;
		hairBackEffects = null;
		hairEffects = null;
		eyeBase = null;
		eyeWhite = null;
		eyeEffects = null;
		eyebrows = null;
		accessory = null;
		accessoryBack = null;
		shirt = null;
		jaw = null;
		neck = null;
	}
	
	/**
	 * Shows a prepared bitmap, for example one from getBitmap, as the only layer. A null bitmap
	 * leaves the view and all fields unchanged.
	 */
	public void setAvatar(Bitmap bitmap)
	{
		if(bitmap != null)
		{
			ImageView newLayer = new ImageView(getContext());
			// Detaches the current layers first so the new single image is the only child of the
			// container.
			layers.removeAllViews();
			newLayer.setImageBitmap(bitmap);
			layers.addView(newLayer);
			// Dropping the part references matches the state after a flatten, so the next load
			// recreates each part view before using it.
			forehead = null;
			backHead = null;
			beard = null;
			beardEffects = null;
			nose = null;
			hair = null;
			mouth = null;
			mouthEffects = null;
			hairBack = null;
			hairBackEffects = null;
			hairEffects = null;
			eyeBase = null;
			eyeWhite = null;
			eyeEffects = null;
			eyebrows = null;
			accessory = null;
			neck = null;
			shirt = null;
			jaw = null;
		}
	}
	
	/**
	 * Only replaces the label text. A size set earlier by shrinkNick stays, and the shrink is not
	 * recomputed for the new length.
	 */
	public void setNick(String nick)
	{
		this.nick.setText(nick);
	}
	
}
