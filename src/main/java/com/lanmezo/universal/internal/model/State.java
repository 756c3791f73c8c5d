/*
 * Builds a snapshot of the current session for JSON export: participant id and role, use case and
 * product ids, camera, microphone, media player and screen-share status, plus device OS and host
 * app details. create() reads the Rtcc singleton for the context and current call, and
 * UniversalService for the configuration. Each nested type's static factory then turns one source
 * into a small immutable value. toJson() serializes the whole tree with Gson using the
 * @SerializedName keys. When there is no call, the call-dependent parts are null, and Gson's
 * default settings leave null fields out of the output.
 */
package com.lanmezo.universal.internal.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.lanmezo.universal.internal.api.reference.Reference;
import com.lanmezo.universal.internal.service.UniversalService;
import com.lanmezo.universal.internal.util.CallParameters;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Input;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.internal.view.ScreenshareProducerView;

public class State {

    /**
     * One Gson instance is shared by every toJson() call. Its default configuration skips null
     * fields rather than writing them.
     */
    private static final Gson GSON = new Gson();

    @SerializedName("id")
    final int id;

    @SerializedName("role")
    final String role;

    @SerializedName("usecase")
    final int usecaseId;

    @SerializedName("product")
    final int productId;

    @SerializedName("camera")
    final Camera camera;

    @SerializedName("micro")
    final Micro micro;

    @SerializedName("player")
    final Player player;

    @SerializedName("share")
    final Share share;

    @SerializedName("os")
    final Os os;

    @SerializedName("app")
    final App app;

    private State(int id, String role, int usecaseId, int productId, Camera camera, Micro micro, Player player, Share share, Os os, App app) {
        this.id = id;
        this.role = role;
        this.usecaseId = usecaseId;
        this.productId = productId;
        this.camera = camera;
        this.micro = micro;
        this.player = player;
        this.share = share;
        this.os = os;
        this.app = app;
    }

    /**
     * Camera status is only real while a camera producer is actually sending. Otherwise create()
     * reports a stopped camera with no torch, no source and zoom 0.
     */
    static class Camera {

        @SerializedName("started")
        final boolean started;

        @SerializedName("paused")
        final boolean paused;

        @SerializedName("torch")
        final Torch torch;

        @SerializedName("source")
        final String source;

        @SerializedName("zoom")
        final int zoom;

        Camera(boolean started, boolean paused, Torch torch, String source, int zoom) {
            this.started = started;
            this.paused = paused;
            this.torch = torch;
            this.source = source;
            this.zoom = zoom;
        }

        /**
         * Returns null when there is no call. The instanceof check both confirms the producer is
         * the custom camera view and guards the cast. A stopped send, or a different producer such
         * as the media player view, lands in the default branch.
         */
        public static Camera create(Call call) {
            final Camera camera;
            if (call == null) {
                camera = null;
            } else {
                final VideoModule videoModule = call.video();
                final VideoProducer producer = videoModule.producer();
                if (videoModule.isSending() && producer instanceof MyVideoProducerCameraView) {
                    final MyVideoProducerCameraView cameraView = (MyVideoProducerCameraView) producer;
                    camera = new Camera(cameraView.isStarted(), cameraView.isPaused(), Torch.create(cameraView), getSource(cameraView), getZoom(cameraView));
                } else {
                    camera = new Camera(false, false, Torch.create(null), null, 0);
                }
            }
            return camera;
        }

        /**
         * Converts the producer's zoom to a whole percentage clamped to 0..100. For example, 0.456
         * becomes round(45.6) = 46, and 1.5 becomes 150, which is then capped to 100.
         */
        private static int getZoom(MyVideoProducerCameraView camera) {
            return camera != null ? Math.max(Math.min(Math.round(camera.getZoom() * 100), 100), 0) : 0;
        }

        /**
         * Yields "front" or "rear", or null when there is no camera or the camera reports no
         * source.
         */
        private static String getSource(MyVideoProducerCameraView camera) {
            String source = null;
            if (camera != null) {
                VideoModule.CameraSource instance = camera.getSource();
                if (instance != null) {
                    source = instance.isFront() ? "front" : "rear";
                }
            }
            return source;
        }

        static class Torch {

            @SerializedName("started")
            final boolean started;

            @SerializedName("available")
            final boolean available;

