/*
 * Draws a clickable text span in a chosen color or the paint's link color, optionally underlined,
 * and paints a highlight background while its loading flag is set through the AuthDialogCallback
 * methods.
 */
package com.mellador.stat;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * 带颜色的ClickSpan
 *
 */

public abstract class ColoredClickableSpan extends ClickableSpan implements AuthDialogCallback {
	public final int color;
	/**
	 * Doubles as the loading state and takes effect the next time updateDrawState runs.
	 */
	private boolean highlighted;
	private final boolean useCustomColor;
	private final boolean underlined;
	private final int backgroundColor;

	/**
	 * 仅指定高亮背景色，文字使用默认的超链接颜色
	 */
	public ColoredClickableSpan(final int highlightBackgroundColor) {
		// Color 0 is ignored because useCustomColor is false, so the link color applies and no
		// underline is forced.
		this(highlightBackgroundColor, 0, false, false);
	}

	public ColoredClickableSpan(final int highlightBackgroundColor, final int color, final boolean underlined) {
		this(highlightBackgroundColor, color, true, underlined);
	}

	@Override
	public boolean isLoading() {
		return highlighted;
	}

	@Override
	public void setLoading(final boolean loading) {
		highlighted = loading;
	}

	ColoredClickableSpan(final int highlightBackgroundColor, final int color, final boolean useCustomColor, final boolean underlined) {
		this.backgroundColor = highlightBackgroundColor;
		this.color = color;
		this.useCustomColor = useCustomColor;
		this.underlined = underlined;
	}

	@Override
	public void updateDrawState(final TextPaint ds) {
		if (useCustomColor) {
			ds.setColor(color);
		} else {
			ds.setColor(ds.linkColor);
		}
		if (highlighted) {
			ds.bgColor = backgroundColor;
		} else {
			// Zero clears the background, so a span that stops loading loses its highlight.
			ds.bgColor = 0;
		}
		// Only ever turns underlining on; when false, the paint's current underline setting is
		// left as it is.
		if (underlined) {
			ds.setUnderlineText(true);
		}
	}
}
