/*
 * Shows a screen with the icon of piece 8, drawn for the side given by the "USER_ONE" extra (false
 * by default). It calls AppDatabase.saveTrickCount(1, "TrickArrowDuel") every time onCreate runs,
 * and the OK button finishes the activity.
 */
package com.zalbetec.activities.strategoal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import game.duel.PieceIcons;

import app.db.AppDatabase;

public class StrategoalSwypeActivity extends ImmersiveAppActivity implements View.OnClickListener{
    private RelativeLayout okButton;
    private ImageView pieceImage;
    
    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Only the OK button is handled; clicks from other views do nothing.
        if(id == okButton.getId()) {
            finish();
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strategoal_swype);
        
        okButton = (RelativeLayout) this.findViewById(R.id.rlBtnOk);
        okButton.setOnClickListener(this);
        pieceImage = (ImageView) this.findViewById(R.id.imPiece);

        Intent intent = getIntent();
        boolean userOne = intent.getBooleanExtra("USER_ONE", false);
        // Piece 8 is fixed here; only the userOne flag comes from the intent.
        pieceImage.setImageResource(PieceIcons.getPieceDrawable(getApplicationContext(), 8, true, userOne, true, false, false));

        AppDatabase appDatabase = new AppDatabase(getApplicationContext());
        // This runs on every onCreate, including when the activity is recreated, so the call can
        // happen more than once for a single visit.
        appDatabase.saveTrickCount(1, "TrickArrowDuel");


    }
}
