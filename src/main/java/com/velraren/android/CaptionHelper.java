/*
 * Factory for a settings object that carries no fields; each create call makes a new one.
 */
package com.velraren.android;

import android.content.Context;

/**
 * Caption settings the gallery hands to each photo page; this build has none beyond the
 * visibility flag each page gets itself.
 */
public class CaptionHelper {

    public static CaptionHelper create(Context context) {
        return new CaptionHelper();
    }
}
