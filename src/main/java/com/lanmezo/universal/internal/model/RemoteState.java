/*
 * Tracks the media state reported over the data channel: mute, torch, camera, player, camera
 * facing, zoom and the latest share action. onDataChannelInbandForward is the sole writer of the
 * boolean flags. Each action sets or clears a few related flags so that contradictory combinations
 * are avoided, and the getters expose the result. The state can be carried in a Parcel, whose
 * write and read order must stay identical.
 */
package com.lanmezo.universal.internal.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanmezo.universal.internal.view.ViewUtils;

import net.midanex.sdk.VideoModule;

public class RemoteState implements Parcelable, InbandPipe {
    //**********************************************************************************************
    // region Private Properties
    private boolean isMuted;
    private boolean isFlashAvailable;
    private boolean isFlashEnabled;
    private boolean isCameraEnabled;
    private boolean isCameraPaused;
    private boolean isPlayerEnabled;
    private boolean isPlayerPaused;
    private VideoModule.CameraSource cameraSource;
    /**
     * Name of the last share action, so at most one isSharing method returns true at a time. It is
     * null until a share action arrives, and then all of them return false.
     */
    private String lastShareAction;
    /**
     * Set by ZOOMED_CAMERA and reset to 0 when the camera stops.
     */
    private float cameraZoom;
    // endregion

    //**********************************************************************************************
    // region Public Constructor
    public RemoteState() {

    }
    // endregion

    //**********************************************************************************************
    // region Public Methods
    public boolean isMuted() {
        return isMuted;
    }

    public boolean isFlashEnabled() {
        return isFlashEnabled;
    }

    public boolean isFlashAvailable() {
        return isFlashAvailable;
    }

    public boolean isCameraEnabled() {
        return isCameraEnabled;
    }

    public boolean isCameraPaused() {
        return isCameraPaused;
    }

    public boolean isPlayerEnabled() {
        return isPlayerEnabled;
    }

    public boolean isPlayerPaused() {
        return isPlayerPaused;
    }

    public VideoModule.CameraSource cameraSource() {
        return cameraSource;
    }

    /**
     * Lets callers set the facing directly, outside the data-channel actions.
     */
    public void cameraSource(VideoModule.CameraSource cameraSource) {
        this.cameraSource = cameraSource;
    }

    public float cameraZoom() {
        return cameraZoom;
    }

    /**
     * Compares against the enum constant's name because lastShareAction stores names, not
     * constants.
     */
    public boolean isSharingUrl() {
        return DataChannelAction.STARTED_SHARE.name().equals(lastShareAction);
    }
    public boolean isSharingPicture() {
        return DataChannelAction.SELECTED_PICTURE.name().equals(lastShareAction);
    }
    public boolean isSharingPhoto() {
        return DataChannelAction.SELECTED_PHOTO.name().equals(lastShareAction);
    }
    public boolean isSharingScreen() {
        return DataChannelAction.STARTED_SCREENCAST.name().equals(lastShareAction);
    }
    /**
     * Makes isSharingPhoto return true before any SELECTED_PHOTO action has arrived.
     */
    public void prepareForSnapshot() {
        this.lastShareAction = DataChannelAction.SELECTED_PHOTO.name();
    }

