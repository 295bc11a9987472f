/*
 * Static bitmap helpers that choose a power-of-two decode sample size, save a bitmap as a PNG
 * file, and scale a bitmap to an ImageView's size.
 */
package com.icbc.mpos.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具
 */
public final class BitmapUtil {

	private BitmapUtil() {
	}

	/**
	 * 采样率：2的幂，使像素数不超过maxNumOfPixels，且短边不小于minSideLength
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		// Widened to long so the pixel product cannot overflow int. Example: 4000x3000 with
		// minSideLength 500 and maxNumOfPixels 1000000 steps through 1, 2 and 4, and at 4 the
		// image is 1000x750 = 750000 pixels, so 4 is returned.
		long w = options.outWidth;
		long h = options.outHeight;
		int sample = 1;
		while ((w / sample) * (h / sample) > maxNumOfPixels
				&& Math.min(w, h) / (sample * 2) >= minSideLength) {
			sample *= 2;
		}
		return sample;
	}

	/** 以PNG保存，必要时建目录，成功返回true */
	public static boolean saveImage(String path, Bitmap bitmap) {
		if (bitmap == null) {
			return false;
		}
		File file = new File(path);
		// getParentFile returns null for a bare file name, so the path must include a directory.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** 按ImageView大小缩放，返回新图（未布局时用其布局参数，仍无尺寸则原尺寸复制） */
	public static Bitmap zoomBitmap(Bitmap src, ImageView view) {
		int w = view.getWidth() > 0 ? view.getWidth()
				: view.getLayoutParams() != null && view.getLayoutParams().width > 0 ? view.getLayoutParams().width : src.getWidth();
		int h = view.getHeight() > 0 ? view.getHeight()
				: view.getLayoutParams() != null && view.getLayoutParams().height > 0 ? view.getLayoutParams().height : src.getHeight();
		// copy always yields a separate immutable bitmap, even when the scaled size equals the
		// source.
		return Bitmap.createScaledBitmap(src, w, h, true).copy(Bitmap.Config.ARGB_8888, false);
	}
}
