package com.lanmezo.universal.internal.messaging;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Lets the user swipe a message of the overlay away, sideways, which marks it read. The quick
 * actions row does not move.
 */
public final class MessagesOverlayTouchHelper extends ItemTouchHelper.SimpleCallback {

    public static void attachToRecyclerView(@NonNull RecyclerView recyclerView, @NonNull MessagesOverlayAdapter adapter) {
        new ItemTouchHelper(new MessagesOverlayTouchHelper(adapter)).attachToRecyclerView(recyclerView);
    }

    @NonNull
    private final MessagesOverlayAdapter adapter;

    private MessagesOverlayTouchHelper(@NonNull MessagesOverlayAdapter adapter) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.adapter = adapter;
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return viewHolder instanceof MessagesOverlayAdapter.MessageViewHolder ? super.getSwipeDirs(recyclerView, viewHolder) : 0;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onMessageSwiped(viewHolder.getAdapterPosition());
    }
}
