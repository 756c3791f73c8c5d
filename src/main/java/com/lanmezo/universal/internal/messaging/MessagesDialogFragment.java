/*
 * Shows the chat for the current call in an alert dialog that holds a message list, a text input
 * and a send button. onCreate registers the fragment on the Rtcc event bus. onCreateDialog builds
 * and shows the dialog, then init wires the views, restores any draft kept by Messaging and loads
 * its existing messages into the adapter. Sending passes the input to Messaging.send and appends
 * the returned outgoing message, while each received-message event marks its message read and
 * appends it. onDestroy unregisters from the bus and stores any unsent text back in Messaging as
 * the pending draft.
 */
package com.lanmezo.universal.internal.messaging;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.annotation.KeepName;
import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.service.UniversalService;
import com.lanmezo.universal.internal.ui.BaseDialogFragment;
import com.lanmezo.universal.internal.util.Ui;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Util;

import net.midanex.sdk.Event;
import net.midanex.sdk.Rtcc;

@KeepName
public class MessagesDialogFragment extends BaseDialogFragment implements
        TextWatcher,
        View.OnFocusChangeListener,
        TextView.OnEditorActionListener,
        MessagesAdapter.OnMessageClickListener,
        MessagesAdapter.OnMessageLongClickListener {

    public static void show(FragmentManager fm) {
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment fragment = fm.findFragmentByTag(FRAGMENT_TAG);
        // A new instance is added only when no fragment is registered under the tag, so repeated
        // calls do not stack dialogs. The commit still runs in either case, and
        // commitAllowingStateLoss lets it go through even after the host has saved its state.
        if (fragment == null) {
            ft.add(new MessagesDialogFragment(), FRAGMENT_TAG);
        }
        ft.commitAllowingStateLoss();
    }

    public static boolean isShown(FragmentManager fm) {
        boolean isShown = false;
        Fragment fragment = fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment instanceof MessagesDialogFragment) {
            final Dialog dialog = ((MessagesDialogFragment) fragment).getDialog();
            // Counts as shown when this fragment's dialog is showing. Otherwise it falls back to
            // whether any fragment under the tag is resumed.
            isShown = dialog != null && dialog.isShowing();
        }
        if (!isShown) {
            isShown = fragment != null && fragment.isResumed();
        }
        return isShown;
    }

    /**
     * The same tag is used by show and isShown to find the single instance.
     */
    private static final String FRAGMENT_TAG = MessagesDialogFragment.class.getSimpleName();

    private final Rtcc rtcc = Rtcc.instance();

    @NonNull
    private final Messaging messaging = Messaging.from(rtcc, rtcc.call().get());

    private final Configuration configuration = UniversalService.getConfiguration();

    private MessagesAdapter adapter;
    private EditText editText;
    private ImageView send;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The @Event handler receives events only while the fragment is registered on the bus;
        // onDestroy pairs this with an unregister.
        rtcc.bus().register(this);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.universal_messages_dialog_title)
                .setIcon(R.drawable.universal_ic_close_black_24dp)
                .setView(R.layout.universal_dialog_messages)
                .create();
        // The dialog is shown before init because the content set through setView is installed
        // only once the dialog is shown. Calling findViewById earlier would return null.
        dialog.show();
        init(dialog);
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rtcc.bus().unregister(this);
        final Editable editable = editText.getText();
        // Empty input stores null rather than an empty string, so init restores no draft next
        // time.
        messaging.setPending(TextUtils.isEmpty(editable) ? null : editable.toString());
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    private void init(Dialog dialog) {
        // ADJUST_RESIZE shrinks the dialog so the input stays above the keyboard, and
        // STATE_VISIBLE opens the keyboard when the window gains focus.
        final int softInputFlags = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
        dialog.getWindow().setSoftInputMode(softInputFlags);

        // The close icon given through setIcon is looked up by android.R.id.icon and dismisses the
        // dialog when clicked; the null check skips wiring when that view is not found.
        final View cancel = dialog.findViewById(android.R.id.icon);
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        send = dialog.findViewById(R.id.universal_messages_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        editText = dialog.findViewById(R.id.universal_messages_input);
        // Caps the input at a length read from an integer resource.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.universal_messages_max_input_length))});
        editText.setOnEditorActionListener(this);
        editText.setOnFocusChangeListener(this);
        editText.addTextChangedListener(this);
        editText.requestFocus();

        final String message = messaging.getPendingMessage();
        if (message != null) {
            editText.setText(message);
            // Moves the cursor to the end of the restored draft.
            editText.setSelection(editText.getText().length());
        }
        // Called by hand because with no draft setText never runs and the watcher never fires.
        // Without this call, the send button's enabled state would not match the empty input.
        afterTextChanged(editText.getText());

        adapter = new MessagesAdapter();

        layoutManager = new LinearLayoutManager(getActivity());
        // Fills the list from the bottom so the newest messages sit next to the input.
        layoutManager.setStackFromEnd(true);

        recyclerView = dialog.findViewById(R.id.universal_messages_recyclerview);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        final RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                // Scrolls to the newest item only after the list has laid out at least one visible
                // row. Before the first layout this returns NO_POSITION, and stackFromEnd already
                // places the initial load at the bottom.
                if (layoutManager.findLastVisibleItemPosition() != RecyclerView.NO_POSITION) {
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                }
            }
        };

        adapter.registerAdapterDataObserver(adapterDataObserver);
        adapter.setOnMessageClickListener(this);
        adapter.setOnMessageLongClickListener(this);
        // The observer and listeners are registered before this call, so the initial load goes
        // through the same insertion path.
        adapter.addMessages(messaging.get());
    }

    @Override
    public void onFocusChange(final View v, boolean hasFocus) {
        if (hasFocus) {
            // Posting defers showing the keyboard until the focus change has been handled.
            v.post(new Runnable() {
                @Override
                public void run() {
                    Ui.showSoftKeyboard(v);
                }
            });
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The send button is enabled only while the input holds text.
        send.setEnabled(!TextUtils.isEmpty(s));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean consumed = false;
        // Only the IME send action is consumed; other actions return false so the default editor
        // handling continues.
        if (EditorInfo.IME_ACTION_SEND == actionId) {
            sendMessage();
            consumed = true;
        }
        return consumed;
    }

    @Override
    public void onMessageClick(@NonNull Message message, @NonNull MessagesAdapter.MessageViewHolder viewHolder) {
    }

    @Override
    public boolean onMessageLongClick(@NonNull Message message, @NonNull MessagesAdapter.MessageViewHolder viewHolder) {
        final Activity activity = getActivity();
        final Context ctx = activity.getApplicationContext();
        Util.copyToClipboard(ctx, message.content());
        Toast.makeText(ctx, R.string.universal_messages_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        return true;
    }

    private void sendMessage() {
        final Editable editable = editText.getText();
        // Empty input is ignored. Clearing the text afterwards fires afterTextChanged, which
        // disables the send button again.
        if (!TextUtils.isEmpty(editable)) {
            final Message.Outgoing outgoing = messaging.send(editable.toString());
            adapter.addMessage(outgoing);
            editable.clear();
        }
    }

    @Event
    public void onUniversalMessageReceivedEvent(UniversalMessageReceivedEvent event) {
        // The message is marked read before it is added, since it is displayed as soon as it
        // arrives in the open dialog.
        event.message().read(true);
        adapter.addMessage(event.message());
    }
}
