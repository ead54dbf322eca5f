// A stand-in for Google Mobile Ads' AdSize, used because play-services-ads is not served here.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.TypedValue;

public class AdSize {
    /** The standard banner, 50dp high. */
    public static final AdSize BANNER = new AdSize(50);

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp,
                context.getResources().getDisplayMetrics()));
    }
}
