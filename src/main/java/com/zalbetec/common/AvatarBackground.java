/*
 * Builds a layered avatar picture from drawable resources and turns it into a single bitmap.
 * buildAvatar makes a drawable name for each face and clothing layer from an Avatar2's gender, ids
 * and colors, and queues one AvatarPart per layer. LoadPartTask then decodes the parts one at a
 * time on AsyncTask's serial executor, and each task starts the next one from onPostExecute. The
 * list imageParts is shared by the view and the running chain, and its identity marks the current
 * build, so an older chain stops once a new build replaces the list. When the queue is empty, the
 * stacked layer views are snapshotted into a bitmap that goes to the target view, to
 * MainActivity's cache and to the host activity's callback; setAvatar swaps the layers for one
 * finished image, and the next buildAvatar recreates and reattaches them.
 */
package com.zalbetec.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalbetec.activities.AvatarActivity;
import com.zalbetec.activities.ChatActivity;
import com.zalbetec.activities.FriendsActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.stats.FollowedUsersActivity;
import com.zalbetec.activities.strategoal.StrategoalActivity;

import app.model.Avatar2;
import app.model.CommentViewModel;
import app.model.NewsItem2;

import app.model2.Duel;

import app.matches2.TeamInfo;

import avatar.AvatarPart;

import app.util.AvatarPalette;
import app.util.BitmapUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The layer views live inside an inner container, not directly in this layout, and getBitmap
 * snapshots only that container.
 */
public class AvatarBackground extends RelativeLayout {
    /**
     * Decides which callback runs when a build finishes; if it is null, no activity callback runs.
     */
    private Activity hostActivity;
    private String saveName;
    private ImageView targetView;
    /**
     * Handed back to the host activity when a build completes; its runtime type must match what
     * that activity's branch casts it to, or the cast throws ClassCastException.
     */
    private Object callbackTarget;
    private int width, height;
    private RelativeLayout container;
    private ImageView foreheadImage;
    private ImageView backheadImage;
    private ImageView neckImage;
    private ImageView shirtImage;
    private ImageView jawImage;
    private ImageView mouthImage;
    private ImageView mouthEffectsImage;
    private ImageView beardImage;
    private ImageView beardEffectsImage;
    private ImageView jawBeardImage;
    private ImageView jawBeardEffectsImage;
    private ImageView noseImage;
    private ImageView eyeWhiteImage;
    private ImageView eyeBaseImage;
    private ImageView eyeEffectsImage;
    private ImageView eyebrowsImage;
    private ImageView accessoryFrontImage;
    private ImageView hairBackImage;
    private ImageView hairBackEffectsImage;
    private ImageView hairBaseImage;
    private ImageView hairEffectsImage;
    private ImageView accessoryImage;
    /**
     * Queue of the current build. Parts are removed from its front as they load, so after a
     * finished build the list is empty, not null. onPostExecute compares it by reference.
     */
    private ArrayList<AvatarPart> imageParts;
    /**
     * Replaced by a fresh zero counter on each buildAvatar.
     */
    private AtomicInteger pendingLoads;
    private boolean ready = false;

    public AvatarBackground(Context context) {
        super(context);

        initViews();
    }

