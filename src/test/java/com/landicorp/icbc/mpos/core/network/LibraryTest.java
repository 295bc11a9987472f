/*
 * Drives the library's public classes against peers inside the test process. One peer is a
 * Robolectric Bluetooth socket whose written bytes a reader thread drains from the shadow's sink
 * and whose incoming bytes come from the shadow's feeder. Others are loopback echo servers over
 * TCP or TLS, and the bank host reached through RunApp.host. Key material is made at run time by
 * running the JDK's keytool, then stored again as BKS hex, the form the SSL operators take.
 * Asynchronous operators report to a Pong listener, and Trades.until polls its text while idling
 * the main looper.
 */
package com.landicorp.icbc.mpos.core.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.icbc.mpos.core.network.cer.CertInfo;
import com.icbc.mpos.core.network.cer.TrustCertInstall;
import com.landicorp.icbc.mpos.core.Trades;
import com.landicorp.icbc.mpos.core.model.TagFields;
import com.landicorp.icbc.mpos.core.network.asyn.AbstractSocketOperator;
import com.landicorp.icbc.mpos.core.network.asyn.SSLSocketOperator;
import com.landicorp.icbc.mpos.core.network.asyn.TCPClientSocketOperator;
import com.landicorp.icbc.mpos.core.network.asyn.listener.ISocketOperatorListener;
import com.landicorp.icbc.mpos.core.network.syn.SynSSLSocketOperator;
import com.landicorp.icbc.mpos.core.network.syn.SynTcpSocketOperator;
import com.landicorp.icbc.mpos.core.util.ByteUtil;
import com.landicorp.icbc.mpos.core.update.aisino.I_tmsSend;
import com.landicorp.landi_tms_send.L_tmsSend;
import com.landicorp.robert.comm.api.CommunicationCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import run.RunApp;
import sim.SimTerminal;

