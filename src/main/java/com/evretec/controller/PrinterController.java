/*
 * Exposes printer operations through one lazily created shared instance, converting each caller's
 * arguments into bytes and forwarding the call to the PrinterCommand singleton, whose result is
 * returned unchanged. Text is converted to GBK bytes, or to UTF-8 for one barcode variant, before
 * it is sent. Image sizes are checked and encoded into a six-byte block of length fields. Argument
 * checks here throw SDKException "02" for bad input and "22" for an oversize image; other failures
 * come from PrinterCommand.
 */
package com.evretec.controller;

import android.content.Context;

import com.evretec.command.printer.PrinterCommand;
import com.evretec.exception.SDKException;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;

import java.util.Arrays;

public class PrinterController {
    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile PrinterController printerController = null;
    /**
     * Set only by the Context constructor, so it stays null when the no-argument getInstance
     * created the instance.
     */
    public Context context;

    /**
     * The unlocked null test avoids taking the lock once the instance exists, and the second test
     * inside the lock stops two threads from both constructing one.
     */
    public static PrinterController getInstance() {
        if (printerController == null) {
            synchronized (PrinterController.class) {
                if (printerController == null) {
                    printerController = new PrinterController();
                }
            }
        }
        return printerController;
    }

    private PrinterController() {

    }

    /**
     * Whichever overload runs first creates the object, so a Context passed here after the
     * instance exists is ignored.
     */
    public static PrinterController getInstance(Context c) {
        if (printerController == null) {
            synchronized (PrinterController.class) {
                if (printerController == null) {
                    printerController = new PrinterController(c);
                }
            }
        }
        return printerController;
    }

    private PrinterController(Context c) {
        context = c;
    }

    public final static int FONT_HZ16ST_ASC8x16E = 1;
    public final static int FONT_HZ16ST_ASC12x24E = 2;

    public final static int FONT_HZ24ST_ASC8x16E = 3;
    public final static int FONT_HZ24ST_ASC12x24E = 4;

    public final static int ALIGN_TYPE_LEFT = 1;
    public final static int ALIGN_TYPE_CENTER = 2;
    public final static int ALIGN_TYPE_RIGHT = 3;

    public final static int UNDERSCORE_STATUS_OPEN = 1;
    public final static int UNDERSCORE_STATUS_CLOSE = 0;

    public final static int BARCODE_TYPE_ONE = 0;
    public final static int BARCODE_TYPE_TWO = 1;

    public final static int ALGORITHM_CODE128A = 0;
    public final static int ALGORITHM_CODE128B = 1;
    public final static int ALGORITHM_CODE128C = 2;
    public final static int ALGORITHM_QRCODE = 255;


    public boolean initPrinter() throws SDKException {
        return PrinterCommand.getInstance().checkPrinter();
    }

    public byte getPrinterStatus() throws SDKException {
        return PrinterCommand.getInstance().getStatus();
    }

    public boolean takePaperLine(int num) throws SDKException {
        // num is narrowed to a byte, so values above 127 wrap; for example, 200 is sent as 0xC8.
        return PrinterCommand.getInstance().setCommandParams((byte) 0x4C, (byte) num);
    }

    public boolean takeBackPaperLine(int num) throws SDKException {
        return PrinterCommand.getInstance().setCommandParams((byte) 0x42, (byte) num);
    }

    public boolean setFont(int fontType) throws SDKException {
        // The font code is passed as a single byte, so only its low eight bits reach the device.
        return PrinterCommand.getInstance().setMode((byte) fontType);
    }

    public boolean setAligning(int type) throws SDKException {
        return PrinterCommand.getInstance().setPrintMode((byte) type);
    }

    public enum PrinterAttribute {
        SCALE_X(0x01),
        SCALE_Y(0x02),
        MAGIN_LEFT(0x03),
        MAGIN_RIGHT(0x04),
        LINE_SPACE(0x05),
        PRN_GRAYSET(0x07);
        private final int value;

