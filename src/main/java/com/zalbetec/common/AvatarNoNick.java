/*
 * Builds an avatar from stacked image layers. Each body part is its own ImageView inside an inner
 * container, stacked in a fixed order. Each layer is filled with a drawable resource whose name is
 * built from the Avatar2 fields, and tinted with colours looked up by index in palettes. The three
 * loaders setAvatarSized, setAvatar and setAvatarBig build names the same way, load the images and
 * call applyColors and attachLayers. setAvatar and setAvatarBig then rasterize, collapsing the
 * layers into one snapshot ImageView and dropping the layer fields. A null layer field is
 * recreated on the next load, and getBitmap and the colour-filter methods act on whatever the
 * container currently holds, layers or snapshot.
 */
package com.zalbetec.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.model.Avatar2;
import app.util.AvatarPalette;
import app.util.BitmapUtils;

import java.util.ArrayList;

/**
 * View holding the avatar. setAvatarSized keeps the layers live, while setAvatar, setAvatarBig and
 * setAvatar(Bitmap) leave only a flattened image in the container.
 */
public class AvatarNoNick extends RelativeLayout {

	/**
	 * Inner layout that owns the layer views. Only this layout is measured, cached and cleared, so
	 * the outer view keeps its own place in the screen layout while the avatar contents are
	 * swapped.
	 */
	private RelativeLayout container;		
	/**
	 * The hair back layers are added first in attachLayers, so they are drawn behind every other
	 * part.
	 */
	private ImageView hairBackBase;
	private ImageView hairBackEffects;
	private ImageView backHead;
	private ImageView forehead;
	private ImageView neck;
	private ImageView shirt;
	private ImageView jaw;
	private ImageView mouth;
	private ImageView mouthEffects;
	private ImageView beard;	
	private ImageView beardEffects;
	private ImageView beardJaw;
	private ImageView beardJawEffects;
	private ImageView nose;
	private ImageView eyeWhite;
	private ImageView eyeBase;
	private ImageView eyeEffects;
	private ImageView eyebrows;
	private ImageView hairBase;
	private ImageView hairEffects;
	/**
	 * Top-most layer, added after the hair. It shows any accessory id other than the overlay ids.
	 */
	private ImageView accessory;		
	// layer below eyebrows and hair, used by accessories 17, 18 and 32
	private ImageView accessoryOverlay;
	private boolean enabled=false;
	/**
	 * Size last passed to setAvatarSized; setAvatarBig reads these values back.
	 */
	private int avatarWidth;
	private int avatarHeight;

	/**
	 * Both constructors build the same layer set, so a view inflated from XML and one created in
	 * code start out alike.
	 */
	public AvatarNoNick(Context context, AttributeSet attrs) {
		super(context, attrs);	
		initViews();		
	}
	
	public AvatarNoNick(Context context) {
		super(context);	
		initViews();
	}
	
	/**
	 * Creates one empty ImageView per layer and places the stacked container inside this view.
	 * Images and tints are only assigned later by the loaders.
	 */
	private void initViews()
	{
		
		container = new RelativeLayout(getContext());
		hairBackBase = new ImageView(getContext());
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
		accessoryOverlay = new ImageView(getContext());
		hairBase = new ImageView(getContext());
		hairEffects = new ImageView(getContext());
		accessory = new ImageView(getContext());		
		
		// The container spans the parent's width and wraps the height of its layers. The rules pin
		// it to the bottom centre of this view.
		RelativeLayout.LayoutParams containerLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		containerLayout.addRule(CENTER_HORIZONTAL);
		containerLayout.addRule(ALIGN_PARENT_BOTTOM);
		containerLayout.addRule(RIGHT_OF);
		
		// The layers join the container before the container joins this view. attachLayers takes
		// its full path here because hairBackBase has no parent yet.
		attachLayers();
        addView(container, containerLayout);
		
	}
    
