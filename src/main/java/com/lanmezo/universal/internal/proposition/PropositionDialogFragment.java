/*
 * Shows a proposition in a retained, non-cancelable dialog: first its fields and extras with
 * accept and deny buttons, then, once accepted with a signature template, a signature pad with
 * confirm and reset. Each button starts a PropositionClient request whose Call is stored in a
 * field, and the UI counts as loading while any of the three fields is non-null. Each callback
 * nulls its own field before it either refreshes the UI or removes the pending proposition from
 * the active call and dismisses. From onCreate to onDestroy the fragment is registered on the Rtcc
 * event bus and dismisses itself on proposition events that no longer concern it.
 */
package com.lanmezo.universal.internal.proposition;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.annotation.KeepName;
import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.service.UniversalService;
import com.lanmezo.universal.internal.ui.BaseDialogFragment;
import com.lanmezo.universal.internal.util.CallParameters;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.ui.IndeterminateDrawable;
import com.lanmezo.universal.util.Truss;

import net.midanex.sdk.Event;
import net.midanex.sdk.Rtcc;

import retrofit2.Call;

/**
 * Shows the proposition. Depending on its state, it will either show the proposition description
 * with accept/deny actions, or the signature screen.
 */
@KeepName public class PropositionDialogFragment extends BaseDialogFragment implements SignatureView.SignatureListener {

    private static final String TAG = PropositionDialogFragment.class.getSimpleName();

    /**
     * Key under which show() stores the Parcelable proposition in the fragment arguments, read
     * back in onCreate.
     */
    private static final String ARG_PROPOSITION = "proposition";

    /**
     * Implemented by the hosting context; it is told from onStart and onStop whether the dialog is
     * on screen.
     */
    public interface OnPropositionDialogListener {
        void onPropositionDialogShown();
        void onPropositionDialogDismissed();
    }

    /**
     * Set only when the attached context implements the interface, and cleared in onDetach.
     */
    @Nullable
    private OnPropositionDialogListener listener;

    private Proposition proposition;
    private Configuration configuration;

    /**
     * In-flight requests; a non-null value means loading. Each callback resets its own field to
     * null, and cancelApiCalls cancels and clears all three.
     */
    @Nullable private Call<?> acceptCall;
    @Nullable private Call<?> cancelCall;
    @Nullable private Call<?> signCall;

    private View root;
    private View messageRoot;
    private ImageView progress;
    private TextView title;
    private ImageButton reset;
    private TextView message;
    private Button accept;
    private Button confirm;
    private Button deny;
    private SignatureView signature;

    /**
     * Gives each proposition its own tag, so show() adds at most one dialog per id. For example,
     * id "42" gives "PropositionDialogFragment_42"; a null proposition falls back to the bare TAG.
     */
    private static String createTag(Proposition proposition) {
        return proposition == null ? TAG : TAG + "_" + proposition.id;
    }

    private void log(String message) {
        Log.d("Dialog", this + " -> " + message);
    }