    public AvatarBackground(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    /**
     * Each task handles one part: it decodes the head of the shared list in the background,
     * applies it on the UI thread, then removes that head and starts a new task for the next part,
     * so loads within a build never overlap.
     */
    class LoadPartTask extends AsyncTask<Integer, Void, Bitmap> {
        private AvatarPart part;
        private int partId = 0;
        private ArrayList<AvatarPart> parts;

        // A WeakReference helps ensure the ImageView can be garbage collected

        private WeakReference<ImageView> imageRef;

        /**
         * The list must not be empty, because its head is read at once; both callers check the
         * size first. part and the weak view reference capture the head before it is removed.
         */
        public LoadPartTask(ArrayList<AvatarPart> parts) {
            this.parts = parts;
            imageRef = new WeakReference<>(parts.get(0).view);
            this.part = parts.get(0);
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            // The resource id of the head part; it is 0 when getIdentifier found no drawable of
            // that name.
            partId = params[0];
            Context ctx = getContext();

            if (ctx != null) {
                // Every part is requested at 100 by 100, whatever width and height buildAvatar
                // received.
                return loadBitmap(ctx.getResources(), partId, 100, 100);
            }
            else {
                return Bitmap.createBitmap(0, 0, Bitmap.Config.ARGB_8888);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            // A chain that a later buildAvatar replaced stops here.
            if (parts != imageParts) {
                return;
            }
            // Once complete, see if ImageView is still around and set bitmap; a layer with no
            // drawable is cleared, so a reused view keeps nothing of an earlier avatar.
            if (imageRef != null) {
                ImageView imageView = imageRef.get();

                if (imageView != null) {
                    imageView.setImageBitmap(bmp);
                }

                if (this.part.tinted) {
                    applyColorFilter(imageView);
                }
            }

            // The head is removed only after it has been applied, so the list stays non-empty
            // until the last part is done.
            if (parts.size() > 0) {
                parts.remove(0);
            }

            if (parts.size() > 0) {
                // The next task goes on the serial executor with the new head's resource id.
                // Because it is created here, on the UI thread, it starts only after this part is
                // shown.
                new LoadPartTask(parts).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, parts.get(0).resId);
            }
            else {
                // Snapshots the container now that every layer is set; getBitmap returns a 1 by 1
                // placeholder if the snapshot fails.
                Bitmap avatarImage = getBitmap();

                if (targetView != null) {
                    targetView.setImageBitmap(avatarImage);
                }

                // A null or empty saveName skips caching.
                if (saveName != null && !saveName.equals("")) {
                    MainActivity.cacheBitmap(saveName, avatarImage);
                }

                // The host is matched by exact class name, so a subclass of these activities gets
                // no callback, and neither does any other activity. The bitmap still reaches
                // targetView and the cache.
                if (hostActivity != null && hostActivity.getClass().getName().equals(FriendsActivity.class.getName())) {
                    ((FriendsActivity)hostActivity).onAvatarLoaded((NewsItem2) callbackTarget, avatarImage, hostActivity);
                }
                else if (hostActivity != null && hostActivity.getClass().getName().equals(ChatActivity.class.getName())) {
                    ((ChatActivity)hostActivity).applyAvatar((CommentViewModel) callbackTarget, avatarImage, hostActivity);
                }
                else if (hostActivity != null && hostActivity.getClass().getName().equals(StrategoalActivity.class.getName())) {
                    ((StrategoalActivity)hostActivity).onAvatarLoaded((Duel)callbackTarget, avatarImage, hostActivity);
                }
                else if (hostActivity != null && hostActivity.getClass().getName().equals(AvatarActivity.class.getName())) {
                    ((AvatarActivity)hostActivity).setBackgroundAvatar(avatarImage, (AvatarBackground)callbackTarget);
                }
                else if (hostActivity != null && hostActivity.getClass().getName().equals(FollowedUsersActivity.class.getName())) {
                    ((FollowedUsersActivity) hostActivity).onAvatarLoaded((TeamInfo)callbackTarget, avatarImage, hostActivity);
                }
            }
        }

        /**
         * Tints the layer with one color from the palette of the part's category. An empty
         * colorIndex applies no filter.
         */
        protected void applyColorFilter(ImageView imageView) {
            if (!this.part.colorIndex.equals("")) {
                AvatarPalette palette = new AvatarPalette(getContext());
                ArrayList<String> colors = palette.getColorPalette(this.part.category);
                // The index is parsed as a decimal integer; a non-numeric string throws
                // NumberFormatException.
                int colorIndex = Integer.parseInt(this.part.colorIndex);
                // Out-of-range indices apply nothing. For example, index "2" with a five-color
                // palette picks the third entry, which Color.parseColor turns into the filter
                // color, while index "7" is skipped.
                if (colorIndex >= 0 && colorIndex < colors.size()) {
                    imageView.setColorFilter(Color.parseColor(colors.get(Integer.parseInt(this.part.colorIndex))));
                }
            }
        }
    }

    /**
     * Starts the chain for the current imageParts; it does nothing if no part was queued.
     */
    private void startLoading() {
        if (imageParts != null && imageParts.size() > 0) {
            new LoadPartTask(imageParts).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, imageParts.get(0).resId);
        }
    }