            Torch(boolean started, boolean available) {
                this.started = started;
                this.available = available;
            }

            /**
             * A null camera makes both flags false. This is the path create() uses when no camera
             * is sending.
             */
            public static Torch create(MyVideoProducerCameraView camera) {
                return camera == null ? new Torch(false, false) : new Torch(camera.isFlashEnabled(), camera.isFlashAvailable());
            }
        }
    }

    static class Micro {

        @SerializedName("started")
        final boolean started;

        Micro(boolean started) {
            this.started = started;
        }

        /**
         * started is the inverse of the recorder's mute flag, so an unmuted microphone reports
         * started = true. Returns null when there is no call.
         */
        public static Micro create(Call call) {
            return call == null ? null : new Micro(!call.audio().isRecorderMuted());
        }
    }

    static class Player {

        @SerializedName("started")
        final boolean started;

        @SerializedName("paused")
        final boolean paused;

        @SerializedName("seek")
        final long seek;

        Player(boolean started, boolean paused, long seek) {
            this.started = started;
            this.paused = paused;
            this.seek = seek;
        }

        /**
         * Mirrors Camera.create: only a sending MyVideoProducerPlayerView gives real values, with
         * seek taken from its current position. Any other case reports stopped, not paused, seek
         * 0.
         */
        public static Player create(Call call) {
            final Player player;
            if (call == null) {
                player = null;
            } else {
                final VideoModule videoModule = call.video();
                final VideoProducer producer = videoModule.producer();
                if (videoModule.isSending() && producer instanceof MyVideoProducerPlayerView) {
                    final MyVideoProducerPlayerView playerView = (MyVideoProducerPlayerView) producer;
                    player = new Player(playerView.isStarted(), playerView.isPaused(), playerView.getCurrentPosition());
                } else {
                    player = new Player(false, false, 0);
                }
            }
            return player;
        }
    }

    static class Share {

        @SerializedName("started")
        final boolean started;

        @SerializedName("type")
        final String type;

        @SerializedName("url")
        final String url;

        @SerializedName("action")
        final String action;

        Share(boolean started, String type, String url, String action) {
            this.started = started;
            this.type = type;
            this.url = url;
            this.action = action;
        }

        /**
         * Unlike Camera and Player, started comes straight from the screenshare module's sending
         * flag. type, url and action are computed independently of it, so a displayed prompt can
         * be reported while nothing is being sent.
         */
        public static Share create(Call call) {
            final Share share;
            if (call == null) {
                share = null;
            } else {
                final ScreenshareModule screenshareModule = call.screenshare();
                final boolean isSending = screenshareModule.isSending();
                final ScreenshareProducer producer = screenshareModule.producer();
                final String type = getType(producer);
                final String url = getUrl(producer);
                final String action = getAction(call);
                share = new Share(isSending, type, url, action);
            }
            return share;
        }

        /**
         * The checks run in a fixed priority and the first true one wins: share prompt gives
         * "popup", then picture gallery "picture", video gallery "video", view finder "photo".
         * Returns null when none is displayed.
         */
        private static String getAction(Call call) {
            return CallParameters.isSharePromptDisplayed(call) ? "popup"
                    : CallParameters.isSharePictureGalleryDisplayed(call) ? "picture"
                    : CallParameters.isShareVideoGalleryDisplayed(call) ? "video"
                    : CallParameters.isShareViewFinderDisplayed(call) ? "photo" : null;
        }

        /**
         * Only a WebView producer has a URL to report. Any other producer, or null, gives null.
         */
        private static String getUrl(ScreenshareProducer producer) {
            if (producer instanceof WebView) {
                return ((WebView) producer).getUrl();
            } else {
                return null;
            }
        }

        /**
         * WebView is tested first, so a WebView that is also a ScreenshareProducerView reports
         * "url". A null or other producer gives null.
         */
        private static String getType(ScreenshareProducer producer) {
            return producer instanceof WebView ? "url"
                    : producer instanceof ScreenshareProducerView ? "picture photo" : null;
        }
    }

    static class Os {

        @SerializedName("name")
        final String name;

        @SerializedName("type")
        final String type;

        @SerializedName("version")
        final Version version;

        Os(String name, String type, Version version) {
            this.name = name;
            this.type = type;
            this.version = version;
        }