    public static void show(FragmentManager fm, Proposition proposition) {

        FragmentTransaction trx = fm.beginTransaction();

        // When a dialog for the same proposition is already attached, nothing is added and the
        // empty transaction is still committed.
        if (fm.findFragmentByTag(createTag(proposition)) == null) {

            PropositionDialogFragment fragment = new PropositionDialogFragment();

            Bundle args = new Bundle(1);
            args.putParcelable(ARG_PROPOSITION, proposition);

            fragment.setArguments(args);

            trx.add(fragment, createTag(proposition));
        }

        // Allowing state loss lets show() run after the host saved its state, at the cost of the
        // dialog not being restored in that case.
        trx.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        log("onCreate");

        // Needed for the @Event method onPropositionEvent; it is unregistered in onDestroy, which
        // for a retained fragment survives rotation.
        Rtcc.instance().bus().register(this);

        // Keeping the instance across configuration changes keeps the stored calls and their
        // callbacks, which write into this object's fields.
        setRetainInstance(true);
        setStyle(STYLE_NO_TITLE, R.style.universal_Theme_Dialog_MinWidth);
        // The dialog can only be closed by an outcome of deny, accept or sign, or by a proposition
        // event.
        setCancelable(false);

        proposition = getArguments().getParcelable(ARG_PROPOSITION);
        configuration = UniversalService.getConfiguration();

        // Without a proposition, its template or a configuration nothing can be shown;
        // onCreateView repeats this check and returns null so no UI is built.
        if (proposition == null || proposition.template == null || configuration == null) {
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        log("onCreateView");
        if (proposition == null || proposition.template == null || configuration == null) {
            return null;
        }
        root = inflater.inflate(R.layout.universal_dialog_proposition, container, false);
        initUi(inflater.getContext());
        updateUi();

        return root;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // root stays null when onCreateView returned no view, and updateUi would then fail on
        // unset views.
        if (root != null) {
            updateUi();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onAttachToContext(Context context) {
        if (context instanceof OnPropositionDialogListener) {
            listener = (OnPropositionDialogListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override public void onDestroyView() {
        // a retained dialog must not keep its dismiss message, or it is dismissed on rotation
        final Dialog dialog = getDialog();
        if ((dialog != null) && getRetainInstance()) dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Rtcc.instance().bus().unregister(this);
    }

    private void initUi(Context context) {

        progress = root.findViewById(R.id.universal_proposition_progress);
        IndeterminateDrawable drawable = new IndeterminateDrawable.Builder(context)
                        .color(ContextCompat.getColor(context, R.color.universal_colorLoadingProgress))
                        .build();

        // Started once here; updateUi only toggles the visibility of the progress view.
        drawable.start();
        progress.setImageDrawable(drawable);

        title = root.findViewById(R.id.universal_proposition_title);

        reset = root.findViewById(R.id.universal_proposition_reset);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                signature.clear();
            }
        });

        messageRoot = root.findViewById(R.id.universal_proposition_message_root);
        message = root.findViewById(R.id.universal_proposition_message);
        message.setText(buildMessage(context));

        accept = root.findViewById(R.id.universal_proposition_accept);

        // The template text replaces the layout's default label only when it is non-empty.
        if (!TextUtils.isEmpty(proposition.template.button)) {
            accept.setText(proposition.template.button);
        }

        accept.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onAcceptClicked();
            }
        });

        confirm = root.findViewById(R.id.universal_proposition_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onConfirmClicked();
            }
        });

        deny = root.findViewById(R.id.universal_proposition_deny);
        deny.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onDenyClicked();
            }
        });

        signature = root.findViewById(R.id.universal_proposition_signature);
        // Drawing or clearing calls back into this fragment, which keeps the confirm and reset
        // states in step with the pad.
        signature.addListener(this);
        signature.setColor(ContextCompat.getColor(context, R.color.universal_colorPropositionSignature));
    }

    /**
     * Fields become "key: value" lines; extras follow after a blank line, in bold and in the
     * extras color. For fields a=1, b=2 and extra c=3 the text is "a: 1\nb: 2\n\nc: 3", with only
     * the last line styled. The first flag puts newlines only between entries.
     */
    private CharSequence buildMessage(Context ctx) {

        Truss truss = new Truss();

        boolean hasFields = proposition.fields != null && proposition.fields.length > 0;
        boolean hasExtras = proposition.extras != null && proposition.extras.length > 0;

        boolean first = true;

        if (hasFields) {
            for (Proposition.KeyValuePair pair : proposition.fields) {

                if (first) {
                    first = false;
                } else {
                    truss.append('\n');
                }

                truss.append(pair.key).append(": ").append(pair.value);
            }
        }

        if (hasExtras) {

            if (hasFields) {
                truss.append("\n\n");
            }

            // The two spans are pushed before the extras and popped after them, so they cover only
            // the extras text.
            truss
                    .pushSpan(new ForegroundColorSpan(ContextCompat.getColor(ctx, R.color.universal_colorPropositionExtras)))
                    .pushSpan(new StyleSpan(Typeface.BOLD));

            // Reset so the first extra gets no leading newline; the gap after the fields comes
            // from the "\n\n" above.
            first = true;

            for (Proposition.KeyValuePair pair : proposition.extras) {

                if (first) {
                    first = false;
                } else {
                    truss.append('\n');
                }

                truss.append(pair.key).append(": ").append(pair.value);
            }

            truss.popSpan().popSpan();
        }

        return truss.build();
    }

    /**
     * Derives every view state from proposition.isAccepted and the three call fields; call it
     * after any change to them.
     */
    private void updateUi() {

        progress.setVisibility(isLoading() ? View.VISIBLE : View.GONE);
        // Before acceptance the template's own title is shown; after it, the fixed signature title
        // string.
        title.setText(proposition.isAccepted ? getText(R.string.universal_proposition_title_signature) : proposition.template.title);

        updatePropositionScreen();
        updateSignatureScreen();
    }

    private boolean isLoading() {
        return acceptCall != null || cancelCall != null || signCall != null;
    }

    private boolean isPropositionAccepted() {
        return proposition.isAccepted;
    }

    private void updatePropositionScreen() {

        boolean loading = isLoading();
        boolean propositionAccepted = isPropositionAccepted();

        // While loading, INVISIBLE keeps the message's space so the dialog keeps its size; once
        // accepted, the message is GONE.
        message.setVisibility(propositionAccepted ? View.GONE : (loading ? View.INVISIBLE : View.VISIBLE));
        messageRoot.setVisibility(propositionAccepted ? View.GONE : (loading ? View.INVISIBLE : View.VISIBLE));

        // Deny stays usable on both screens except while a request is running;
        // updateSignatureScreen sets the same value.
        deny.setEnabled(!loading);

        accept.setVisibility(propositionAccepted ? View.GONE : View.VISIBLE);
        accept.setEnabled(!loading && !propositionAccepted);
    }

    private void updateSignatureScreen() {

        boolean loading = isLoading();
        boolean propositionAccepted = isPropositionAccepted();
        // Confirm is enabled only when nothing is loading, the proposition is accepted and
        // something has been drawn.
        boolean hasSignature = signature.hasSignature();

        signature.setVisibility(propositionAccepted ? (loading ? View.INVISIBLE : View.VISIBLE) : View.GONE);
        signature.setEnabled(!loading && propositionAccepted);

        deny.setEnabled(!loading);

        confirm.setVisibility(propositionAccepted ? View.VISIBLE : View.GONE);
        confirm.setEnabled(!loading && propositionAccepted && hasSignature);

        // INVISIBLE rather than GONE keeps reset's space. During loading it can stay visible but
        // disabled, dimmed to 0.2 alpha.
        reset.setVisibility(propositionAccepted && hasSignature ? View.VISIBLE : View.INVISIBLE);
        reset.setEnabled(!loading && propositionAccepted && hasSignature);
        reset.setAlpha(!loading && propositionAccepted && hasSignature ? 1f : .2f);
    }

    /**
     * Success marks the proposition denied, removes it from the call and dismisses; an error
     * removes and dismisses without marking it; a failure only refreshes so the user can retry.
     * The trailing updateUi shows loading, because cancelCall is already set.
     */
    private void onDenyClicked() {
        cancelCall = PropositionClient.cancel(configuration, proposition.id, new PropositionClient.CancelCallback() {
            @Override public void onCancelSuccess() {
                reset();
                proposition.isDenied = true;
                clearProposition();
                dismissAllowingStateLoss();
            }
            @Override public void onCancelError() {
                reset();
                clearProposition();
                dismissAllowingStateLoss();
            }
            @Override public void onCancelFailure() {
                reset();
                updateUi();
            }
            // Each callback runs this first, so isLoading is false again before updateUi or
            // dismissal.
            private void reset() {
                cancelCall = null;
            }
        });
        updateUi();
    }

    private void onAcceptClicked() {
        acceptCall = PropositionClient.accept(configuration, proposition.id, new PropositionClient.AcceptCallback() {
            @Override public void onAcceptSuccess() {
                reset();
                proposition.isAccepted = true;
                // With a signature template the dialog stays open, and updateUi switches to the
                // signature screen because isAccepted is now true.
                if (proposition.template.signature) {
                    updateUi();
                } else {
                    clearProposition();
                    dismissAllowingStateLoss();
                }
            }
            @Override public void onAcceptError() {
                reset();
                clearProposition();
                dismissAllowingStateLoss();
            }
            @Override public void onAcceptFailure() {
                reset();
                updateUi();
            }
            private void reset() {
                acceptCall = null;
            }
        });
        updateUi();
    }

    private void onConfirmClicked() {
        // The bitmap is recycled as soon as sign returns, so anything the request needs from it
        // must be taken during that call.
        Bitmap bitmap = signature.getBitmap();

        signCall = PropositionClient.sign(configuration, proposition.id, bitmap, new PropositionClient.SignCallback() {
            @Override public void onSignSuccess() {
                reset();
                clearProposition();
                dismissAllowingStateLoss();
            }
            @Override public void onSignError() {
                reset();
                clearProposition();
                dismissAllowingStateLoss();
            }
            @Override public void onSignFailure() {
                reset();
                updateUi();
            }
            private void reset() {
                signCall = null;
            }
        });

        bitmap.recycle();
        updateUi();
    }

    /**
     * Keeps confirm and reset in step with whether the pad still holds a drawing.
     */
    @Override public void onSignatureClear() {
        updateSignatureScreen();
    }

    @Override public void onSignatureDraw() {
        updateSignatureScreen();
    }

    /**
     * With current id "A": CREATED "B" dismisses, CREATED "A" is ignored, DELETED "A" dismisses,
     * DELETED "B" is ignored. A null current id makes sameProposition false, so every CREATED
     * event dismisses and no DELETED event does.
     */
    @Event public void onPropositionEvent(PropositionEvent e) {

        // another proposition was created, or this one was deleted: we remove ourselves
        Proposition proposition = e.proposition();
        String currentId = this.proposition.id;
        String receivedId = proposition.id;

        boolean sameProposition = currentId != null && currentId.equals(receivedId);

        if (proposition.is(Proposition.State.CREATED) && !sameProposition) {
            cancelApiCalls();
            dismissAllowingStateLoss();
        } else if (proposition.is(Proposition.State.DELETED) && sameProposition) {
            cancelApiCalls();
            dismissAllowingStateLoss();
        }
    }

    /**
     * Cancels each pending request and nulls its field before the event-driven dismissal.
     */
    private void cancelApiCalls() {

        if (cancelCall != null) {
            cancelCall.cancel();
            cancelCall = null;
        }

        if (acceptCall != null) {
            acceptCall.cancel();
            acceptCall = null;
        }

        if (signCall != null) {
            signCall.cancel();
            signCall = null;
        }
    }

    /**
     * The pending proposition is removed from the active call's parameters only when a call
     * exists; otherwise nothing happens.
     */
    private void clearProposition() {
        net.midanex.sdk.Call call = Rtcc.instance().call().get();
        if (call != null) {
            CallParameters.removePendingProposition(call);
        }
    }

    /**
     * Runs on every start, so the listener also hears "shown" again after rotation or a return
     * from the background.
     */
    @Override public void onStart() {
        super.onStart();
        if (listener != null) {
            listener.onPropositionDialogShown();
        }
    }

    /**
     * Also runs on rotation or backgrounding, so "dismissed" can come while the dialog is still
     * alive and will start again.
     */
    @Override public void onStop() {
        super.onStop();

        if (listener != null) {
            listener.onPropositionDialogDismissed();
        }
    }
}