    /**
     * Children added later are drawn over earlier ones, so the addView order below sets the layer
     * order: back hair first, the general accessory last. Each layer gets default RelativeLayout
     * params with no rules, so all layers sit at the container's top-left and overlap.
     */
    private void initViews() {
        container = new RelativeLayout(getContext());
        hairBackImage = new ImageView(getContext());
        hairBackEffectsImage = new ImageView(getContext());
        foreheadImage = new ImageView(getContext());
        backheadImage = new ImageView(getContext());
        neckImage = new ImageView(getContext());
        shirtImage = new ImageView(getContext());
        jawImage = new ImageView(getContext());
        mouthImage = new ImageView(getContext());
        mouthEffectsImage = new ImageView(getContext());
        jawBeardImage = new ImageView(getContext());
        jawBeardEffectsImage = new ImageView(getContext());
        beardImage = new ImageView(getContext());
        beardEffectsImage = new ImageView(getContext());
        noseImage = new ImageView(getContext());
        eyeWhiteImage = new ImageView(getContext());
        eyeBaseImage = new ImageView(getContext());
        eyeEffectsImage = new ImageView(getContext());
        eyebrowsImage = new ImageView(getContext());
        hairBaseImage = new ImageView(getContext());
        hairEffectsImage = new ImageView(getContext());
        accessoryFrontImage = new ImageView(getContext());
        accessoryImage = new ImageView(getContext());

        // The container spans this view's width, wraps its height, and sits at the bottom,
        // centered horizontally.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        container.addView(hairBackImage);
        container.addView(hairBackEffectsImage);
        container.addView(backheadImage);
        container.addView(foreheadImage);
        container.addView(neckImage);
        container.addView(shirtImage);
        container.addView(jawImage);
        container.addView(mouthImage);
        container.addView(mouthEffectsImage);
        container.addView(beardImage);
        container.addView(beardEffectsImage);
        container.addView(jawBeardImage);
        container.addView(jawBeardEffectsImage);
        container.addView(noseImage);
        container.addView(eyeWhiteImage);
        container.addView(eyeBaseImage);
        container.addView(eyeEffectsImage);
        container.addView(accessoryFrontImage);
        container.addView(eyebrowsImage);
        container.addView(hairBaseImage);
        container.addView(hairEffectsImage);
        container.addView(accessoryImage);

        this.addView(container, params);
    }

    /**
     * Appends one part to imageParts and creates the list on first use. buildAvatar nulls the list
     * first, so each build gets a new one.
     */
    private void addPart(int resId, ImageView imageView, String category, String colorIndex, boolean tinted) {
        AvatarPart part = new AvatarPart(resId, imageView, category, colorIndex, tinted);

        if (this.imageParts == null) {
            this.imageParts = new ArrayList<>();
        }

        this.imageParts.add(part);
    }

    /**
     * A 1 by 1 placeholder that getBitmap returns instead of null.
     */
    public Bitmap createEmptyBitmap() {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
    }

    /**
     * Delegates to BitmapUtils.decodeResource with the requested size; LoadPartTask always asks
     * for 100 by 100.
     */
    public Bitmap loadBitmap(Resources r, int id, int width, int height) {
        final int reqWidth  = width;
        final int reqHeight = height;

        Bitmap sourceBitmap = BitmapUtils.decodeResource(r, id, reqWidth, reqHeight);

        return sourceBitmap;
    }

    /**
     * Renders the container through its drawing cache and returns the result, never null.
     */
    public Bitmap getBitmap() {
        this.container.setDrawingCacheEnabled(true);
        // Measuring with UNSPECIFIED in both directions lets the container take the size of its
        // content, whatever this view's own size is. The layout call then gives it that size at
        // the origin, which the drawing cache needs.
        this.container.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        this.container.layout(0,0, this.container.getMeasuredWidth(), this.container.getMeasuredHeight());
        this.container.buildDrawingCache(true);

        Bitmap b = null;
        Bitmap b2 = null;

        try {
            b = this.container.getDrawingCache();

            // A zero-size container gives no cache, for instance when no layer has a drawable; a
            // placeholder stands in.
            if (b == null) {
                b = this.createEmptyBitmap();
            }

            b2 = Bitmap.createBitmap(b);

            if (b2 == null) {
                b2 = this.createEmptyBitmap();
            }

            this.container.setDrawingCacheEnabled(false);
        }
        catch (Exception ex) {
            // Any exception while reading or copying the cache yields the 1 by 1 placeholder.
            b2 = this.createEmptyBitmap();
        }

        return b2;
    }

