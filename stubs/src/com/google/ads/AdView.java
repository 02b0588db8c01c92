// Stand-in for the ad service library: the ad banner view, inflated from layout XML as the tag
// com.google.ads.AdView. It is a plain empty view; no ad is ever fetched or shown.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        // The layout's ad attributes are never read, unlike the real view.
        super(context, attrs);
    }

    /** There is no ad service, so the request is dropped and the view stays empty. */
    public void loadAd(AdRequest request) {
    }
}
