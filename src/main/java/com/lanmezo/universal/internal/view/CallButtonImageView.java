/*
 * Provides one tinted call button and the `Type` table that maps ordinals from a configuration
 * string to icons and inflation rules. `Type.valuesOf` parses "3,0,17"-style strings, and
 * `Type.inflate` builds a themed view, tags it with its type and routes its clicks to the
 * `CallButtonBar`. The view re-tints itself from a color state list whenever its drawable state
 * changes. Enabling or disabling a button sets its layout weight, alpha and vertical offset
 * together: the first change is applied directly and later changes are animated, so a disabled
 * button shrinks out of the row.
 */
package com.lanmezo.universal.internal.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.hardware.Camera;
import android.support.annotation.DrawableRes;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import com.lanmezo.universal.R;

public class CallButtonImageView extends AppCompatImageView {

    private static final OvershootInterpolator OVERSHOOT_INTERPOLATOR = new OvershootInterpolator();
    private static final AccelerateInterpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();
    /**
     * Shared placeholder that marks "first state already applied" in `setEnabled`. It is never
     * started.
     */
    private static final AnimatorSet EMPTY_ANIMATOR_SET = new AnimatorSet();

    /**
     * Color state list that `drawableStateChanged` uses to re-tint. Null means no tint.
     */
    private ColorStateList tint;
    private Type type;
    @Nullable
    private AnimatorSet animator;

    public enum Type {
        MICRO                   (R.drawable.universal_icon_call_micro),
        VIDEO                   (R.drawable.universal_icon_call_video),
        /**
         * On a local bar with fewer than two cameras, there is nothing to switch to, so no view is
         * made. Remote bars always get the button.
         */
        VIDEO_SOURCE            (R.drawable.universal_icon_call_video_source) {
                                        @Nullable @Override CallButtonImageView inflate(@NonNull Context ctx, @NonNull CallButtonBar buttonBar) {
                                            if (this == VIDEO_SOURCE && !buttonBar.isRemote() && getNumberOfCameras() < 2) {
                                                return null;
                                            }
                                            return super.inflate(ctx, buttonBar);
                                        }
                                    },
        AUDIO_SOURCE            (R.drawable.universal_icon_call_audio_source),
        VIDEO_PAUSE_RESUME      (R.drawable.universal_icon_call_pause_resume),
        SHARE_MEDIA             (R.drawable.universal_icon_call_share),
        FLASH                   (R.drawable.universal_icon_call_flash),
        ERASE                   (R.drawable.universal_icon_call_erase),
        /**
         * SHARE_STOP uses the same icon as SHARE_MEDIA, and SNAPSHOT uses the same icon as
         * SHARE_PHOTO.
         */
        SHARE_STOP              (R.drawable.universal_icon_call_share),
        RECORDING_PAUSE_RESUME  (R.drawable.universal_icon_call_recording_pause_resume),
        SHARE_PHOTO             (R.drawable.universal_icon_call_share_photo),
        SHARE_PICTURE           (R.drawable.universal_icon_call_share_picture),
        GEOLOCATION             (R.drawable.universal_icon_call_geolocation),
        SAVE_MEDIA              (R.drawable.universal_icon_call_save_media),
        SNAPSHOT                (R.drawable.universal_icon_call_share_photo),
        SCREENCAST              (R.drawable.universal_icon_call_screencast),
        MESSAGES                (R.drawable.universal_icon_call_messaging),
        HANGUP                  (R.drawable.universal_icon_call_hangup) {
                                        @Nullable @Override CallButtonImageView inflate(@NonNull Context ctx, @NonNull CallButtonBar buttonBar) {
                                            CallButtonImageView imgView = super.inflate(ctx, buttonBar);
                                            if (imgView != null) {
                                                // The hang-up button clears its tint so its icon
                                                // keeps the drawable's own colors in every state.
                                                imgView.setColorFilter((ColorStateList)null);
                                            }
                                            return imgView;
                                        }
                                    };

        public static String SEPARATOR = ",";

        public final int drawable;

        Type(@DrawableRes int drawableResId) {
            this.drawable = drawableResId;
        }

        @Nullable CallButtonImageView inflate(@NonNull Context ctx, @NonNull CallButtonBar buttonBar) {
            // The theme wrapper makes the layout and tint color resolve against the library theme,
            // whatever theme the host context has.
            ContextThemeWrapper thctx = new ContextThemeWrapper(ctx, R.style.universal_Theme);
            // The bar is passed as parent so the view gets `LinearLayout` params, which weight and
            // gravity depend on. It is not attached here because `CallButtonBar` calls `addView`
            // itself.
            final CallButtonImageView imgView = (CallButtonImageView) LayoutInflater.from(thctx).inflate(R.layout.universal_view_call_button, buttonBar, false);
            final ColorStateList tint = ContextCompat.getColorStateList(thctx, R.color.universal_colorCallButtonTint);
            imgView.setType(this);
            imgView.setColorFilter(tint);
            imgView.setOnClickListener(buttonBar);
            imgView.setLongClickable(false);
            return imgView;
        }

        private static int getNumberOfCameras() {
            return Camera.getNumberOfCameras();
        }

