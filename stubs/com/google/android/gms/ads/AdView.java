// Stand-in for the mobile-ads banner view (com.google.android.gms.ads.AdView). It is an empty
// FrameLayout that loads nothing; the requests it is given are kept in the public list "requests".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdView extends FrameLayout {
    /** Requests passed to loadAd, oldest first. */
    public final List<AdRequest> requests = Collections.synchronizedList(new ArrayList<AdRequest>());

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Records the request; no ad is loaded. */
    public void loadAd(AdRequest request) {
        requests.add(request);
    }

    /**
     * Empty here, unlike the real AdView, whose pause, resume and destroy act on the loaded ad.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
