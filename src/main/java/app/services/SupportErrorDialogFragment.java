/*
 * Does the same job as ErrorDialogFragment on the AndroidX DialogFragment. It holds a prebuilt
 * dialog to show through an AndroidX FragmentManager and passes a fragment cancel on to the
 * optional listener. When no dialog was set, it falls back to an empty AlertDialog from the host
 * activity with showsDialog turned off.
 */
package app.services;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.internal.Preconditions;

public class SupportErrorDialogFragment extends DialogFragment {
	private Dialog dialog = null;
	private DialogInterface.OnCancelListener cancelListener = null;
	private Dialog fallbackDialog = null;

    public static SupportErrorDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener listener) {
        SupportErrorDialogFragment errorDialogFragment = new SupportErrorDialogFragment();
        Dialog dialog2 = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        // Clearing the dialog's listeners leaves cancel and dismiss handling to the fragment
        // alone.
        dialog2.setOnCancelListener(null);
        dialog2.setOnDismissListener(null);
        errorDialogFragment.dialog = dialog2;
        if (listener != null) {
            errorDialogFragment.cancelListener = listener;
        }
        return errorDialogFragment;
    }

    public void onCancel(DialogInterface dialogInterface) {
        if (this.cancelListener != null) {
            this.cancelListener.onCancel(dialogInterface);
        }
    }

    public Dialog onCreateDialog(Bundle bundle) {
        if (this.dialog == null) {
            // With no dialog, turning showsDialog off stops the fragment from showing one. The
            // fallback is built once and reused on later calls.
            setShowsDialog(false);
            if (this.fallbackDialog == null) {
                this.fallbackDialog = new AlertDialog.Builder(Preconditions.checkNotNull(getActivity())).create();
            }
            return this.fallbackDialog;
        }
        return this.dialog;
    }

	public void show(FragmentManager fragmentManager, String str) {
        super.show(fragmentManager, str);
    }

}
