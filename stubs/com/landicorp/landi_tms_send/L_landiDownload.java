/*
 * Plain stand-in for the terminal maker's L-series download library (its protocol is not in the
 * repo). It frames each file with the package's own L_CommFrame onto the socket: a file frame
 * (type 'F': name, size and CRC16), data frames (type 'D', numbered, 1024 bytes each) and an end
 * frame (type 'E'); each frame's LRC is the XOR of type, number, length and data. No answers are
 * read from the terminal.
 */
package com.landicorp.landi_tms_send;

import android.bluetooth.BluetoothSocket;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class L_landiDownload {
	private static final int BLOCK = 1024;
	private static volatile boolean downloading;

	private final BluetoothSocket socket;

	public L_landiDownload(BluetoothSocket socket, String filePath) {
		this.socket = socket;
	}

	/** 0 done, -3 no such file, -4 file unreadable, -5 socket write failed, -7 busy. */
	public int downLoad(String filePath, Object callback) {
		synchronized (L_landiDownload.class) {
			if (downloading) {
				return -7;
			}
			downloading = true;
		}
		File file = new File(filePath);
		if (!file.isFile()) {
			return -3;
		}
		byte[] content = new byte[(int) file.length()];
		try (FileInputStream in = new FileInputStream(file)) {
			int got = 0;
			while (got < content.length) {
				int n = in.read(content, got, content.length - got);
				if (n < 0) {
					return -4;
				}
				got += n;
			}
		} catch (IOException e) {
			return -4;
		}
		try {
			OutputStream out = socket.getOutputStream();
			short crc = new L_CRC16().getCrc(content);
			byte[] name = file.getName().getBytes(StandardCharsets.UTF_8);
			byte[] info = new byte[name.length + 6];
			System.arraycopy(name, 0, info, 0, name.length);
			int at = name.length;
			for (int shift = 24; shift >= 0; shift -= 8) {
				info[at++] = (byte) (content.length >> shift);
			}
			info[at++] = (byte) (crc >> 8);
			info[at] = (byte) crc;
			out.write(frame('F', 0, info, 0, info.length));
			int number = 1;
			for (int off = 0; off < content.length; off += BLOCK) {
				out.write(frame('D', number++, content, off, Math.min(BLOCK, content.length - off)));
			}
			out.write(frame('E', number, content, 0, 0));
			out.flush();
		} catch (IOException e) {
			return -5;
		}
		return 0;
	}

	private static byte[] frame(char type, int number, byte[] data, int off, int len) {
		L_CommFrame f = new L_CommFrame();
		List<Byte> payload = new ArrayList<Byte>();
		for (int i = off; i < off + len; i++) {
			payload.add(data[i]);
		}
		f.setSTX((byte) 0x02);
		f.setETX((byte) 0x03);
		f.setFrameType((byte) type);
		f.setFrameNumber(number);
		f.setFrameLength((short) len);
		f.setFrameData(payload);
		byte[] bytes = f.toByteArray();
		byte lrc = 0;
		for (int i = 1; i < bytes.length - 2; i++) {
			lrc ^= bytes[i];
		}
		f.setFrameLRC(lrc);
		return f.toByteArray();
	}

	public void downloadEnd() {
		downloading = false;
	}
}