        public static Os create(Context context) {
            // Keeps only the screen-size bits of screenLayout. The size constants rise from small
            // to xlarge, so large and xlarge count as a tablet; for example, a normal-size screen
            // reports "phone".
            final int screenLayout = context.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
            boolean tablet = screenLayout >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
            String type = tablet ? "tablet" : "phone";
            return new Os("android", type, Version.create());
        }

        static class Version {

            @SerializedName("name")
            final String name;

            @SerializedName("code")
            final int code;

            Version(String name, int code) {
                this.name = name;
                this.code = code;
            }

            /**
             * name is the user-visible release string and code is the API level of the running
             * device.
             */
            public static Version create() {
                String name = android.os.Build.VERSION.RELEASE;
                int code = android.os.Build.VERSION.SDK_INT;
                return new Version(name, code);
            }
        }
    }

    static class App {

        @SerializedName("name")
        final String name;

        @SerializedName("id")
        final String packageName;

        @SerializedName("version")
        final Version version;

        App(String name, String packageName, Version version) {
            this.name = name;
            this.packageName = packageName;
            this.version = version;
        }

        /**
         * The name and version come from the project's Util helpers, and the id is the package
         * name of the given context.
         */
        public static App create(Context context) {
            final String name = com.lanmezo.universal.util.Util.getApplicationName(context);
            final String packageName = context.getPackageName();
            return new App(name, packageName, Version.create(context));
        }

        static class Version {

            @SerializedName("name")
            final String name;

            @SerializedName("code")
            final int code;

            Version(String name, int code) {
                this.name = name;
                this.code = code;
            }

            public static Version create(Context context) {
                String name = com.lanmezo.universal.util.Util.getApplicationVersionName(context);
                int code = com.lanmezo.universal.util.Util.getApplicationVersionCode(context);
                return new Version(name, code);
            }
        }
    }

    /**
     * Every part is read at call time, so each call gives a fresh snapshot. A null call makes id 0
     * and camera, micro, player and share null. A null configuration makes role null and both ids
     * 0.
     */
    @NonNull
    public static State create() {
        final Rtcc rtcc = Rtcc.instance();
        final Context context = rtcc.context();
        final Call call = rtcc.call().get();
        final Configuration configuration = UniversalService.getConfiguration();
        final int id = getId(call);
        final String role = getRole(configuration);
        final int usecaseId = getUsecaseId(configuration);
        final int productId = getProductId(configuration);
        final App app = App.create(context);
        final Os os = Os.create(context);
        final Share share = Share.create(call);
        final Player player = Player.create(call);
        final Micro micro = Micro.create(call);
        final Camera camera = Camera.create(call);
        return new State(id, role, usecaseId, productId, camera, micro, player, share, os, app);
    }

    /**
     * Falls back to 0 when there is no configuration or the configuration has no product.
     */
    private static int getProductId(Configuration configuration) {
        int productId = 0;
        if (configuration != null) {
            final Reference.Product product = configuration.product();
            if (product != null) {
                productId = product.id;
            }
        }
        return productId;
    }

    /**
     * Uses the same fallback to 0 as getProductId, for the use case.
     */
    private static int getUsecaseId(Configuration configuration) {
        int usecaseId = 0;
        if (configuration != null) {
            Reference.Usecase usecase = configuration.usecase();
            if (usecase != null) {
                usecaseId = usecase.id;
            }
        }
        return usecaseId;
    }

    /**
     * Only a conference call has a self participant. A one-to-one call, no call, or a null
     * myself() all give 0.
     */
    private static int getId(Call call) {
        Participant me = null;
        if (call != null && call.isConference()) {
            me = call.conference().myself();
        }
        return me != null ? me.id() : 0;
    }

    /**
     * A null configuration gives null, which Gson then omits. A configuration without a role, or
     * with any role other than HOST and ATTENDEE, is reported as "guest".
     */
    private static String getRole(Configuration configuration) {
        final String role;
        if (configuration == null) {
            role = null;
        } else {
            final Input.Role configurationRole = configuration.role();
            if (configurationRole == null) {
                role = "guest";
            } else {
                switch (configurationRole) {
                    case HOST:
                        role = "host";
                        break;
                    case ATTENDEE:
                        role = "attendee";
                        break;
                    default:
                        role = "guest";
                        break;
                }
            }
        }
        return role;
    }

    public String toJson() {
        return GSON.toJson(this);
    }
}
