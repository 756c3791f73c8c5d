/*
 * Keeps the consumer view, the thumbnail strip and the producer view in a FrameLayout stacked in
 * the order the call needs. Later children draw on top, so the order decides which view covers
 * which. get reads the current child order and expected picks the target from whether the producer
 * is fullscreen. reorderIfNeeded moves the views only when the two differ.
 */
package com.lanmezo.universal.internal.ui;

import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.internal.view.MyVideoConsumerThumbnailContainer;
import com.lanmezo.universal.internal.view.MyVideoConsumerView;
import com.lanmezo.universal.internal.view.MyVideoProducerWrapper;
import com.lanmezo.universal.model.Configuration;

import net.midanex.sdk.Call;

public enum ViewOrder {

    CONSUMER_THUMBNAILS_PRODUCER,

    PRODUCER_THUMBNAILS_CONSUMER,

    ;

    public static void reorderIfNeeded(Call call, Configuration configuration, FrameLayout container, MyVideoConsumerView consumer, MyVideoConsumerThumbnailContainer thumbnails, MyVideoProducerWrapper producer) {
        // Producer at index 2 in consumer, thumbnails, producer: thumbnails go to 2, giving
        // consumer, producer, thumbnails. Consumer then goes to 2, giving producer, thumbnails,
        // consumer. From the opposite order the producer sits at 0 and the same steps give
        // consumer, thumbnails, producer.
        if (get(container, consumer, thumbnails, producer) != expected(call, configuration)) {
            final int index = container.indexOfChild(producer);
            container.removeView(thumbnails);
            container.addView(thumbnails, index);
            container.removeView(consumer);
            container.addView(consumer, index);
        }
    }

    private static ViewOrder get(FrameLayout container, MyVideoConsumerView consumer, MyVideoConsumerThumbnailContainer thumbnails, MyVideoProducerWrapper producer) {
        final int consumerIndex = container.indexOfChild(consumer);
        final int thumbnailsIndex = container.indexOfChild(thumbnails);
        final int producerIndex = container.indexOfChild(producer);
        // Only a strict consumer, thumbnails, producer order counts as the first constant. Any
        // other order, including a missing view at index -1, reads as the second.
        return consumerIndex < thumbnailsIndex && thumbnailsIndex < producerIndex
                ? CONSUMER_THUMBNAILS_PRODUCER
                : PRODUCER_THUMBNAILS_CONSUMER;
    }

    private static ViewOrder expected(@NonNull Call call, @NonNull Configuration configuration) {
        // A fullscreen producer goes to the bottom, with thumbnails and consumer drawn over it.
        // Otherwise the producer is drawn on top.
        return Util.videoProducerToFullscreen(call, configuration)
                ? PRODUCER_THUMBNAILS_CONSUMER
                : CONSUMER_THUMBNAILS_PRODUCER;
    }

}
