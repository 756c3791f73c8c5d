/*
 * Backs a RecyclerView with an append-only list of messages and binds each one to a single
 * TextView row. Messages enter through addMessages or addMessage, which append to the list and
 * notify only the inserted range. When a message is bound, its holder aligns incoming text to the
 * start in the view's original color and outgoing text to the end in a dedicated color. The click
 * and long-click listeners set on the adapter are handed to each holder at bind time and detached
 * again when the view is recycled.
 */
package com.lanmezo.universal.internal.messaging;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmezo.universal.R;

import java.util.ArrayList;
import java.util.List;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessageViewHolder> {

    private OnMessageClickListener onMessageClickListener;
    private OnMessageLongClickListener onMessageLongClickListener;

    /**
     * Elements are only ever appended and never removed, so an adapter position keeps pointing at
     * the same message.
     */
    @NonNull
    private final List<Message> messages = new ArrayList<>();

    void setOnMessageClickListener(@Nullable OnMessageClickListener onMessageClickListener) {
        this.onMessageClickListener = onMessageClickListener;
    }

    void setOnMessageLongClickListener(@Nullable OnMessageLongClickListener onMessageLongClickListener) {
        this.onMessageLongClickListener = onMessageLongClickListener;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type doubles as the layout resource id, so it is inflated directly; only the
        // known layout produces a holder.
        final View child = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        MessageViewHolder holder = null;
        if (viewType == MessageViewHolder.LAYOUT) {
            holder = new MessageViewHolder(child);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        holder.onBind(messages.get(position), onMessageClickListener, onMessageLongClickListener);
    }

    @Override
    public void onViewRecycled(MessageViewHolder holder) {
        super.onViewRecycled(holder);
        // Detaches the listeners and drops the message, so a recycled holder keeps no reference to
        // the message it showed before.
        holder.onUnbind();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the layout id as the view type, so onCreateViewHolder can inflate from the type
        // alone.
        return getItem(position) != null ? MessageViewHolder.LAYOUT : -1;
    }

    private Message getItem(int position) {
        return messages.get(position);
    }

    void addMessages(@NonNull List<Message> messages) {
        if (!messages.isEmpty()) {
            // start is the size before appending. Example: 3 existing messages plus 2 new ones
            // notify an insertion at position 3 with count 2. An empty list adds nothing and sends
            // no notification.
            final int start = this.messages.size();
            this.messages.addAll(messages);
            notifyItemRangeInserted(start, messages.size());
        }
    }

    void addMessage(@NonNull Message message) {
        messages.add(message);
        // The new message sits at the last index, which is size minus one after the add.
        notifyItemInserted(messages.size() - 1);
    }

    public interface OnMessageClickListener {
        void onMessageClick(@NonNull Message message, @NonNull MessageViewHolder viewHolder);
    }

    public interface OnMessageLongClickListener {
        /**
         * The returned value becomes the view's long-click result, with true meaning the long
         * click was consumed.
         */
        boolean onMessageLongClick(@NonNull Message message, @NonNull MessageViewHolder viewHolder);
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {

        static final int LAYOUT = R.layout.universal_item_message;

        protected final TextView text;
        /**
         * Captured from the inflated layout at construction. Holders are reused across incoming
         * and outgoing rows, so this value is needed to restore the incoming color after an
         * outgoing bind.
         */
        private final int defaultTextColor;

        private OnMessageClickListener onMessageClickListener;
        private OnMessageLongClickListener onMessageLongClickListener;

        @Nullable
        protected Message message;

        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                // Forwards the click only while a message is bound, a listener is set and the
                // holder still has an adapter position. It also requires that no text is selected;
                // both selection ends are -1 when there is no selection, so a tap made while
                // selecting text is ignored.
                if (message != null && onMessageClickListener != null) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        if (text.getSelectionStart() == -1 && text.getSelectionEnd() == -1) {
                            onMessageClickListener.onMessageClick(message, MessageViewHolder.this);
                        }
                    }
                }
            }
        };

        private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(@NonNull View v) {
                // Stays false whenever any guard fails, which leaves the long click unconsumed so
                // the view's own handling can still run.
                boolean consumed = false;
                if (message != null && onMessageLongClickListener != null) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        if (text.getSelectionStart() == -1 && text.getSelectionEnd() == -1) {
                            consumed = onMessageLongClickListener.onMessageLongClick(message, MessageViewHolder.this);
                        }
                    }
                }
                return consumed;
            }
        };

        MessageViewHolder(View itemView) {
            super(itemView);
            // The row layout's root view must be a TextView, or this cast throws.
            this.text = (TextView) itemView;
            this.defaultTextColor = text.getCurrentTextColor();
        }

        protected void onBind(@NonNull Message message, @Nullable OnMessageClickListener onMessageClickListener, @Nullable OnMessageLongClickListener onMessageLongClickListener) {
            this.message = message;
            text.setText(message.content());
            final Context ctx = itemView.getContext();
            // Each listener is attached only when one is supplied. onUnbind later clears only the
            // listeners that were attached.
            if (onMessageClickListener != null) {
                text.setOnClickListener(onClickListener);
                this.onMessageClickListener = onMessageClickListener;
            }
            if (onMessageLongClickListener != null) {
                text.setOnLongClickListener(onLongClickListener);
                this.onMessageLongClickListener = onMessageLongClickListener;
            }
            // Message's constructor is private, so these two nested classes are its only possible
            // subclasses. One branch therefore runs on every bind and resets the gravity and color
            // left over from a previous bind.
            if (message instanceof Message.Incoming) {
                text.setGravity(Gravity.START);
                text.setTextColor(defaultTextColor);
            } else if (message instanceof Message.Outgoing) {
                text.setGravity(Gravity.END);
                text.setTextColor(ContextCompat.getColor(ctx, R.color.universal_messages_outgoing_text));
            }
        }

        void onUnbind() {
            if (onMessageClickListener != null) {
                text.setOnClickListener(null);
                onMessageClickListener = null;
            }
            if (onMessageLongClickListener != null) {
                text.setOnLongClickListener(null);
                onMessageLongClickListener = null;
            }
            // After the message is cleared, the click handlers fail their null check and stop
            // forwarding until the next bind.
            text.setText(null);
            message = null;
        }

    }

}
