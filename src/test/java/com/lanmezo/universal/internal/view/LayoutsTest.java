/*
 * Inflates each layout that the screens and views use, under the theme each one gets, and asserts
 * that every looked-up id resolves to the class the code casts it to. screen builds a bare
 * activity that has the theme set before create, and check walks (id, type) pairs, failing with
 * the resource name and the view that was found. The overlay, the dialogs and the message list are
 * inflated the way their owners do it, with a themed inflater or a shown AlertDialog.
 */
package com.lanmezo.universal.internal.view;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.messaging.MessagesAdapter;
import com.lanmezo.universal.internal.messaging.TouchThroughRecyclerView;
import com.lanmezo.universal.internal.proposition.SignatureView;

import net.midanex.sdk.internal.view.VideoConsumerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Inflates every layout the code inflates, as the code does, with the manifest's themes, and finds
 * each id the code looks up with the type the code casts it to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /** A plain activity with the theme the manifest gives the screen, showing the layout. */
    private static Activity screen(int theme, int layout) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The theme has to be set before create, while the window and its views have not been
        // made.
        controller.get().setTheme(theme);
        Activity activity = controller.create().get();
        // Inflated after create, as an activity's onCreate would do it.
        activity.setContentView(layout);
        return activity;
    }

    /** Pairs of (id, type): each id is found under root as that type. */
    private static void check(View root, Object... idsAndTypes) {
        // Steps by two over the id/type pairs; an odd-length list runs past the end and throws.
        for (int i = 0; i < idsAndTypes.length; i += 2) {
            int id = (Integer) idsAndTypes[i];
            Class<?> type = (Class<?>) idsAndTypes[i + 1];
            // A missing id gives null, which isInstance rejects, so the message then ends with
            // "null".
            View view = root.findViewById(id);
            assertTrue(root.getResources().getResourceEntryName(id) + " is a " + type.getSimpleName() + ": " + view,
                    type.isInstance(view));
        }
    }

    @Test
    public void eachLayoutInflatesWithTheIdsAndTypesTheCodeLooksUp() {
        // CallActivity (universal.Theme): the merge goes into the content frame
        Activity call = screen(R.style.universal_Theme, R.layout.universal_activity_call);
        // The activity's content frame, where the layout's merge places its children.
        View content = call.findViewById(android.R.id.content);
        // The first pair checks the frame itself, since findViewById matches the root's own id.
        check(content,
                android.R.id.content, FrameLayout.class,
                R.id.universal_media_stream_disabled, TextView.class,
                R.id.universal_video_player_bar, VideoPlayerBar.class,
                R.id.universal_consumer_view, MyVideoConsumerView.class,
                R.id.universal_video_consumer_thumbnail_container, MyVideoConsumerThumbnailContainer.class,
                R.id.universal_video_producer_wrapper, MyVideoProducerWrapper.class,
                R.id.universal_screenshare_consumer_view, MyScreenshareConsumerView.class,
                R.id.universal_screenshare_producer_imageview, MyScreenshareProducerImageView.class,
                R.id.universal_screenshare_producer_webview, MyScreenshareProducerWebView.class,
                R.id.universal_screenshare_producer_webview_progress, View.class,
                R.id.universal_call_local_bar, CallButtonBar.class,
                R.id.universal_call_bar_remote, CallButtonBar.class,
                R.id.universal_overlay_messages, TouchThroughRecyclerView.class,
                R.id.universal_fitSystemWindows, View.class);
        // MyVideoProducerWrapper looks its producers up among its own children
        check(content.findViewById(R.id.universal_video_producer_wrapper),
                R.id.universal_video_producer_camera, MyVideoProducerCameraView.class,
                R.id.universal_video_producer_uvc, UvcPreview.class,
                R.id.universal_video_producer_player, MyVideoProducerPlayerView.class);
        // VideoPlayerBar merges its own layout into itself
        check(content.findViewById(R.id.universal_video_player_bar),
                R.id.universal_video_player_play_pause, AppCompatImageView.class,
                R.id.universal_video_player_progress, SeekBar.class);
        // CallButtonBar inflates one button per type
        CallButtonBar bar = (CallButtonBar) content.findViewById(R.id.universal_call_local_bar);
        // Needs the themed activity and a real bar as parent; a null result means the button's
        // layout did not inflate.
        assertNotNull(CallButtonImageView.Type.HANGUP.inflate(call, bar));

        // UniversalLoadingActivity (universal.Theme.Loading)
        Activity loading = screen(R.style.universal_Theme_Loading, R.layout.universal_activity_loading);
        // The loading layout is looked up from the content frame, like the call screen.
        check(loading.findViewById(android.R.id.content),
                R.id.universal_loading_root, ViewGroup.class,
                R.id.universal_loading_title, TextView.class,
                R.id.universal_loading_message, TextView.class,
                R.id.universal_loading_progress, View.class);

        // CallOverlay: the application context themed with universal.Theme, no parent
        View overlay = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.universal_Theme))
                .inflate(R.layout.universal_view_overlay_call, null);
        // No parent, so the overlay's root keeps its own attributes.
        check(overlay,
                R.id.universal_overlay_fullscreen, View.class,
                R.id.universal_overlay_hangup, View.class,
                R.id.universal_overlay_video_consumer, VideoConsumerView.class);

        // PropositionDialogFragment: its dialog's themed inflater, no container
        View proposition = LayoutInflater.from(new ContextThemeWrapper(call, R.style.universal_Theme_Dialog_MinWidth))
                .inflate(R.layout.universal_dialog_proposition, null, false);
        // Inflated under the dialog theme that wraps the call screen, as the dialog's own inflater
        // would be.
        check(proposition,
                R.id.universal_proposition_progress, ImageView.class,
                R.id.universal_proposition_title, TextView.class,
                R.id.universal_proposition_reset, ImageButton.class,
                R.id.universal_proposition_message_root, View.class,
                R.id.universal_proposition_message, TextView.class,
                R.id.universal_proposition_accept, Button.class,
                R.id.universal_proposition_confirm, Button.class,
                R.id.universal_proposition_deny, Button.class,
                R.id.universal_proposition_signature, SignatureView.class);

        // MessagesDialogFragment: an AlertDialog's view, looked up once shown
        AlertDialog dialog = new AlertDialog.Builder(call).setView(R.layout.universal_dialog_messages).create();
        // The view is inflated into the window only when the dialog is shown, so the lookup comes
        // after show.
        dialog.show();
        // The ids are searched from the decor view, where the dialog puts the set view.
        check(dialog.getWindow().getDecorView(),
                R.id.universal_messages_send, ImageView.class,
                R.id.universal_messages_input, EditText.class,
                R.id.universal_messages_recyclerview, RecyclerView.class);

        // MessagesAdapter, once the list has its layout manager: its holder casts the item's root to a TextView
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.universal_messages_recyclerview);
        // The layout manager is set before a holder is created, as the list has it when the
        // adapter runs.
        list.setLayoutManager(new LinearLayoutManager(call));
        RecyclerView.Adapter<?> adapter = new MessagesAdapter();
        // Passes the item layout's id as the view type; the holder's root must be a TextView,
        // since the holder casts it to one.
        assertTrue(adapter.onCreateViewHolder(list, R.layout.universal_item_message).itemView instanceof TextView);
    }
}
