package com.evretec.command;

import android.util.Log;

import com.evretec.config.FeatureFlags;
import com.evretec.config.ProtocolConstants;
import com.evretec.exception.SDKException;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;
import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;

/**
 * The serial link to the K21, shared by every command. A request is
 * 02 | LEN | VER | CMD(2) | DATA | 03 | LRC, a reply 02 | LEN | VER | CMD(2) | CODE(2) | DATA | 03 | LRC,
 * with LEN in BCD counting VER to the byte before 03 and LRC the XOR of LEN through 03.
 */
public class SerialCommand {
	private static final String TAG = "SerialCommand";
	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;
	/** The port cannot be opened. */
	public static final String ERR_PORT = "05";
	/** No whole reply within the timeout. */
	public static final String ERR_TIMEOUT = "07";
	/** stop() ended the wait. */
	public static final String ERR_STOPPED = "08";

	private static SerialCommand instance = null;

	private final Object sendLock = new Object();
	private SerialPort port;
	private String path;
	private int baudrate;
	private volatile boolean stopped = false;

	public static synchronized SerialCommand getInstance() {
		if (instance == null) {
			instance = new SerialCommand();
		}
		return instance;
	}

	private SerialCommand() {
	}

	/**
	 * Opens the port at the given rate; nothing happens when it is already open that way.
	 */
	public synchronized void open(String path, int baudrate) {
		if (isOpen() && path.equals(this.path) && baudrate == this.baudrate) {
			return;
		}
		close();
		this.path = path;
		this.baudrate = baudrate;
		SerialPort p = SerialPort.getCommPort(path);
		p.setComPortParameters(baudrate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		p.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
		if (p.openPort()) {
			port = p;
		} else {
			Log.e(TAG, "cannot open " + path);
		}
	}

	public synchronized boolean isOpen() {
		return port != null && port.isOpen();
	}

	public synchronized void close() {
		if (port != null) {
			port.closePort();
			port = null;
		}
	}

	public synchronized void setBaudrate(int baudrate) {
		this.baudrate = baudrate;
		if (port != null) {
			port.setBaudRate(baudrate);
		}
	}

	public void write(byte[] data) {
		SerialPort p = openPort();
		if (p != null) {
			p.writeBytes(data, data.length);
		}
	}

	/** A waiting sendCommand gives up with ERR_STOPPED, and so does every one after it until start(). */
	public void stop() {
		stopped = true;
	}

	public void start() {
		stopped = false;
	}

	public RespResult sendCommand(byte[] cmd, byte[] data, int timeoutMs) throws SDKException {
		synchronized (sendLock) {
			if (stopped) {
				throw new SDKException(ERR_STOPPED);
			}
			SerialPort p = openPort();
			if (p == null) {
				throw new SDKException(ERR_PORT);
			}
			byte[] frame = buildFrame(cmd, data);
			if (FeatureFlags.DEBUG_ENABLED) {
				Log.d(TAG, "send " + StringUtil.byte2HexStr(frame));
			}
			// Whatever arrived since the last command (a late reply) is dropped.
			p.flushIOBuffers();
			p.writeBytes(frame, frame.length);
			return readReply(p, cmd, System.currentTimeMillis() + timeoutMs);
		}
	}

	private synchronized SerialPort openPort() {
		if (!isOpen() && path != null) {
			open(path, baudrate);
		}
		return port;
	}

	private static byte[] buildFrame(byte[] cmd, byte[] data) {
		int dataLen = data == null ? 0 : data.length;
		int len = 2 + cmd.length + dataLen;
		byte[] frame = new byte[1 + 2 + len + 2];
		int i = 0;
		frame[i++] = STX;
		byte[] llvar = LengthUtil.len2LLVAR(len);
		frame[i++] = llvar[0];
		frame[i++] = llvar[1];
		frame[i++] = (byte) (ProtocolConstants.PROTOCOL_VERSION >> 8);
		frame[i++] = (byte) ProtocolConstants.PROTOCOL_VERSION;
		System.arraycopy(cmd, 0, frame, i, cmd.length);
		i += cmd.length;
		if (data != null) {
			System.arraycopy(data, 0, frame, i, dataLen);
			i += dataLen;
		}
		frame[i++] = ETX;
		frame[i] = lrc(frame, 1, i);
		return frame;
	}

	private static byte lrc(byte[] buf, int from, int to) {
		byte x = 0;
		for (int i = from; i < to; i++) {
			x ^= buf[i];
		}
		return x;
	}

	/**
	 * Reads until a whole frame for cmd has arrived; bytes before an 02, broken frames and
	 * replies to other commands are skipped.
	 */
	private RespResult readReply(SerialPort p, byte[] cmd, long deadline) throws SDKException {
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		while (true) {
			RespResult result = parse(received, cmd);
			if (result != null) {
				return result;
			}
			if (stopped) {
				throw new SDKException(ERR_STOPPED);
			}
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) {
				throw new SDKException(ERR_TIMEOUT);
			}
			p.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, (int) Math.min(left, 20), 0);
			int n = p.readBytes(chunk, chunk.length);
			if (n > 0) {
				received.write(chunk, 0, n);
			}
		}
	}

	private RespResult parse(ByteArrayOutputStream received, byte[] cmd) {
		byte[] buf = received.toByteArray();
		int start = 0;
		while (true) {
			while (start < buf.length && buf[start] != STX) {
				start++;
			}
			if (start + 3 > buf.length) {
				break;
			}
			int len = LengthUtil.llvar2Len(buf[start + 1], buf[start + 2]);
			int end = start + 3 + len; // index of 03
			if (end + 2 > buf.length) {
				break;
			}
			if (len < 6 || buf[end] != ETX || lrc(buf, start + 1, end + 1) != buf[end + 1]
					|| buf[start + 5] != cmd[0] || buf[start + 6] != cmd[1]) {
				start++;
				continue;
			}
			if (FeatureFlags.DEBUG_ENABLED) {
				byte[] frame = new byte[end + 2 - start];
				System.arraycopy(buf, start, frame, 0, frame.length);
				Log.d(TAG, "recv " + StringUtil.byte2HexStr(frame));
			}
			RespResult result = new RespResult();
			result.setRespCode(new String(buf, start + 7, 2));
			int dataLen = len - 6;
			if (dataLen > 0) {
				byte[] params = new byte[dataLen];
				System.arraycopy(buf, start + 9, params, 0, dataLen);
				result.setParams(params);
			}
			return result;
		}
		received.reset();
		received.write(buf, start, buf.length - start);
		return null;
	}
}
