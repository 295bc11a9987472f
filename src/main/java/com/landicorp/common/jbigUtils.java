/*
 * Converts between Android Bitmaps and 1-bit JBIG data through a native library that is loaded
 * when the class initializes. To encode, a bitmap is thresholded into a packed 1-bit buffer whose
 * rows are padded to 4-byte multiples. That buffer goes through jEncoder to the native jbgEncoder,
 * which fills a preallocated 100000-byte array and reports the used length in the holder's size
 * field. To decode, jDecoder passes compressed bytes to jbgDecoder, which fills in the dimensions
 * and pixels, and convertToBitmap expands each bit into a black or white ARGB pixel.
 * saveBmpToJbgWithHead also prepends a 62-byte little-endian BMP header built by the three write
 * helpers.
 */
package com.landicorp.common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

import java.io.IOException;

public class jbigUtils {
	private static final String DEBUG_TAG = "jbigUtils";

	/**
	 * Reads the compressed bytes and length from jbgData and writes width, height, planes and
	 * pixel bytes into bmpData's fields; callers in this class ignore the returned int.
	 */
	public native int jbgDecoder(native_JbgData jbgData, native_BmpData bmpData);

	public native int jbgEncoder(native_BmpData bmpData, native_JbgData jbgData);

	/**
	 * Holds a compressed byte buffer and its byte count: an input for decoding, and an output
	 * whose size the encoder sets.
	 */
	class native_JbgData {
		byte[] buffer;
		int size;
	}

	/**
	 * Holds image dimensions, bits per pixel and the packed pixel bytes exchanged with the native
	 * methods.
	 */
	class native_BmpData {
		int width;
		int height;
		int planes;
		byte[] buffer;
	}

	static {
		// Runs in the static initializer so the native methods are bound before any instance
		// method can call them; if the library is absent, class initialization throws
		// UnsatisfiedLinkError.
		System.loadLibrary("jbig");
	}

	/**
	 * The native encoder writes compressed bytes into jbgdata and sets size, which starts at 0, so
	 * the return value is the number of valid bytes; jbgdata must be large enough for the output.
	 */
	public int jEncoder(int width, int height, int planes, byte[] bmpdata,
			byte[] jbgdata) {
		native_BmpData bmpData = new native_BmpData();
		bmpData.width = width;
		bmpData.height = height;
		bmpData.planes = planes;
		bmpData.buffer = bmpdata;
		native_JbgData jbgData = new native_JbgData();
		jbgData.size = 0;
		jbgData.buffer = jbgdata;
		jbgEncoder(bmpData, jbgData);
		return jbgData.size;
	}

	/**
	 * Returns the decoded byte count derived from the dimensions the native call filled in, e.g.
	 * 384 x 100 x 1 / 8 = 4800; the integer division drops any partial byte.
	 */
	public int jDecoder(int jbgdatalen, byte[] jbgdata, byte[] jbgboudata) {
		native_JbgData jbgData = new native_JbgData();
		jbgData.size = jbgdatalen;
		jbgData.buffer = jbgdata;
		native_BmpData bmpData = new native_BmpData();
		bmpData.width = 0;
		bmpData.height = 0;
		bmpData.planes = 0;
		bmpData.buffer = jbgboudata;
		jbgDecoder(jbgData, bmpData);
		return bmpData.width * bmpData.height * bmpData.planes / 8;
	}

	/**
	 * Overload that allocates a fixed 100000-byte pixel buffer and returns the whole holder so the
	 * caller can read the decoded dimensions.
	 */
	public native_BmpData jDecoder(int jbgdatalen, byte[] jbgdata) {
		native_JbgData jbgData = new native_JbgData();
		jbgData.size = jbgdatalen;
		jbgData.buffer = jbgdata;
		native_BmpData bmpData = new native_BmpData();
		bmpData.width = 0;
		bmpData.height = 0;
		bmpData.planes = 0;
		bmpData.buffer = new byte[100000];
		jbgDecoder(jbgData, bmpData);
		return bmpData;
	}

	public Bitmap convertToBitmap(byte[] esigndata) {

		native_BmpData bmpData = jDecoder(esigndata.length, esigndata);
		// Packed pixel byte count; with planes 1, a 384 x 100 image gives 4800 bytes, which expand
		// to 38400 pixels.
		int bytelength = bmpData.width * bmpData.height * bmpData.planes / 8;
		byte temp;
		int mark = 0;
		// Opaque black for set bits; after is opaque white for clear bits.
		int before =0xFF000000;

		int after =0xFFFFFFFF;
		
		int[] color = new int[bmpData.width*bmpData.height];
		for (int i = 0; i < bytelength; i++) {
			temp = bmpData.buffer[i];
			// Bits are read most significant first, so bit 7 of each byte is the leftmost of its
			// eight pixels; mark advances eight per byte.
			for (int j = 7; j >= 0; j--) {
				if ((temp >> j & 1) == 1) {
					color[mark++] = before;
				} else {
					color[mark++] = after;
				}
			}
		}
		return  Bitmap.createBitmap(
				color, bmpData.width, bmpData.height, Bitmap.Config.ARGB_8888);
}