    /**
     * Returns the 22 layer views in a new array. Indices 2 and 3 are forehead then backhead, which
     * is the queue order in buildAvatar, while the container draws backhead first. After
     * setAvatar, 19 entries are null until the next buildAvatar.
     */
    public ImageView[] getImages() {
        ImageView[] images = new ImageView[22];

        images[0] = hairBackImage;
        images[1] = hairBackEffectsImage;
        images[2] = foreheadImage;
        images[3] = backheadImage;
        images[4] = neckImage;
        images[5] = shirtImage;
        images[6] = jawImage;
        images[7] = mouthImage;
        images[8] = mouthEffectsImage;
        images[9] = beardImage;
        images[10] = beardEffectsImage;
        images[11] = jawBeardImage;
        images[12] = jawBeardEffectsImage;
        images[13] = noseImage;
        images[14] = eyeWhiteImage;
        images[15] = eyeBaseImage;
        images[16] = eyeEffectsImage;
        images[17] = accessoryFrontImage;
        images[18] = eyebrowsImage;
        images[19] = hairBaseImage;
        images[20] = hairEffectsImage;
        images[21] = accessoryImage;

        return images;
    }

    /**
     * Starts an asynchronous build and returns before any layer is loaded. Results arrive through
     * targetView, the bitmap cache under saveName and the host activity, and a later call
     * supersedes an unfinished one. A null avatar becomes a default Avatar2, and the given Avatar2
     * can be changed by the shirt fallback below.
     */
    public void buildAvatar(Avatar2 avatar, int width, int height, Activity activity, String saveName, ImageView targetView, Object callbackTarget) {
        this.hostActivity = activity;
        this.saveName = saveName;
        this.targetView = targetView;
        this.callbackTarget = callbackTarget;

        if (avatar == null) {
            avatar = new Avatar2();
        }

        this.pendingLoads = new AtomicInteger(0);
        // Each build queues its parts in a list of its own.
        this.imageParts = null;

        String gender = avatar.getSex();

        // Names follow kind_gender_id_color. For example, gender "man", forehead id "3" and color
        // "2" give "forehead_man_3_2". Layers named with a fixed "0" carry no color in the name,
        // and several of them are tinted when they load.
        String foreheadResourceName = "forehead_" + gender + "_" + avatar.getForeheadId() + "_" + avatar.getForeheadColor();
        String backheadResourceName = "backhead_" + gender + "_" + avatar.getBackheadId() + "_" + avatar.getBackheadColor();

        String hairBackBaseResourceName = "hairbackbase_" + gender + "_" + avatar.getHairId() + "_" + "0";
        String hairBackEffectsResourceName = "hairbackeffects_" + gender + "_" + avatar.getHairId() + "_" + "0";

        String neckResourceName = "neck_" + gender + "_" + avatar.getNeckId() + "_" + avatar.getNeckColor();

        // Fall back to the default shirt when this shirt type has no drawable for the gender
        String shirtResourceName = "shirt_" + gender + "_" + avatar.getShirtId() + "_" + "1";
        // getIdentifier returns 0 when no drawable has that name. Only the variant with color "1"
        // is probed.
        int shirtId = getResources().getIdentifier(shirtResourceName, "drawable", "com.zalbetec");
        if (shirtId == 0) {
            // The fallback is written into the caller's Avatar2. For example, a woman with shirt
            // id "5" and no "shirt_woman_5_1" ends up with "shirt_woman_0_" plus her shirt color.
            avatar.setShirtId("0");
        }

        shirtResourceName = "shirt_" + gender + "_" + avatar.getShirtId() + "_" + avatar.getShirtColor();

        String jawResourceName = "jaw_" + gender + "_" + avatar.getJawId() + "_" + avatar.getJawColor();

        String mouthResourceName = "";
        String mouthEffectsResourceName = "";

        // Men get a single mouth layer. Any other gender gets a base layer plus an untinted
        // effects layer.
        if (gender.equals("man")) {
            mouthResourceName = "mouth_" + gender + "_" + avatar.getMouthId() + "_" + "0";
            mouthEffectsResourceName = "";
        }
        else {
            mouthResourceName = "mouthbase_" + gender + "_" + avatar.getMouthId() + "_" + "0";
            mouthEffectsResourceName = "moutheffects_" + gender + "_" + avatar.getMouthId() + "_" + "0";
        }

        String beardResourceName = "";
        String beardEffectsResourceName = "";

        if (gender.equals("man")) {
            beardResourceName = "beardbase_" + gender + "_" + avatar.getBeardId() + "_" + "0";
            beardEffectsResourceName = "beardeffects_" + gender + "_" + avatar.getBeardId() + "_" + "0";
        }
        else {
            // For any gender other than "man", the beard names still point at the man drawables,
            // with the avatar's beard id.
            beardResourceName = "beardbase_man" + "_" + avatar.getBeardId() + "_" + "0";
            beardEffectsResourceName = "beardeffects_man" + "_" + avatar.getBeardId() + "_" + "0";
        }

        String jawBeardResourceName = "";
        String jawBeardEffectsResourceName = "";

        if (gender.equals("man")) {
            jawBeardResourceName = "beardjawbase_" + gender + "_" + avatar.getJawbeardId() + "_" + "0";
            jawBeardEffectsResourceName = "beardjaweffects_" + gender + "_" + avatar.getJawbeardId() + "_" + "0";
        }
        else {
            jawBeardResourceName = "beardjawbase_man" + "_" + avatar.getJawbeardId() + "_" + "0";
            jawBeardEffectsResourceName = "beardjaweffects_man" + "_" + avatar.getJawbeardId() + "_" + "0";
        }

        String noseResourceName = "nose_" + gender + "_" + avatar.getNoseId() + "_" + avatar.getNoseColor();

        String eyeWhiteResourceName = "eyewhite_" + gender + "_" + avatar.getEyesId() + "_" + "0";
        String eyeBaseResourceName = "eyebase_" + gender + "_" + avatar.getEyesId() + "_" + "0";
        String eyeEffectsResourceName = "eyeeffects_" + gender + "_" + avatar.getEyesId() + "_" + "0";

        String eyebrowsResourceName = "eyebrows_" + gender + "_" + avatar.getEyebrowsId() + "_" + "0";

        String hairBaseResourceName = "hairbase_" + gender + "_" + avatar.getHairId() + "_" + "0";
        String hairEffectsResourceName = "haireffects_" + gender + "_" + avatar.getHairId() + "_" + "0";

        String accessoryResourceName = "accessory_" + gender + "_" + avatar.getAccessoryId() + "_" + avatar.getAccessoryColor();

        Resources res = getResources();

        this.width = width;
        this.height = height;

        // A layer view is recreated only when setAvatar dropped it; otherwise the existing view is
        // reused and the new load overwrites it.
        if (hairBackImage == null) {
            hairBackImage = new ImageView(getContext());
        }

        // Parts are queued in this order, which is also the load order; the drawing order comes
        // from the container instead. A resource id of 0 is queued too.
        addPart(res.getIdentifier(hairBackBaseResourceName, "drawable", "com.zalbetec"), hairBackImage, "hair", avatar.getHairColor(), true);

        if (hairBackEffectsImage == null) {
            hairBackEffectsImage = new ImageView(getContext());
        }
        addPart(res.getIdentifier(hairBackEffectsResourceName, "drawable", "com.zalbetec"), hairBackEffectsImage, "hair", "", false);

        if (foreheadImage == null) {
            foreheadImage = new ImageView(getContext());
        }
        addPart(res.getIdentifier(foreheadResourceName, "drawable", "com.zalbetec"), foreheadImage, "forehead", "", false);

        if (backheadImage == null) {
            backheadImage = new ImageView(getContext());
        }
        addPart(res.getIdentifier(backheadResourceName, "drawable", "com.zalbetec"), backheadImage, "backhead", "", false);

        if (neckImage == null) {
            neckImage = new ImageView(getContext());
        }
        addPart(res.getIdentifier(neckResourceName, "drawable", "com.zalbetec"), neckImage, "neck", "", false);

        if (shirtImage == null) {
            shirtImage = new ImageView(getContext());
        }
        addPart(res.getIdentifier(shirtResourceName, "drawable", "com.zalbetec"), shirtImage, "shirt", "", false);

        if (jawImage == null) {
            jawImage = new ImageView(getContext());
        }
        addPart(res.getIdentifier(jawResourceName, "drawable", "com.zalbetec"), jawImage, "jaw", "", false);

        if (this.mouthImage == null) {
            this.mouthImage = new ImageView(getContext());
        }
        // The mouth is tinted only when the sex is exactly "woman".
        addPart(res.getIdentifier(mouthResourceName, "drawable", "com.zalbetec"), this.mouthImage, "mouth", avatar.getMouthColor(), avatar.getSex().equals("woman")? true: false);

        if (this.mouthEffectsImage == null) {
            this.mouthEffectsImage = new ImageView(getContext());
        }

        if (!mouthEffectsResourceName.equals("")) {
            addPart(res.getIdentifier(mouthEffectsResourceName, "drawable", "com.zalbetec"), this.mouthEffectsImage, "mouth", "", false);
            mouthEffectsImage.setVisibility(VISIBLE);
        }
        else {
            // With no effects layer, the view is hidden and its drawable removed, so nothing from
            // an earlier build shows.
            mouthEffectsImage.setVisibility(GONE);
            mouthEffectsImage.setImageResource(0);
        }

        if (beardImage == null) {
            beardImage = new ImageView(getContext());
        }

        if (beardEffectsImage == null) {
            beardEffectsImage = new ImageView(getContext());
        }

        if (!beardResourceName.equals("")) {
            addPart(res.getIdentifier(beardResourceName, "drawable", "com.zalbetec"), beardImage, "beard", avatar.getBeardColor(), true);
            beardImage.setVisibility(VISIBLE);

            addPart(res.getIdentifier(beardEffectsResourceName, "drawable", "com.zalbetec"), beardEffectsImage, "beard", "", false);
            beardEffectsImage.setVisibility(VISIBLE);
        } else {
            beardImage.setVisibility(GONE);
            beardEffectsImage.setVisibility(GONE);
        }

        if (jawBeardImage == null) {
            jawBeardImage = new ImageView(getContext());
        }

        if (jawBeardEffectsImage == null) {
            jawBeardEffectsImage = new ImageView(getContext());
        }

        if (!jawBeardResourceName.equals("")) {
            addPart(res.getIdentifier(jawBeardResourceName, "drawable", "com.zalbetec"), jawBeardImage, "jawbeard", avatar.getJawbeardColor(), true);
            jawBeardImage.setVisibility(VISIBLE);

            addPart(res.getIdentifier(jawBeardEffectsResourceName, "drawable", "com.zalbetec"), jawBeardEffectsImage, "jawbeard", "", false);
            jawBeardEffectsImage.setVisibility(VISIBLE);
        } else {
            jawBeardImage.setVisibility(GONE);
            jawBeardEffectsImage.setVisibility(GONE);
        }

        if (noseImage == null) {
            noseImage = new ImageView(getContext());
        }
        addPart(res.getIdentifier(noseResourceName, "drawable", "com.zalbetec"), noseImage, "nose", "", false);

        if (eyeWhiteImage == null) {
            eyeWhiteImage = new ImageView(getContext());
        }
        addPart(res.getIdentifier(eyeWhiteResourceName, "drawable", "com.zalbetec"), eyeWhiteImage, "eyes", "", false);

        if (eyeBaseImage == null) {
            eyeBaseImage = new ImageView(getContext());
        }
        addPart(res.getIdentifier(eyeBaseResourceName, "drawable", "com.zalbetec"), eyeBaseImage, "eyes", avatar.getEyesColor(), true);

        if (eyeEffectsImage == null) {
            eyeEffectsImage = new ImageView(getContext());
        }
        addPart(res.getIdentifier(eyeEffectsResourceName, "drawable", "com.zalbetec"), eyeEffectsImage, "eyes", "", false);

        if (eyebrowsImage == null) {
            eyebrowsImage = new ImageView(getContext());
        }
        addPart(res.getIdentifier(eyebrowsResourceName, "drawable", "com.zalbetec"), eyebrowsImage, "eyebrows", avatar.getEyebrowsColor(), true);

        if (hairBaseImage == null) {
            hairBaseImage = new ImageView(getContext());
        }
        addPart(res.getIdentifier(hairBaseResourceName, "drawable", "com.zalbetec"), hairBaseImage, "hair", avatar.getHairColor(), true);

        if (hairEffectsImage == null) {
            hairEffectsImage = new ImageView(getContext());
        }
        addPart(res.getIdentifier(hairEffectsResourceName, "drawable", "com.zalbetec"), hairEffectsImage, "hair", "", false);

        if (accessoryImage == null) {
            accessoryImage = new ImageView(getContext());
        }

        if (accessoryFrontImage == null) {
            accessoryFrontImage = new ImageView(getContext());
        }

        // Set the "front" type ornaments in the accessoryFrontImage and the rest in the accessoryImage.
        if (avatar.getAccessoryId() != null && !avatar.getAccessoryId().equals("-1")) {
            // Front-type ornaments
            if (avatar.getAccessoryId().equals("17") || avatar.getAccessoryId().equals("18") || avatar.getAccessoryId().equals("32")) {
                // accessoryFrontImage comes before the eyebrows and hair in the container, so
                // these accessories are drawn beneath them. accessoryImage is the last child and
                // covers everything.
                accessoryImage.setVisibility(GONE);
                accessoryFrontImage.setVisibility(VISIBLE);
                addPart(res.getIdentifier(accessoryResourceName, "drawable", "com.zalbetec"), accessoryFrontImage, "accessory", "", false);
            } else {
                addPart(res.getIdentifier(accessoryResourceName, "drawable", "com.zalbetec"), accessoryImage, "accessory", "", false);
                accessoryImage.setVisibility(VISIBLE);
                accessoryFrontImage.setVisibility(GONE);
            }
        }
        else {
            // No part is queued here, so both accessory views stay hidden and keep whatever bitmap
            // an earlier build left.
            accessoryFrontImage.setVisibility(GONE);
            accessoryImage.setVisibility(GONE);
        }

        // After setAvatar the container holds only the given image: the layer views go back in,
        // in initViews' order.
        if (hairBackImage.getParent() == null) {
            // A parentless hairBackImage means setAvatar ran: it nulled that field, and this
            // method recreated the view without attaching it.
            container.removeAllViews();
            for (ImageView layer : new ImageView[] {hairBackImage, hairBackEffectsImage, backheadImage, foreheadImage,
                    neckImage, shirtImage, jawImage, mouthImage, mouthEffectsImage, beardImage, beardEffectsImage,
                    jawBeardImage, jawBeardEffectsImage, noseImage, eyeWhiteImage, eyeBaseImage, eyeEffectsImage,
                    accessoryFrontImage, eyebrowsImage, hairBaseImage, hairEffectsImage, accessoryImage}) {
                container.addView(layer);
            }
        }

        // Loading starts only after every part is queued and the views are attached.
        startLoading();
    }

