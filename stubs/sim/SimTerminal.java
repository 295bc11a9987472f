/*
 * Simulated card terminal: stands in for the Bluetooth card terminal that the maker's comm SDK
 * (com.landicorp.robert.comm.api, a stand-in too) reaches. It speaks the app's frame format
 * through the app's own MessageProtocol and TagFields, prompts for card and PIN, hands the host
 * part (path 0) to the app for the bank host and ends each command with a path-1 result built
 * from the host's answer and its own state. What its screen shows (prompts, balances, what a query
 * found) is kept in screen.
 */
package sim;

import com.landicorp.icbc.mpos.core.MessageProtocol;
import com.landicorp.icbc.mpos.core.model.TagFields;
import com.landicorp.icbc.mpos.core.model.TransType;
import com.landicorp.icbc.mpos.core.util.BankUtil;
import com.landicorp.icbc.mpos.core.util.ByteUtil;
import com.landicorp.icbc.mpos.core.util.DefUtil;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.robert.comm.api.CommunicationCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SimTerminal {

	static final Charset GB2312 = Charset.forName("GB2312");
	/** Commands that the terminal answers itself, without the bank host. */
	private static final List<String> LOCAL = Arrays.asList("9999", "8888", "A002", "A005", "A006", "LD01", "LD02");
	/** Host commands that need no card. */
	private static final List<String> NO_CARD = Arrays.asList("A003", "A004", "4001", "4007", "4009", "4022", "4023",
			"4024", "4025");
	private static final SimTerminal[] ALL = { new SimTerminal("ICBC-LM35-0001", "00:0E:0E:35:00:01", "LM350001"),
			new SimTerminal("ICBC-IM35-0002", "00:0E:0E:35:00:02", "IM350002") };

	public final String name;
	public final String address;
	public final String serial;

	// settings a run may change
	/** Application mode, field 497: "0" standard (POS), "1" silent (MIS). */
	public volatile String appMode;
	/** Receipt copies, field 498. */
	public volatile String receiptCopies;
	/** E-sign flag, field 499: "0" off, "1" on. */
	public volatile String eSign;
	/** Version control code, field 414: "01" single DES, otherwise 3DES. */
	public volatile String verCtrlCode;
	public volatile String mposVersion;
	/** Script menu, field 496: 4-character code and name per entry, comma separated. */
	public volatile String scriptMenu;
	public volatile String cardNo;
	/** Amount keyed in on the terminal for a script trade, which the app sends without one. */
	public volatile String keyedAmount;
	public volatile String terminalNo;
	public volatile String merchantNo;
	public volatile String merchantName;
	/** False: the terminal takes frames and answers none. */
	public volatile boolean answering;
	/** True: the host's answer is kept, but the result frame never reaches the app. */
	public volatile boolean losesResults;

	// state
	private String uuid;
	private int trace;
	private TagFields pending;
	private final Map<String, TagFields> results = new HashMap<String, TagFields>();
	private volatile CommunicationCallBack callBack;
	/** Bumped by reset: work taken before it is dropped, answers included. */
	private volatile int generation;
	private int taskGeneration;
	/** Every text the terminal's screen has shown, oldest first. */
	public final List<String> screen = new java.util.concurrent.CopyOnWriteArrayList<String>();
	/** What the terminal's printer printed last (the LD02 header content). */
	public volatile byte[] printed;
	/** The last firmware the terminal received. */
	public volatile byte[] firmware;
	/** The I-series update side. */
	public final TmsPeer tms = new TmsPeer(this);
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "SimTerminal");
		t.setDaemon(true);
		return t;
	});

	private SimTerminal(String name, String address, String serial) {
		this.name = name;
		this.address = address;
		this.serial = serial;
		reset();
	}

	public static List<SimTerminal> all() {
		return Arrays.asList(ALL);
	}

	public static SimTerminal byAddress(String address) {
		for (SimTerminal t : ALL) {
			if (t.address.equals(address)) {
				return t;
			}
		}
		return null;
	}

	public static SimTerminal byName(String name) {
		for (SimTerminal t : ALL) {
			if (t.name.equals(name)) {
				return t;
			}
		}
		return null;
	}

	/** Back to factory settings: unbound, standard mode. */
	public synchronized void reset() {
		generation++;
		callBack = null;
		appMode = "0";
		receiptCopies = "1";
		eSign = "1";
		verCtrlCode = "02";
		mposVersion = "1.0.0";
		scriptMenu = "5001缴费,5002充值";
		cardNo = "6222020200112233445";
		keyedAmount = "000000010000";
		terminalNo = "102030405060001";
		merchantNo = "102030405060";
		merchantName = "工银测试商户";
		answering = true;
		losesResults = false;
		uuid = null;
		trace = 0;
		pending = null;
		results.clear();
		printed = null;
		firmware = null;
		tms.reset();
	}

	public static void resetAll() {
		for (SimTerminal t : ALL) {
			t.reset();
		}
	}

	public void connect(CommunicationCallBack cb) {
		callBack = cb;
	}

	public void disconnect() {
		callBack = null;
	}

	/** Bytes from the app; handled on the terminal's own thread, answers come later. */
	public void receive(final byte[] data) {
		final int gen = generation;
		worker.execute(() -> {
			pause();
			try {
				taskGeneration = gen;
				handle(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	private static void pause() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private synchronized void handle(byte[] data) throws Exception {
		CommunicationCallBack cb = callBack;
		if (cb == null || !answering || taskGeneration != generation) {
			return;
		}
		cb.onSendOK();
		if (data.length > 0 && data[0] == TmsPeer.STX) {
			tms.onFrame(data);
			return;
		}
		MessageProtocol in = new MessageProtocol();
		boolean decoded = in.fromByte(data);
		// the host's answer comes back with an empty header, so only its 8583 part is decoded
		if ("0".equals(in.PATH.getStringValue()) && in.CONTISO8583.getValue() != null) {
			hostAnswer(in);
		} else if (!decoded) {
			send(result("8888", "", "E1", "报文格式错"));
		} else {
			command(in.fields.field000.getString(), in.fields, in.HEADCONT.getValue());
		}
	}

	private void command(String cmd, TagFields in, byte[] head) throws Exception {
		String flowNo = in.field011.getString();
		if (!LOCAL.contains(cmd)) {
			toHost(cmd, in);
			return;
		}
		TagFields out = result(cmd, flowNo, "00", null);
		switch (cmd) {
		case "9999":
			int xor = valueAt(head, "413");
			if (uuid == null || xor < 0 || !Arrays.equals(DefUtil.getUUIDXOR(uuid), Arrays.copyOfRange(head, xor, xor + 8))) {
				out = result("8888", flowNo, "E2", "终端未绑定本机");
			}
			break;
		case "8888":
			// the app gave up on the running command
			pending = null;
			break;
		case "A002":
			uuid = in.field401.getString();
			addTerminal(out);
			break;
		case "A005":
			TagFields done = results.get(flowNo);
			out = done != null ? copy(done, "A005") : result(cmd, flowNo, "25", "无此交易");
			if (done != null && "00".equals(done.field039.getString())) {
				out.field999.setValue("原交易成功".getBytes(GB2312));
			}
			break;
		case "LD01":
			out.fieldLD1.setValue(serial);
			break;
		case "LD02":
			// the print data: page, line count, then per line 8 bytes (the last two its length) and text
			int at = valueAt(head, "LD2");
			int end = at + 2;
			for (int line = 0; line < (head[at + 1] & 0xFF); line++) {
				end += 8 + (((head[end + 6] & 0xFF) << 8) | (head[end + 7] & 0xFF));
			}
			printed = Arrays.copyOfRange(head, at, end);
			break;
		default:
			// A006: the terminal waits for its firmware
			break;
		}
		send(out);
	}

	private void toHost(String cmd, TagFields in) throws Exception {
		if (!uuid().equals(in.field401.getString())) {
			send(result(cmd, in.field011.getString(), "E2", "终端未绑定本机"));
			return;
		}
		pending = in;
		if (!NO_CARD.contains(cmd)) {
			send(prompt("请刷卡或插卡"));
			send(prompt("请输入密码"));
		}
		if (scriptName(cmd) != null && in.field004.value == null) {
			send(prompt("请输入金额"));
			in.field004.setValue(keyedAmount);
		}
		// the host part: the command's fields, with the card and the terminal
		TagFields body = copy(in, cmd);
		body.field401.value = null;
		body.field413.value = null;
		if (!NO_CARD.contains(cmd)) {
			body.field002.setValue(cardNo);
		}
		if (body.field041.value == null) {
			body.field041.setValue(terminalNo);
		}
		body.field042.setValue(merchantNo);
		byte[] iso = body.toTLVByte();
		TagFields head = new TagFields();
		head.field000.setValue(cmd);
		head.field011.setValue(in.field011.getString());
		send(new MessageProtocol("0", head, ByteUtil.mergeByte(ByteUtil.int2Bytes(iso.length, 2), iso)));
	}

	private void hostAnswer(MessageProtocol in) throws Exception {
		TagFields req = pending;
		if (req == null) {
			return;
		}
		pending = null;
		byte[] iso = in.CONTISO8583.getValue();
		TagFields host = new TagFields();
		host.resolveData(Arrays.copyOfRange(iso, 2, iso.length));
		String cmd = req.field000.getString();
		String code = host.field039.getString();
		TagFields out;
		if (!"00".equals(code)) {
			out = result(cmd, req.field011.getString(), code, ByteUtil.getGB2312Str(host.field999.value));
		} else {
			out = result(cmd, req.field011.getString(), "00", null);
			addTerminal(out);
			// the amount: the host's, else the command's, else the general input's (points trades)
			String amount = host.field004.value != null ? host.field004.getString()
					: req.field004.value != null ? req.field004.getString() : BankHost.generalIO(req.field757.getString(), "AMT1");
			if (amount.length() > 0) {
				out.field004.setValue(amount);
				out.field005.setValue(amount);
			}
			out.field013.setValue(BankUtil.getCurrentDate("yyyyMMdd"));
			out.field012.setValue(BankUtil.getCurrentDate("HHmmss"));
			out.field037.value = host.field037.value;
			out.field038.value = host.field038.value;
			out.field837.value = host.field037.value;
			out.field410.value = host.field410.value;
			out.field702.value = host.field702.value;
			out.field006.value = host.field006.value;
			out.field902.setValue(String.format("%06d", ++trace));
			// a tip is named as the app's summary counts it
			String name = "1007".equals(cmd) ? "小费" : scriptName(cmd);
			out.field908.setValue((name != null ? name : TransType.getTransTypeName(cmd)).getBytes(GB2312));
			if (!NO_CARD.contains(cmd)) {
				out.field002.setValue(cardNo);
				out.field911.setValue(cardNo.substring(0, 6) + "******" + cardNo.substring(cardNo.length() - 4));
				out.field907.setValue("ICBC DEBIT");
			}
			if ("A003".equals(cmd) || "4001".equals(cmd)) {
				out.field404.setValue(mposVersion);
				out.field414.setValue(verCtrlCode);
				out.field497.setValue(appMode);
				out.field498.setValue(receiptCopies);
				out.field499.setValue(eSign);
				out.field496.setValue(scriptMenu.getBytes(GB2312));
			}
		}
		if (host.field702.value != null || "2002".equals(cmd)) {
			// the balance shows on the terminal's screen
			send(prompt("余额:" + BankUtil.recoverAmount(host.field702.value != null ? host.field702.getString() : host.field004.getString())));
		} else if ("00".equals(code) && host.field999.value != null) {
			// what a query found shows there too
			send(prompt(ByteUtil.getGB2312Str(host.field999.value)));
		}
		results.put(req.field011.getString(), out);
		if (!losesResults) {
			send(out);
		}
	}

	/**
	 * Where a binary field's value starts in the raw header, or -1: its bytes may hold the '|'
	 * that TagFields splits on, so it is read by its own length.
	 */
	private static int valueAt(byte[] head, String tag) {
		byte[] mark = ("|" + tag).getBytes();
		for (int i = 0; i + mark.length <= head.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(head, i, i + mark.length), mark)) {
				return i + mark.length;
			}
		}
		return -1;
	}

	/** The name of a script trade of this terminal's menu, or null. */
	private String scriptName(String cmd) {
		for (String entry : scriptMenu.split(",")) {
			if (entry.length() > 4 && entry.startsWith(cmd)) {
				return entry.substring(4);
			}
		}
		return null;
	}

	private String uuid() {
		return uuid == null ? "" : uuid;
	}

	private void addTerminal(TagFields out) {
		out.field041.setValue(terminalNo);
		out.field042.setValue(merchantNo);
		out.field901.setValue(merchantName.getBytes(GB2312));
	}

	private static TagFields result(String cmd, String flowNo, String code, String text) {
		TagFields f = new TagFields();
		f.field000.setValue(cmd);
		f.field011.setValue(flowNo);
		f.field039.setValue(code);
		if (text != null) {
			f.field999.setValue(text.getBytes(GB2312));
		}
		return f;
	}

	private static TagFields copy(TagFields from, String cmd) {
		TagFields f = new TagFields();
		for (Map.Entry<String, TagFields.TagDefine> e : from.map.entrySet()) {
			f.map.get(e.getKey()).value = e.getValue().value;
		}
		f.field000.setValue(cmd);
		return f;
	}

	private MessageProtocol prompt(String text) {
		screen.add(text);
		TagFields f = new TagFields();
		f.field000.setValue("9999");
		f.field999.setValue(text.getBytes(GB2312));
		return new MessageProtocol("2", f, null);
	}

	private void send(TagFields result) throws Exception {
		send(MessageProtocol.getTermMessage(result));
	}

	private void send(MessageProtocol msg) throws Exception {
		sendRaw(msg.toByte());
	}

	/** One frame, in two chunks when it is long, as a Bluetooth link delivers it. */
	void sendRaw(byte[] frame) {
		CommunicationCallBack cb = callBack;
		if (cb == null || taskGeneration != generation) {
			return;
		}
		int half = frame.length > 64 ? frame.length / 2 : frame.length;
		cb.onReceive(Arrays.copyOfRange(frame, 0, half));
		if (half < frame.length) {
			cb.onReceive(Arrays.copyOfRange(frame, half, frame.length));
		}
	}

	/** The L-series firmware download: reads the file and reports (sent, total). */
	public void downLoad(String path, DownloadCallback cb) {
		File file = new File(path);
		if (!file.isFile()) {
			cb.onDownloadError(-3);
			return;
		}
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file)) {
			byte[] block = new byte[1024];
			int total = (int) file.length();
			int n;
			while ((n = in.read(block)) > 0) {
				got.write(block, 0, n);
				cb.onDownloadProgress(got.size(), total);
			}
		} catch (IOException e) {
			cb.onDownloadError(-4);
			return;
		}
		firmware = got.toByteArray();
		screen.add("已接收固件 " + file.getName() + " " + firmware.length + "字节");
		cb.onDownloadComplete();
	}
}
