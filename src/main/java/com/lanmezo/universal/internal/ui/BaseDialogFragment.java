package com.lanmezo.universal.internal.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;

/**
 * Base of the SDK's dialogs. {@link #onAttachToContext(Context)} is called once per attach on every
 * API level: {@code onAttach(Context)} only exists from API 23, and there it also calls
 * {@code onAttach(Activity)}.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 onAttach(Context) calls this method and then onAttachToContext itself, so
        // calling it here as well would attach twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /**
     * Called when the fragment is attached; subclasses pick their listener from the context here.
     */
    protected void onAttachToContext(Context context) {
    }
}
