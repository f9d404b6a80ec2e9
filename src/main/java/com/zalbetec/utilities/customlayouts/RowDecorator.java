/*
 * Fills a reusable player row view from a MatchPlayer: a shirt number taken from the rating, a
 * shortened name, a position from the scored count, a background that depends on injury, and click
 * targets. bindPlayerRow looks up each child view, sets texts and backgrounds, and hands the
 * replacement hit areas to applyVisibility, which depends on whether the player started and was
 * substituted. The row itself always gets the stats listener.
 */
package com.zalbetec.utilities.customlayouts;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;

import app.model.MatchPlayer;

public class RowDecorator {
    private static void applyVisibility(boolean isStarter, boolean isSubstituted, RelativeLayout hitPlayer, RelativeLayout hitOrder, int visibility, View.OnClickListener showReplacement) {
        // Listeners are cleared first so that a reused row never keeps a replacement handler from
        // a player bound to it earlier.
        hitPlayer.setOnClickListener(null);
        hitOrder.setOnClickListener(null);
        // A starter always shows the player hit area wired to showReplacement, and shows and wires
        // the order area only once substituted; a non-starter gets the caller's visibility on both
        // areas and no listeners.
        if (isStarter) {
            if (isSubstituted) {
                hitOrder.setVisibility(View.VISIBLE);
                hitOrder.setOnClickListener(showReplacement);
            } else {
                hitOrder.setVisibility(visibility);
            }
            hitPlayer.setVisibility(View.VISIBLE);
            hitPlayer.setOnClickListener(showReplacement);
        } else {
            hitPlayer.setVisibility(visibility);
            hitOrder.setVisibility(visibility);
        }
    }

    public static void bindPlayerRow(View root, MatchPlayer player, int noRotationVisibility, View.OnClickListener showReplacement, View.OnClickListener showPlayerStats, Animation clickBlinking, int animationVisibility) {
        LinearLayout rlLayout = root.findViewById(R.id.rlPlayer);
        LinearLayout lyScorerNumber = root.findViewById(R.id.lyScorerNumber);
        RelativeLayout hitPlayer = root.findViewById(R.id.rlHitPlayer);
        RelativeLayout hitOrder = root.findViewById(R.id.rlHitOrder);

        TextView tvName = root.findViewById(R.id.tvName);
        TextView tvNumber = root.findViewById(R.id.tvNumber);
        TextView tvPosition = root.findViewById(R.id.tvPosition);
        View hash = root.findViewById(R.id.lyHash);
        ImageView imAnimation = root.findViewById(R.id.imClick);

        lyScorerNumber.setVisibility(animationVisibility);
        imAnimation.startAnimation(clickBlinking);
        rlLayout.setVisibility(View.VISIBLE);

        if (player.isInjured()) {
            hash.setBackgroundResource(R.drawable.nivel3);
        } else {
            hash.setBackgroundResource(R.drawable.nivel4);
        }

        tvNumber.setText(Integer.toString(player.getRating()));

        String playerSlotKey = player.getSlotKey();

        // Long names are shortened to their second (and third) word
        if (playerSlotKey.length() > 14) {
            // For example, a key longer than 14 characters made of four words keeps its second and
            // third words, while a long key with no spaces stays whole.
            String[] playerName = playerSlotKey.trim().split("\\s+");
            if (playerName.length > 1) {
                playerSlotKey = playerName[1];
                if (playerName.length > 2) {
                    playerSlotKey += " " + playerName[2];
                }
            }
        }
        tvName.setText(playerSlotKey);
        int playerScored = player.getScored();
        // Position is the scored count plus one, so 0 shows "1 " with a trailing space and 2 shows
        // "3".
        if (playerScored == 0) {
            tvPosition.setText(Integer.toString(playerScored + 1) + " ");
            tvPosition.setText(Integer.toString(playerScored + 1) + " ");
        } else {
            tvPosition.setText(Integer.toString(playerScored + 1));
        }

        int dorsal = player.getRating();
        // Replaces the rating text set earlier; a rating of zero or less shows a dash instead.
        if (dorsal > 0) {
            tvNumber.setText(Integer.toString(dorsal));
        } else {
            tvNumber.setText("-");
        }
        applyVisibility(player.isStarter(), player.isSubstituted(), hitPlayer, hitOrder, noRotationVisibility, showReplacement);
        root.setOnClickListener(showPlayerStats);
    }
}
