/*
 * Owns one AdView for an ad row: loadAd sends it a default AdRequest with no added targeting, and
 * destroy releases the view, so destroy belongs at the end of the row's use.
 */
package jp.vellevio.thumbnailbookmark.widget;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The banner of an ad row: loadAd asks its AdView for an ad, destroy releases it.
 */
public final class AdBannerController {
	final Context context;
	public final AdView adView;

	public AdBannerController(Context context, AdView adView) {
		this.context = context;
		this.adView = adView;
	}

	public final void loadAd() {
		adView.loadAd(new AdRequest.Builder().build());
	}

	public final void destroy() {
		adView.destroy();
	}
}