    /**
     * 保存为JBG文件
     *
     * @param mBitmap 要保存的Bitmap对象
     * @return 返回jbig数据
     */
    public static byte[] saveBmpToJbg(Bitmap mBitmap, int width, int height) {
        // A null bitmap yields null rather than an empty array.
        if (mBitmap == null) {
            return null;
        }
        int mWidth = mBitmap.getWidth();
        int mHeight = mBitmap.getHeight();

        // 计算压缩的比率
        float scaleWidth = (float) width / mWidth;
        // Scale factors to the requested size, e.g. a 200-pixel-wide bitmap with width 400 gives
        // 2.0.
        float scaleHeight = (float) height / mHeight;

        // 缩放图片动作
        Matrix mMatrix = new Matrix();
        mMatrix.postScale(scaleWidth, scaleHeight);

        // The true flag asks for filtered scaling, so edge pixels can take intermediate shades
        // before thresholding.
        Bitmap result = Bitmap.createBitmap(mBitmap, 0, 0, mWidth, mHeight,
                mMatrix, true);

        // Rounds each row up to whole 32-bit words: width 100 gives 4 words, 16 bytes, 128 bit
        // columns.
        int numWord = (result.getWidth() + 31) / 32;
        int mBmpWidth = numWord * 4;
        int mBmpHeight = result.getHeight();
        int bufferSize = mBmpWidth * mBmpHeight;
        Log.d(DEBUG_TAG, "修正后像素宽:" + mBmpWidth + "修正后像素高:" + mBmpHeight + "像素存放字节数:" + bufferSize);
        byte[] sData = new byte[bufferSize];// 像素信息
        int wWidth = 0;
        int wByteIndex = 0;
        int nCol = 0;
        int nRealCol = 0;
        int nByte = 0;
        int gray, red, green, blue;
        int clr;
        while (nCol < result.getHeight()) { // 对于每一行来说
            wWidth = 0;
            wByteIndex = 0;
            nByte = 0;
            while (wWidth < result.getWidth()) {
                clr = result.getPixel(wWidth, nCol);
                red = Color.red(clr);
                blue = Color.blue(clr);
                green = Color.green(clr);
                // Components are inverted so dark pixels produce high gray values; black becomes
                // gray 255.
                red = 0xff - red;
                blue = 0xff - blue;
                green = 0xff - green;
                gray = (int) (0.3 * (float) red + 0.59 * (float) green + 0.11 * (float) blue);
                // Gray at or below 95 (a light original pixel) appends bit 0, otherwise bit 1, so
                // dark pixels become set bits, which convertToBitmap draws as black.
                if (gray <= 95) {
                    // Shifts the current byte left and appends the new bit, so after eight pixels
                    // the first one sits in the top bit.
                    sData[nRealCol * mBmpWidth + wByteIndex] = (byte) (((255 & sData[nRealCol * mBmpWidth
                            + wByteIndex] << 1)) & 0xFF);
                } else {
                    sData[nRealCol * mBmpWidth + wByteIndex] = (byte) (((255 & (sData[nRealCol
                            * mBmpWidth + wByteIndex] << 1)) | 1) & 0xFF);
                }
                nByte++;
                if (nByte == 8) {
                    nByte = 0;
                    wByteIndex++;
                }
                wWidth++;
            }
            // Shifts a partly filled final byte so its pixels stay left-aligned with zero padding;
            // width 100 leaves 4 bits, so 4 more shifts run.
            if (nByte != 0) {
                for (; nByte < 8; nByte++) {
                    sData[nRealCol * mBmpWidth + wByteIndex] = (byte) (255 & sData[nRealCol
                            * mBmpWidth + wByteIndex] << 1);
                }
            }
            nCol++;
            // Rows are stored top-down here because nRealCol tracks nCol.
            nRealCol++;
        }
        byte[] jbgdata = new byte[100000];
        jbigUtils mjbig = new jbigUtils();
        // The encoder receives the padded width (128 for a 100-pixel bitmap) rather than the
        // bitmap width.
        int jsize = mjbig.jEncoder(mBmpWidth * 8, mBmpHeight, 1, sData,
                jbgdata);
        Log.i(DEBUG_TAG, "Width:" + mBmpWidth * 8 + " Height:" + mBmpHeight);
        Log.i(DEBUG_TAG, "JBIGsize:" + jsize);
        // Only the jsize bytes the encoder reported are copied out of the oversized buffer.
        byte[] bits = new byte[jsize];
        System.arraycopy(jbgdata, 0, bits, 0, jsize);
        return bits;

    }

