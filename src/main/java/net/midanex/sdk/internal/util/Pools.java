package net.midanex.sdk.internal.util;

/**
 * The support library's object pools, under the SDK's name.
 */
public final class Pools {

    private Pools() {
    }

    /**
     * This adds nothing to the support library pool; it only gives it a name in this package.
     */
    public static class SynchronizedPool<T> extends android.support.v4.util.Pools.SynchronizedPool<T> {

        public SynchronizedPool(int maxPoolSize) {
            super(maxPoolSize);
        }
    }
}