/** The public classes a caller uses directly: L_tmsSend, the socket operators, the trust store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunApp.class)
public class LibraryTest {
	/**
	 * One password serves as store and key password in both the PKCS12 and the BKS store, so a
	 * wrong one given to an operator fails the whole connection.
	 */
	private static final String PASSWORD = "secret1";

	/** A key pair with its self-signed certificate for 127.0.0.1, made with the JDK's keytool. */
	private static KeyStore pkcs12() throws Exception {
		// Only the path is wanted: the file is deleted so keytool creates the store itself rather
		// than read an empty file as one.
		File file = File.createTempFile("host", ".p12");
		file.delete();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "host",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12",
				"-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
		// A non-zero exit fails here, before loading a store that may not exist.
		assertEquals(0, p.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		return ks;
	}

	/** The same key and certificate as a BKS key store, hex text, as the operators take it. */
	private static String bksHex(KeyStore source) throws Exception {
		KeyStore bks = KeyStore.getInstance("BKS");
		// Loading with null makes an empty store to copy the entry into.
		bks.load(null, null);
		bks.setKeyEntry("host", source.getKey("host", PASSWORD.toCharArray()), PASSWORD.toCharArray(),
				source.getCertificateChain("host"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bks.store(out, PASSWORD.toCharArray());
		// Hex text of the stored bytes, given to SynSSLSocketOperator and SSLSocketOperator
		// together with PASSWORD.
		return ByteUtil.byte2hex(out.toByteArray());
	}

	/** A TLS server on loopback with the given key. */
	private static ServerSocket tlsServer(KeyStore keys) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which echo reads back with getLocalPort.
		return ctx.getServerSocketFactory().createServerSocket(0);
	}

	/**
	 * Answers each length-framed message with "OK" and the body, in two pieces a moment apart, as
	 * a long reply arrives over a network.
	 */
	private static int echo(ServerSocket server) {
		// Connections are served one at a time; any exception, including accept failing once the
		// server closes, ends the thread, because the catch is outside the loop.
		Thread t = new Thread(() -> {
			try {
				while (true) {
					try (java.net.Socket s = server.accept()) {
						DataInputStream in = new DataInputStream(s.getInputStream());
						// The same two-byte length that framed puts ahead of a body.
						byte[] body = new byte[in.readUnsignedShort()];
						in.readFully(body);
						// For "ping" the body is 4 bytes, and the reply is a 2-byte length of 6
						// followed by "OKping", 8 bytes in all.
						byte[] reply = framed(ByteUtil.mergeByte("OK".getBytes(), body));
						// The first 3 bytes are the length and the 'O'. The client must keep
						// reading for 200 ms to gather the rest, so an operator that takes one
						// read as the whole reply fails these tests.
						s.getOutputStream().write(reply, 0, 3);
						s.getOutputStream().flush();
						Thread.sleep(200);
						s.getOutputStream().write(reply, 3, reply.length - 3);
						s.getOutputStream().flush();
						// the client closes first
						in.read();
					}
				}
			} catch (Exception e) {
				// server closed
			}
		}, "echo");
		// Daemon, so a thread still blocked in accept never keeps the JVM alive.
		t.setDaemon(true);
		t.start();
		// Returned at once: the socket is already listening, so a connect made before accept runs
		// waits in the backlog.
		return server.getLocalPort();
	}

	private static byte[] framed(byte[] body) {
		return ByteUtil.mergeByte(ByteUtil.int2Bytes(body.length, 2), body);
	}

	@Test
	public void tmsSendFramesEveryFileOfTheFolderOntoTheSocket() throws Exception {
		File dir = Files.createTempDirectory("tms").toFile();
		// Bytes i*7 make each 1024-byte stretch differ from the others, so the contains checks
		// below find a specific block.
		byte[] a = new byte[2500];
		for (int i = 0; i < a.length; i++) {
			a[i] = (byte) (i * 7);
		}
		Files.write(new File(dir, "a.bin").toPath(), a);
		Files.write(new File(dir, "b.txt").toPath(), "second file".getBytes());
		// 00001101-... is the standard serial port profile UUID.
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		socket.connect();
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			try {
				InputStream sink = shadowOf(socket).getOutputStreamSink();
				byte[] buf = new byte[512];
				int n;
				while ((n = sink.read(buf)) > 0) {
					// ByteArrayOutputStream's own methods lock the same object, so the size()
					// polled by the test thread sees whole writes.
					synchronized (sent) {
						sent.write(buf, 0, n);
					}
				}
			} catch (Exception e) {
				// closed
			}
		});
		reader.setDaemon(true);
		reader.start();
		// The constructor does the whole transfer; errCode 0 means every file was sent.
		L_tmsSend send = new L_tmsSend(socket, dir.getPath());
		assertEquals(send.errMsg, 0, send.errCode);
		// The bound works out to 2594 bytes: the 2500 and 11 content bytes plus room for the
		// frames around them.
		Trades.until(() -> sent.size() >= 2500 + 11 + 3 * 8 + 11 + 8 + 2 * (8 + 12));
		// ISO-8859-1 maps each byte to one char, so byte runs can be searched as substrings.
		String wire = new String(sent.toByteArray(), "ISO-8859-1");
		assertTrue(wire.contains("second file"));
		assertTrue(wire.contains(new String(a, 0, 1024, "ISO-8859-1")));
		// The first block (bytes 0 to 1023) and the last (2048 to 2499, 452 bytes) must each show
		// up unbroken.
		assertTrue(wire.contains(new String(a, 2048, 452, "ISO-8859-1")));

		// A folder that does not exist gives errCode 1.
		assertEquals(1, new L_tmsSend(socket, new File(dir, "none").getPath()).errCode);
		// the link drops
		shadowOf(socket).getOutputStreamSink().close();
		L_tmsSend broken = new L_tmsSend(socket, dir.getPath());
		assertEquals(1, broken.errCode);
		assertTrue(broken.errMsg, broken.errMsg.contains("file transmit error"));
	}

	@Test
	public void iSeriesTmsSendUpdatesTheTerminalOverTheSocket() throws Exception {
		File dir = Files.createTempDirectory("itms").toFile();
		byte[] app = new byte[2500];
		for (int i = 0; i < app.length; i++) {
			app[i] = (byte) (i * 3);
		}
		Files.write(new File(dir, "app.bin").toPath(), app);
		// The ini lists the app version and the file with its version. The folder path below ends
		// in "/" as I_tmsSend takes it.
		Files.write(new File(dir, "tms.ini").toPath(), "[appinfo]\nappver=V1.0.1\n[tmsfile]\napp.bin=V1.0.1\n".getBytes());
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66")
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		socket.connect();
		// the I-series terminal at the socket's other end: frames in from the sink, answers out to the feeder
		SimTerminal terminal = SimTerminal.all().get(1);
		// Bytes written here are what the library reads from the socket's input stream.
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		terminal.connect(new CommunicationCallBack() {
			public void onReceive(byte[] data) {
				try {
					feeder.write(data);
					feeder.flush();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}

			public void onSendOK() {
			}

			public void onProgress(byte[] data) {
			}

			public void onError(int code, String info) {
			}

			public void onTimeout() {
			}
		});
		Thread link = new Thread(() -> {
			try {
				DataInputStream sink = new DataInputStream(shadowOf(socket).getOutputStreamSink());
				while (true) {
					byte[] head = new byte[3];
					sink.readFully(head);
					// The frame length comes from head bytes 1 and 2, and 10 more bytes follow the
					// data. A length of 1024 reads 1034 more bytes, making a 1037-byte frame.
					byte[] rest = new byte[ByteUtil.toInt(head, 1, 2) + 10];
					sink.readFully(rest);
					// The terminal answers through onReceive above, which writes into the feeder,
					// closing the loop.
					terminal.receive(ByteUtil.mergeByte(head, rest));
				}
			} catch (Exception e) {
				// link closed
			}
		});
		link.setDaemon(true);
		link.start();
		I_tmsSend send = new I_tmsSend(socket, dir.getPath() + "/");
		assertEquals(send.errMsg, 0, send.errCode);
		// The terminal keeps app.bin byte for byte as it was on disk.
		assertArrayEquals(app, terminal.tms.files.get("app.bin"));
		// finished can be set after the constructor returns, so it is waited for.
		Trades.until(() -> terminal.tms.finished);
	}

	/** Sends "pong" once connected, reads the answer, and keeps what happened. */
	private static class Pong implements ISocketOperatorListener {
		/**
		 * Collects the reply text, an error's string form and "|closed"; the tests poll its length
		 * and compare the whole text.
		 */
		final StringBuilder got = new StringBuilder();
		private final AbstractSocketOperator op;

		Pong(AbstractSocketOperator op) {
			this.op = op;
		}

		@Override
		public void onConnected() {
			op.send(framed("pong".getBytes()));
		}

		@Override
		public void onDataSent(byte[] data) {
			// recv is asked for only after the send is reported, so each connection makes exactly
			// one exchange.
			op.recv();
		}

		@Override
		public void onDataReceived(byte[] data) {
			// Skips the 2-byte length, so the 8-byte echo reply becomes "OKpong".
			got.append(new String(data, 2, data.length - 2));
		}

		@Override
		public void onError(SocketOperatorError error) {
			got.append(error);
		}

		@Override
		public void onDisconnected() {
			got.append("|closed");
		}
	}

	@Test
	public void tcpOperatorsReadRepliesInPiecesAndReconnect() throws Exception {
		int port = echo(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
		// The reply comes back with its length prefix, which the check skips.
		byte[] reply = new SynTcpSocketOperator("127.0.0.1", port, 5000).exchangeDataWithService(framed("ping".getBytes()));
		assertEquals("OKping", new String(reply, 2, reply.length - 2));

		TCPClientSocketOperator op = new TCPClientSocketOperator("127.0.0.1", port, 5000);
		Pong first = new Pong(op);
		op.setSocketOperatorListener(first);
		op.connect();
		Trades.until(() -> first.got.length() > 0);
		assertEquals("OKpong", first.got.toString());
		// a new session's listener is set before the old one hears of the disconnect
		op.disconnect();
		// Gives the disconnect time to finish before the same operator connects again.
		Thread.sleep(300);
		Pong second = new Pong(op);
		op.setSocketOperatorListener(second);
		op.connect();
		Trades.until(() -> second.got.length() > 0);
		assertEquals("OKpong", second.got.toString());
		// The disconnect notice reached first even though second was already the listener, and
		// second got no "|closed".
		assertEquals("OKpong|closed", first.got.toString());
	}

	@Test
	public void synchronousTcpExchangeWithTheBankHost() throws Exception {
		TagFields req = new TagFields();
		// "2002" is the balance query the bank host answers with the card's balance.
		req.field000.setValue("2002");
		req.field002.setValue("6222020200112233445");
		byte[] reply = new SynTcpSocketOperator("127.0.0.1", RunApp.host.port(), 5000).exchangeDataWithService(framed(req.toTLVByte()));
		TagFields answer = new TagFields();
		// The 2-byte length is dropped before the TLV fields are parsed.
		answer.resolveData(java.util.Arrays.copyOfRange(reply, 2, reply.length));
		assertEquals("00", answer.field039.getString());
		// An untouched card has START_BALANCE, 1000000 cents, written as %012d: "000001000000".
		assertEquals("000001000000", answer.field004.getString());
	}

	@Test
	public void tlsExchangesWithAKeyStoreGivenAsHex() throws Exception {
		KeyStore keys = pkcs12();
		String hex = bksHex(keys);
		int port = echo(tlsServer(keys));
		byte[] reply = new SynSSLSocketOperator("127.0.0.1", port, hex, PASSWORD, 5000).exchangeDataWithService(framed("ping".getBytes()));
		assertEquals("OKping", new String(reply, 2, reply.length - 2));

		SSLSocketOperator op = new SSLSocketOperator("127.0.0.1", port, hex, PASSWORD, 5000);
		Pong pong = new Pong(op);
		op.setSocketOperatorListener(pong);
		op.connect();
		Trades.until(() -> pong.got.length() > 0);
		assertEquals("OKpong", pong.got.toString());

		// a server that never answers: the time-out closes the connection
		ServerSocket silent = tlsServer(keys);
		CompletableFuture<String> end = new CompletableFuture<String>();
		new Thread(() -> {
			try (java.net.Socket s = silent.accept()) {
				// The 5 s read time-out ends this thread even if the client never closes.
				s.setSoTimeout(5000);
				DataInputStream in = new DataInputStream(s.getInputStream());
				in.readFully(new byte[in.readUnsignedShort()]);
				// "read -1" means the client closed its end after its own time-out.
				end.complete("read " + in.read());
			} catch (Exception e) {
				end.complete(e.getClass().getSimpleName());
			}
		}).start();
		try {
			// A 300 ms time-out, far shorter than the server's wait.
			new SynSSLSocketOperator("127.0.0.1", silent.getLocalPort(), hex, PASSWORD, 300).exchangeDataWithService(framed("ping".getBytes()));
			throw new AssertionError("no answer was taken for one");
		} catch (java.net.SocketTimeoutException expected) {
			// The operator threw on its time-out and had closed the socket, which the server saw
			// as end of stream within 10 s.
			assertEquals("read -1", end.get(10, TimeUnit.SECONDS));
		}

		SSLSocketOperator wrong = new SSLSocketOperator("127.0.0.1", port, hex, "wrong-password", 5000);
		Pong refused = new Pong(wrong);
		wrong.setSocketOperatorListener(refused);
		wrong.connect();
		Trades.until(() -> refused.got.length() > 0);
		// Only the error reached the listener; with the wrong password onConnected never ran.
		assertEquals("CONNECTED_FIAILED", refused.got.toString());
	}

	@Test
	public void trustStoreHoldsTheCallersCa() throws Exception {
		final Certificate ca = pkcs12().getCertificate("host");
		KeyStore store = new TrustCertInstall(RuntimeEnvironment.getApplication(), new CertInfo() {
			@Override
			public InputStream getCAInputStream() {
				try {
					// A new stream on each call, so every read starts at the first byte.
					return new ByteArrayInputStream(ca.getEncoded());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}).install();
		// The installed store holds the caller's CA under the alias "icbcCA", byte for byte.
		assertArrayEquals(ca.getEncoded(), store.getCertificate("icbcCA").getEncoded());
	}
}
