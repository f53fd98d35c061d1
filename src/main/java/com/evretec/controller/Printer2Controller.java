/*
 * Drives a printer 384 dots wide through PrinterCommand in two ways: it forwards direct commands
 * (paper feed, status, scripts, black blocks, images, barcodes), and it renders text itself. Text
 * enters through appendPrintString. parseStringWithFormat splits it into LineItems that carry
 * style flags, getBuffExtern draws each line's glyphs from fontLib into a 0/1 dot matrix, and
 * fillPrintBuff packs that matrix with a BCD width/height header into a PrintBuffer queued in
 * buffs. startPrint later sends that queue and empties it. Font size, alignment, scaling, line
 * spacing and the style toggles are instance state that these steps share, while the loaded TTF
 * and its flags are static.
 */
package com.evretec.controller;

import android.content.Context;
import android.util.Log;

import com.evretec.command.printer.PrintRespCode;
import com.evretec.command.printer.PrinterCommand;
import com.evretec.exception.SDKException;
import com.evretec.freetype.FreeTypeLib;
import com.evretec.utils.BCDDecode;
import com.evretec.utils.BinaryUtils;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Printer2Controller {
	/**
	 * Volatile so that the double-checked locking in both getInstance methods publishes a fully
	 * built object.
	 */
	private static volatile Printer2Controller printer2Controller = null;

	/**
	 * Shared by every render and holds one TTF at a time, so alternating between normal and bold
	 * characters reloads the font file through setFontPath.
	 */
	private static FreeTypeLib fontLib = new FreeTypeLib();

	private static String normalTTFPath = "system/fonts/fzzdx.ttf";

	private static String boldTTFPath = "system/fonts/fzzdxct.ttf";

	private List<PrintBuffer> buffs = new ArrayList<PrintBuffer>();

	/**
	 * At most one of the normal and bold flags is true, because each success sets the other false;
	 * together they record which file fontLib currently holds.
	 */
	private static boolean isInitNormalFontPath = false;

	private static boolean isInitBoldFontPath = false;

	/**
	 * Set only in initTTFPath, so it stays false until at least one character has been rendered,
	 * and startPrint refuses to print before then.
	 */
	private static boolean isInitFontPath = false;

	/**
	 * Guards startPrint against re-entry and is cleared in its finally block.
	 */
	private boolean isBusy = false;

	/**
	 * Counts newlines and wraps across appendPrintString calls. It is only logged, and startPrint
	 * resets it to 0 when it has buffers to send.
	 */
	private int totalLine = 0;

	/**
	 * One rendered text strip as built by fillPrintBuff: a 6-byte header (BCD width, BCD height,
	 * two zero bytes) plus the packed dot rows.
	 */
	private class PrintBuffer {
		public PrintBuffer(byte[] head, byte[] body) {
			data = body;
			header = head;
		}

		byte[] header = new byte[6];

		byte[] data = new byte[0];

		int lineCount = 0;
	}

	private class CharItem {
		private int codePoint;

		private boolean reverse = false;

		private boolean bold = false;

		private boolean underline = false;
	}

	/**
	 * width is the running dot width from parseStringWithFormat. fontSize is taken from the
	 * current font when the item is created, so a line with no characters still has a height to
	 * render.
	 */
	private class LineItem {
		List<CharItem> chars = new ArrayList<CharItem>();

		int width;

		int fontSize = getRealFontSize();
	}

	/**
	 * Lives only during one appendPrintString call. lineCount can be smaller than lines.size()
	 * when a trailing empty line was added.
	 */
	private class StringConfig {
		int align = 0;// 左 1 中 2 右 3

		int lineSpace = 3;

		int lineCount = 0;

		List<LineItem> lines = new ArrayList<LineItem>();
	}

	public static Printer2Controller getInstance() {
		if (printer2Controller == null) {
			synchronized (Printer2Controller.class) {
				if (printer2Controller == null) {
					printer2Controller = new Printer2Controller();
				}
			}
		}
		return printer2Controller;
	}

	private Printer2Controller() {

	}

	/**
	 * Whichever getInstance runs first decides whether context is set. Later calls with a context
	 * return the existing instance and leave context unchanged.
	 */
	public static Printer2Controller getInstance(Context context) {
		if (printer2Controller == null) {
			synchronized (Printer2Controller.class) {
				if (printer2Controller == null) {
					printer2Controller = new Printer2Controller(context);
				}
			}
		}
		return printer2Controller;
	}

	private Printer2Controller(Context context) {
		this.context = context;
	}

	public Context context;

	/**
	 * Resets layout and style toggles, then loads the normal TTF. Marking bold as unloaded makes
	 * the next bold character reload the bold file.
	 */
	private boolean initDefaultParam() {
		fontSize = FONT_HZ24ST_ASC12x24E;
		align = ALIGN_TYPE_LEFT;
		mulWidth = 1;
		mulHigh = 1;
		leftMargin = 0;
		rightMargin = 0;
		lineSpace = 3;
		grayDeep = 0;
		curIsReverse = false;
		curIsBold = false;
		curIsUnderLine = false;
		boolean ret = Printer2Controller.setFontPath(normalTTFPath);
		if (ret) {
			System.out.println("设置正常字库成功");
			isInitNormalFontPath = true;
			isInitBoldFontPath = false;
		} else {
			System.out.println("设置正常字库失败");
			isInitNormalFontPath = false;
		}
		return ret;
	}

	/**
	 * The font load result from initDefaultParam does not affect the return value; only
	 * checkPrinter decides it.
	 */
	public boolean initPrinter() throws SDKException {
		this.initDefaultParam();
		return PrinterCommand.getInstance().checkPrinter();
	}

	public byte getPrinterStatus() throws SDKException {
		return PrinterCommand.getInstance().getStatus();
	}

	/**
	 * h is narrowed to a byte, so only its low 8 bits are sent; for example, 300 goes out as 44.
	 */
	public boolean takePaperLine(int h) throws SDKException {
		return PrinterCommand.getInstance().setCommandParams((byte) 'L', (byte) h);
	}

	public boolean takeBackPaperLine(int h) throws SDKException {
		return PrinterCommand.getInstance().setCommandParams((byte) 'B', (byte) h);
	}

	public static final int FONT_HZ16ST_ASC8x16E = 1;

	public static final int FONT_HZ24ST_ASC12x24E = 2;

	public static final int FONT_HZ32ST_ASC16x32E = 3;

	public static final int FONT_HZ48ST_ASC24x48E = 4;

	private int fontSize = FONT_HZ24ST_ASC12x24E;

	/**
	 * Any value is stored. getRealFontSize maps unknown values to 24 dots, so setFont(7) renders
	 * like FONT_HZ24ST_ASC12x24E while getFont still returns 7.
	 */
	public boolean setFont(int font) {
		fontSize = font;
		return true;
	}

	public int getFont() {
		return fontSize;
	}

	/**
	 * Paper width in dots; every rendered strip is this wide.
	 */
	private static final int PRINTER_PAPER_WIDTH = 384;

	public static final int ALIGN_TYPE_LEFT = 1;

	public static final int ALIGN_TYPE_CENTER = 2;

	public static final int ALIGN_TYPE_RIGHT = 3;

	private int align = ALIGN_TYPE_LEFT;

	public boolean setAligning(int align) {
		switch (align) {
		case ALIGN_TYPE_CENTER:
		case ALIGN_TYPE_LEFT:
		case ALIGN_TYPE_RIGHT:
			this.align = align;
			return true;
		default:
			return false;
		}
	}

	public int getAligning() {
		return align;
	}

	/**
	 * Horizontal and vertical dot multipliers, limited to 1 or 2 by their setters.
	 */
	private int mulWidth = 1;

	private int mulHigh = 1;

	private int leftMargin = 0;

	/**
	 * Only lowers the wrap limit in parseStringWithFormat; rendering positions do not use it.
	 */
	private int rightMargin = 0;

	/**
	 * Number of blank dot rows added under each text strip.
	 */
	private int lineSpace = 3;

	/**
	 * Kept in 0 to 8 and sent to the printer as heat parameter PRN_GRAYSET.
	 */
	private int grayDeep = 0;

	/**
	 * Style toggles flipped by the backslash escapes. They carry over between appendPrintString
	 * calls until initDefaultParam clears them.
	 */
	private boolean curIsReverse = false;

	private boolean curIsBold = false;

	private boolean curIsUnderLine = false;

	/**
	 * Non-null only while appendPrintString is running.
	 */
	private StringConfig stringConfig = null;

	/**
	 * setPrinterParam dispatches on the constant, not on this value.
	 */
	public enum Printer2Attribute {

		SCALE_X(0x01), // 水平缩放
		SCALE_Y(0x02), // 垂直缩放
		LINE_SPACE(0x05), // 行间距
		PRN_GRAYSET(0x07);

		private final int value;

		private Printer2Attribute(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

	}

	/**
	 * Returns false when the matching setter rejects the value; only PRN_GRAYSET also sends a
	 * printer command.
	 */
	public boolean setPrinterParam(Printer2Attribute type, int value) {
		switch (type) {
		case SCALE_X:
			return setMulWidth(value);
		case SCALE_Y:
			return setMulHigh(value);
		case LINE_SPACE:
			return setLineSpace(value);
		case PRN_GRAYSET:
			return setGrayDeep(value);
		default:
			return false;
		}
	}

	private int getPrinterParam(Printer2Attribute type) {
		switch (type) {
		case SCALE_X:
			return getMulWidth();
		case SCALE_Y:
			return getMulHigh();
		case LINE_SPACE:
			return getLineSpace();
		case PRN_GRAYSET:
			return getGrayDeep();
		default:
			return -1;
		}
	}

	private boolean setMulWidth(int value) {
		if (value == 1 || value == 2) {
			mulWidth = value;
			return true;
		}
		return false;
	}

	private int getMulWidth() {
		return mulWidth;
	}

	private boolean setMulHigh(int value) {
		if (value == 1 || value == 2) {
			mulHigh = value;
			return true;
		}
		return false;
	}

	private int getMulHigh() {
		return mulHigh;
	}

	private boolean setLeftMargin(int value) {
		if (value < PRINTER_PAPER_WIDTH && value >= 0) {
			leftMargin = value;
			return true;
		}
		return false;
	}

	private int getLeftMargin() {
		return leftMargin;
	}

	private boolean setRightMargin(int value) {
		if (value < PRINTER_PAPER_WIDTH && value >= 0) {
			rightMargin = value;
			return true;
		}
		return false;
	}

	/**
	 * No range check here. The value is added to every strip height, so a 24-dot font with spacing
	 * 3 gives 27 rows.
	 */
	private boolean setLineSpace(int value) {
		lineSpace = value;
		return true;
	}

	private int getLineSpace() {
		return lineSpace;
	}

	/**
	 * grayDeep is stored before the command is sent, so getGrayDeep reports the new value even
	 * when the command fails or throws.
	 */
	private boolean setGrayDeep(int value) {
		if (value < 0 || value > 8) {
			return false;
		}
		grayDeep = value;
		try {
			return PrinterCommand.getInstance().setHeatParams(
					(byte) Printer2Attribute.PRN_GRAYSET.getValue(), (byte) grayDeep);
		} catch (SDKException e) {
			e.printStackTrace();
			return false;
		}
	}

	private int getGrayDeep() {
		return grayDeep;
	}

	/**
	 * Maps the font constant to its dot height, which is also the requested glyph bitmap size. A
	 * character at or above 255 is this many dots wide, and one below 255 is half as wide.
	 */
	private int getRealFontSize() {
		switch (fontSize) {
		case FONT_HZ16ST_ASC8x16E:
			return 16;
		case FONT_HZ24ST_ASC12x24E:
			return 24;
		case FONT_HZ32ST_ASC16x32E:
			return 32;
		case FONT_HZ48ST_ASC24x48E:
			return 48;
		default:
			return 24;
		}
	}

	public int printScript(String text) throws SDKException {
		if (text == null) {
			throw new SDKException("02");
		}
		// The text is sent GBK-encoded, unlike the UTF-8 option offered for 2D barcodes.
		byte[] data = StringUtil.str2bytesGBK(text);
		byte[] buffer = new byte[8];
		Arrays.fill(buffer, (byte) 0xff);
		return PrinterCommand.getInstance().printData((byte) 'J',
				(byte) 0xFF, (byte) 0x00, null, buffer, data);
	}

	public PrintRespCode printBlack() throws SDKException {
		byte[] buffer = new byte[8];
		Arrays.fill(buffer, (byte) 0xff);
		return PrinterCommand.getInstance().printDataWithResult((byte) 'O',
				(byte) 0xFF, (byte) 0x00, null, buffer, buffer);
	}

	/**
	 * Sends one 384x72 block of solid black per count and stops at the first nonzero return. The
	 * last send sits outside the loop, so num 0 or 1 prints exactly one block and num 3 prints
	 * three.
	 */
	public int printBlack(int num) throws SDKException {

		byte[] buffer = new byte[8];
		Arrays.fill(buffer, (byte) 0xff);

		// 48 bytes per row at 8 dots per byte spans the 384-dot width, repeated for 72 rows.
		byte[] blackRows = new byte[48 * 72];
		Arrays.fill(blackRows, (byte) 0xff);// 满打印头

		int value = 0;

		// header: width 0384, height 0072
		byte[] cmdParams = StringUtil.hexStr2Bytes("038400720000");
		for (int i = 0; i < num - 1; i++) {
			value = PrinterCommand.getInstance().printData((byte) 'M',
					(byte) 0xFF, (byte) 0x00, cmdParams, buffer, blackRows);
			if (value != 0) {
				return value;
			}
		}
		return PrinterCommand.getInstance().printData((byte) 'M', (byte) 0xFF,
				(byte) 0x00, cmdParams, buffer, blackRows);
	}

	public int printImg(int w, int h, int num) throws SDKException {
		if (w == 0 || h == 0) {
			throw new SDKException("02");
		}
		// The width is rounded up to whole bytes, e.g. 100 becomes 104. The check below applies to
		// the rounded width, so 385 fails.
		int padding = 0;
		if (w % 8 != 0) {
			padding = 8 - w % 8;
		}
		w += padding;
		if (w > PRINTER_PAPER_WIDTH) {
			throw new SDKException("22");
		}
		byte[] buffer = new byte[8];
		Arrays.fill(buffer, (byte) 0xff);
		// Each header field is the first two bytes of len2LLVAR's result, in the order width,
		// height, num.
		byte[] widthData = LengthUtil.len2LLVAR(w);
		byte[] heightData = LengthUtil.len2LLVAR(h);
		byte[] numData = LengthUtil.len2LLVAR(num);
		byte[] imageHeader = new byte[] { widthData[0], widthData[1],
				heightData[0], heightData[1], numData[0], numData[1] };
		// The data part is only the 8-byte buffer; unlike printBitmap, no image bytes are passed.
		return PrinterCommand.getInstance().printData((byte) 0xFF, (byte) 0xFF,
				(byte) 0x00, imageHeader, buffer, buffer);
	}

	public int printBitmap(int w, int h, int num, final byte[] bitmap)
			throws SDKException {

		// A null bitmap throws NullPointerException here. The bitmap must hold fewer than 5000
		// bytes.
		if (w == 0 || h == 0 || bitmap.length >= 5000) {
			throw new SDKException("02");
		}

		int padding = 0;
		if (w % 8 != 0) {
			padding = 8 - w % 8;
		}
		w += padding;
		if (w > PRINTER_PAPER_WIDTH) {
			throw new SDKException("22");
		}

		byte[] buffer = new byte[8];
		Arrays.fill(buffer, (byte) 0xff);

		byte[] widthData = LengthUtil.len2LLVAR(w);
		byte[] heightData = LengthUtil.len2LLVAR(h);
		byte[] numData = LengthUtil.len2LLVAR(num);
		byte[] imageHeader = new byte[] { widthData[0], widthData[1],
				heightData[0], heightData[1], numData[0], numData[1] };
		return PrinterCommand.getInstance().printData((byte) 'M',
				(byte) 0xFF, (byte) 0x00, imageHeader, buffer, bitmap);

	}

	public int checkBlackmark() throws SDKException {
		return PrinterCommand.getInstance().readStatusByte();
	}

	/**
	 * The type is passed unchanged to PrinterCommand.setSpeed. Underline in rendered text comes
	 * only from the backslash-l escape, not from this call.
	 */
	public boolean setUnderscore(int type) throws SDKException {
		return PrinterCommand.getInstance().setSpeed(type);
	}

	/**
	 * height goes through len2LLVAR; only the text encoding differs from
	 * printDimensionalBarCodeUTF8.
	 */
	public int printDimensionalBarCode(int type, int value, int height,
			int form, String data) throws SDKException {
		byte[] heightData = LengthUtil.len2LLVAR(height);
		return PrinterCommand.getInstance().writeData(type, value, heightData,
				form, StringUtil.str2bytesGBK(data));
	}

	public int printDimensionalBarCodeUTF8(int type, int value, int height,
			int form, String data) throws SDKException {
		byte[] heightData = LengthUtil.len2LLVAR(height);
		return PrinterCommand.getInstance().writeData(type, value, heightData,
				form, StringUtil.str2bytesUTF8(data));
	}

	public int printBarCode(int type, int width, int height, String data)
			throws SDKException {
		return PrinterCommand.getInstance().writeBlock(type, width, height,
				StringUtil.str2bytesGBK(data));
	}

	public static final int UNDERSCORE_STATUS_OPEN = 1;

	public static final int UNDERSCORE_STATUS_CLOSE = 0;

	public static final int BARCODE_TYPE_ONE = 0x00;

	public static final int BARCODE_TYPE_TWO = 0x01;

	public static final int ALGORITHM_CODE128A = 0x00;

	public static final int ALGORITHM_CODE128B = 0x01;

	public static final int ALGORITHM_CODE128C = 0x02;

	public static final int ALGORITHM_QRCODE = 0xff;

	/**
	 * Loads the bold or normal TTF only when fontLib does not already hold it, so a run of
	 * same-style characters costs one load. On a failed load it returns false and leaves
	 * isInitFontPath as it was; otherwise it recomputes isInitFontPath and returns true.
	 */
	private boolean initTTFPath(boolean bold) {
		boolean ret = false;
		if (bold) {
			if (!isInitBoldFontPath) {
				ret = Printer2Controller.setFontPath(boldTTFPath);
				if (ret) {
					System.out.println("设置加粗字库成功");
					isInitBoldFontPath = true;
					isInitNormalFontPath = false;
				} else {
					System.out.println("设置加粗字库失败");
					isInitBoldFontPath = false;
					return false;
				}
			}
		} else {
			if (!isInitNormalFontPath) {
				ret = Printer2Controller.setFontPath(normalTTFPath);
				if (ret) {
					System.out.println("设置正常字库成功");
					isInitNormalFontPath = true;
					isInitBoldFontPath = false;
				} else {
					System.out.println("设置正常字库失败");
					isInitNormalFontPath = false;
					return false;
				}
			}
		}
		isInitFontPath = isInitNormalFontPath || isInitBoldFontPath;
		return true;
	}

	/**
	 * Each call appends its own strips to buffs, and nothing prints until startPrint. A null
	 * string throws NullPointerException in parseStringWithFormat. The result is always 0.
	 */
	public int appendPrintString(String string) {
		if (stringConfig == null) {
			stringConfig = new StringConfig();
		}

		System.out.println("---------> line space = "+lineSpace);
		
		parseStringWithFormat(string);

		for(int i = 0;i < stringConfig.lineCount;i ++) {
			getBuffExtern( i);
		}
		// Cleared so the next call starts with fresh lines; the style toggles live in fields and
		// survive.
		stringConfig = null;
		return 0;
	}

	/**
	 * Sends every queued strip in order as command 'M' and returns either the first response that
	 * is not Print_Success or the last response.
	 */
	public PrintRespCode startPrint() {
		PrintRespCode result = null;

		 stringConfig = null;

		// This check runs before the content check, so before any character has been rendered it
		// returns Printer_NO_TTF even when the queue is empty.
		if (!isInitFontPath) {
			System.out.println("没有字库...");
			return PrintRespCode.Printer_NO_TTF;
		}

		if (isBusy) {
			System.out.println("打印机忙");
			return PrintRespCode.Printer_Busy;
		} else {
			isBusy = true;
		}

		// The queue is copied and cleared before sending. Strips not yet sent when an error or
		// exception occurs are discarded, and later appends start a fresh queue.
		List<PrintBuffer> printBuffers = new ArrayList<PrintBuffer>();
		printBuffers.addAll(buffs);
		buffs.clear();

		byte[] buffer = new byte[8];
		Arrays.fill(buffer, (byte) 0xff);
		try {
			if (printBuffers.size() > 0) {
				System.out.println("totalLine---->"	+ totalLine);
				totalLine = 0;
				System.out.println("printBuffers.size()---->"	+ printBuffers.size());
				for (int i = 0;i < printBuffers.size();i ++) {
					result = PrinterCommand.getInstance().printDataWithResult(
							(byte) 'M', (byte) 0xFF, (byte) 0x00, printBuffers.get(i).header,
							buffer,printBuffers.get(i).data);
					if(result != PrintRespCode.Print_Success) {
						System.out.println("打印出错了....." +result);
						return result;
					}
				}
			} else {
				return PrintRespCode.Print_NO_CONTENT;
			}
		} catch (SDKException e) {
			e.printStackTrace();
			return PrintRespCode.print_Unknow;
		} finally {
			// Runs on every return path, so isBusy is cleared even after an error.
			printBuffers.clear();
			isBusy = false;
		}
		return result;
	}

	// Renders one parsed line into a 0/1 dot matrix and queues it as a print buffer.
	private PrintBuffer getBuffExtern(int j) {
		CharItem charItem = null;

		// Dot height of the scaled glyph area. The strip is this height plus lineSpace rows, and
		// the spacing rows stay 0.
		int h = stringConfig.lines.get(j).fontSize;
		int strWidth = stringConfig.lines.get(j).width;
		int dstHeight = h * mulHigh;

		// Every cell starts as "0", so null glyphs, unused width and spacing rows print blank.
		String[][] dstMat = new String[dstHeight + lineSpace][PRINTER_PAPER_WIDTH];
		for (int i = 0; i < dstMat.length; i++)
			for (int j1 = 0; j1 < dstMat[i].length; j1++) {
				dstMat[i][j1] = "0";
			}
		int remainTop = 0;

		// Source glyph rows are h bits wide, which is imgSpace*8. Characters below 255 use the
		// left imgSpace*4 columns and others use all of them, times mulWidth; for h 24 and
		// mulWidth 2 that is 24 and 48 dots.
		int imgSpace = h / 8;
		int itemSpace = 0;
		int start = 0;
		// Centering a 120-dot line starts it at (384-120)/2 = 132, and right alignment starts it
		// at 264. Left alignment starts at 0.
		if (align == ALIGN_TYPE_CENTER) {
			start = (PRINTER_PAPER_WIDTH - strWidth) / 2;
		}
		if (align == ALIGN_TYPE_RIGHT) {
			start = PRINTER_PAPER_WIDTH - strWidth;
		}
		byte[] glyph;
		String line = null;
		for (int index = 0; index < stringConfig.lines.get(j).chars.size(); index++) {
			charItem = stringConfig.lines.get(j).chars.get(index);
			// Switches fontLib to the character's bold or normal file before each glyph.
			initTTFPath(charItem.bold);
			glyph = fontLib.getCharMonoBitmap(charItem.codePoint, h);
			int charWidth = 0;
			if (charItem.codePoint < 255) {
				charWidth = (imgSpace * 4) * mulWidth;
			} else {
				charWidth = (imgSpace * 8) * mulWidth;
			}

			// A null glyph draws nothing, but its width is still added to itemSpace, which leaves
			// a gap.
			if (glyph != null) {

				line = BinaryUtils.bytes2BinaryStr(glyph);

				// i steps by mulHigh and j1 by mulWidth, so i/mulHigh and j1/mulWidth are the
				// source row and column. With mulWidth 2, j1 = 6 reads source column 3 and fills
				// target columns 6 and 7.
				for (int i = 0; i < h * mulHigh; i = i + mulHigh) {
					for (int j1 = 0; j1 < charWidth; j1 = j1 + mulWidth) {
						// A '0' bit is blank unless the character is reversed. Each source
						// dot fills a mulHigh x mulWidth block.
						if (line.charAt(j1 / mulWidth + i / mulHigh * imgSpace
								* 8) == '0') {
							if (charItem.reverse) {
								for (int m = 0; m < mulHigh; m++)
									for (int n = 0; n < mulWidth; n++)
										dstMat[i + remainTop + m][j1
												+ itemSpace + start + n] = "1";
							} else {
								for (int m = 0; m < mulHigh; m++)
									for (int n = 0; n < mulWidth; n++)
										dstMat[i + remainTop + m][j1
												+ itemSpace + start + n] = "0";
							}
						} else {
							if (charItem.reverse) {
								for (int m = 0; m < mulHigh; m++)
									for (int n = 0; n < mulWidth; n++)
										dstMat[i + remainTop + m][j1
												+ itemSpace + start + n] = "0";
							} else {
								for (int m = 0; m < mulHigh; m++)
									for (int n = 0; n < mulWidth; n++)
										dstMat[i + remainTop + m][j1
												+ itemSpace + start + n] = "1";
							}
						}

						// Sets the two bottom rows of the scaled glyph area to "1" under each
						// drawn column. This runs after the glyph write, so underline wins over
						// glyph and reverse bits there.
						if (charItem.underline) {
							for (int n = 0; n < mulWidth; n++) {
								dstMat[(h * mulHigh) - 1 + remainTop][j1
										+ itemSpace + start + n] = "1";
								dstMat[(h * mulHigh) - 2 + remainTop][j1
										+ itemSpace + start + n] = "1";
							}
						}

					}
				}
			}
			itemSpace += charWidth;
		}
		// The height passed for the header equals the matrix's row count.
		buffs.add(fillPrintBuff(dstMat, (h * mulHigh) + lineSpace));

		System.out.println("-------- getBuffExtern: index  -----------"+ j	 + "    buffs.add.size:" + buffs.size());
		// The strip is queued in buffs, and the return value is always null.
		return null;
	}

	private PrintBuffer fillPrintBuff(String[][] dstMat, int h) {
		byte[] data = new byte[0];

		// Rows are converted one at a time, top to bottom, and appended to data in that order.
		for (int i = 0; i < dstMat.length; i++) {
			StringBuffer buff = new StringBuffer();
			for (int j = 0; j < dstMat[i].length; j++) {
				buff.append(dstMat[i][j]);
			}
			data = ByteUtil.append(data,
					BinaryUtils.byte2String(buff.toString()));
		}

		byte[] printHeader = new byte[3 * 2];
		int offset = 0;
		// Packed BCD: width 384 becomes "0384", stored as 0x03 0x84. A 27-row strip gives 0x00
		// 0x27, the same layout as the header in printBlack.
		System.arraycopy(
				BCDDecode.str2Bcd(String.format("%04d", PRINTER_PAPER_WIDTH)),
				0, printHeader, offset, 2); // 0 - 1

		offset += 2;
		System.arraycopy(BCDDecode.str2Bcd(String.format("%04d", h)), 0,
				printHeader, offset, 2); // 2 - 3
		offset += 2;
		System.arraycopy(new byte[] { (byte) 0x0, (byte) 0x0 }, 0, printHeader,
				offset, 2); // 4 - 5
		offset += 2;

		return new PrintBuffer(printHeader, data);
	}

	/**
	 * Splits the string into LineItems, wrapping on newline or width. lineCount is the number of
	 * lines to render, a last line that holds characters included. Style escapes take no width.
	 */
	private int parseStringWithFormat(String string) {
		int line = 0;
		int lineStart = 0;
		int len = string.length();
		System.out.printf("count = %d \r\n", len);
		System.out.printf("string = %s \r\n", string);
		stringConfig.lines.add(new LineItem());
		for (int i = 0; i < len;) {
			CharItem item = new CharItem();
			int lastChar = string.codePointAt(i);
			// Carriage returns are dropped, so "\r\n" counts as a single line break.
			if(lastChar == '\r') {
				i++;
				continue;
			}
			// A newline ends the current line, but no LineItem is added when it is the last
			// character, and lineCount allows for this. "AB\n" yields one line, "AB\nCD" two, and
			// "\n\n" two empty lines that print as blank strips.
			if(lastChar == '\n') {
				System.out.printf("找到一个NNNNN \n");
				if(i != len -1)
					stringConfig.lines.add(new LineItem());

				line++;
				totalLine++;
				lineStart = 0;
				i++;
				continue;
			}
			// a backslash followed by l, b or the reverse letter toggles underline, bold or reverse display
			if (lastChar == '\\' && i + 1 < len) {
				int nextC = string.codePointAt(i + 1);
				if (nextC == 'l') {
					i += 2;
					curIsUnderLine = !curIsUnderLine;
					item.underline = curIsUnderLine;
					System.out.println("打印下划线："+curIsUnderLine);
					continue;
				} else if (nextC == 'b') {
					i += 2;
					curIsBold = !curIsBold;
					item.bold = curIsBold;

					System.out.println("加粗："+curIsBold);
					continue;
				} else if (nextC == 'u') {
					i += 2;
					curIsReverse = !curIsReverse;
					item.reverse = curIsReverse;
					System.out.println("反显："+curIsReverse);
					continue;
				}
			}

			// Reached by ordinary characters, and also by a backslash that is not followed by l, b
			// or u, which is therefore printed.
			item.bold = curIsBold;
			item.reverse = curIsReverse;
			item.underline = curIsUnderLine;

			item.codePoint = lastChar;
			
			int fontSize = getRealFontSize();
			
			// The unit is fontSize/8 times mulWidth; a character below 255 takes 4 units and
			// others take 8. With font 24 and mulWidth 1 that gives 12 and 24 dots, matching
			// getBuffExtern.
			int height = fontSize / 8; // 计算高度
			int inc = 0;
			int width = height * mulWidth; // 计算宽度
			if (lastChar < 255)
				inc = (width * 4);
			else
				inc = (width * 8);

			lineStart += inc;

			stringConfig.lines.get(line).chars.add(item);
			stringConfig.lines.get(line).width = lineStart;
			stringConfig.lines.get(line).fontSize = fontSize;

			// Wraps after the character that pushes the width past the paper width less the right
			// margin and one full-width character. With font 24, no scaling and no margin the
			// limit is 360, so the 31st ASCII character reaches 372 and starts a new line. A
			// newline right after a wrap leaves an empty line between them.
			if (lineStart > PRINTER_PAPER_WIDTH - rightMargin - width * 8) {
				stringConfig.lines.add(new LineItem());
				line++;
				totalLine++;
				lineStart = 0;
			}
			// Advances by one or two chars so supplementary code points are read whole.
			i += Character.charCount(lastChar);
		}
		stringConfig.lineCount = line < stringConfig.lines.size() && !stringConfig.lines.get(line).chars.isEmpty() ? line + 1 : line;
		System.out.println(" --- totalLineCnt-->"	+ stringConfig.lineCount);
		return 0;
	}
	
	/**
	 * Loads the TTF into the shared fontLib and reports true only when init returns 0.
	 */
	private static boolean setFontPath(String ttfFilePath) {
		Log.d("", "setFontPath = "+ttfFilePath);
		return fontLib.init(ttfFilePath) == 0;
	}

}