    /**
     * bitmap 转码加文件头info
     */
    public byte[] saveBmpToJbgWithHead(Bitmap mBitmap) {
        if (mBitmap == null) {
            return null;
        }
        byte[] dataBuffer = null;
        try {
            // 62 bytes: 14 for the file header, 40 for the info header and 8 for two palette
            // entries.
            byte[] bmpHeader = new byte[62];
            int bmpHeaderPos = 0;
            // bmp文件头bf
            int bfType = 0x4D42; // 文件类型
            // Padded row bytes times height plus the header, e.g. 100 x 50 gives 16 * 50 + 62 =
            // 862.
            long bfSize = (mBitmap.getWidth() + 31) / 32 * 4
                    * mBitmap.getHeight() + 62;// 文件大小
            int bfReserved1 = 0;// 保留，必须设置为0
            int bfReserved2 = 0;// 保留，必须设置为0
            long bfOffBits = 62;// 文件头到bitmap数据的偏移量

            writeWord(bmpHeader, bmpHeaderPos, bfType);
            bmpHeaderPos += 2;
            writeDword(bmpHeader, bmpHeaderPos, bfSize);
            bmpHeaderPos += 4;
            writeWord(bmpHeader, bmpHeaderPos, bfReserved1);
            bmpHeaderPos += 2;
            writeWord(bmpHeader, bmpHeaderPos, bfReserved2);
            bmpHeaderPos += 2;
            writeDword(bmpHeader, bmpHeaderPos, bfOffBits);
            bmpHeaderPos += 4;

            // bmp信息头
            long biSize = 40;// 信息头大小
            long biWidth = mBitmap.getWidth();// 位图宽度（像素数）
            long biHeight = mBitmap.getHeight();// 位图高度（像素数）
            int biPlanes = 1;// 目标设备的级别，必须是1
            int biBitCount = 1;// 表示1为单色位图
            long biCompression = 0;// 说明图象数据压缩类型，没有压缩
            long biSizeImage = (mBitmap.getWidth() + 31) / 32 * 4
                    * mBitmap.getHeight();// 像素数据的大小，biCompression=BI_RGB 时，可设置为0
            long biXpelsPerMeter = 2834;// 由象/米的水平分辨率
            long biYPelsPerMeter = 2834;// 由象/米的垂直分辨率
            long biClrUsed = 0;// 本图中所需的颜色索引的数目
            long biClrImportant = 0;// 对图象显示有重要影响的颜色索引的数目

            // Written as little-endian bytes FF FF FF 00, so palette entry 1 is white, while entry
            // 0, written first from biRGBQuad1, is black.
            long biRGBQuad = 0x00FFFFFF;
            long biRGBQuad1 = 0;
            // bmp信息头
            writeDword(bmpHeader, bmpHeaderPos, biSize);
            bmpHeaderPos += 4;
            writeLong(bmpHeader, bmpHeaderPos, biWidth);
            bmpHeaderPos += 4;
            writeLong(bmpHeader, bmpHeaderPos, biHeight);
            bmpHeaderPos += 4;
            writeWord(bmpHeader, bmpHeaderPos, biPlanes);
            bmpHeaderPos += 2;
            writeWord(bmpHeader, bmpHeaderPos, biBitCount);
            bmpHeaderPos += 2;
            writeDword(bmpHeader, bmpHeaderPos, biCompression);
            bmpHeaderPos += 4;
            writeDword(bmpHeader, bmpHeaderPos, biSizeImage);
            bmpHeaderPos += 4;
            writeLong(bmpHeader, bmpHeaderPos, biXpelsPerMeter);
            bmpHeaderPos += 4;
            writeLong(bmpHeader, bmpHeaderPos, biYPelsPerMeter);
            bmpHeaderPos += 4;
            writeDword(bmpHeader, bmpHeaderPos, biClrUsed);
            bmpHeaderPos += 4;
            writeDword(bmpHeader, bmpHeaderPos, biClrImportant);
            bmpHeaderPos += 4;
            writeDword(bmpHeader, bmpHeaderPos, biRGBQuad1);
            bmpHeaderPos += 4;
            writeDword(bmpHeader, bmpHeaderPos, biRGBQuad);
            bmpHeaderPos += 4;

            // bmp 位图数据, 从左下角开始，由左向右，由下向上的顺序
            int numWord = (mBitmap.getWidth() + 31) / 32;// 每行像素所占的32位字数
            int mBmpWidth = numWord * 4;
            int mBmpHeight = mBitmap.getHeight();
            int bufferSize = mBmpWidth * mBitmap.getHeight();
            Log.d(DEBUG_TAG, "bitmap 实际像素宽:" + biWidth + ",实际像素高:" + biHeight);
            Log.d(DEBUG_TAG, "修正后像素宽:" + mBmpWidth + "修正后像素高:" + mBmpHeight
                    + "像素存放字节数:" + bufferSize);
            byte[] sData = new byte[bufferSize];// 像素信息
            int wWidth = 0;
            int wByteIndex = 0;
            int nCol = 0;
            // Starts at the bottom row so the bitmap's top row is stored last, matching BMP's
            // bottom-up row order.
            int nRealCol = mBitmap.getHeight() - 1;
            int nByte = 0;
            int gray, red, green, blue;
            while (nCol < mBitmap.getHeight()) { // 对于每一行来说
                wWidth = 0;
                wByteIndex = 0;
                nByte = 0;
                while (wWidth < mBitmap.getWidth()) {
                    int clr = mBitmap.getPixel(wWidth, nCol);
                    red = Color.red(clr);
                    blue = Color.blue(clr);
                    green = Color.green(clr);

                    gray = (int) (0.3 * (float) red + 0.59 * (float) green + 0.11 * (float) blue);
                    // Without inversion, a dark pixel here gives bit 0 (palette black) and a light
                    // pixel gives bit 1 (palette white).
                    if (gray <= 95) {
                        sData[nRealCol * mBmpWidth + wByteIndex] = (byte) (((255 & sData[nRealCol
                                * mBmpWidth + wByteIndex] << 1)) & 0xFF);
                    } else {
                        sData[nRealCol * mBmpWidth + wByteIndex] = (byte) (((255 & (sData[nRealCol
                                * mBmpWidth + wByteIndex] << 1)) | 1) & 0xFF);
                    }
                    nByte++;
                    if (nByte == 8) {
                        nByte = 0;
                        wByteIndex++;
                    }
                    wWidth++;
                }
                if (nByte != 0) {
                    for (; nByte < 8; nByte++) {
                        sData[nRealCol * mBmpWidth + wByteIndex] = (byte) (255 & sData[nRealCol
                                * mBmpWidth + wByteIndex] << 1);
                    }
                }
                nCol++;
                nRealCol--;
            }
            byte[] jbgdata = new byte[100000];
            jbigUtils mjbig = new jbigUtils();
            int jsize = mjbig.jEncoder(mBmpWidth * 8, mBmpHeight, 1, sData,
                    jbgdata);
            Log.i(DEBUG_TAG, "Width:" + mBmpWidth * 8 + " Height:" + mBmpHeight);
            Log.i(DEBUG_TAG, "JBIGsize:" + jsize);
            // Result is the 62 header bytes followed directly by the jsize compressed bytes.
            dataBuffer = new byte[bmpHeader.length + jsize];
            System.arraycopy(bmpHeader, 0, dataBuffer, 0, bmpHeader.length);
            System.arraycopy(jbgdata, 0, dataBuffer, bmpHeader.length, jsize);
        } catch (IOException e) {
            return null;
        }
        return dataBuffer;
    }

