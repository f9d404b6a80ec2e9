/*
 * Presents an error saying a synchronized user is in a porra, naming that user when a non-empty
 * "nick" extra is given. A help layer in the same layout starts hidden and is toggled only through
 * its visibility. While the help layer is shown, Back and taps on its OK button or outer area only
 * hide it; Back closes the activity only once help is hidden. The main OK button and the main
 * outer area both close through onBackPressed, so they follow the same rule.
 */
package com.zalbetec.activities.popup.behaviour;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

/**
 * Shows an error about a synchronized user in a porra, with a help popover.
 */
public class RelatedUserInPorraActivity extends ImmersiveAppActivity
        implements View.OnClickListener {

    private LinearLayout helpContent;
    private LinearLayout confirmDialogContent;

    private RelativeLayout helpButton;
    private RelativeLayout okButton;
    private RelativeLayout helpOkButton;
    private RelativeLayout confirmDialog;
    private RelativeLayout helpDialog;

    private TextView messageView;

    /**
     * On back pressed override, hide the help dialog first if it is visible
     */
    @Override
    public void onBackPressed() {
        // Back is handled in two steps: a first press hides a visible help layer and keeps the
        // activity open, and the next press finishes it.
        if (helpDialog.getVisibility()==View.VISIBLE) {
            helpDialog.setVisibility(View.GONE);
            return;
        }

        super.onBackPressed();
    }

    /**
     * OnClick override for the buttons
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // Help popover
        if (viewId == helpOkButton.getId() || viewId == helpDialog.getId()) {
            helpDialog.setVisibility(View.GONE);
            return;
        }

        // Show help
        if (viewId == helpButton.getId()) {
            helpDialog.setVisibility(View.VISIBLE);
            return;
        }

        // Just in case we press behind the dialog
        if (viewId == okButton.getId() || viewId == confirmDialog.getId()) {
            onBackPressed();
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_related_user_in_porra);

        messageView = findViewById(R.id.tvText);
        helpButton = findViewById(R.id.btnHelp);
        okButton = findViewById(R.id.btnOk);
        helpOkButton = findViewById(R.id.btnOkHelp);
        confirmDialog = findViewById(R.id.rlConfirmDialog);
        confirmDialogContent = findViewById(R.id.rlConfirmDialogContent);
        helpDialog = findViewById(R.id.rlHelp);
        helpContent = findViewById(R.id.rlHelpContent);

        // Both dialog bodies also get listeners. onClick has no branch for them, so their taps are
        // consumed and ignored rather than reaching the outer areas that close the help layer or
        // the activity.
        confirmDialog.setOnClickListener(this);
        confirmDialogContent.setOnClickListener(this);
        helpDialog.setOnClickListener(this);
        helpContent.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        helpOkButton.setOnClickListener(this);

        // The help layer's visibility is the only state that onBackPressed and onClick consult.
        helpDialog.setVisibility(View.GONE);

        Intent intent = getIntent();

        //If we have a player nick... Show a more specific message.
        String nick = intent.getStringExtra("nick");
        String error;
        // A null or empty nick falls back to the generic text. Otherwise the nick fills the format
        // string's placeholder; for example, "player1" is inserted where the resource expects it.
        if (nick!=null && !nick.equals("")) {
            error = String.format(
                    getResources().getString(R.string.error_synchronized_user_in_porra),
                    nick
            );
        } else {
            error = getString(R.string.error_synchronized_user_in_porra_nonick);
        }

        messageView.setText(error);
    }
}
