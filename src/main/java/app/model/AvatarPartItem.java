/*
 * Builds the square tile view for one avatar part, showing either one image or a stack of up to
 * four, with markers for the selected and new states. The int constructor stores a nonzero itemId
 * and a one-element array. The array constructor sets itemId to 0, and createView uses that zero
 * to pick the multi-image branch. setScale and setOffsetY only change fields that createView
 * reads, so they must be called before it to take effect. When the item is selected, createView
 * also hands its new view to the hosting AvatarActivity.
 */
package app.model;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalbetec.R;
import com.zalbetec.activities.AvatarActivity;

import app.util.BitmapUtils;

public class AvatarPartItem {
    /**
     * A nonzero value selects the single-image branch of createView, and 0 marks an item built
     * from an array of ids.
     */
    private int itemId;
    private Integer itemIds[];
    private boolean isNew = false, isSelected = false;
    private String name;
    private Activity activity;
    private float scale = 1; // Escala para adaptar al tamaño del item
    private int offsetY = 0; // Desplazamiento en vertical

    public AvatarPartItem(Activity activity, int itemId, String label, boolean isNew, boolean isSelected, String name) {
        this.activity   = activity;
        this.itemId     = itemId;
        itemIds         = new Integer[1];
        itemIds[0]      = itemId;
        this.isNew      = isNew;
        this.isSelected = isSelected;
        this.name       = name;
    }

    /**
     * itemIds needs at least two entries, because createView reads the second one unconditionally.
     * Entries past the fourth are never drawn.
     */
    public AvatarPartItem(Activity activity, Integer itemIds[], String label, boolean isNew, boolean isSelected, String name) {
        this.activity   = activity;
        this.itemId     = 0;
        this.isNew      = isNew;
        this.isSelected = isSelected;
        this.itemIds    = itemIds;
        this.name       = name;
    }

    public Bitmap decodeBitmap(Resources res, int id, int width, int height) {
        return BitmapUtils.decodeSampledBitmap(res, id, width, height);
    }

    public String getName() {
        return name;
    }

    public View createView() {
        LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = vi.inflate(R.layout.item_avatar_part, null);

        // getDimension returns the dp_90 value already converted to pixels. The cast drops the
        // fraction, and the result sizes both sides of the tile.
        int size = (int)((activity.getResources().getDimension(R.dimen.dp_90)));
        convertView.setLayoutParams(new RelativeLayout.LayoutParams(size, size));

        ImageView imItem    = (ImageView)convertView.findViewById(R.id.imItem);
        ImageView imItem1   = (ImageView)convertView.findViewById(R.id.imItem1);
        ImageView imItem2   = (ImageView)convertView.findViewById(R.id.imItem2);
        ImageView imItem3   = (ImageView)convertView.findViewById(R.id.imItem3);
        ImageView imSelected    = (ImageView)convertView.findViewById(R.id.imSelected);
        ImageView imNewItem = (ImageView)convertView.findViewById(R.id.imNewItem);

        // A selected item requires the activity to be an AvatarActivity, since its view is
        // registered there through a cast that otherwise throws ClassCastException.
        if (isSelected) {
            imSelected.setVisibility(View.VISIBLE);
            ((AvatarActivity) activity).setCurrentSelectedView(convertView);
        } else
            imSelected.setVisibility(View.GONE);

        if (isNew)  imNewItem.setVisibility(View.VISIBLE);
        else        imNewItem.setVisibility(View.GONE);

        Resources res = activity.getResources();
        if (itemId != 0) {
            // Bitmaps are decoded through BitmapUtils at a requested size of 120 by 120, not at
            // the tile's pixel size.
            imItem.setImageBitmap(decodeBitmap(res, itemId, 120, 120));
            imItem.setScaleX(scale);
            imItem.setScaleY(scale);

            if (offsetY != 0) {
                // The offset counts in steps of 5 dp and is converted to pixels: offsetY 2 gives
                // 10 dp, which is 20 px on a screen of density 2.
                float desp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offsetY * 5, activity.getResources().getDisplayMetrics());
                imItem.setY(imItem.getY() + desp);
            }
        } else {
            imItem.setImageBitmap(decodeBitmap(res, itemIds[0], 120, 120));
            imItem1.setImageBitmap(decodeBitmap(res, itemIds[1], 120, 120));
            if (itemIds.length > 2) imItem2.setImageBitmap(decodeBitmap(res, itemIds[2], 120, 120));
            if (itemIds.length > 3) imItem3.setImageBitmap(decodeBitmap(res, itemIds[3], 120, 120));

            imItem.setScaleX(scale); imItem.setScaleY(scale);
            imItem1.setScaleX(scale); imItem1.setScaleY(scale);
            imItem2.setScaleX(scale); imItem2.setScaleY(scale);
            imItem3.setScaleX(scale); imItem3.setScaleY(scale);

            if (offsetY != 0) {
                float desp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offsetY * 5, activity.getResources().getDisplayMetrics());
                imItem.setY(imItem.getY() + desp);
                imItem1.setY(imItem1.getY() + desp);
                imItem2.setY(imItem2.getY() + desp);
                imItem3.setY(imItem3.getY() + desp);
            }

            // Only this branch makes the three extra image views visible; the single-image branch
            // leaves them as the layout inflated them.
            imItem1.setVisibility(View.VISIBLE);
            imItem2.setVisibility(View.VISIBLE);
            imItem3.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public void setScale(float flScale) {
        scale = flScale;
    }

    public void setOffsetY(int offset) {
        offsetY = offset;
    }
}
