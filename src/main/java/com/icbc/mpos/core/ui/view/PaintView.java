/*
 * Signature pad that draws finger strokes into an off-screen bitmap fixed at construction, which
 * onDraw copies to the screen. clear brings back the white background with the code drawn in light
 * gray, and getBitmap returns that same bitmap so it can be saved.
 */
package com.icbc.mpos.core.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * 签名板：白底手写，底部淡色显示电子签名特征码
 */
public class PaintView extends View {
	private final Bitmap bitmap;
	private final Canvas canvas;
	private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final String esignCode;
	private boolean drawn;

	public PaintView(Context context, int width, int height, String esignCode) {
		super(context);
		this.esignCode = esignCode;
		// Each side is at least 1 pixel, because createBitmap rejects a zero size.
		bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		pen.setColor(Color.BLACK);
		pen.setStyle(Paint.Style.STROKE);
		pen.setStrokeWidth(6);
		pen.setStrokeCap(Paint.Cap.ROUND);
		pen.setStrokeJoin(Paint.Join.ROUND);
		mark.setColor(Color.LTGRAY);
		// The text size is a sixth of the height, with a floor of 12. For example, a height of 300
		// gives 50.
		mark.setTextSize(Math.max(height / 6f, 12f));
		mark.setTextAlign(Paint.Align.CENTER);
		setFocusable(true);
		clear(false);
	}

	/** 清空签名，redraw为true时立即重绘 */
	public void clear(boolean redraw) {
		canvas.drawColor(Color.WHITE);
		if (esignCode != null) {
			// The code is centered horizontally, with its baseline one text size above the bottom
			// edge.
			canvas.drawText(esignCode, bitmap.getWidth() / 2f, bitmap.getHeight() - mark.getTextSize(), mark);
		}
		path.reset();
		drawn = false;
		if (redraw) {
			invalidate();
		}
	}

	public boolean hasDraw() {
		return drawn;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas c) {
		c.drawBitmap(bitmap, 0, 0, null);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.moveTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			path.lineTo(x, y);
			canvas.drawPath(path, pen);
			// Only a move sets this flag, so a tap with no movement leaves hasDraw false.
			drawn = true;
			break;
		// Up, cancel and any other action finish the stroke and reset the path, so the next down
		// starts a separate stroke.
		default:
			path.lineTo(x, y);
			canvas.drawPath(path, pen);
			path.reset();
			break;
		}
		invalidate();
		return true;
	}
}
