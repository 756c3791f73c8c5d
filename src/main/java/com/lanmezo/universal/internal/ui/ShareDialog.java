/*
 * Offers a three-item list for sharing content during a call: take a photo, pick a picture or pick
 * a video, and forwards the choice to the hosting activity. List positions 0, 1 and 2 map to
 * onRequestPhoto, onRequestPicture and onRequestVideo, and cancelling maps to
 * onShareDialogCancelled. Between onStart and onStop the current call's share prompt is flagged as
 * displayed, so the flag follows the dialog's visibility. The listener is bound from the attaching
 * context when it implements the interface and dropped on detach.
 */
package com.lanmezo.universal.internal.ui;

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
import com.lanmezo.universal.internal.util.CallParameters;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

public class ShareDialog extends BaseDialogFragment {

    private static final String TAG = ShareDialog.class.getSimpleName();
    @Nullable
    private OnShareDialogListener listener;

    public interface OnShareDialogListener {
        void onRequestPhoto();
        void onRequestPicture();
        void onRequestVideo();
        void onShareDialogCancelled();
    }

    public static void show(@NonNull FragmentManager fm) {
        // The tag lookup keeps one attached instance; calling show again while it is attached adds
        // nothing.
        if (fm.findFragmentByTag(TAG) == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(newInstance(), TAG);
            // commitAllowingStateLoss allows the add after the activity saved its state, though
            // the dialog may then be lost on restore.
            transaction.commitAllowingStateLoss();
        }
    }

    public static ShareDialog newInstance() {
        return new ShareDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        CharSequence[] items = new CharSequence[] {
                getText(R.string.universal_call_share_picture_camera),
                getText(R.string.universal_call_share_picture_gallery),
                getText(R.string.universal_call_share_video_gallery)
        };

        return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.universal_call_share_content_title)
        .setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // Cases follow the order of the items array, so reordering the items requires
                    // reordering these cases; with no listener a pick is ignored.
                    switch (which) {
                        case 0:
                            listener.onRequestPhoto();
                            break;
                        case 1:
                            listener.onRequestPicture();
                            break;
                        case 2:
                            listener.onRequestVideo();
                            break;
                    }
                }
            }
        })
        .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back-press or outside-tap cancellation is reported separately from the three choices.
        if (listener != null) {
            listener.onShareDialogCancelled();
        }
    }

    @Override
    protected void onAttachToContext(Context context) {
        if (context instanceof OnShareDialogListener) {
            this.listener = (OnShareDialogListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a current call there is nothing to flag, and the dialog still shows.
        Call call = Rtcc.instance().call().get();
        if (call != null) {
            CallParameters.setSharePromptDisplayed(call, true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop also runs when the activity goes to the background, so the flag is false while
        // the dialog is hidden and set again on the next onStart.
        Call call = Rtcc.instance().call().get();
        if (call != null) {
        CallParameters.setSharePromptDisplayed(call, false);
        }
    }
}
