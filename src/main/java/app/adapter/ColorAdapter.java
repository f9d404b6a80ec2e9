/*
 * Shows a list of ColorItem entries as colour swatches for an avatar editor. getView reuses rows
 * through an AvatarColorHolder stored as the row's tag. It then shows or hides a selection mark
 * and picks one of three looks by the item's category: a number label for shirts, a drawable for
 * hair and beard kinds, and a tinted icon for anything else. That last case asks the hosting
 * activity, which must be an AvatarActivity, for the colour string.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.AvatarActivity;

import app.model.ColorItem;

import java.util.ArrayList;

public class ColorAdapter extends BaseAdapter {
    protected Activity activity;
    protected ArrayList<ColorItem> colors;
    /**
     * Holds the row bound most recently. It is reassigned on every getView call, so it only means
     * something during that call.
     */
    AvatarColorHolder holder;

    public ColorAdapter(Activity activity, ArrayList<ColorItem> colors) {
        this.activity = activity;
        this.colors = colors;
    }

    public int getCount() {
        return colors.size();
    }

    public Object getItem(int position) {
        return colors.get(position);
    }

    public long getItemId(int position) {
        return (long) 0;
    }

    public View getView(int position,View convertView,ViewGroup parent) {
        ColorItem color = colors.get(position);
        // A null convertView means there is no recycled row to reuse. A new row is inflated, its
        // three views are looked up once, and the holder is stored as the tag so later calls skip
        // findViewById.
        if (convertView == null) {
            holder = new AvatarColorHolder();
            convertView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_avatar_color, null);
            holder.selectedMark = (ImageView) convertView.findViewById(R.id.imAvatarColorSelected);
            holder.colorImage = (ImageView) convertView.findViewById(R.id.imAvatarColor);
            holder.colorLabel = (TextView) convertView.findViewById(R.id.tvAvatarColor);
            convertView.setTag(holder);
        } else {
            holder = (AvatarColorHolder) convertView.getTag();
        }

        if (color.isSelected()) {
            holder.selectedMark.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the mark's space, so a row has the same layout
            // whether or not it is selected.
            holder.selectedMark.setVisibility(View.INVISIBLE);
        }
        if (color.getCategory().equals("shirt")) {
            holder.colorImage.setVisibility(View.GONE);
            holder.colorLabel.setVisibility(View.VISIBLE);
            // Shirt rows show the position counted from one instead of an image. For example,
            // position 0 is labelled "1".
            holder.colorLabel.setText(Integer.toString(position + 1));

        } else if (color.getCategory().equals("hair") || color.getCategory().equals("beard") || color.getCategory().equals("jawbeard")) {
            // The values "0" to "9" each map to their own drawable. Any other value sets no image,
            // so the view keeps the image it already had.
            switch (color.getValue()) {
                case "0": holder.colorImage.setImageResource(R.drawable.botonpelo_marron); break;
                case "1": holder.colorImage.setImageResource(R.drawable.botonpelo_rubio); break;
                case "2": holder.colorImage.setImageResource(R.drawable.botonpelo_blanco); break;
                case "3": holder.colorImage.setImageResource(R.drawable.botonpelo_negro); break;
                case "4": holder.colorImage.setImageResource(R.drawable.botonpelo_rojo); break;
                case "5": holder.colorImage.setImageResource(R.drawable.botonpelo_morado); break;
                case "6": holder.colorImage.setImageResource(R.drawable.botonpelo_naranja); break;
                case "7": holder.colorImage.setImageResource(R.drawable.botonpelo_rosa); break;
                case "8": holder.colorImage.setImageResource(R.drawable.botonpelo_turquesa); break;
                case "9": holder.colorImage.setImageResource(R.drawable.botonpelo_verde); break;
            }
            holder.colorImage.setVisibility(View.VISIBLE);
            holder.colorLabel.setVisibility(View.GONE);
        } else {
            // The cast throws ClassCastException if the adapter was built with a different
            // activity type. The returned string must be a form Color.parseColor accepts, such as
            // "#RRGGBB", or parseColor throws IllegalArgumentException.
            String color_String = ((AvatarActivity) activity).getPartValue(color.getCategory(), color.getValue());
            int color_int = Color.parseColor(color_String);

            holder.colorImage.setVisibility(View.VISIBLE);
            holder.colorLabel.setVisibility(View.GONE);
            holder.colorImage.setImageResource(R.drawable.ic_avatar_color);
            // One icon is tinted with the parsed colour, so a single drawable serves every colour
            // value.
            holder.colorImage.setColorFilter(color_int);
        }

        return convertView;
    }

    static class AvatarColorHolder {
        public ImageView selectedMark;
        public ImageView colorImage;
        public TextView colorLabel;
    }
}
