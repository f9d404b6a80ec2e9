/*
 * Caches the child views of one row and fills them from either a ResultItem or a TokenHistoryItem.
 * bindViews must run first on the row's layout, since every other method uses the fields it sets.
 * MatchItem.bind picks bindMatch or bindTokenHistory. Each of these first resets the views and the
 * click listener a reused row may still hold from an earlier item. Clicking a clickable result
 * starts the team details activity with that item's JSON.
 */
package app.matches2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.popup.matches.MatchesTeamDetailsActivity;

public class MatchViewHolder {
    private RelativeLayout background;
    private TextView nickView;
    private TextView productView;
    private TextView dateView;
    private TextView localNameView;
    private TextView visitorNameView;
    private TextView pointsView;
    private TextView pointsResultView;
    private ImageView flagView;

    private Activity activity;

    public MatchViewHolder(Activity activity) {
        this.activity = activity;

    }

    /**
     * Hides the name and product views; the show methods call it first so that only their own
     * views end up visible.
     */
    private void hideExtras() {
        localNameView.setVisibility(View.GONE);
        visitorNameView.setVisibility(View.GONE);
        nickView.setVisibility(View.GONE);
        productView.setVisibility(View.GONE);
    }

    private void bindClickListener(final ResultItem match) {
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMatchDetails(match);
            }
        });
    }

    private void showTeamNames() {
        hideExtras();
        localNameView.setVisibility(View.VISIBLE);
        visitorNameView.setVisibility(View.VISIBLE);
    }

    private void showProduct() {
        hideExtras();
        productView.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up every child view from the row layout; it must be called before any bind method, or
     * the fields are still null.
     */
    public void bindViews(View convertView) {
        background = (RelativeLayout) convertView.findViewById(R.id.rlBg);
        nickView = (TextView) convertView.findViewById(R.id.tvNick);
        productView = (TextView) convertView.findViewById(R.id.tvProduct);
        localNameView = (TextView) convertView.findViewById(R.id.tvLocalName);
        visitorNameView = (TextView) convertView.findViewById(R.id.tvVisitorName);
        flagView = (ImageView) convertView.findViewById(R.id.imFlag);
        dateView = (TextView) convertView.findViewById(R.id.tvDate);
        pointsView = (TextView) convertView.findViewById(R.id.tvPoints);
        pointsResultView = (TextView) convertView.findViewById(R.id.tvPointsResult);
    }

    @SuppressLint("SetTextI18n")
    public void bindMatch(ResultItem match) {
        // Clears any listener left from the previous item bound to this reused row; a new one is
        // added at the end only when the item is clickable.
        background.setOnClickListener(null);
        flagView.setVisibility(View.VISIBLE);
        localNameView.setText(match.getLocalName());
        visitorNameView.setText(match.getVisitorName());
        dateView.setText(match.getLabel());
        // The sequence is shown as points: 5 becomes "+5" with the btn_hitscore_circle icon, and
        // -3 becomes "-3" with the other icon. A value of 0 clears the text and leaves the icon as
        // it was.
        int points = match.getSequence();
        if (points != 0) {
            String pointsText = "";
            if (points > 0) {
                pointsText = pointsText + "+";
                flagView.setImageResource(R.drawable.btn_hitscore_circle);
            } else {
                flagView.setImageResource(R.drawable.btn_main_nuevojuego);
            }
            pointsText = pointsText + points;
            pointsView.setText(pointsText);
        } else {
            pointsView.setText("");
        }

        // The default rank of -1 means no rank, so the text is cleared.
        if (match.getRank() >= 0) {
            pointsResultView.setText(Integer.toString(match.getRank()));
        } else {
            pointsResultView.setText("");
        }
        showTeamNames();

        if (match.isClickable()) {
            bindClickListener(match);
        }
    }

    @SuppressLint("SetTextI18n")
    public void bindTokenHistory(TokenHistoryItem token) {
        showProduct();
        // Each listed token string picks a product text and icon; any other value leaves whatever
        // these views showed before.
        switch (token.getToken()) {
            case "token_10":
            case "token_gift":
                productView.setText(R.string.follower_tokens_historic_purchase_gift);
                flagView.setImageResource(R.drawable.login_logo);
                break;
            case "10_tokens":
                productView.setText(R.string.follower_tokens_historic_purchase_store);
                flagView.setImageResource(R.drawable.btn_shopping_cart);
                break;
            case "10_DuelTokens":
                productView.setText(R.string.follower_tokens_historic_purchase_points);
                flagView.setImageResource(R.drawable.btn_ranking_ficha_duelo);
                break;
        }
        dateView.setText(token.getLabel());
        // Unlike bindMatch, zero is shown as "0", and positive values get a "+", so 10 becomes
        // "+10".
        String pointsText = "";
        if (token.getSequence() > 0) {
            pointsText = pointsText + "+";
        }
        pointsText = pointsText + token.getSequence();
        pointsView.setText(pointsText);

        // The rank is written only when it is 0 or more; otherwise the view keeps its previous
        // text.
        int points = token.getRank();
        if (points >= 0) {
            pointsResultView.setText(Integer.toString(points));
        }

        flagView.setVisibility(View.VISIBLE);
        background.setOnClickListener(null);
    }

    /**
     * Sends the result as a JSON string under the "match" extra; toJson reads the item's date, so
     * the date must be set.
     */
    public void openMatchDetails(ResultItem resultItem) {
        Intent intent = new Intent(activity, MatchesTeamDetailsActivity.class);
        intent.putExtra("match", resultItem.toJson().toString());
        activity.startActivity(intent);
    }
}
