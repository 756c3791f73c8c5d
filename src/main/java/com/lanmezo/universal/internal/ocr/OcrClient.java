/*
 * Turns a camera JPEG into a centred, rotated crop and uploads it for OCR. upload decodes the
 * bytes and reads the crop ratio and safe-area margin from the configuration's usecase.
 * extractBitmap then sizes the largest rectangle of that ratio inside the photo, trims the margin,
 * and has crop cut it out through the matrix from findRotationMatrix. The crop is re-encoded as
 * JPEG and sent as a two-part multipart request, and the asynchronous outcome is reported through
 * UploadCallback.
 */
package com.lanmezo.universal.internal.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.WindowManager;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.api.ApiGenerator;
import com.lanmezo.universal.internal.api.Headers;
import com.lanmezo.universal.internal.api.reference.Reference;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Environment;
import com.lanmezo.universal.util.Trace;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.midanex.sdk.VideoModule;
import net.midanex.sdk.util.CameraUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OcrClient {

    private static final String TAG = "OcrClient: ";
    /**
     * Per-environment OcrApi instances, handed to ApiGenerator.get together with the interface
     * class.
     */
    private static final Map<Environment, OcrApi> apis = new HashMap<>(1);

    /**
     * Success means a 2xx response, error means any other HTTP response, and failure means the
     * request got no response at all, such as on a network error.
     */
    public interface UploadCallback {
        void onUploadSuccess();
        void onUploadError();
        void onUploadFailure();
    }

    private static OcrApi get(Environment environment) {
        return ApiGenerator.get(OcrApi.class, apis, environment);
    }

    /**
     * Returns the enqueued Call so the caller can cancel it, or null with no request when the
     * configuration has no usecase; the photo is decoded before that check, and data must not be
     * null since its length is read.
     */
    public static Call<?> upload(@NonNull Configuration configuration, byte[] data,
                                 @NonNull VideoModule.CameraSource facing,
                                 int agent, @NonNull final UploadCallback callback) {
        Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
        Reference.Usecase usecase = configuration.usecase();
        if (usecase == null)
            return null;

        // Half of ocrSafeArea is passed because extractBitmap trims that fraction from each side,
        // so the total trimmed is the full ocrSafeArea; 0.1 removes 5% at the left and 5% at the
        // right.
        Bitmap bitmap = extractBitmap(facing, photo, usecase.ocrRatio, usecase.ocrSafeArea/2);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);

        UUID uuid = UUID.randomUUID();
        String id = uuid.toString();
        // The metadata names the picture by a fresh UUID, and the image part below uses the same
        // UUID as its form field name, which ties the two parts together.
        String json = "{\"attributes\":{\"agent\":\"" + agent + "\",\"picture\":\"" + id + "\"},\"type\":\"ocr\"}";

        MultipartBody.Part meta = MultipartBody.Part.createFormData(
                "data", null, RequestBody.create(MediaType.parse("application/json"), json)
        );
        RequestBody body = RequestBody.create(MediaType.parse("image/jpeg"), os.toByteArray());
        MultipartBody.Part picture = MultipartBody.Part.createFormData(id, id + ".jpg", body);

        String bearer = Headers.Authorization.BEARER_REFERENCE.with(configuration.lanmezo());
        Call<Void> call = get(Environment.with(configuration))
                .upload(bearer, meta, picture);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                if (!response.isSuccessful()) {
                    callback.onUploadError();
                } else {
                    callback.onUploadSuccess();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                callback.onUploadFailure();
            }
        });

        return call;
    }

    /**
     * Sizes the crop in the photo's own pixel frame; on a 90 or 270 degree preview correction the
     * requested ratio is inverted, because the picture is turned a quarter turn afterwards.
     */
    private static Bitmap extractBitmap(@NonNull VideoModule.CameraSource facing, Bitmap photo, float ratio, float safe) {
        Matrix matrix= findRotationMatrix(Universal.context(), facing);

        int bmpW= photo.getWidth(), bmpH= photo.getHeight();

        WindowManager windowManager = (WindowManager) Universal.context().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int rotation = CameraUtils.getInternalPreviewCorrection(facing, display);
        boolean reverse;
        switch (rotation) {
            case 270:
            case 90:
                reverse= true;
                break;
            case 0:
            case 180:
            default:
                reverse= false;
                break;
        }

        Rect rawPreviewFrame= new Rect(0, 0, bmpW, bmpH);
        if (reverse) {
            rawPreviewFrame.set(0, 0, rawPreviewFrame.height(), rawPreviewFrame.width());
        }
        if (reverse) {
            ratio= 1.f / ratio;
        }

        RectF safeAreaFrame = new RectF();
        // Fits the largest ratio-shaped box in the photo: for a 1920x1080 photo and ratio 1.5,
        // overW is 1280, which is more than 1080, so the box is limited by height to 1620x1080.
        float overW = (float)bmpW / ratio;
        if (overW > bmpH) {
            safeAreaFrame.set(0, 0, bmpH * ratio, bmpH);
        } else {
            safeAreaFrame.set(0, 0, bmpW, overW);
        }

        if (reverse) {
            rawPreviewFrame.set(0, 0, rawPreviewFrame.height(), rawPreviewFrame.width());
        }
        // Each side moves in by safe times the size, so with safe 0.05 the 1620x1080 box shrinks
        // to 1458x972 and is then centred at (231, 54).
        safeAreaFrame.inset(safeAreaFrame.width() * safe, safeAreaFrame.height() * safe);
        safeAreaFrame.offsetTo((bmpW - safeAreaFrame.width()) / 2, (bmpH - safeAreaFrame.height()) / 2);

        return crop(photo, rawPreviewFrame, safeAreaFrame, matrix, reverse);
    }

    /**
     * Cuts a cropWidth x cropHeight region centred in previewFrame's dimensions and applies the
     * rotation matrix with filtering, so the returned bitmap is already turned to display
     * orientation; the sizes come from safeAreaFrame, truncated to whole pixels.
     */
    private static Bitmap crop(Bitmap bitmap, Rect previewFrame, RectF safeAreaFrame,
                               Matrix rotationMatrix, boolean reverseDimens) {
        int width= previewFrame.width(), height= previewFrame.height();
        int cropHeight = (int) (height * safeAreaFrame.height() / (float) height);
        int cropWidth = (int) (width * safeAreaFrame.width() / (float) width);
        return Bitmap.createBitmap(bitmap, (int) ((width - cropWidth) / 2.0f),
                (int) ((height - cropHeight) / 2.0f), cropWidth, cropHeight, rotationMatrix, true);
    }

    /**
     * Builds a pure rotation for the camera's preview correction on the default display; any value
     * other than 90, 180 or 270 leaves the identity matrix, so the crop is not rotated.
     */
    private static Matrix findRotationMatrix(@NonNull Context context, @NonNull VideoModule.CameraSource facing) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        int rotation= CameraUtils.getInternalPreviewCorrection(facing, d);
        Trace.d("findRotationMatrix: " + rotation);

        Matrix matrix = new Matrix();
        switch (rotation) {
            case 270:
                matrix.preRotate(270);
                break;
            case 0:
                break;
            case 90:
                matrix.preRotate(90);
                break;
            case 180:
                matrix.preRotate(180);
                break;
        }
        return matrix;
    }
}