    /**
     * Stores the low byte first, e.g. 0x4D42 becomes 0x42 then 0x4D.
     */
    private void writeWord(byte[] data, int pos, int value) throws IOException {
        byte[] b = new byte[2];
        b[0] = (byte) (value & 0xFF);
        b[1] = (byte) (value >> 8 & 0xFF);
        System.arraycopy(b, 0, data, pos, b.length);
    }

    /**
     * Stores four bytes little-endian and discards bits above 32, e.g. 862 becomes 5E 03 00 00.
     */
    private void writeDword(byte[] data, int pos, long value)
            throws IOException {
        byte[] b = new byte[4];
        b[0] = (byte) (value & 0xFF);
        b[1] = (byte) (value >> 8 & 0xFF);
        b[2] = (byte) (value >> 16 & 0xFF);
        b[3] = (byte) (value >> 24 & 0xFF);
        System.arraycopy(b, 0, data, pos, b.length);
    }

    /**
     * Same byte layout as writeDword; used here for the width, height and resolution fields.
     */
    private void writeLong(byte[] data, int pos, long value) throws IOException {
        byte[] b = new byte[4];
        b[0] = (byte) (value & 0xFF);
        b[1] = (byte) (value >> 8 & 0xFF);
        b[2] = (byte) (value >> 16 & 0xFF);
        b[3] = (byte) (value >> 24 & 0xFF);
        System.arraycopy(b, 0, data, pos, b.length);
    }
}
