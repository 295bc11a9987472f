/*
 * Bank host stand-in: a TCP server on loopback. Each message is a 2-byte big-endian length and a
 * body; the body is the simulated terminal's host part, TLV fields as TagFields writes them. It
 * approves trades, numbers them (reference, auth code), keeps what it approved so that a void or
 * refund of an unknown reference is declined, and keeps each card's balance and points (the points
 * trades change the points) and a stop list of cards. What a query finds comes back as the text
 * (999) the terminal shows.
 */
package sim;

import com.landicorp.icbc.mpos.core.model.TagFields;
import com.landicorp.icbc.mpos.core.util.BankUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

public class BankHost {

	/** Every card starts with this balance (cents). */
	public static final long START_BALANCE = 1000000;
	/** Every card starts with these points. */
	public static final long START_POINTS = 50000;
	/** The points trades: consume with points, points refund, points award. */
	private static final java.util.List<String> POINTS = java.util.Arrays.asList("3004", "1110", "3003");

	private static BankHost running;

	private final ServerSocket server;
	private final Map<String, Trade> trades = new HashMap<String, Trade>();
	private final Map<String, Long> balances = new HashMap<String, Long>();
	private final Map<String, Long> eCash = new HashMap<String, Long>();
	private final Map<String, Long> points = new HashMap<String, Long>();
	/** Stopped cards: a setting of runs, empty unless a run sets it. */
	public final java.util.Set<String> stopList = java.util.concurrent.ConcurrentHashMap.newKeySet();
	private final Map<String, Integer> approved = new HashMap<String, Integer>();
	private int lastRef;

	static class Trade {
		String cmd, card, date;
		long amount, refunded;
		boolean voided;
		byte[] sign;
	}