        @NonNull
        public static Type[] valuesOf(@Nullable String values) {
            // Null or empty input gives an empty array, so nothing is inflated.
            if (TextUtils.isEmpty(values)) {
                return new Type[0];
            }
            // Example: "0,x,99,17" gives [MICRO, null, null, HANGUP]. "x" fails to parse, and 99
            // has no entry in the lookup table.
            String[] numbers = values.split(SEPARATOR);
            if (numbers.length == 0) {
                return new Type[0];
            }
            Type[] types = new Type[numbers.length];
            int index;
            for (int i = 0; i < numbers.length; i++) {
                try {
                    // Any entry that is not a plain integer, including one with spaces such as "
                    // 1", throws here and leaves its slot null.
                    index = Integer.valueOf(numbers[i]);
                } catch (NumberFormatException e) {
                    continue;
                }
                types[i] = REVERSE_LUT.get(index);
            }
            return types;
        }

        /**
         * Maps each ordinal to its constant. `SparseArray.get` returns null for an unknown
         * ordinal.
         */
        private static final SparseArray<Type> REVERSE_LUT = new SparseArray<Type>() {{
            for (Type type : Type.values()) {
                put(type.ordinal(), type);
            }
        }};
    }

    public CallButtonImageView(Context context) {
        super(context);
    }

    public CallButtonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallButtonImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setType(Type type) {
        this.type = type;
        setImageResource(type.drawable);
    }

    public Type getType() {
        return type;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Re-tints on every state change, such as enabled, activated or pressed. The null check
        // matters because the super constructor can call this before `tint` is set.
        if (tint != null && tint.isStateful()) {
            updateTintColor();
        }
    }

    public void setColorFilter(@Nullable ColorStateList tint) {
        this.tint = tint;
        if (tint == null) {
            super.setColorFilter(null);
        } else {
            int[] state = getDrawableState();
            // The color for the current drawable state is applied, with 0 as the fallback when the
            // list has no match.
            super.setColorFilter(tint.getColorForState(state, 0));
        }
    }

    private void updateTintColor() {
        int[] state = getDrawableState();
        // This calls the `ImageView` int overload, so the stored `tint` stays as it is.
        setColorFilter(tint.getColorForState(state, 0));
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Focusability follows the enabled flag. The visual change runs only when the flag really
        // flips.
        boolean hasChanged = enabled != isEnabled();
        super.setEnabled(enabled);
        super.setFocusable(enabled);
        if (hasChanged) {
            if (animator != null && animator.isStarted()) {
                animator.cancel();
            }
            if (animator != null) {
                animator = createAnimator(enabled);
                animator.start();
            } else {
                // First flip after inflation: `animator` is still null, so the target weight,
                // alpha and offset are applied at once without animation.
                setWeight(getWeightForVisibility(enabled));
                setAlpha(getAlphaForVisibility(enabled));
                setTranslationY(getTranslationYForVisibility(enabled));
            }
        }
        // From now on `animator` is non-null, so every later flip in `setEnabled` animates.
        if (animator == null) {
            animator = EMPTY_ANIMATOR_SET;
        }
    }

    @NonNull
    private AnimatorSet createAnimator(boolean enabled) {
        AnimatorSet set = new AnimatorSet();
        // "weight" is resolved by reflection to `getWeight`/`setWeight`, which is why both carry
        // `@Keep`. The getter supplies the start value.
        set.playTogether(ObjectAnimator.ofFloat(this, "weight", getWeightForVisibility(enabled)),
                         ObjectAnimator.ofFloat(this, "alpha", getAlphaForVisibility(enabled)),
                         ObjectAnimator.ofFloat(this, "translationY", getTranslationYForVisibility(enabled)));
        // Enabling overshoots slightly for a pop-in. Disabling accelerates away.
        if (enabled) {
            set.setInterpolator(OVERSHOOT_INTERPOLATOR);
        } else {
            set.setInterpolator(ACCELERATE_INTERPOLATOR);
        }
        return set;
    }

    private float getTranslationYForVisibility(boolean enabled) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        boolean anchoredToTop = lp instanceof LinearLayout.LayoutParams && ((LinearLayout.LayoutParams)lp).gravity == Gravity.TOP;
        float h = getResources().getDimension(R.dimen.universal_call_button_bar_height);
        // A disabled button moves twice the bar height away from its anchored edge. With a height
        // of 56 px, it moves -112 px for TOP gravity and +112 px otherwise.
        return enabled ? 0 : (anchoredToTop ? -h : h) * 2f;
    }

    private float getAlphaForVisibility(boolean enabled) {
        return enabled ? 1f : 0f;
    }

    private float getWeightForVisibility(boolean enabled) {
        return enabled ? 1f : 0f;
    }

    @Keep
    public float getWeight() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Without `LinearLayout` params there is no stored weight, so 1 or 0 is reported from the
        // enabled flag.
        return lp instanceof LinearLayout.LayoutParams ? ((LinearLayout.LayoutParams)lp).weight : isEnabled() ? 1f : 0f;
    }

    @Keep
    public void setWeight(float weight) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Layout is requested on the parent only when the weight really changes, since each
        // animation frame calls this.
        if (lp instanceof LinearLayout.LayoutParams && ((LinearLayout.LayoutParams)lp).weight != weight){
            ((LinearLayout.LayoutParams)lp).weight = weight;
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestLayout();
            }
        }
    }
}
