/*
 * Draws a red circle with white bold text as a badge layer on a LayerDrawable icon. setBadge puts
 * the badge in the R.id.ic_badge layer, reusing any BadgeDrawable already there. It does nothing
 * below Lollipop. The text "0" keeps the badge hidden.
 */
package jp.vellevio.thumbnailbookmark.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;

import jp.vellevio.thumbnailbookmark.R;

public final class BadgeDrawable extends Drawable {
	private Paint circlePaint;
	private Paint textPaint;
	private boolean visible = false;

	private String text = "";

	public BadgeDrawable() {
		circlePaint = new Paint();
		circlePaint.setColor(Color.RED);
		circlePaint.setAntiAlias(true);
		circlePaint.setStyle(Paint.Style.FILL);

		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextSize(28f);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * badgeText must be non-null, because equalsIgnoreCase is called on it.
	 */
	public static void setBadge(LayerDrawable icon, String badgeText) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

		BadgeDrawable badge;
		Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
		if (reuse != null && reuse instanceof BadgeDrawable) {
			badge = (BadgeDrawable) reuse;
		} else {
			badge = new BadgeDrawable();
		}

		badge.text = badgeText;
		badge.visible = !badgeText.equalsIgnoreCase("0");
		badge.invalidateSelf();

		// mutate() keeps the layer change from reaching other drawables that share this icon's
		// constant state.
		icon.mutate();
		icon.setDrawableByLayerId(R.id.ic_badge, badge);
	}

	@Override
	public final void draw(Canvas canvas) {
		if (!visible) return;

		Rect bounds = getBounds();

		float w = bounds.right - bounds.left;
		float h = bounds.bottom - bounds.top;
		// r is a quarter of the larger side. For 48x48 bounds, r=12, cx=48-12-1+14=49, cy=2, and
		// the circle radius is (int)19.5=19, so the circle extends past the top-right corner of
		// the bounds.
		float r = Math.max(w, h) / 2f / 2f;
		float cx = (w - r - 1) + 14f;
		float cy = r - 10f;
		canvas.drawCircle(cx, cy, (int) (r + 7.5), circlePaint);

		Rect textBounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		float textHeight = (textBounds.bottom - textBounds.top);
		// Moving the baseline down by half the measured text height centres the glyphs vertically
		// on cy.
		cy += textHeight / 2f;
		canvas.drawText(text, cx, cy, textPaint);
	}

	@Override
	public final void setAlpha(int alpha) {
	}

	@Override
	public final void setColorFilter(ColorFilter cf) {
	}

	@Override
	public final int getOpacity() {
		return 0;
	}
}