    /**
     * Shows a finished bitmap in place of the layers; a null bitmap is ignored.
     */
    public void setAvatar(Bitmap avatarImage) {
        if (avatarImage != null) {
            ImageView avatarView = new ImageView(getContext());

            // Detaches all layer views. The two jaw beard layers and accessoryFrontImage keep
            // their fields, and the next build reattaches those same views.
            this.container.removeAllViews();

            avatarView.setImageBitmap(avatarImage);

            this.container.addView(avatarView);

            // Nulling these makes the next buildAvatar create fresh views. imageParts is left as
            // it is, so a chain that is already running continues and, when it finishes, snapshots
            // the container, which now holds only this image.
            this.foreheadImage = null;
            this.backheadImage = null;
            this.beardImage = null;
            this.beardEffectsImage = null;
            this.noseImage = null;
            this.shirtImage = null;
            this.mouthImage = null;
            this.mouthEffectsImage = null;
            this.hairBackImage = null;
            this.hairBackEffectsImage = null;
            this.hairBaseImage = null;
            this.hairEffectsImage = null;
            this.eyebrowsImage = null;
            this.eyeBaseImage = null;
            this.eyeWhiteImage = null;
            this.eyeEffectsImage = null;
            this.accessoryImage = null;
            this.jawImage = null;
            this.neckImage = null;
        }
    }
}