    @Override
    public void onDataChannelInbandForward(@NonNull DataChannelAction dataChannelAction, @Nullable String data) {
        // Actions not listed here fall through the switch and leave the state unchanged.
        switch(dataChannelAction) {
            case STARTED_MUTE:
                isMuted = true;
                break;
            case STOPPED_MUTE:
                isMuted = false;
                break;
            case TORCH_AVAILABLE:
                isFlashAvailable = true;
                break;
            case TORCH_UNAVAILABLE:
                // Losing the torch also switches it off.
                isFlashAvailable = false;
                isFlashEnabled = false;
                break;
            case STARTED_LIGHT:
                // A lit torch implies an available one, even if TORCH_AVAILABLE was never
                // received.
                isFlashAvailable = true;
                isFlashEnabled = true;
                break;
            case STOPPED_LIGHT:
                isFlashEnabled = false;
                break;
            case STARTED_CAMERA:
                // Camera and player exclude each other: starting one clears the other's enabled
                // and paused flags, and STARTED_PLAYER mirrors this.
                isCameraEnabled = true;
                isCameraPaused = false;
                isPlayerEnabled = false;
                isPlayerPaused = false;
                break;
            case STOPPED_CAMERA:
                isCameraEnabled = false;
                isCameraPaused = false;
                // A stopped camera loses its torch and zoom.
                isFlashAvailable = false;
                isFlashEnabled = false;
                cameraZoom = 0;
                break;
            case STARTED_HOLD:
                isCameraPaused = true;
                break;
            case STOPPED_HOLD:
                isCameraPaused = false;
                break;
            case STARTED_PLAYER:
                isPlayerEnabled = true;
                isPlayerPaused = false;
                isCameraEnabled = false;
                isCameraPaused = false;
                break;
            case STOPPED_PLAYER:
                isPlayerEnabled = false;
                isPlayerPaused = false;
                break;
            case PAUSED_PLAYER:
                isPlayerPaused = true;
                break;
            case RESUMED_PLAYER:
                isPlayerPaused = false;
                break;
            case SETTED_CAMERA_FRONT:
                cameraSource = VideoModule.CameraSource.FRONT;
                break;
            case SETTED_CAMERA_REAR:
                cameraSource = VideoModule.CameraSource.BACK;
                break;
            case ZOOMED_CAMERA:
                // Expects exactly four hex digits. For example, "0032" parses to 50, which is
                // passed to ViewUtils.intPercentToFloatPercent. Other lengths and null keep the
                // previous zoom.
                if(data != null && data.length() == 4) {
                    cameraZoom = ViewUtils.intPercentToFloatPercent(Integer.valueOf(data, 16));
                }
                break;
            case STARTED_SHARE:
                // Each of the four share actions stores its own name, replacing any earlier one.
                lastShareAction = dataChannelAction.name();
                break;
            case SELECTED_PICTURE:
                lastShareAction = dataChannelAction.name();
                break;
            case SELECTED_PHOTO:
                lastShareAction = dataChannelAction.name();
                break;
            case STARTED_SCREENCAST:
                lastShareAction = dataChannelAction.name();
                break;
        }
    }
    // endregion

    //**********************************************************************************************
    // region Overrided Methods
    @Override
    public String toString() {
        return "RemoteState{" +
                "isMuted=" + isMuted +
                ", isFlashAvailable=" + isFlashAvailable +
                ", isFlashEnabled=" + isFlashEnabled +
                ", isCameraEnabled=" + isCameraEnabled +
                ", isCameraPaused=" + isCameraPaused +
                ", isPlayerEnabled=" + isPlayerEnabled +
                ", isPlayerPaused=" + isPlayerPaused +
                ", cameraSource=" + cameraSource +
                ", lastShareAction=" + lastShareAction +
                '}';
    }
    // endregion

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as bytes in field order, and the Parcel constructor must read them
        // back in exactly this sequence.
        dest.writeByte(this.isMuted ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isFlashAvailable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isFlashEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isCameraEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isCameraPaused ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isPlayerEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isPlayerPaused ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.cameraSource, flags);
        dest.writeString(this.lastShareAction);
    }

    protected RemoteState(Parcel in) {
        this.isMuted = in.readByte() != 0;
        this.isFlashAvailable = in.readByte() != 0;
        this.isFlashEnabled = in.readByte() != 0;
        this.isCameraEnabled = in.readByte() != 0;
        this.isCameraPaused = in.readByte() != 0;
        this.isPlayerEnabled = in.readByte() != 0;
        this.isPlayerPaused = in.readByte() != 0;
        // Passes the class loader of CameraSource so the Parcelable can be rebuilt; a written null
        // reads back as null.
        this.cameraSource = in.readParcelable(VideoModule.CameraSource.class.getClassLoader());
        this.lastShareAction = in.readString();
    }

    public static final Parcelable.Creator<RemoteState> CREATOR = new Parcelable.Creator<RemoteState>() {
        @Override
        public RemoteState createFromParcel(Parcel source) {
            return new RemoteState(source);
        }

        @Override
        public RemoteState[] newArray(int size) {
            return new RemoteState[size];
        }
    };
}
