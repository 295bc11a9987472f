/*
 * Triple-DES and single-DES block encryption in ECB mode without padding, plus helpers to add,
 * strip and trim padding. TDes and UnTDes accept a 16- or 24-byte key, extend a 16-byte key to 24
 * and call des3 or undes3, which return null on the cipher exceptions they catch. As the cipher
 * pads nothing, data must be a multiple of 8 bytes, for example via addPadding before encrypting
 * and delPadding after decrypting.
 */
package com.landicorp.icbc.mpos.core.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * functions:
 * 		1. 使用DES3加解密的方法
 *
 */
public class DESedeUtil {
	/** * 加密/解密算法/工作模式/填充方式 **/
	private static final String TRANSFORMATION = "DESede/ECB/NoPadding";
	/** * 算法名称 **/
	private static final String ALGORITHM = "DESede";

	/**
	 *
	 * 功能描述： TDES加密
	 *
	 * @param byteKey
	 * 			16或24字节密钥，16字节时补上前8字节
	 * @param data
	 * @return
	 *
	 */
	public static byte[] TDes(byte[] byteKey, byte[] data) {
		byte[] encryptedData = null;
		// Any other key length returns null without touching the data.
		if (byteKey.length == 24 || byteKey.length == 16) {
			if (byteKey.length == 16) {
				byte[] buf = ByteUtil.subByte(byteKey, 0, 8);
				// A 16-byte key K1|K2 becomes K1|K2|K1, the two-key form of 3DES.
				byteKey = ByteUtil.mergeByte(byteKey, buf);
			}
			encryptedData = des3(byteKey, data);
			System.out.println("encryptedData ="+ByteUtil.byte2hex(encryptedData));
			return encryptedData;
		} else {
			return null;
		}
	}

	/**
	 *
	 * 功能描述：TDES解密
	 *
	 * 参数说明：
	 * @param byteKey
	 * @param data
	 * @return
	 *
	 */
	public static byte[] UnTDes(byte[] byteKey, byte[] data) {
		byte[] decryptedData = null;
		if (byteKey.length == 24 || byteKey.length == 16) {
			if (byteKey.length == 16) {
				byte[] buf = ByteUtil.subByte(byteKey, 0, 8);
				byteKey = ByteUtil.mergeByte(byteKey, buf);
			}
			decryptedData = undes3(byteKey, data);
			return decryptedData;
		} else {
			return null;
		}

	}

	/** * 添加填充位 **/
	public static byte[] addPadding(byte[] inData) {
		// Always adds 1 to 8 bytes, each holding the pad count: 10 bytes get six 0x06 bytes, 16
		// bytes get a full block of 0x08, so delPadding can read the count back.
		int paddingLen = 8;
		if (inData.length % 8 != 0) {
			paddingLen = 8 - inData.length % 8;
		}

		byte[] padding = new byte[paddingLen];
		for (int i = 0; i < paddingLen; i++) {
			padding[i] = (byte) paddingLen;
		}

		byte[] outData = ByteUtil.mergeByte(inData, padding);
		return outData;
	}

	/** * 删除填充位 **/
	public static byte[] delPadding(byte[] inData) {
		// Only the last byte is read; 0 or more than 8 returns the input as is, and the other pad
		// bytes are not compared. An empty array throws ArrayIndexOutOfBoundsException.
		int paddingLen = inData[inData.length - 1] & 0xFF;
		byte[] outData;

		if (paddingLen == 0 || paddingLen > 8)
			return inData;

		outData = new byte[inData.length - paddingLen];
		System.arraycopy(inData, 0, outData, 0, inData.length - paddingLen);
		return outData;
	}

	/** * trim后的byte数组 **/
	public static byte[] bytesTrim(byte[] inData) {
		if (inData == null)
			return null;

		// Walks back past trailing ASCII spaces only; all spaces yields an empty array.
		int i;
		for (i = inData.length; i > 0; i--) {
			if (inData[i - 1] != ' ')
				break;
		}

		byte[] outData = new byte[i];
		System.arraycopy(inData, 0, outData, 0, i);
		return outData;
	}

	private static byte[] des3(byte[] byteKey, byte[] data)
	{
		SecretKey deskey = new SecretKeySpec(byteKey, ALGORITHM); // 生成密钥
		Cipher c = null;
		try {
			// With NoPadding, doFinal throws IllegalBlockSizeException for data not a multiple of
			// 8 bytes, caught below, so null is returned.
			c = Cipher.getInstance(TRANSFORMATION);
			c.init(Cipher.ENCRYPT_MODE, deskey); // 初始化为加密

			return c.doFinal(data); // 加密内容
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static byte[] undes3(byte[] byteKey,  byte []data)
	{
		SecretKey deskey = new SecretKeySpec(byteKey, ALGORITHM); // 生成密钥
		Cipher c = null; //实例化Cipher 对象，它用于完成实际的解密操作
		try {
			c = Cipher.getInstance(TRANSFORMATION);
			c.init(Cipher.DECRYPT_MODE, deskey); // 初始化为解密

			return c.doFinal(data); //正式执行解密操作
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}

		return null;
	}


	public static byte[] Des(byte[] nKey, byte[] src) {
		byte[] bytes = null;
		try {
			byte[] key = new byte[8];
			// Only the first 8 key bytes are used; a shorter key throws here, which is caught with
			// any cipher error, leaving null.
			System.arraycopy(nKey, 0, key, 0, 8);

			SecretKey deskey = new SecretKeySpec(key, "DES"); // 生成密钥
			Cipher c1 = Cipher.getInstance("DES/ECB/NoPadding");
			c1.init(Cipher.ENCRYPT_MODE, deskey); // 初始化为加密
			bytes = c1.doFinal(src);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;

	}

	public static byte[] UnDes(byte[] nKey, byte[] src) {
		byte[] bytes = null;
		try {
			byte[] key = new byte[8];
			// Same key handling as Des: first 8 bytes, null on any failure.
			System.arraycopy(nKey, 0, key, 0, 8);

			SecretKey deskey = new SecretKeySpec(key, "DES"); // 生成密钥

			Cipher c1 = Cipher.getInstance("DES/ECB/NoPadding");
			c1.init(Cipher.DECRYPT_MODE, deskey); // 初始化为解密
			bytes = c1.doFinal(src);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}
}
