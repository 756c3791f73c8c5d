// Stand-in for android.support.customtabs.CustomTabsIntent (com.android.support:customtabs), which
// is not served here: it opens the link with ACTION_VIEW, carrying the Custom Tabs protocol extras
// so that a browser that supports them shows the tab as built.
package android.support.customtabs;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;

public final class CustomTabsIntent {

    private static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";
    private static final String EXTRA_TITLE_VISIBILITY_STATE = "android.support.customtabs.extra.TITLE_VISIBILITY";
    private static final String EXTRA_ENABLE_URLBAR_HIDING = "android.support.customtabs.extra.ENABLE_URLBAR_HIDING";
    private static final String EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";
    private static final int SHOW_PAGE_TITLE = 1;

    public final Intent intent;
    @Nullable
    private final Bundle startAnimationBundle;

    private CustomTabsIntent(Intent intent, @Nullable Bundle startAnimationBundle) {
        this.intent = intent;
        this.startAnimationBundle = startAnimationBundle;
    }

    public void launchUrl(Context context, Uri url) {
        intent.setData(url);
        context.startActivity(intent, startAnimationBundle);
    }

    public static final class Builder {

        private final Intent intent = new Intent(Intent.ACTION_VIEW);
        @Nullable
        private Bundle startAnimationBundle;

        public Builder() {
            // A session extra (even without a session) is what marks the intent as a Custom Tab.
            intent.putExtra(EXTRA_SESSION, (Bundle) null);
        }

        public Builder setShowTitle(boolean showTitle) {
            intent.putExtra(EXTRA_TITLE_VISIBILITY_STATE, showTitle ? SHOW_PAGE_TITLE : 0);
            return this;
        }

        public Builder enableUrlBarHiding() {
            intent.putExtra(EXTRA_ENABLE_URLBAR_HIDING, true);
            return this;
        }

        public Builder setToolbarColor(@ColorInt int color) {
            intent.putExtra(EXTRA_TOOLBAR_COLOR, color);
            return this;
        }

        public Builder setStartAnimations(Context context, int enterResId, int exitResId) {
            startAnimationBundle = ActivityOptions.makeCustomAnimation(context, enterResId, exitResId).toBundle();
            return this;
        }

        public CustomTabsIntent build() {
            return new CustomTabsIntent(intent, startAnimationBundle);
        }
    }
}
