/*
 * Fills one row view of a duel list with a participant, a match or a product purchase. bindViews
 * must run first to look up the child views. Each bind method then sets the texts, the flag image
 * and the click listener, and calls one show helper. Each show helper first hides the nick,
 * product and both team-name views, then makes the views for that row kind visible. Only
 * participant rows get a click listener, which opens a popup through the stored activity; the
 * other two binds clear it.
 */
package game.duel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.popup.ParticipantPopupActivity;

import app.model2.DuelMatch;
import app.model2.NickEntry;
import app.model2.ProductEntry;
import app.util.IconResources;

public class DuelRowHolder
{
	/**
	 * Used only to start the participant popup; its application context builds the intent.
	 */
	private Activity activity;
	private RelativeLayout rowLayout;
	private ImageView flagView;
	private TextView localNameView;
	private TextView visitorNameView;
	private TextView productView;
	private TextView nickView;
	private TextView dateView;
	private TextView pointsView;
	private TextView pointsResultView;
	private Typeface typeface = null;
	
	public DuelRowHolder(Activity activity)
	{ this.activity = activity; }
	/**
	 * Must be called with the inflated row before any bind method, since every bind writes through
	 * these fields.
	 */
	public void bindViews(View v)
	{
		rowLayout	= (RelativeLayout) v.findViewById(R.id.rlBg);
        nickView = (TextView) v.findViewById(R.id.tvNick);
        productView = (TextView) v.findViewById(R.id.tvProduct);
		localNameView 	= (TextView) 	v.findViewById(R.id.tvLocalName);
		visitorNameView = (TextView) 	v.findViewById(R.id.tvVisitorName);
		flagView 		= (ImageView)	v.findViewById(R.id.imFlag);
		dateView		= (TextView) 	v.findViewById(R.id.tvDate);
        pointsView = v.findViewById(R.id.tvPoints);
        pointsResultView = v.findViewById(R.id.tvPointsResult);
	}

	/**
	 * Hides only the four detail views; the date, points, result and flag views are left alone, so
	 * each bind sets those itself.
	 */
	private void hideDetails() {
        localNameView.setVisibility(View.GONE);
        visitorNameView.setVisibility(View.GONE);
        nickView.setVisibility(View.GONE);
        productView.setVisibility(View.GONE);
    }

    /**
     * The points value gets an explicit plus sign; a negative points result blanks the result view.
     */
    @SuppressLint("SetTextI18n")
    public void bindParticipant(final NickEntry nickEntry) {
        // Done first so that views left visible by an earlier match or product bind on the same
        // holder are hidden.
        showNickOnly();
        nickView.setText(nickEntry.getNick());
        dateView.setText(nickEntry.getDateText());
        pointsView.setText("+"+Integer.toString(nickEntry.getPoints()));
        int points = nickEntry.getPointsResult();
        if(points>=0) pointsResultView.setText(Integer.toString(points));
        else pointsResultView.setText("");
        flagView.setVisibility(View.VISIBLE);
        // Participant rows always use this fixed image, unlike match rows, which look up a league
        // icon.
        flagView.setImageResource(R.drawable.btn_ranking_ficha_duelo);
        // The listener captures this entry, so a click opens the popup for the participant bound
        // here.
        rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openParticipant(nickEntry);
            }
        });
    }

    /**
     * Zero points and a negative points result both blank their views; the participant and
     * product binds blank only the latter.
     */
    @SuppressLint("SetTextI18n")
    public void bindMatch(DuelMatch match) {
        // Clears any listener left by an earlier participant bind on these views, so match rows do
        // nothing when clicked.
        rowLayout.setOnClickListener(null);
        flagView.setVisibility(View.VISIBLE);
        // May undo the VISIBLE call above when no league icon is found, leaving the flag's space
        // in the layout but empty.
        setFlag(match.getType(), match.getCode(), flagView);
        localNameView.setText(match.getLocalName());
        visitorNameView.setText(match.getVisitorName());
        dateView.setText(match.getDateText());
        if(match.getPoints()!=0)    pointsView.setText(Integer.toString(match.getPoints()));
        else                pointsView.setText("");
        if(match.getPointsResult()>=0)    pointsResultView.setText(Integer.toString(match.getPointsResult()));
        else                pointsResultView.setText("");
        // Called last; it only changes visibility, so the texts set above are kept.
        showLocalVisitor();
    }

    @SuppressLint("SetTextI18n")
    public void bindProduct(ProductEntry match) {
        showProduct();
        // Only these two product ids set the text and the image; any other id leaves both as an
        // earlier bind left them.
        switch(match.getProductId()) {
            case "24H_DuelPremium":
                productView.setText(R.string.strategoal_duel_points_purchase_historic_premium);
                flagView.setImageResource(R.drawable.btn_duel_buy_24);
                break;
            case "10_DuelTokens":
                productView.setText(R.string.strategoal_duel_points_purchase_historic_tokens);
                flagView.setImageResource(R.drawable.btn_duel_buy_tokens);
                break;
        }
        dateView.setText(match.getDateText());
        pointsView.setText(Integer.toString(match.getPoints()));
        int points = match.getPointsResult();
        if(points>=0) pointsResultView.setText(Integer.toString(points));
        else pointsResultView.setText("");
        flagView.setVisibility(View.VISIBLE);
        // Product rows, like match rows, clear the listener so a click does nothing.
        rowLayout.setOnClickListener(null);
    }
	
	/**
	 * A result of -1 is treated as no icon; INVISIBLE rather than GONE keeps the flag's space so
	 * the row layout does not shift.
	 */
	private void setFlag(String type, String idCod, ImageView flagView)
	{
		int flag = IconResources.getLeagueIcon(type, idCod);
		if(flag==-1) flagView.setVisibility(View.INVISIBLE);
		else
		{
			flagView.setVisibility(View.VISIBLE);
			flagView.setImageResource(flag);
		}
	}

    private void showNickOnly()
    {
        hideDetails();
        nickView.setVisibility(View.VISIBLE);
    }

    private void showLocalVisitor()
    {
        hideDetails();
        localNameView.setVisibility(View.VISIBLE);
        visitorNameView.setVisibility(View.VISIBLE);
    }

    private void showProduct()
    {
        hideDetails();
        productView.setVisibility(View.VISIBLE);
    }

    /**
     * Passes the entry's id and nick as the "id" and "nick" extras of the popup intent.
     */
    private void openParticipant(NickEntry nickEntry) {
        Intent intent = new Intent(activity.getApplicationContext(), ParticipantPopupActivity.class);
        intent.putExtra("id",nickEntry.getId());
        intent.putExtra("nick",nickEntry.getNick());
        activity.startActivity(intent);
    }
}
