/*
 * The I-series side of the simulated terminal (see SimTerminal): answers the app's TMS frames
 * (I_tmsSend): SREADY -> PREADY, LIST -> a DOWN request per listed file, FDAT blocks collected
 * until each file is whole, then FIN. Frame: 04, length (2, big-endian, cmd + payload), cmd,
 * payload, XOR of cmd and payload, 8 MAC bytes, 03.
 */
package sim;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

public class TmsPeer {
	static final byte STX = 0x04;
	static final byte SREADY = 1, PREADY = 2, LIST = 3, DOWN = 4, FDAT = 5, FIN = 6, SEXIT = 7;
	/** Model code the terminal reports in PREADY (first 5 bytes of the POS type). */
	public static final String POS_TYPE = "IM350";
	static final int NAME_LEN = 32, LIST_HEAD = 276, ENTRY_LEN = 52, BLOCK = 1000, BLOCKS = 4;

	private final SimTerminal terminal;
	private final Deque<String> queue = new ArrayDeque<String>();
	private final Map<String, Integer> sizes = new LinkedHashMap<String, Integer>();
	/** Files received in this session, by name. */
	public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	private ByteArrayOutputStream current;
	private int blocksLeft;
	public volatile boolean finished;

	TmsPeer(SimTerminal terminal) {
		this.terminal = terminal;
	}

	synchronized void reset() {
		queue.clear();
		sizes.clear();
		files.clear();
		current = null;
		finished = false;
	}

	synchronized void onFrame(byte[] f) {
		int len = ((f[1] & 0xFF) << 8) | (f[2] & 0xFF);
		byte[] p = Arrays.copyOfRange(f, 4, 3 + len);
		switch (f[3]) {
		case SREADY:
			reset();
			byte[] ready = new byte[25];
			ready[0] = 1;
			System.arraycopy(POS_TYPE.getBytes(StandardCharsets.US_ASCII), 0, ready, 9, POS_TYPE.length());
			send(PREADY, ready);
			break;
		case LIST:
			int count = p[LIST_HEAD - 1] & 0xFF;
			for (int i = 0; i < count; i++) {
				int at = LIST_HEAD + i * ENTRY_LEN;
				String name = text(p, at, NAME_LEN);
				int size = toInt(p, at + NAME_LEN + 16);
				if (size > 0) {
					queue.add(name);
					sizes.put(name, size);
				}
			}
			next();
			break;
		case FDAT:
			int dataLen = toInt(p, NAME_LEN + 4);
			current.write(p, NAME_LEN + 8, dataLen);
			blocksLeft--;
			String name = queue.peek();
			if (current.size() >= sizes.get(name)) {
				files.put(queue.poll(), current.toByteArray());
				terminal.screen.add("已接收 " + name + " " + sizes.get(name) + "字节");
				current = null;
				next();
			} else if (blocksLeft == 0) {
				down(name);
			}
			break;
		case SEXIT:
			finished = true;
			terminal.screen.add("更新完成");
			break;
		default:
			break;
		}
	}

	private void next() {
		if (queue.isEmpty()) {
			send(FIN, new byte[0]);
		} else {
			current = new ByteArrayOutputStream();
			down(queue.peek());
		}
	}

	/** DOWN: fname[32] foff[4] blkNum[2] blkSize[2] rate[4] posModel[8]. */
	private void down(String name) {
		byte[] p = new byte[52];
		byte[] n = name.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(n, 0, p, 0, Math.min(n.length, NAME_LEN));
		putInt(p, 32, current.size());
		blocksLeft = Math.min(BLOCKS, (sizes.get(name) - current.size() + BLOCK - 1) / BLOCK);
		p[36] = (byte) (blocksLeft >> 8);
		p[37] = (byte) blocksLeft;
		p[38] = (byte) (BLOCK >> 8);
		p[39] = (byte) BLOCK;
		System.arraycopy(POS_TYPE.getBytes(StandardCharsets.US_ASCII), 0, p, 44, POS_TYPE.length());
		send(DOWN, p);
	}

	private void send(byte cmd, byte[] payload) {
		byte[] f = new byte[payload.length + 14];
		int len = payload.length + 1;
		f[0] = STX;
		f[1] = (byte) (len >> 8);
		f[2] = (byte) len;
		f[3] = cmd;
		System.arraycopy(payload, 0, f, 4, payload.length);
		byte xor = cmd;
		for (byte b : payload) {
			xor ^= b;
		}
		f[4 + payload.length] = xor;
		f[f.length - 1] = 0x03;
		terminal.sendRaw(f);
	}

	private static String text(byte[] b, int at, int max) {
		int end = at;
		while (end < at + max && b[end] != 0) {
			end++;
		}
		return new String(b, at, end - at, StandardCharsets.US_ASCII).trim();
	}

	private static int toInt(byte[] b, int at) {
		return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
	}

	private static void putInt(byte[] b, int at, int v) {
		b[at] = (byte) (v >> 24);
		b[at + 1] = (byte) (v >> 16);
		b[at + 2] = (byte) (v >> 8);
		b[at + 3] = (byte) v;
	}
}