        private PrinterAttribute(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public boolean setPrinterParam(PrinterAttribute param, int value) throws SDKException {
        // The enum code and the value are each cut to one byte; for example, LINE_SPACE with 300
        // sends 0x05 and 0x2C.
        return PrinterCommand.getInstance().setHeatParams((byte) param.getValue(), (byte) value);
    }

    public int printString(String data) throws SDKException {
        // A null string is rejected with "02" before any conversion.
        if (data == null) throw new SDKException("02");
        // -1, which is 0xFF as a byte, is the x position for every text and image call here, and
        // the eight-byte coordinate field is always filled with 0xFF.
        byte x_position = -1;
        byte[] dataBytes = StringUtil.str2bytesGBK(data);
        byte[] x_y = new byte[8];
        Arrays.fill(x_y, (byte) 0xff);
        return PrinterCommand.getInstance().printData((byte) 0x5a, x_position, (byte) 0, null, x_y, dataBytes);
    }

    public int printScript(String data) throws SDKException {
        if (data == null) throw new SDKException("02");
        byte x_position = -1;
        byte[] dataBytes = StringUtil.str2bytesGBK(data);
        byte[] x_y = new byte[8];
        Arrays.fill(x_y, (byte) 0xff);
        return PrinterCommand.getInstance().printData((byte) 0x4A, x_position, (byte) 0, null, x_y, dataBytes);
    }

    public int printBlack() throws SDKException {
        byte x_position = -1;
        byte[] dataBytes = new byte[8];
        Arrays.fill(dataBytes, (byte) 0xff);
        // The same 0xFF-filled array is passed both as the coordinate field and as the payload, so
        // no caller data is sent.
        return PrinterCommand.getInstance().printData((byte) 0x4F, x_position, (byte) 0, null, dataBytes, dataBytes);
    }

    public int printImg(int imgHeight, int imgWidth, int imgNo) throws SDKException {
        if ((imgHeight == 0) || (imgWidth == 0)) throw new SDKException("02");
        // Rounds the height up to a multiple of 8; for example, 100 gives 100 + 8 - 4 = 104, and
        // 96 stays 96.
        int printWidth = imgHeight % 8 == 0 ? imgHeight : (imgHeight + 8 - (imgHeight % 8));
        // The limit applies to the rounded value: 380 rounds to 384 and passes, while 385 rounds
        // to 392 and is rejected.
        if (printWidth > 384) throw new SDKException("22");
        byte x_position = -1;
        byte[] dataBytes = new byte[8];
        Arrays.fill(dataBytes, (byte) 0xff);
        byte[] lengthheight = LengthUtil.len2LLVAR(printWidth);
        byte[] lengthwidth = LengthUtil.len2LLVAR(imgWidth);
        byte[] lengthNo = LengthUtil.len2LLVAR(imgNo);
        // Keeps the first two bytes of each encoded length, in the order rounded height, width,
        // number.
        byte[] additionalData = {lengthheight[0], lengthheight[1], lengthwidth[0], lengthwidth[1], lengthNo[0], lengthNo[1]};
        return PrinterCommand.getInstance().printData((byte) 0xff, x_position, (byte) 0, additionalData, dataBytes, dataBytes);
    }

    public int printBitmap(int imgHeight, int imgWidth, int imgNo, byte[] data) throws SDKException {
        // Also rejects a payload of 5000 bytes or more; these checks run before the height is
        // rounded.
        if ((imgHeight == 0) || (imgWidth == 0) || data.length >= 5000) throw new SDKException("02");
        int printWidth = imgHeight % 8 == 0 ? imgHeight : (imgHeight + 8 - (imgHeight % 8));
        if (printWidth > 384) throw new SDKException("22");
        byte x_position = -1;
        byte[] dataBytes = new byte[8];
        Arrays.fill(dataBytes, (byte) 0xff);
        byte[] lengthheight = LengthUtil.len2LLVAR(printWidth);
        byte[] lengthwidth = LengthUtil.len2LLVAR(imgWidth);
        byte[] lengthNo = LengthUtil.len2LLVAR(imgNo);
        byte[] additionalData = {lengthheight[0], lengthheight[1], lengthwidth[0], lengthwidth[1], lengthNo[0], lengthNo[1]};
        // Unlike printImg, this call sends the caller's bitmap bytes as the payload.
        return PrinterCommand.getInstance().printData((byte) 0x4D, x_position, (byte) 0, additionalData, dataBytes, data);
    }

    public int checkBlackmark() throws SDKException {
        return PrinterCommand.getInstance().readStatusByte();
    }

    public boolean setUnderscore(int type) throws SDKException {
        return PrinterCommand.getInstance().setSpeed(type);
    }

    public int printDimensionalBarCode(int p1, int p2, int convery, int type, String data) throws SDKException {
        // convery is encoded with len2LLVAR and the text is sent as GBK bytes.
        byte[] p3 = LengthUtil.len2LLVAR(convery);
        return PrinterCommand.getInstance().writeData(p1, p2, p3, type, StringUtil.str2bytesGBK(data));
    }

    public int printDimensionalBarCodeUTF8(int p1, int p2, int convery, int type, String data) throws SDKException {
        byte[] p3 = LengthUtil.len2LLVAR(convery);
        // Identical to the GBK variant except that the text is encoded as UTF-8.
        return PrinterCommand.getInstance().writeData(p1, p2, p3, type, StringUtil.str2bytesUTF8(data));
    }

    public int printBarCode(int p1, int p2, int type, String data) throws SDKException {
        return PrinterCommand.getInstance().writeBlock(p1, p2, type, StringUtil.str2bytesGBK(data));
    }
}