	private BankHost() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::serve, "BankHost");
		t.setDaemon(true);
		t.start();
	}

	/** Starts the host once per process; later calls return the running one. */
	public static synchronized BankHost start() throws IOException {
		if (running == null) {
			running = new BankHost();
		}
		return running;
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Forgets every trade and balance. */
	public synchronized void reset() {
		trades.clear();
		approved.clear();
		balances.clear();
		eCash.clear();
		points.clear();
		stopList.clear();
	}

	public synchronized long balance(String card) {
		return balances.containsKey(card) ? balances.get(card) : START_BALANCE;
	}

	public synchronized long points(String card) {
		return points.containsKey(card) ? points.get(card) : START_POINTS;
	}

	/** How many times a command was approved. */
	public synchronized int approved(String cmd) {
		return approved.containsKey(cmd) ? approved.get(cmd) : 0;
	}

	public synchronized boolean isSigned(String ref) {
		Trade t = trades.get(ref);
		return t != null && t.sign != null;
	}

	private void serve() {
		while (true) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(() -> talk(s), "BankHost-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void talk(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				byte[] body = new byte[in.readUnsignedShort()];
				in.readFully(body);
				byte[] answer = answer(body);
				out.writeShort(answer.length);
				out.write(answer);
				out.flush();
			}
		} catch (Exception e) {
			// the app closed the connection
		}
	}

	synchronized byte[] answer(byte[] body) throws Exception {
		TagFields req = new TagFields();
		req.resolveData(body);
		String cmd = req.field000.getString();
		String card = req.field002.getString();
		String io = req.field757.getString();
		TagFields out = new TagFields();
		out.field000.setValue(cmd);
		Trade orig = trades.get(req.field037.getString());
		long amount = cents(req.field004.getString());
		if (amount == 0) {
			amount = cents(generalIO(io, "AMT1"));
		}
		switch (cmd) {
		case "A003": case "A004": case "4001": case "4007":
		case "4022": case "4023": case "4024": case "4025":
			return approve(out, null);
		case "4009":
			orig = trades.get(req.field837.getString());
			if (orig == null) {
				return decline(out, "25", "原交易不存在");
			}
			orig.sign = req.field410.value;
			return approve(out, null);
		case "2002":
			out.field004.setValue(amount(balance(card)));
			return approve(out, null);
		case "2012":
			out.field702.setValue(amount(eCash.containsKey(card) ? eCash.get(card) : 0));
			return approve(out, null);
		case "2004":
			out.field999.setValue(("积分:" + points(card)).getBytes(SimTerminal.GB2312));
			return approve(out, null);
		case "2001":
			out.field999.setValue((stopList.contains(card) ? "该卡已止付" : "该卡未止付").getBytes(SimTerminal.GB2312));
			return approve(out, null);
		case "1101":
			if (orig == null || !orig.card.equals(card)) {
				return decline(out, "25", "原交易不存在");
			}
			if (orig.voided || !orig.date.equals(BankUtil.getCurrentDate("yyyyMMdd"))) {
				return decline(out, "12", "原交易不能撤销");
			}
			// what was refunded already stays refunded
			long back = orig.amount - orig.refunded;
			orig.voided = true;
			add(POINTS.contains(orig.cmd), card, back);
			out.field004.setValue(amount(back));
			return approve(out, trade(cmd, card, back));
		case "1102": case "1110":
			if (orig == null || orig.voided) {
				return decline(out, "25", "原交易不存在");
			}
			if (amount > orig.amount - orig.refunded) {
				return decline(out, "13", "退货金额超限");
			}
			orig.refunded += amount;
			add(cmd.equals("1110"), orig.card, amount);
			return approve(out, trade(cmd, card, amount));
		case "1007":
			if (orig == null) {
				return decline(out, "25", "原交易不存在");
			}
			// the tip is charged as a sale of its own, and is the trade's amount
			amount = cents(req.field006.getString());
			out.field004.setValue(amount(amount));
			out.field006.setValue(amount(amount));
			// fall through
		default:
			// sales: consume, instalment, quick pay, transfer, awards, script trades
			boolean inPoints = POINTS.contains(cmd);
			if (amount > (inPoints ? points(card) : balance(card))) {
				return decline(out, "51", inPoints ? "积分不足" : "余额不足");
			}
			add(inPoints, card, -amount);
			if (cmd.equals("1016")) {
				eCash.put(card, (eCash.containsKey(card) ? eCash.get(card) : 0) + amount);
			}
			return approve(out, trade(cmd, card, amount));
		}
	}

	/** Adds to a card's points or its money; a negative amount takes from them. */
	private void add(boolean inPoints, String card, long amount) {
		if (inPoints) {
			points.put(card, points(card) + amount);
		} else {
			balances.put(card, balance(card) + amount);
		}
	}

	private Trade trade(String cmd, String card, long amount) {
		Trade t = new Trade();
		t.cmd = cmd;
		t.card = card;
		t.amount = amount;
		t.date = BankUtil.getCurrentDate("yyyyMMdd");
		return t;
	}

	private byte[] approve(TagFields out, Trade t) {
		String cmd = out.field000.getString();
		approved.put(cmd, approved(cmd) + 1);
		String ref = String.format("%08d", ++lastRef % 100000000);
		out.field039.setValue("00");
		out.field037.setValue(ref);
		out.field038.setValue(String.format("%06d", (lastRef * 7919) % 1000000));
		if (t != null) {
			trades.put(ref, t);
			CRC32 crc = new CRC32();
			crc.update((ref + t.date + t.amount).getBytes());
			out.field410.setValue(String.format("%08X", crc.getValue()));
		}
		return out.toTLVByte();
	}

	private static byte[] decline(TagFields out, String code, String text) {
		out.field039.setValue(code);
		out.field999.setValue(text.getBytes(SimTerminal.GB2312));
		return out.toTLVByte();
	}

	/** A value of the general input field, "TAG=value" entries separated by commas. */
	static String generalIO(String io, String tag) {
		for (String entry : io.split(",")) {
			if (entry.startsWith(tag + "=")) {
				return entry.substring(tag.length() + 1);
			}
		}
		return "";
	}

	private static long cents(String amount) {
		try {
			return Long.parseLong(amount.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String amount(long cents) {
		return String.format("%012d", cents);
	}
}
