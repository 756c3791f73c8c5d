/*
 * Shows a survey either as a non-cancelable dialog or, for an immediate survey, by opening its URI
 * at once. start checks the survey, updates it from the configuration and passes it as an intent
 * extra. onCreate reads it back and either finishes, redirects, or leaves the dialog to onStart.
 * The dialog is built in onStart and torn down in onStop, and the dialog field is shared between
 * them. Every path that opens the survey ends the activity through redirectToSurveyAndFinish.
 */
package com.lanmezo.universal.internal.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.model.Survey;
import com.lanmezo.universal.internal.util.CustomTabsHelper;
import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Trace;

/**
 * <p>
 * Shows a dialog with the survey message and a button that opens the survey.
 * If the survey is immediate, the dialog is skipped and the survey is opened
 * right away, in a custom tab when available or else in a browser.
 * </p>
 * <p>
 * In any case, the cancel button closes the activity.
 * </p>
 */
public class SurveyActivity extends AppCompatActivity {

    /**
     * Intent extra key under which the survey goes from createIntent to onCreate.
     */
    private static final String EXTRA_SURVEY = "extra.survey";

    private Survey survey;
    private AlertDialog dialog;

    /**
     * Starts nothing when the configuration has no survey or the survey is not valid. update runs
     * before the survey is put into the intent, so the activity reads the updated state.
     */
    public static void start(@NonNull Context context, @NonNull Configuration configuration) {
        final Survey survey = configuration.survey();
        if (survey != null && survey.isValid()) {
            survey.update(context, configuration);
            context.startActivity(createIntent(context, survey));
        }
    }

    @NonNull
    private static Intent createIntent(Context context, @NonNull Survey survey) {
        final Intent intent = new Intent(context, SurveyActivity.class);
        // The caller's context may not be an Activity, and starting an activity from such a
        // context without a new task throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_SURVEY, survey);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(null);
        survey = getIntent().getParcelableExtra(EXTRA_SURVEY);
        // With no extra the activity just finishes. The isFinishing check in displayAlertDialog
        // then keeps onStart from building a dialog from a null survey.
        if (survey == null) {
            finish();
        } else if (survey.immediate) {
            // The immediate path finishes inside onCreate, so the dialog is never built for it.
            redirectToSurveyAndFinish();
        }
    }

    private void redirectToSurveyAndFinish() {
        final Uri uri = survey.uri(this);
        Trace.i(String.format("Survey redirection: %s", uri));
        // Custom tabs are only looked up on ICS MR1 and later. A null package, from either the API
        // check or the helper, falls back to a plain VIEW intent.
        final String packageName = Util.hasIcsMr1() ? CustomTabsHelper.getPackageNameToUse(this) : null;
        if (packageName == null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // When no app can handle the URI, the error is logged and the activity still
                // finishes below.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Trace.e(e);
            }
        } else {

            final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .enableUrlBarHiding()
                    .setToolbarColor(ContextCompat.getColor(this, R.color.universal_colorPrimary))
                    .setStartAnimations(this, android.R.anim.fade_in, android.R.anim.fade_out)
                    .build();

            // Pins the tab intent to the package the helper chose, so the URL opens there and not
            // in a chooser.
            customTabsIntent.intent.setPackage(packageName);
            try {
                customTabsIntent.launchUrl(this, uri);
            } catch (ActivityNotFoundException e) {
                Trace.e(e);
            }
        }
        // Reached on every branch, including a failed launch, so the activity never stays open
        // after a redirect attempt.
        finish();
    }

    private void displayAlertDialog() {
        if (!isFinishing()) {
            if (dialog == null) {
                // Built once and reused while the field is non-null. Because it is not cancelable,
                // back or an outside tap cannot close it. Only the positive button (redirect, then
                // finish) or the negative button (finish) end it.
                dialog = new AlertDialog.Builder(this)
                        .setMessage(survey.title)
                        .setPositiveButton(survey.button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                redirectToSurveyAndFinish();
                            }
                        })
                        .setNegativeButton(R.string.universal_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .create();
            }
            // Avoids showing the same dialog a second time if onStart runs while it is still up.
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    private void dismissAlertDialog() {
        // The field is cleared only when the dialog was showing. A built but hidden dialog is kept
        // for the next onStart.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        displayAlertDialog();
    }

    @Override
    protected void onStop() {
        // Dismissing before the activity stops keeps the dialog window from outliving the visible
        // activity. The next onStart rebuilds it.
        dismissAlertDialog();
        super.onStop();
    }
}
