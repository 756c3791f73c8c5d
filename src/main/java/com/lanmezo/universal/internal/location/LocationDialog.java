/*
 * Shows a yes/no dialog asking to use the location and passes the answer to the host when it
 * implements OnLocationDialogListener. show adds at most one instance, found by TAG. The listener
 * is bound on attach and cleared on detach, so answers never reach a detached host. The user can
 * only leave the dialog through one of its two buttons.
 */
package com.lanmezo.universal.internal.location;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.ui.BaseDialogFragment;

public class LocationDialog extends BaseDialogFragment {

    private static final String TAG = LocationDialog.class.getSimpleName();

    public static LocationDialog newInstance() {
        return new LocationDialog();
    }

    public static void show(@NonNull final FragmentManager fm) {
        // A fragment already registered under TAG means the dialog is shown or pending, so a
        // repeated call does nothing.
        if(fm.findFragmentByTag(TAG) == null) {
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(newInstance(),TAG);
            // commitAllowingStateLoss lets show run after the host has saved its state, but the
            // addition can be lost if that state is later restored.
            transaction.commitAllowingStateLoss();
        }
    }

    @Nullable
    private OnLocationDialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.universal_location_request)
                .setPositiveButton(R.string.universal_location_request_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is null when the host does not implement the interface. The
                        // button still dismisses the dialog, but no answer is delivered.
                        if(listener != null) {
                            listener.onRequestLocationConfirmation(true);
                        }
                    }
                })
                .setNegativeButton(R.string.universal_location_request_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(listener != null) {
                            listener.onRequestLocationConfirmation(false);
                        }
                    }
                })
                .setCancelable(false)
                .create();

        // Cancelability is disabled on the dialog and on the fragment as well. DialogFragment
        // reapplies its own flag to the dialog later, so without setCancelable(false) on the
        // fragment, back press could dismiss without an answer.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);

        return dialog;

    }

    @Override
    protected void onAttachToContext(final Context context) {
        // A context that does not implement the interface leaves listener null, and button presses
        // are then silently dropped.
        if(context instanceof OnLocationDialogListener) {
            listener = (OnLocationDialogListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps the fragment from calling into, or holding on to, a host it
        // has left.
        listener = null;
    }

    public interface OnLocationDialogListener {
        void onRequestLocationConfirmation(boolean isConfirmed);
    }

}
