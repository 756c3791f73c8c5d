/*
 * Reports the outcome of a runtime permission request. It holds the requested permissions, their
 * grant results, the per-permission rationale flags and a never-ask-again flag. granted() reduces
 * the results to a single yes or no.
 */
package com.lanmezo.universal.event;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import java.util.Arrays;

import net.midanex.sdk.event.Event;

public class UniversalPermissionsEvent extends Event {
    @NonNull
    private final String[] permissions;
    @NonNull
    private final int[] grantResults;
    @NonNull
    private final boolean[] shouldShowRationales;
    private final boolean neverAskAgain;

    /**
     * Keeps the passed array references, so the caller and this event share the same arrays.
     */
    public UniversalPermissionsEvent(@NonNull String[] permissions, @NonNull int[] grantResults, @NonNull boolean[] shouldShowRationales, boolean neverAskAgain) {
        this.permissions = permissions;
        this.grantResults = grantResults;
        this.shouldShowRationales = shouldShowRationales;
        this.neverAskAgain = neverAskAgain;
    }

    /**
     * Returns false at the first PERMISSION_DENIED. For example, results {GRANTED, DENIED} give
     * false. An empty results array gives true.
     */
    public boolean granted() {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @NonNull
    public boolean[] shouldShowRationales() {
        return shouldShowRationales;
    }

    public boolean neverAskAgain() {
        return neverAskAgain;
    }

    @Override
    public String toString() {
        return "UniversalPermissionsEvent{" +
                "permissions=" + Arrays.toString(permissions) +
                ", grantResults=" + Arrays.toString(grantResults) +
                ", shouldShowRationales=" + Arrays.toString(shouldShowRationales) +
                ", neverAskAgain=" + neverAskAgain +
                '}';
    }
}
