/*
 * Stand-in for Google Mobile Ads' AdView, the banner view. There is no creative to draw: a loaded
 * banner is an empty view of its AdSize in device pixels, and before loading or after destroy() it
 * takes no room.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private String unitId;
    private AdSize size;
    private boolean loaded;

    public AdView(Context context) { super(context); }

    public void setAdUnitId(String unitId) { this.unitId = unitId; }

    public void setAdSize(AdSize size) { this.size = size; }

    public void loadAd(AdRequest request) {
        loaded = true;
        requestLayout();
    }

    public void destroy() { loaded = false; }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float d = loaded ? getResources().getDisplayMetrics().density : 0;
        setMeasuredDimension(resolveSize(Math.round(size.width * d), widthSpec),
            resolveSize(Math.round(size.height * d), heightSpec));
    }
}