    /**
     * Sets the filter on every direct child of the container whose class is exactly ImageView.
     * After rasterize that child is the single snapshot view; before it, the children are the
     * individual layers. On live layers, the filter replaces the palette tint that applyColors set
     * on each one.
     */
    public void applyColorFilter(ColorFilter filter){
    	if(container==null){
    		return;
    	}
    	final int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            final View v = container.getChildAt(i);
            // Class names are compared rather than using instanceof, so subclasses of ImageView
            // are left untouched.
            if(v.getClass().getName().equals(ImageView.class.getName())){
            	((ImageView)v).setColorFilter(filter);
            }
        }
    }
    
    /**
     * Removes the filter from each plain ImageView child, including the palette tints from
     * applyColors. On live layers the colours stay lost until applyColors runs again.
     */
    public void clearColorFilter(){
    	if(container==null){
    		return;
    	}
    	final int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            final View v = container.getChildAt(i);
            if(v.getClass().getName().equals(ImageView.class.getName())){
            	((ImageView)v).setColorFilter(null);
            }
        }
    }
    
    /**
     * Tints the hair, eye, mouth, beard, jaw-beard and eyebrow layers. Each colour argument is a
     * decimal index into its palette: null becomes "-1", and any index outside the palette falls
     * back to entry 0. Example: hairColor "3" with an eight-entry hair palette picks entry 3,
     * while null or "12" picks entry 0. A non-numeric string makes Integer.parseInt throw
     * NumberFormatException, and sex must not be null.
     */
    public void applyColors(String sex,String hairColor,String eyeColor,String mouthColor,String beardColor,String jawBeardColor,String eyebrowsColor)
    {
    	if(hairColor==null){
    		hairColor="-1";
    	}
        if(eyeColor==null){
    		eyeColor="-1";
    	}
    	if(mouthColor==null){
    		mouthColor="-1";
    	}
    	if(beardColor==null){
    		beardColor="-1";
    	}
    	if(jawBeardColor==null){
    		jawBeardColor="-1";
    	}
    	if(eyebrowsColor==null){
    		eyebrowsColor="-1";
    	}
    	
    	// Palettes are lists of colour strings passed to Color.parseColor, which throws
    	// IllegalArgumentException on a string it cannot parse. An empty palette makes get(0)
    	// throw.
    	AvatarPalette ap=new AvatarPalette(getContext());
        //Cabello 
        ArrayList<String> paletaPelo=ap.getColorPalette("hair");            
        Integer colorPosition=Integer.parseInt(hairColor);           
        int ColorPintura=0;           
        if(colorPosition<paletaPelo.size() && colorPosition>=0)
        {
	        ColorPintura= Color.parseColor(paletaPelo.get(colorPosition));	       
        }
        else
        {
        	ColorPintura= Color.parseColor(paletaPelo.get(0));	          
        }
        // Both hair layers get the same colour, so the back and front hair match.
        hairBase.setColorFilter(ColorPintura);
        hairBackBase.setColorFilter(ColorPintura);
        //Ojos
        ArrayList<String> paletaOjos=ap.getColorPalette("eyes");
            
        Integer ColorPosicionOjos=Integer.parseInt(eyeColor); 
        int ColorPinturaOjos=0; 
        if(ColorPosicionOjos<paletaOjos.size() && ColorPosicionOjos>=0)
        {
        	ColorPinturaOjos= Color.parseColor(paletaOjos.get(ColorPosicionOjos));
        }
        else
        {
        	ColorPinturaOjos= Color.parseColor(paletaOjos.get(0));
        }
        // Only eyeBase is tinted; the eye white and eye effects layers keep their drawn colours.
        eyeBase.setColorFilter(ColorPinturaOjos);
       
        
        // Every sex value except "man" gets a mouth tint. For "man" any earlier filter is removed,
        // so a reused view does not keep a previous avatar's mouth colour.
        if(!sex.equals("man"))
        {
            //Boca
            ArrayList<String> paletaBoca=ap.getColorPalette("mouth");
            Integer ColorPosicionBoca=Integer.parseInt(mouthColor);  
            
            int ColorPinturaBoca=0; 
            if(ColorPosicionBoca<paletaBoca.size() && ColorPosicionBoca>=0)
            {
            	ColorPinturaBoca= Color.parseColor(paletaBoca.get(ColorPosicionBoca));
            	
            }
            else
            {
            	ColorPinturaBoca= Color.parseColor(paletaBoca.get(0));
            	
            }
            mouth.setColorFilter(ColorPinturaBoca);
        }
        else
        {
            mouth.clearColorFilter();           
        }
     
        //Barba
        if(sex.equals("man") || sex.equals("woman"))
        {
            // Reached only for sex "man" or "woman"; any other value clears the beard tint
            // instead. An out-of-range index picks entry 0, as with null input.
            ArrayList<String> paletaBarba=ap.getColorPalette("beard");                     
            Integer ColorPosicionBarba=Integer.parseInt(beardColor);
            
            int ColorPinturaBarba=0; 
            
            if(ColorPosicionBarba<paletaBarba.size() && ColorPosicionBarba!=-1 && ColorPosicionBarba>=0)
            {
            	ColorPinturaBarba= Color.parseColor(paletaBarba.get(ColorPosicionBarba));
            	
            }
            else
            {
            	ColorPinturaBarba= Color.parseColor(paletaBarba.get(0));
            	
            }
            beard.setColorFilter(ColorPinturaBarba);
        }
        else
        {
        	beard.clearColorFilter();           
        }
     
        //Patillas
        if(sex.equals("man") || sex.equals("woman"))
        {
            // Same rule as the beard: tinted only for "man" or "woman", cleared otherwise, with
            // entry 0 as the fallback.
            ArrayList<String> paletaPatillas=ap.getColorPalette("jawbeard");                     
            Integer ColorPosicionPatillas=Integer.parseInt(jawBeardColor);             
            
            int ColorPinturaPatillas=0; 
            
            if(ColorPosicionPatillas < paletaPatillas.size() && ColorPosicionPatillas!=-1 && ColorPosicionPatillas>=0)
            {
            	ColorPinturaPatillas=Color.parseColor(paletaPatillas.get(ColorPosicionPatillas));            	
            }
            else
            {
            	ColorPinturaPatillas=Color.parseColor(paletaPatillas.get(0));            	
            }
            beardJaw.setColorFilter(ColorPinturaPatillas);
        }
        else
        {
        	beardJaw.clearColorFilter();        
        }
     
        //cejas 
        ArrayList<String> paletaCejas=ap.getColorPalette("eyebrows");
        // Eyebrows are tinted for every sex value.
        Integer ColorPosicionCejas=Integer.parseInt(eyebrowsColor);
        
        int ColorPinturaCejas=0; 
        
        if(ColorPosicionCejas<paletaCejas.size() && ColorPosicionCejas>=0)
        {
        	ColorPinturaCejas= Color.parseColor(paletaCejas.get(ColorPosicionCejas));
        }
        else
        {
        	ColorPinturaCejas= Color.parseColor(paletaCejas.get(0));	   
        }
        eyebrows.setColorFilter(ColorPinturaCejas);  
    }
   
    /**
     * Decodes a drawable resource through BitmapUtils.decodeSampledBitmap for the requested width
     * and height. When the runtime reports less than 1,500,000 bytes free in the current heap, a
     * garbage collection is requested before decoding.
     */
    public Bitmap decodeBitmap(Resources res, int resId, int reqWidth, int reqHeight)
    {
		if(Runtime.getRuntime().freeMemory()<1500000)
		{
			System.gc();
		}
		return BitmapUtils.decodeSampledBitmap(res, resId, reqWidth, reqHeight);    	
    }
	
	/**
	 * Converts dip to pixels using the screen density, rounding up. Example: 33 dip at density 1.5
	 * gives 49.5, returned as 50.
	 */
	int toPixels(int dip) {
		return (int)Math.ceil(dip * getResources().getDisplayMetrics().density);
	}

	/**
	 * Stacks the layers back to front: hair back, head, neck, shirt, jaw, mouth, beards, nose,
	 * eyes, accessory overlay, eyebrows, hair, then the top accessory. Checking only hairBackBase
	 * is enough because this method adds all layers together. A freshly created hairBackBase, or
	 * one detached by rasterize or setAvatar(Bitmap), forces a full rebuild.
	 */
	private void attachLayers() {
		if(hairBackBase.getParent()==container)
		{
			return;
		}
		// Clearing first removes a snapshot view or old layers, so no view is added twice and the
		// order above always holds.
		container.removeAllViews();
		container.addView(hairBackBase);
		container.addView(hairBackEffects);
		container.addView(backHead);
		container.addView(forehead);
		container.addView(neck);
		container.addView(shirt);
		container.addView(jaw);
		container.addView(mouth);
		container.addView(mouthEffects);
		container.addView(beard);
		container.addView(beardEffects);
		container.addView(beardJaw);
		container.addView(beardJawEffects);
		container.addView(nose);
		container.addView(eyeWhite);
		container.addView(eyeBase);
		container.addView(eyeEffects);
		container.addView(accessoryOverlay);
		container.addView(eyebrows);
		container.addView(hairBase);
		container.addView(hairEffects);
		container.addView(accessory);
	}

	/**
	 * Flattens the current layers into one bitmap and replaces them with a single ImageView
	 * showing it. The container is measured with no size limit, so the snapshot takes the layers'
	 * natural size, and is then laid out at that size before the drawing cache is built. If no
	 * cache bitmap comes back, the layers stay in place.
	 */
	public void rasterize() {
		ImageView iv=new ImageView(getContext());		
		if(container==null)
		{
			return;
		}
		// The drawing cache has to be enabled before buildDrawingCache for getDrawingCache to
		// return a bitmap.
		container.setDrawingCacheEnabled(true);
		container.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		container.layout(0, 0, container.getMeasuredWidth(), container.getMeasuredHeight());
		container.buildDrawingCache(true);
        Bitmap bmp =container.getDrawingCache();
        if(bmp==null){
        	return;
        }
        // The cache is copied before caching is turned off, because the cache bitmap belongs to
        // the view rather than to this method.
        Bitmap b = Bitmap.createBitmap(bmp);
        container.setDrawingCacheEnabled(false);//clear drawing cache 
        if(b!=null){
	        // From here the layer views are no longer children of the container, so attachLayers
	        // rebuilds the stack on the next load.
	        container.removeAllViews();
	        iv.setImageBitmap(b);
	        container.addView(iv);
        }
        System.gc(); 
	}
	
	/**
	 * Returns a copy of the container as currently drawn, whether layers or snapshot, measured and
	 * laid out as in rasterize. Returns null when the container or its cache bitmap is missing.
	 * The container's children are left as they were.
	 */
	public Bitmap getBitmap() {	
		if(container==null)
		{
			return null;
		}
		container.setDrawingCacheEnabled(true);
		container.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		container.layout(0, 0, container.getMeasuredWidth(), container.getMeasuredHeight());
		container.buildDrawingCache(true);
		if(container.getDrawableState()!=null)
		{
			Bitmap b=container.getDrawingCache();
			if(b==null){
	        	return null;
	        }        
			// The copy is taken before the cache is disabled, as in rasterize.
			Bitmap newBitmap= Bitmap.createBitmap(b);
			container.setDrawingCacheEnabled(false);
			return newBitmap;
		}
		else
		{
			container.setDrawingCacheEnabled(false);
			return Bitmap.createBitmap(0, 0, Bitmap.Config.ARGB_8888);
		}
	}
	
	/**
	 * Loads every layer with each drawable decoded for the given width and height, and keeps the
	 * layers live rather than rasterizing them. Repeated calls therefore reuse the same views. A
	 * null avatar is replaced by a new Avatar2, whose defaults decide the resource names.
	 */
	public void setAvatarSized(Avatar2 avatarapp,int width,int height) {	
		
		Avatar2 avatar;
		if(avatarapp==null)
		{
			avatar=new Avatar2();
		}
		else
		{
			avatar=avatarapp;
		}
		// Names follow part_sex_id_colour; for example, sex "woman" with hair id "4" gives
		// "hairbackbase_woman_4_0". Parts without a colour field always use colour 0.
		String hairBackBaseName="hairbackbase_"+avatar.getSex()+"_"+avatar.getHairId()+"_0";
		String hairBackEffectsName="hairbackeffects_"+avatar.getSex()+"_"+avatar.getHairId()+"_0";
		String foreheadName="forehead_"+avatar.getSex()+"_"+avatar.getForeheadId()+"_"+avatar.getForeheadColor();
		String backHeadName="backhead_"+avatar.getSex()+"_"+avatar.getBackheadId()+"_"+avatar.getBackheadColor();
		String neckName="neck_"+avatar.getSex()+"_"+avatar.getNeckId()+"_"+avatar.getNeckColor();
		String shirtName;
		// shirts without a second colour variant fall back to colour 0
		int incompleteShirtId=getResources().getIdentifier("shirt_"+avatar.getSex()+"_"+avatar.getShirtId()+"_1", "drawable", "com.zalbetec");
		if(incompleteShirtId==0)
		{
			// This writes to the caller's Avatar2, so its shirt colour stays "0" after the call.
			// Example: shirt id "5" for "man" with no "shirt_man_5_1" sets colour "0" and loads
			// "shirt_man_5_0".
			avatar.setShirtColor("0");
		}
		shirtName="shirt_"+avatar.getSex()+"_"+avatar.getShirtId()+"_"+avatar.getShirtColor();
		String jawName="jaw_"+avatar.getSex()+"_"+avatar.getJawId()+"_"+avatar.getJawColor();
		String mouthName;
		String mouthEffectsName;		
		// Sex "man" uses a single "mouth_" drawable and no effects layer. Every other value uses a
		// "mouthbase_" and "moutheffects_" pair.
		if(avatar.getSex().equals("man"))
		{
			mouthName="mouth_"+avatar.getSex()+"_"+avatar.getMouthId()+"_0";
			mouthEffectsName="";
		}
		else
		{
			mouthName="mouthbase_"+avatar.getSex()+"_"+avatar.getMouthId()+"_0";
			mouthEffectsName="moutheffects_"+avatar.getSex()+"_"+avatar.getMouthId()+"_0";
		}
		String beardName;
		String beardEffectsName;		
		// Avatars whose sex is not "man" reuse the man's beard drawables by id.
		if(avatar.getSex().equals("man"))
		{
			beardName="beardbase_"+avatar.getSex()+"_"+avatar.getBeardId()+"_0";
			beardEffectsName="beardeffects_"+avatar.getSex()+"_"+avatar.getBeardId()+"_0";
		}
		else
		{
			beardName="beardbase_man_"+avatar.getBeardId()+"_0";
			beardEffectsName="beardeffects_man_"+avatar.getBeardId()+"_0";
		}
		// Jaw-beard names follow the same rule as the beard, so the man's drawables serve every
		// sex value.
		String beardJawName;
		String beardJawEffectsName;		
		if(avatar.getSex().equals("man"))
		{
			beardJawName="beardjawbase_"+avatar.getSex()+"_"+avatar.getJawbeardId()+"_0";
			beardJawEffectsName="beardjaweffects_"+avatar.getSex()+"_"+avatar.getJawbeardId()+"_0";
		}
		else
		{
			beardJawName="beardjawbase_man_"+avatar.getJawbeardId()+"_0";
			beardJawEffectsName="beardjaweffects_man_"+avatar.getJawbeardId()+"_0";
		}
		String noseName="nose_"+avatar.getSex()+"_"+avatar.getNoseId()+"_"+avatar.getNoseColor();
		String eyeWhiteName="eyewhite_"+avatar.getSex()+"_"+avatar.getEyesId()+"_0";
		String eyeBaseName="eyebase_"+avatar.getSex()+"_"+avatar.getEyesId()+"_0";
		String eyeEffectsName="eyeeffects_"+avatar.getSex()+"_"+avatar.getEyesId()+"_0";
		String eyebrowsName="eyebrows_"+avatar.getSex()+"_"+avatar.getEyebrowsId()+"_0";
		String hairBaseName="hairbase_"+avatar.getSex()+"_"+avatar.getHairId()+"_0";
		String hairEffectsName="haireffects_"+avatar.getSex()+"_"+avatar.getHairId()+"_0";
		String accessoryName="accessory_"+avatar.getSex()+"_"+avatar.getAccessoryId()+ "_"+avatar.getAccessoryColor();
		Resources res=getResources();
		int resourceId;	
		// Stored so that setAvatarBig can read the same size later.
		avatarWidth=width;
		avatarHeight=height;
		
		// Fields may be null after setAvatar, setAvatarBig or setAvatar(Bitmap) released them, so
		// each layer is recreated on demand before use.
		if(hairBackBase==null)
		{
			hairBackBase= new ImageView(getContext());
		}
		// getIdentifier returns 0 for a name with no matching drawable, and that id is passed on
		// to decodeBitmap unchanged.
		resourceId=res.getIdentifier(hairBackBaseName, "drawable", "com.zalbetec");		
		hairBackBase.setImageBitmap(decodeBitmap(res,resourceId,width,height));		
					
		if(hairBackEffects==null)
		{				
			hairBackEffects= new ImageView(getContext());			
		}
		resourceId=res.getIdentifier(hairBackEffectsName, "drawable", "com.zalbetec");
		hairBackEffects.setImageBitmap(decodeBitmap(res,resourceId,width,height));				
					
		if(forehead==null)
		{
			forehead= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(foreheadName, "drawable", "com.zalbetec");
		forehead.setImageBitmap(decodeBitmap(res,resourceId,width,height));			
					
		if(backHead==null)
		{
			backHead= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(backHeadName, "drawable", "com.zalbetec");
		backHead.setImageBitmap(decodeBitmap(res,resourceId,width,height));				
					
		if(neck==null)
		{
			neck= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(neckName, "drawable", "com.zalbetec");
		neck.setImageBitmap(decodeBitmap(res,resourceId,width,height));
					
		if(shirt==null)
		{
			shirt= new ImageView(getContext());
		}
		decodeBitmap(res,resourceId,width,height);		
		resourceId=res.getIdentifier(shirtName, "drawable", "com.zalbetec");
		// The shirt is decoded from the name chosen above, whose colour may have been forced to
		// "0".
		Bitmap shirtTmp=decodeBitmap(res,resourceId,width,height);	
		Bitmap body = shirtTmp;
		shirt.setImageBitmap(body);
					
		if(jaw==null)
		{				 
			jaw= new ImageView(getContext());				
		}
		resourceId=res.getIdentifier(jawName, "drawable", "com.zalbetec");
		jaw.setImageBitmap(decodeBitmap(res,resourceId,width,height));
					
					
		if(mouth==null)
		{
			mouth= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(mouthName, "drawable", "com.zalbetec");
		mouth.setImageBitmap(decodeBitmap(res,resourceId,width,height));
					
		if(mouthEffects==null)
		{				
			mouthEffects= new ImageView(getContext());
		}
		// An empty name marks the man's mouth, which has no effects layer. The view is hidden and
		// its image cleared, so an earlier avatar's effects do not remain.
		if(!mouthEffectsName.equals(""))
		{					
			resourceId=res.getIdentifier(mouthEffectsName, "drawable", "com.zalbetec");
			mouthEffects.setVisibility(View.VISIBLE);
			mouthEffects.setImageBitmap(decodeBitmap(res,resourceId,width,height));
		}
		else
		{
			mouthEffects.setVisibility(View.GONE);				
			mouthEffects.setImageResource(0);
		}						
					
		if(beard==null)
		{
			beard= new ImageView(getContext());
		}
		if(beardEffects==null)
		{				
			beardEffects= new ImageView(getContext());
		}
		if(!beardName.equals(""))
		{	
			resourceId=res.getIdentifier(beardName, "drawable", "com.zalbetec");
			beard.setImageBitmap(decodeBitmap(res,resourceId,width,height));
			beard.setVisibility(View.VISIBLE);	
			resourceId=res.getIdentifier(beardEffectsName, "drawable", "com.zalbetec");
			beardEffects.setImageBitmap(decodeBitmap(res,resourceId,width,height));
			beardEffects.setVisibility(View.VISIBLE);
		}
		else
		{
			beard.setVisibility(View.GONE);
			beardEffects.setVisibility(View.GONE);
		}						
					
		if(beardJaw==null)
		{
			beardJaw= new ImageView(getContext());
		}
		if(beardJawEffects==null)
		{				
			beardJawEffects= new ImageView(getContext());
		}
		if(!beardJawName.equals(""))
		{
			resourceId=res.getIdentifier(beardJawName, "drawable", "com.zalbetec");
			beardJaw.setImageBitmap(decodeBitmap(res,resourceId,width,height));
			beardJaw.setVisibility(View.VISIBLE);	
			resourceId=res.getIdentifier(beardJawEffectsName, "drawable", "com.zalbetec");
			beardJawEffects.setImageBitmap(decodeBitmap(res,resourceId,width,height));	
			beardJawEffects.setVisibility(View.VISIBLE);
		}
		else
		{
			beardJaw.setVisibility(View.GONE);
			beardJawEffects.setVisibility(View.GONE);
		}							
					
		if(nose==null)
		{
			nose= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(noseName, "drawable", "com.zalbetec");
		// Nose, forehead, back of head, neck, jaw and shirt take their colour variant from the
		// resource name, not from a palette tint.
		nose.setImageBitmap(decodeBitmap(res,resourceId,width,height));
					
		if(eyeWhite==null)
		{
			eyeWhite= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(eyeWhiteName, "drawable", "com.zalbetec");
		eyeWhite.setImageBitmap(decodeBitmap(res,resourceId,width,height));
					
		if(eyeBase==null)
		{
			eyeBase= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(eyeBaseName, "drawable", "com.zalbetec");
		eyeBase.setImageBitmap(decodeBitmap(res,resourceId,width,height));
					
		if(eyeEffects==null)
		{
			eyeEffects= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(eyeEffectsName, "drawable", "com.zalbetec");
		eyeEffects.setImageBitmap(decodeBitmap(res,resourceId,width,height));
					
		if(eyebrows==null)
		{
			eyebrows= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(eyebrowsName, "drawable", "com.zalbetec");
		eyebrows.setImageBitmap(decodeBitmap(res,resourceId,width,height));
					
		if(hairBase==null)
		{
			hairBase= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(hairBaseName, "drawable", "com.zalbetec");
		hairBase.setImageBitmap(decodeBitmap(res,resourceId,width,height));
					
		if(hairEffects==null)
		{
			hairEffects= new ImageView(getContext());
		}			
		resourceId=res.getIdentifier(hairEffectsName, "drawable", "com.zalbetec");
		hairEffects.setImageBitmap(decodeBitmap(res,resourceId,width,height));				
					
		if(accessory==null)
		{
			accessory= new ImageView(getContext());
		}	
		if(accessoryOverlay==null)
		{
			accessoryOverlay= new ImageView(getContext());
		}
		// An accessory id of null or "-1" hides both accessory layers. Ids "17", "18" and "32" go
		// to the overlay layer, and any other id goes to the top layer. At most one of the two is
		// visible after this block.
		if(avatar.getAccessoryId()!=null && !avatar.getAccessoryId().equals("-1"))
		{
			if(avatar.getAccessoryId().equals("17")||avatar.getAccessoryId().equals("18")||avatar.getAccessoryId().equals("32"))
			{
				accessory.setVisibility(View.GONE);
				accessoryOverlay.setVisibility(View.VISIBLE);
				resourceId=res.getIdentifier(accessoryName, "drawable", "com.zalbetec");
				accessoryOverlay.setImageBitmap(decodeBitmap(res,resourceId,width,height));
			}
			else
			{
				resourceId=res.getIdentifier(accessoryName, "drawable", "com.zalbetec");
				accessory.setImageBitmap(decodeBitmap(res,resourceId,width,height));
				accessory.setVisibility(View.VISIBLE);
				accessoryOverlay.setVisibility(View.GONE);				
			}
		}
		else
		{
			accessoryOverlay.setVisibility(View.GONE);
			accessory.setVisibility(View.GONE);				
		}
			
		// Tints are stored on the views themselves, so attaching before applyColors gives the same
		// result. The layers stay live because no rasterize follows.
		attachLayers();
		applyColors(avatar.getSex(), avatar.getHairColor(), avatar.getEyesColor(), avatar.getMouthColor(),avatar.getBeardColor(),avatar.getJawbeardColor(),avatar.getEyebrowsColor());		
	}
	
	/**
	 * Sets the container to w by h dip, converted with toPixels. The new LayoutParams carry none
	 * of the rules from initViews, so the bottom and centre alignment no longer apply.
	 */
	public void setSize(int w,int h){
		container.setLayoutParams(new RelativeLayout.LayoutParams(toPixels(w), toPixels(h)));
	}
	
	/**
	 * Loads every layer with each drawable decoded for a 100 by 120 request, tints the layers,
	 * flattens them with rasterize and then drops the layer fields. Until a later load recreates
	 * the fields, methods that use them, such as applyColors, must not be called.
	 */
	public void setAvatar(Avatar2 avatarapp) {		
		
		Avatar2 avatar;
		if(avatarapp==null)
		{
			avatar=new Avatar2();
		}
		else
		{
			avatar=avatarapp;
		}
		
		// Names are built exactly as in setAvatarSized, including writing shirt colour "0" back to
		// the caller's Avatar2.
		String hairBackBaseName="hairbackbase_"+avatar.getSex()+"_"+avatar.getHairId()+"_0";
		String hairBackEffectsName="hairbackeffects_"+avatar.getSex()+"_"+avatar.getHairId()+"_0";
		String foreheadName="forehead_"+avatar.getSex()+"_"+avatar.getForeheadId()+"_"+avatar.getForeheadColor();
		String backHeadName="backhead_"+avatar.getSex()+"_"+avatar.getBackheadId()+"_"+avatar.getBackheadColor();
		String neckName="neck_"+avatar.getSex()+"_"+avatar.getNeckId()+"_"+avatar.getNeckColor();
		String shirtName;
		int incompleteShirtId=getResources().getIdentifier("shirt_"+avatar.getSex()+"_"+avatar.getShirtId()+"_1", "drawable", "com.zalbetec");
		if(incompleteShirtId==0)
		{
			avatar.setShirtColor("0");
		}
		shirtName="shirt_"+avatar.getSex()+"_"+avatar.getShirtId()+"_"+avatar.getShirtColor();
		String jawName="jaw_"+avatar.getSex()+"_"+avatar.getJawId()+"_"+avatar.getJawColor();
		String mouthName;
		String mouthEffectsName;		
		if(avatar.getSex().equals("man"))
		{
			mouthName="mouth_"+avatar.getSex()+"_"+avatar.getMouthId()+"_0";
			mouthEffectsName="";
		}
		else
		{
			mouthName="mouthbase_"+avatar.getSex()+"_"+avatar.getMouthId()+"_0";
			mouthEffectsName="moutheffects_"+avatar.getSex()+"_"+avatar.getMouthId()+"_0";
		}
		String beardName;
		String beardEffectsName;		
		if(avatar.getSex().equals("man"))
		{
			beardName="beardbase_"+avatar.getSex()+"_"+avatar.getBeardId()+"_0";
			beardEffectsName="beardeffects_"+avatar.getSex()+"_"+avatar.getBeardId()+"_0";
		}
		else
		{
			beardName="beardbase_man_"+avatar.getBeardId()+"_0";
			beardEffectsName="beardeffects_man_"+avatar.getBeardId()+"_0";
		}
		String beardJawName;
		String beardJawEffectsName;		
		if(avatar.getSex().equals("man"))
		{
			beardJawName="beardjawbase_"+avatar.getSex()+"_"+avatar.getJawbeardId()+"_0";
			beardJawEffectsName="beardjaweffects_"+avatar.getSex()+"_"+avatar.getJawbeardId()+"_0";
		}
		else
		{
			beardJawName="beardjawbase_man_"+avatar.getJawbeardId()+"_0";
			beardJawEffectsName="beardjaweffects_man_"+avatar.getJawbeardId()+"_0";
		}
		String noseName="nose_"+avatar.getSex()+"_"+avatar.getNoseId()+"_"+avatar.getNoseColor();
		String eyeWhiteName="eyewhite_"+avatar.getSex()+"_"+avatar.getEyesId()+"_0";
		String eyeBaseName="eyebase_"+avatar.getSex()+"_"+avatar.getEyesId()+"_0";
		String eyeEffectsName="eyeeffects_"+avatar.getSex()+"_"+avatar.getEyesId()+"_0";
		String eyebrowsName="eyebrows_"+avatar.getSex()+"_"+avatar.getEyebrowsId()+"_0";
		String hairBaseName="hairbase_"+avatar.getSex()+"_"+avatar.getHairId()+"_0";
		String hairEffectsName="haireffects_"+avatar.getSex()+"_"+avatar.getHairId()+"_0";
		String accessoryName="accessory_"+avatar.getSex()+"_"+avatar.getAccessoryId()+ "_"+avatar.getAccessoryColor();
		Resources res=getResources();
		int resourceId;			
			
		if(hairBackBase==null)
		{
			hairBackBase= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(hairBackBaseName, "drawable", "com.zalbetec");		
		// Every layer here uses the same 100 by 120 request, whatever size the view is given on
		// screen.
		hairBackBase.setImageBitmap(decodeBitmap(res,resourceId,100,120));		
					
		if(hairBackEffects==null)
		{				
			hairBackEffects= new ImageView(getContext());			
		}
		resourceId=res.getIdentifier(hairBackEffectsName, "drawable", "com.zalbetec");
		hairBackEffects.setImageBitmap(decodeBitmap(res,resourceId,100,120));				
					
		if(forehead==null)
		{
			forehead= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(foreheadName, "drawable", "com.zalbetec");
		forehead.setImageBitmap(decodeBitmap(res,resourceId,100,120));			
					
		if(backHead==null)
		{
			backHead= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(backHeadName, "drawable", "com.zalbetec");
		backHead.setImageBitmap(decodeBitmap(res,resourceId,100,120));				
					
		if(neck==null)
		{
			neck= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(neckName, "drawable", "com.zalbetec");
		neck.setImageBitmap(decodeBitmap(res,resourceId,100,120));
					
		if(shirt==null)
		{
			shirt= new ImageView(getContext());
		}
		decodeBitmap(res,resourceId,100,120);		
		resourceId=res.getIdentifier(shirtName, "drawable", "com.zalbetec");
		// The shirt bitmap comes from the name chosen above, possibly with colour "0".
		Bitmap shirtTmp=decodeBitmap(res,resourceId,100,120);	
		Bitmap body = shirtTmp;
		shirt.setImageBitmap(body);
					
		if(jaw==null)
		{				 
			jaw= new ImageView(getContext());				
		}
		resourceId=res.getIdentifier(jawName, "drawable", "com.zalbetec");
		jaw.setImageBitmap(decodeBitmap(res,resourceId,100,120));
					
					
		if(mouth==null)
		{
			mouth= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(mouthName, "drawable", "com.zalbetec");
		mouth.setImageBitmap(decodeBitmap(res,resourceId,100,120));
					
		if(mouthEffects==null)
		{				
			mouthEffects= new ImageView(getContext());
		}
		if(!mouthEffectsName.equals(""))
		{					
			resourceId=res.getIdentifier(mouthEffectsName, "drawable", "com.zalbetec");
			mouthEffects.setVisibility(View.VISIBLE);
			mouthEffects.setImageBitmap(decodeBitmap(res,resourceId,100,120));
		}
		else
		{
			mouthEffects.setVisibility(View.GONE);				
			mouthEffects.setImageResource(0);
		}						
					
		if(beard==null)
		{
			beard= new ImageView(getContext());
		}
		if(beardEffects==null)
		{				
			beardEffects= new ImageView(getContext());
		}
		if(!beardName.equals(""))
		{	
			resourceId=res.getIdentifier(beardName, "drawable", "com.zalbetec");
			beard.setImageBitmap(decodeBitmap(res,resourceId,100,120));
			beard.setVisibility(View.VISIBLE);	
			resourceId=res.getIdentifier(beardEffectsName, "drawable", "com.zalbetec");
			beardEffects.setImageBitmap(decodeBitmap(res,resourceId,100,120));
			beardEffects.setVisibility(View.VISIBLE);
		}
		else
		{
			beard.setVisibility(View.GONE);
			beardEffects.setVisibility(View.GONE);
		}						
					
		if(beardJaw==null)
		{
			beardJaw= new ImageView(getContext());
		}
		if(beardJawEffects==null)
		{				
			beardJawEffects= new ImageView(getContext());
		}
		if(!beardJawName.equals(""))
		{
			resourceId=res.getIdentifier(beardJawName, "drawable", "com.zalbetec");
			beardJaw.setImageBitmap(decodeBitmap(res,resourceId,100,120));
			beardJaw.setVisibility(View.VISIBLE);	
			resourceId=res.getIdentifier(beardJawEffectsName, "drawable", "com.zalbetec");
			beardJawEffects.setImageBitmap(decodeBitmap(res,resourceId,100,120));	
			beardJawEffects.setVisibility(View.VISIBLE);
		}
		else
		{
			beardJaw.setVisibility(View.GONE);
			beardJawEffects.setVisibility(View.GONE);
		}							
					
		if(nose==null)
		{
			nose= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(noseName, "drawable", "com.zalbetec");
		nose.setImageBitmap(decodeBitmap(res,resourceId,100,120));
					
		if(eyeWhite==null)
		{
			eyeWhite= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(eyeWhiteName, "drawable", "com.zalbetec");
		eyeWhite.setImageBitmap(decodeBitmap(res,resourceId,100,120));
					
		if(eyeBase==null)
		{
			eyeBase= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(eyeBaseName, "drawable", "com.zalbetec");
		eyeBase.setImageBitmap(decodeBitmap(res,resourceId,100,120));
					
		if(eyeEffects==null)
		{
			eyeEffects= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(eyeEffectsName, "drawable", "com.zalbetec");
		eyeEffects.setImageBitmap(decodeBitmap(res,resourceId,100,120));
					
		if(eyebrows==null)
		{
			eyebrows= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(eyebrowsName, "drawable", "com.zalbetec");
		eyebrows.setImageBitmap(decodeBitmap(res,resourceId,100,120));
					
		if(hairBase==null)
		{
			hairBase= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(hairBaseName, "drawable", "com.zalbetec");
		hairBase.setImageBitmap(decodeBitmap(res,resourceId,100,120));
					
		if(hairEffects==null)
		{
			hairEffects= new ImageView(getContext());
		}			
		resourceId=res.getIdentifier(hairEffectsName, "drawable", "com.zalbetec");
		hairEffects.setImageBitmap(decodeBitmap(res,resourceId,100,120));				
					
		if(accessory==null)
		{
			accessory= new ImageView(getContext());
		}	
		if(this.accessoryOverlay==null)
		{
			accessoryOverlay= new ImageView(getContext());
		}
		if(avatar.getAccessoryId()!=null && !avatar.getAccessoryId().equals("-1"))
		{
			if(avatar.getAccessoryId().equals("17")||avatar.getAccessoryId().equals("18")||avatar.getAccessoryId().equals("32"))
			{
				accessory.setVisibility(View.GONE);
				accessoryOverlay.setVisibility(View.VISIBLE);
				resourceId=res.getIdentifier(accessoryName, "drawable", "com.zalbetec");
				accessoryOverlay.setImageBitmap(decodeBitmap(res,resourceId,100,120));
			}
			else
			{
				resourceId=res.getIdentifier(accessoryName, "drawable", "com.zalbetec");
				accessory.setImageBitmap(decodeBitmap(res,resourceId,100,120));
				accessory.setVisibility(View.VISIBLE);
				accessoryOverlay.setVisibility(View.GONE);				
			}
		}
		else
		{
			accessoryOverlay.setVisibility(View.GONE);
			accessory.setVisibility(View.GONE);				
		}
			
		// Colours must be applied before rasterize, because the snapshot captures the tinted
		// layers and later tints cannot reach them.
		applyColors(avatar.getSex(), avatar.getHairColor(), avatar.getEyesColor(), avatar.getMouthColor(),avatar.getBeardColor(),avatar.getJawbeardColor(),avatar.getEyebrowsColor());
		attachLayers();
		rasterize();
		// The snapshot view now holds the image, so the layer references are released. The null
		// checks above recreate them on the next load.
		forehead=null;
		backHead=null;
		beard=null;beardEffects=null;
		beardJaw=null;beardJawEffects=null;
		nose=null;
		mouth=null;mouthEffects=null;
		hairBackEffects=null;hairBackBase=null;
		eyeBase=null;eyeEffects=null;eyebrows=null;eyeWhite=null;
		hairBase=null;hairEffects=null;
		accessory=null;accessoryOverlay=null;
		shirt=null;jaw=null;neck=null;	
	}
	
	/**
	 * Follows the same steps as setAvatar, but each layer gets its drawable by resource id through
	 * setImageResource, with no sampling by decodeBitmap. The result is again flattened and the
	 * layer fields dropped.
	 */
	public void setAvatarBig(Avatar2 avatarapp) {		
		
		Avatar2 avatar;
		if(avatarapp==null)
		{
			avatar=new Avatar2();
		}
		else
		{
			avatar=avatarapp;
		}			
		// Names are built exactly as in setAvatarSized, including writing shirt colour "0" back to
		// the caller's Avatar2.
		String hairBackBaseName="hairbackbase_"+avatar.getSex()+"_"+avatar.getHairId()+"_0";
		String hairBackEffectsName="hairbackeffects_"+avatar.getSex()+"_"+avatar.getHairId()+"_0";
		String foreheadName="forehead_"+avatar.getSex()+"_"+avatar.getForeheadId()+"_"+avatar.getForeheadColor();
		String backHeadName="backhead_"+avatar.getSex()+"_"+avatar.getBackheadId()+"_"+avatar.getBackheadColor();
		String neckName="neck_"+avatar.getSex()+"_"+avatar.getNeckId()+"_"+avatar.getNeckColor();
		String shirtName;
		int incompleteShirtId=getResources().getIdentifier("shirt_"+avatar.getSex()+"_"+avatar.getShirtId()+"_1", "drawable", "com.zalbetec");
		if(incompleteShirtId==0)
		{
			avatar.setShirtColor("0");
		}
		shirtName="shirt_"+avatar.getSex()+"_"+avatar.getShirtId()+"_"+avatar.getShirtColor();
		String jawName="jaw_"+avatar.getSex()+"_"+avatar.getJawId()+"_"+avatar.getJawColor();
		String mouthName;
		String mouthEffectsName;		
		if(avatar.getSex().equals("man"))
		{
			mouthName="mouth_"+avatar.getSex()+"_"+avatar.getMouthId()+"_0";
			mouthEffectsName="";
		}
		else
		{
			mouthName="mouthbase_"+avatar.getSex()+"_"+avatar.getMouthId()+"_0";
			mouthEffectsName="moutheffects_"+avatar.getSex()+"_"+avatar.getMouthId()+"_0";
		}
		String beardName;
		String beardEffectsName;		
		if(avatar.getSex().equals("man"))
		{
			beardName="beardbase_"+avatar.getSex()+"_"+avatar.getBeardId()+"_0";
			beardEffectsName="beardeffects_"+avatar.getSex()+"_"+avatar.getBeardId()+"_0";
		}
		else
		{
			beardName="beardbase_man_"+avatar.getBeardId()+"_0";
			beardEffectsName="beardeffects_man_"+avatar.getBeardId()+"_0";
		}
		String beardJawName;
		String beardJawEffectsName;		
		if(avatar.getSex().equals("man"))
		{
			beardJawName="beardjawbase_"+avatar.getSex()+"_"+avatar.getJawbeardId()+"_0";
			beardJawEffectsName="beardjaweffects_"+avatar.getSex()+"_"+avatar.getJawbeardId()+"_0";
		}
		else
		{
			beardJawName="beardjawbase_man_"+avatar.getJawbeardId()+"_0";
			beardJawEffectsName="beardjaweffects_man_"+avatar.getJawbeardId()+"_0";
		}
		String noseName="nose_"+avatar.getSex()+"_"+avatar.getNoseId()+"_"+avatar.getNoseColor();
		String eyeWhiteName="eyewhite_"+avatar.getSex()+"_"+avatar.getEyesId()+"_0";
		String eyeBaseName="eyebase_"+avatar.getSex()+"_"+avatar.getEyesId()+"_0";
		String eyeEffectsName="eyeeffects_"+avatar.getSex()+"_"+avatar.getEyesId()+"_0";
		String eyebrowsName="eyebrows_"+avatar.getSex()+"_"+avatar.getEyebrowsId()+"_0";
		String hairBaseName="hairbase_"+avatar.getSex()+"_"+avatar.getHairId()+"_0";
		String hairEffectsName="haireffects_"+avatar.getSex()+"_"+avatar.getHairId()+"_0";
		String accessoryName="accessory_"+avatar.getSex()+"_"+avatar.getAccessoryId()+ "_"+avatar.getAccessoryColor();
		Resources res=getResources();
		int resourceId;	
			
		if(hairBackBase==null)
		{
			hairBackBase= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(hairBackBaseName, "drawable", "com.zalbetec");		
		// A name with no matching drawable yields id 0, which leaves this layer without a
		// drawable.
		hairBackBase.setImageResource(resourceId);		
					
		if(hairBackEffects==null)
		{				
			hairBackEffects= new ImageView(getContext());			
		}
		resourceId=res.getIdentifier(hairBackEffectsName, "drawable", "com.zalbetec");
		hairBackEffects.setImageResource(resourceId);				
					
		if(forehead==null)
		{
			forehead= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(foreheadName, "drawable", "com.zalbetec");
		forehead.setImageResource(resourceId);			
					
		if(backHead==null)
		{
			backHead= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(backHeadName, "drawable", "com.zalbetec");
		backHead.setImageResource(resourceId);				
					
		if(neck==null)
		{
			neck= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(neckName, "drawable", "com.zalbetec");
		neck.setImageResource(resourceId);
					
		if(shirt==null)
		{
			shirt= new ImageView(getContext());
		}
		decodeBitmap(res,resourceId,avatarWidth,this.avatarHeight);		
		resourceId=res.getIdentifier(shirtName, "drawable", "com.zalbetec");
		// The shirt drawable uses the name chosen above, possibly with colour "0".
		shirt.setImageResource(resourceId);
					
		if(jaw==null)
		{				 
			jaw= new ImageView(getContext());				
		}
		resourceId=res.getIdentifier(jawName, "drawable", "com.zalbetec");
		jaw.setImageResource(resourceId);
					
					
		if(mouth==null)
		{
			mouth= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(mouthName, "drawable", "com.zalbetec");
		mouth.setImageResource(resourceId);
					
		if(mouthEffects==null)
		{				
			mouthEffects= new ImageView(getContext());
		}
		if(!mouthEffectsName.equals(""))
		{					
			resourceId=res.getIdentifier(mouthEffectsName, "drawable", "com.zalbetec");
			mouthEffects.setVisibility(View.VISIBLE);				
			mouthEffects.setImageResource(resourceId);
		}
		else
		{
			mouthEffects.setVisibility(View.GONE);				
			mouthEffects.setImageResource(0);
		}						
					
		if(beard==null)
		{
			beard= new ImageView(getContext());
		}
		if(beardEffects==null)
		{				
			beardEffects= new ImageView(getContext());
		}
		if(!beardName.equals(""))
		{	
			resourceId=res.getIdentifier(beardName, "drawable", "com.zalbetec");
			beard.setImageResource(resourceId);
			beard.setVisibility(View.VISIBLE);	
			resourceId=res.getIdentifier(beardEffectsName, "drawable", "com.zalbetec");
			beardEffects.setImageResource(resourceId);
			beardEffects.setVisibility(View.VISIBLE);
		}
		else
		{
			beard.setVisibility(View.GONE);
			beardEffects.setVisibility(View.GONE);
		}						
					
		if(beardJaw==null)
		{
			beardJaw= new ImageView(getContext());
		}
		if(beardJawEffects==null)
		{				
			beardJawEffects= new ImageView(getContext());
		}
		if(!beardJawName.equals(""))
		{
			resourceId=res.getIdentifier(beardJawName, "drawable", "com.zalbetec");
			beardJaw.setImageResource(resourceId);
			beardJaw.setVisibility(View.VISIBLE);	
			resourceId=res.getIdentifier(beardJawEffectsName, "drawable", "com.zalbetec");
			beardJawEffects.setImageResource(resourceId);	
			beardJawEffects.setVisibility(View.VISIBLE);
		}
		else
		{
			beardJaw.setVisibility(View.GONE);
			beardJawEffects.setVisibility(View.GONE);			
		}							
					
		if(nose==null)
		{
			nose= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(noseName, "drawable", "com.zalbetec");
		nose.setImageResource(resourceId);
					
		if(eyeWhite==null)
		{
			eyeWhite= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(eyeWhiteName, "drawable", "com.zalbetec");
		eyeWhite.setImageResource(resourceId);
					
		if(eyeBase==null)
		{
			eyeBase= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(eyeBaseName, "drawable", "com.zalbetec");
		eyeBase.setImageResource(resourceId);
					
		if(eyeEffects==null)
		{
			eyeEffects= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(eyeEffectsName, "drawable", "com.zalbetec");
		eyeEffects.setImageResource(resourceId);
					
		if(eyebrows==null)
		{
			eyebrows= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(eyebrowsName, "drawable", "com.zalbetec");
		eyebrows.setImageResource(resourceId);
					
		if(hairBase==null)
		{
			hairBase= new ImageView(getContext());
		}
		resourceId=res.getIdentifier(hairBaseName, "drawable", "com.zalbetec");
		hairBase.setImageResource(resourceId);
					
		if(hairEffects==null)
		{
			hairEffects= new ImageView(getContext());
		}			
		resourceId=res.getIdentifier(hairEffectsName, "drawable", "com.zalbetec");
		hairEffects.setImageResource(resourceId);				
					
		if(accessory==null)
		{
			accessory= new ImageView(getContext());
		}	
		if(this.accessoryOverlay==null)
		{
			accessoryOverlay= new ImageView(getContext());
		}
		// Uses the same accessory routing as setAvatarSized: the overlay layer for "17", "18" and
		// "32", the top layer for other ids, and both hidden for null or "-1".
		if(avatar.getAccessoryId()!=null && !avatar.getAccessoryId().equals("-1"))
		{
			if(avatar.getAccessoryId().equals("17")||avatar.getAccessoryId().equals("18")||avatar.getAccessoryId().equals("32"))
			{
				accessory.setVisibility(View.GONE);
				accessoryOverlay.setVisibility(View.VISIBLE);
				resourceId=res.getIdentifier(accessoryName, "drawable", "com.zalbetec");
				accessoryOverlay.setImageResource(resourceId);
			}
			else
			{
				resourceId=res.getIdentifier(accessoryName, "drawable", "com.zalbetec");
				accessory.setImageResource(resourceId);
				accessory.setVisibility(View.VISIBLE);
				accessoryOverlay.setVisibility(View.GONE);				
			}
		}
		else
		{
			accessoryOverlay.setVisibility(View.GONE);
			accessory.setVisibility(View.GONE);				
		}
			
		// Tints, stacks and flattens in the same order as setAvatar, so the snapshot includes the
		// palette colours.
		applyColors(avatar.getSex(), avatar.getHairColor(), avatar.getEyesColor(), avatar.getMouthColor(),avatar.getBeardColor(),avatar.getJawbeardColor(),avatar.getEyebrowsColor());
		attachLayers();
		rasterize();
			
		// Layer references are released as in setAvatar and recreated by the next load.
		forehead=null;  backHead=null;		
		beard=null;     beardEffects=null;
		beardJaw=null;  beardJawEffects=null;
		nose=null;      mouth=null;mouthEffects=null;
		hairBackEffects=null;hairBackBase=null;
		eyeBase=null;   eyeEffects=null;eyebrows=null;eyeWhite=null;
		hairBase=null; hairEffects=null;
		accessory=null;	accessoryOverlay=null;
		shirt=null ;jaw=null;neck=null;        		
	}

	/**
	 * Shows a ready-made bitmap instead of the layers, scaled with FIT_CENTER inside one
	 * ImageView. A null bitmap leaves the container empty. Most layer fields are then nulled, so
	 * the next load creates fresh views, and attachLayers rebuilds the stack because hairBackBase
	 * has no parent.
	 */
	public void setAvatar(Bitmap b) {
		if(b!=null){
			ImageView iv=new ImageView(getContext());
			container.removeAllViews();
	        iv.setImageBitmap(b);
	        // FIT_CENTER keeps the bitmap's aspect ratio while fitting it inside the view.
	        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
	        container.addView(iv);
		}
		else{
        	container.removeAllViews();
        }
        forehead=null;backHead=null;beard=null;beardEffects=null;
        nose=null;mouth=null;mouthEffects=null;hairBackEffects=null;
		hairBackBase=null;hairBase=null;hairEffects=null;
		eyebrows=null;eyeBase=null;eyeWhite=null;eyeEffects=null;
		accessory=null;shirt=null;jaw=null;neck=null;        
	}

}
