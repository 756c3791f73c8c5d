/*
 * Asks the user, in an alert dialog, whether to grant the overlay permission needed for screen
 * sharing, and reports the answer to the hosting activity. show adds the fragment under its
 * class-name tag only when no fragment with that tag is found, so repeated calls while one is
 * attached add nothing. Grant reports true, while deny and back-press cancellation both report
 * false. The listener is taken from the context in onAttachToContext when it implements the
 * callback interface and cleared in onDetach, so answers given while detached are dropped.
 */
package com.lanmezo.universal.internal.ui;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.lanmezo.universal.R;

public class OverlayPermissionDialog extends BaseDialogFragment {

    private static final String TAG = OverlayPermissionDialog.class.getSimpleName();
    private OnRequestOverlayPermissionListener listener;

    public interface OnRequestOverlayPermissionListener {
        void onRequestOverlayPermissionConfirmation(boolean approved);
    }

    public static void show(FragmentManager fm) {
        if (fm.findFragmentByTag(TAG) == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(new OverlayPermissionDialog(), TAG);
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its state, at the cost that the add may be lost if the activity is later restored.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
        .setTitle(R.string.universal_dialog_screen_sharing)
        .setMessage(R.string.universal_dialog_overlay_permission)
        .setPositiveButton(R.string.universal_dialog_grant, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onRequestOverlayPermissionConfirmation(true);
                }
            }
        })
        .setNegativeButton(R.string.universal_dialog_deny, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onRequestOverlayPermissionConfirmation(false);
                }
            }
        })
        .create();

        // Outside taps would otherwise cancel the dialog through onCancel; this leaves the choice
        // to the two buttons or the back key.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling is reported as a denial, so an attached listener hears false rather than
        // nothing.
        if (listener != null) {
            listener.onRequestOverlayPermissionConfirmation(false);
        }
    }

    @Override
    protected void onAttachToContext(Context context) {
        if (context instanceof OnRequestOverlayPermissionListener) {
            listener = (OnRequestOverlayPermissionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
