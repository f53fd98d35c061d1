/*
 * Base for commands that share one serial port through the SerialCommand singleton; constructing
 * any subclass opens the port at either the default or a custom baud rate. Helpers pack and unpack
 * byte fields in frames, either fixed length or prefixed by a two-byte LLVAR length from
 * LengthUtil, and return the next offset so calls can chain. The static baud-rate fields are
 * shared by all instances, so changing them affects every later open call.
 */
package com.evretec.command;

import android.util.Log;

import com.evretec.utils.LengthUtil;

public abstract class BaseCommand {
    private final String TAG = "Command";
    private static String PATH = "/dev/ttyHSL1";
    private static final int BAUDRATE = 1500000;//串口波特率
    protected final int TIMEOUT = 2000;//数据发送与接收超时


    /**是否使能自定义波特率*/
    public static boolean isCustomBaudrate = false;

    /**自定义波特率*/
    public static int customBaudrate = BAUDRATE;

    protected BaseCommand(){
        open();
    }

    public void open() {
        // The custom path closes the shared port before opening it with customBaudrate; the
        // default path first resets customBaudrate to BAUDRATE.
        if (isCustomBaudrate) {
            close();
            SerialCommand.getInstance().open(PATH, customBaudrate);
        } else {
            customBaudrate = BAUDRATE;
            SerialCommand.getInstance().open(PATH, customBaudrate);
        }

        Log.d(TAG,"isCustomBaudrate : " + isCustomBaudrate + ", customBaudrate : " + customBaudrate);
    }

    /**
     * Whether the shared serial port is open.
     */
    public boolean isAvailable() {
        return SerialCommand.getInstance().isOpen();
    }

    public static int getDefaultBaudrate() {
        return BAUDRATE;
    }

    public void close() {
        SerialCommand.getInstance().close();
    }

    protected int appendFIXEDBuffer(byte[] buf, int off, byte[] data) {
        // A null field writes nothing and returns off unchanged; callers must size buf for every
        // appended field.
        if (data == null) return off;

        System.arraycopy(data, 0, buf, off, data.length);
        off += data.length;
        return off;
    }

    protected int appendLLVARBuffer(byte[] buf, int off, byte[] data) {
        if (data != null) {
            byte[] len = LengthUtil.len2LLVAR(data.length);
            buf[off++] = len[0];
            buf[off++] = len[1];

            System.arraycopy(data, 0, buf, off, data.length);
            off += data.length;
        } else {
            // A null field is encoded as two zero bytes with no payload.
            buf[off++] = 0;
            buf[off++] = 0;
        }

        return off;
    }

    protected byte[] cutOffLLVARLength(byte[] buf) {
        if (buf == null) return null;

        int len = LengthUtil.llvar2Len(buf[0], buf[1]);
        byte[] ret = new byte[len];
        // Copies the len bytes after the two-byte prefix; any bytes beyond that are dropped.
        System.arraycopy(buf, 2, ret, 0, ret.length);
        return ret;
    }

    protected class Buffer {
        public int offset = 0;
        public byte[] data = new byte[0];
    }

    protected Buffer getLLVARBuffer(byte[] buf, int offset) {
        int i = offset;
        int len = LengthUtil.llvar2Len(buf[i++], buf[i++]);
        Buffer buffer = new Buffer();
        byte[] out = new byte[len];
        System.arraycopy(buf, i, out, 0, out.length);
        i += out.length;
        // offset points just past this field, so the next get call can continue reading from it.
        buffer.offset = i;
        buffer.data = out;
        return buffer;
    }

    protected Buffer getFIXBuffer(byte[] buf, int len, int offset) {
        Buffer buffer = new Buffer();
        byte[] out = new byte[len];
        System.arraycopy(buf, offset, out, 0, out.length);
        offset += len;
        buffer.offset = offset;
        buffer.data = out;
        return buffer;
    }

    public void stop() {
        SerialCommand.getInstance().stop();
    }

    public void start() {
        SerialCommand.getInstance().start();
    }

    public static void setNormalBaudrateModel() {
        isCustomBaudrate = false;
    }
}
