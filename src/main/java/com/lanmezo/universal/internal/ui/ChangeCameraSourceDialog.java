/*
 * Asks the user to confirm a switch to the front or rear camera and reports the choice to the
 * hosting activity. show() adds the fragment once under a fixed tag. The requested source travels
 * in the arguments bundle, so it comes back when the fragment is rebuilt. Each button passes that
 * source, with true or false, to the listener, which is set only while an implementing host is
 * attached.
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

import net.midanex.sdk.VideoModule;

public class ChangeCameraSourceDialog extends BaseDialogFragment {

    private static final String TAG = ChangeCameraSourceDialog.class.getSimpleName();
    public final static String ARG_SOURCE = TAG + ".source";

    public interface OnRequestCameraSourceListener {
        void onRequestCameraSourceConfirmation(VideoModule.CameraSource source, boolean accepted);
    }

    private OnRequestCameraSourceListener listener;

    /**
     * Does nothing if a dialog with this tag is already present, so repeated requests produce one
     * dialog. Allowing state loss lets it be added even after the activity has saved its state.
     */
    public static void show(FragmentManager fm, VideoModule.CameraSource expected) {
        if (fm.findFragmentByTag(TAG) == null) {
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(newInstance(expected), TAG);
            transaction.commitAllowingStateLoss();
        }
    }

    public static ChangeCameraSourceDialog newInstance(VideoModule.CameraSource expected) {
        ChangeCameraSourceDialog dialog = new ChangeCameraSourceDialog();
        final Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_SOURCE, expected);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final VideoModule.CameraSource source = getArguments().getParcelable(ARG_SOURCE);

        // Without a source there is nothing to ask, so null is returned instead of a dialog.
        if (source == null) {
            return null;
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(source.isFront()
                        ? R.string.universal_dialog_camera_front
                        : R.string.universal_dialog_camera_rear)
                .setPositiveButton(R.string.universal_dialog_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onRequestCameraSourceConfirmation(source, true);
                        }
                    }
                })
                .setNegativeButton(R.string.universal_dialog_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onRequestCameraSourceConfirmation(source, false);
                        }
                    }
                })
                .create();
    }

    @Override
    protected void onAttachToContext(Context context) {
        // If the host does not implement the interface, listener stays null and the user's answer
        // is dropped.
        if (context instanceof OnRequestCameraSourceListener) {
            this.listener = (OnRequestCameraSourceListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so button callbacks never reach a host that has gone.
        listener = null;
    }
}
