/*
 * Shows a popup for one piece, passed as the int extra "piece", with its name, its icon and its
 * movement image. It also fills nine comparison slots, imWin0 to imWin8 and imLose0 to imLose8,
 * whose opacity comes from DuelRules.isMoveAllowed checked in both directions. The "userOne" and
 * "self" extras, both true by default, are passed only to the icon lookup. The back button just
 * finishes the activity.
 */
package com.zalbetec.activities.strategoal;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.util.BitmapUtils;

import game.duel.DuelRules;

import game.duel.PieceIcons;

public class StrategoalMoveListPopupActivity extends ImmersiveAppActivity{
    int piece;
    boolean userOne;
    boolean self;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strategoal_move_list_popup);

        Intent currentIntent = getIntent();
        // A missing extra falls back to piece 0.
        piece = currentIntent.getIntExtra("piece", 0);
        userOne = currentIntent.getBooleanExtra("userOne", true);
        self = currentIntent.getBooleanExtra("self", true);

        // Let's set background
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.rlMoveListPopup);
        mainLayout.setBackground(new BitmapDrawable(getResources(), (BitmapUtils.decodeBitmap(getResources(), R.drawable.main_bg))));

        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvPlayerName = (TextView) findViewById(R.id.tvPlayerName);
        tvPlayerName.setText(DuelRules.getPieceName(piece, getApplicationContext()));

        ImageView imMov = (ImageView) findViewById(R.id.imMov);
        ImageView imPlayer = (ImageView) findViewById(R.id.imPlayer);


        // Both arrays have nine entries because the layout is expected to hold views named imWin0
        // to imWin8 and imLose0 to imLose8.
        ImageView[] imWin = new ImageView[9];
        ImageView[] imLose = new ImageView[9];

        // Slot i compares against piece i, except that slots 1 and 2 are swapped: slot 1 uses
        // piece 2 and slot 2 uses piece 1.
        for(int i=0;i<9;i++){

            int index = i;

            // We will set dynamically the piece which we must compare
            if(i == 1){
                // Slot 1 shows piece 2
                index = 2;
            } else if(i == 2){
                // Slot 2 shows piece 1
                index = 1;
            }

            // The ids are looked up by name at runtime, so renaming these views in the layout
            // breaks the lookup without a compile error.
            int iWinResID = getResources().getIdentifier("imWin" + Integer.toString(i), "id", getPackageName());
            int iLoseResID = getResources().getIdentifier("imLose" + Integer.toString(i), "id", getPackageName());
            imWin[i] = (ImageView) findViewById(iWinResID);
            imLose[i] = (ImageView) findViewById(iLoseResID);

            // The slot matching the shown piece itself hides both images; INVISIBLE keeps their
            // space, so the grid does not shift.
            if(index == piece){
                imWin[i].setVisibility(View.INVISIBLE);
                imLose[i].setVisibility(View.INVISIBLE);
            } else {
                // The checks cross over: isMoveAllowed(index, piece) sets imLose's alpha, and
                // isMoveAllowed(piece, index) sets imWin's. A false result dims that image to 0.3
                // instead of hiding it.
                boolean winningMov = DuelRules.isMoveAllowed(index, piece);
                boolean losingMov = DuelRules.isMoveAllowed(piece, index);

                if(winningMov){
                    imLose[i].setAlpha(1f);
                } else {
                    // Else, set a transparent effect (semi-transparent)
                    imLose[i].setAlpha(0.3f);
                }

                if(losingMov){
                    imWin[i].setAlpha(1f);
                } else {
                    imWin[i].setAlpha(0.3f);
                }

            }
        }

        // The flags are passed straight to PieceIcons; only self and userOne come from the intent.
        imPlayer.setImageResource(PieceIcons.getPieceDrawable(getApplicationContext(), piece, self, userOne, true, true, false));

        imMov.setImageResource(PieceIcons.getMovementDrawable(piece));

    }
}
