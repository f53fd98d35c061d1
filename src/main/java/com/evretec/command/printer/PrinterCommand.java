/*
 * Builds printer command frames and sends them over the shared serial link. Each method packs a
 * two-byte command and a payload, then calls SerialCommand.getInstance().sendCommand with a
 * timeout. Response code "00" means success, and any other code is thrown as an SDKException
 * carrying that code. The print calls put a header, an optional length-prefixed font block, raw
 * bitmap bytes and a length-prefixed image block into one buffer, then decode the first response
 * parameter as a printer status. One lazily created instance is shared through getInstance until
 * reset clears it.
 */
package com.evretec.command.printer;

import com.evretec.command.BaseCommand;
import com.evretec.command.RespResult;
import com.evretec.command.SerialCommand;
import com.evretec.exception.SDKException;
import com.evretec.utils.LengthUtil;

public class PrinterCommand extends BaseCommand {
	private static PrinterCommand instance = null;

	/**
	 * Creates the instance on the first call and returns that same object until reset sets the
	 * field back to null.
	 */
	public static PrinterCommand getInstance() {
		if (null == instance) {
			instance = new PrinterCommand();
		}
		return instance;
	}

	/**
	 * Only drops the cached reference, so the next getInstance builds a new object, while callers
	 * that kept the old one can still use it.
	 */
	public void reset() {
		instance = null;
	}

	private PrinterCommand() {}

	/**
	 * Returns true only on response code "00" and throws on any other code, so the method never
	 * returns false.
	 */
	public boolean checkPrinter() throws SDKException {
		byte[] cmd = new byte[] { 0x1B, 0x49 };
		byte[] data = new byte[]{0x30};

		RespResult result = SerialCommand.getInstance().sendCommand(cmd, data, TIMEOUT);

		if ("00".equals(result.getRespCode())) {
			return true;
		} else
			throw new SDKException(result.getRespCode());
	}

	/**
	 * Returns the first parameter byte of the reply as the raw status. A success reply with no
	 * parameters is reported as SDKException "21".
	 */
	public byte getStatus() throws SDKException {
		byte[] cmd = new byte[] { 0x1B, 0x47 };
		byte[] data = new byte[]{0x53};

		RespResult result = SerialCommand.getInstance().sendCommand(cmd, data, TIMEOUT);

		if ("00".equals(result.getRespCode())) {
			byte[] bytes = result.getParams();
			if (bytes != null && bytes.length > 0)
				return bytes[0];
			else {
				throw new SDKException("21");
			}
		} else
			throw new SDKException(result.getRespCode());

	}

	/**
	 * Sends both bytes unchanged as the payload, with the same success and failure rule as
	 * checkPrinter.
	 */
	public boolean setCommandParams(byte first,byte second) throws SDKException {
		byte[] cmd = new byte[] { 0x1B, 0x46 };
		byte[] data = new byte[]{first,second};

		RespResult result = SerialCommand.getInstance().sendCommand(cmd, data, TIMEOUT);



		if ("00".equals(result.getRespCode())) {
			return true;
		} else
			throw new SDKException(result.getRespCode());
	}

	/**
	 * setMode, setConfig, setExtraConfig and setTripleParams all send the same command bytes and
	 * differ only in the payload: one mode byte, a caller array passed as is, or three bytes.
	 */
	public boolean setMode(byte mode) throws SDKException {
		byte[] cmd = new byte[] { 0x1B, 0x53};
		byte[] data = new byte[]{mode};

		RespResult result = SerialCommand.getInstance().sendCommand(cmd, data, TIMEOUT);

		if ("00".equals(result.getRespCode())) {
			return true;
		} else
			throw new SDKException(result.getRespCode());
	}

	/**
	 * The array goes to sendCommand unchanged, so its length and content are the caller's
	 * responsibility.
	 */
	public boolean setConfig(byte[] config) throws SDKException {
		byte[] cmd = new byte[] { 0x1B, 0x53};

		RespResult result = SerialCommand.getInstance().sendCommand(cmd, config, TIMEOUT);

		if ("00".equals(result.getRespCode())) {
			return true;
		} else
			throw new SDKException(result.getRespCode());
	}

	public boolean setExtraConfig(byte[] config) throws SDKException {
		byte[] cmd = new byte[] { 0x1B, 0x53};

		RespResult result = SerialCommand.getInstance().sendCommand(cmd, config, TIMEOUT);

		if ("00".equals(result.getRespCode())) {
			return true;
		} else
			throw new SDKException(result.getRespCode());
	}

	public boolean setTripleParams(byte first,byte second,byte third) throws SDKException {
		byte[] cmd = new byte[] { 0x1B, 0x53};
		byte[] data = new byte[]{first,second,third};

		RespResult result = SerialCommand.getInstance().sendCommand(cmd, data, TIMEOUT);

		if ("00".equals(result.getRespCode())) {
			return true;
		} else
			throw new SDKException(result.getRespCode());
	}

	/**
	 * Sends the two bytes as the payload under a command pair different from the setters above.
	 */
	public boolean setHeatParams(byte first,byte second) throws SDKException {
		byte[] cmd = new byte[] { 0x1B, 0x51};
		byte[] data = new byte[]{first,second};

		RespResult result = SerialCommand.getInstance().sendCommand(cmd, data, TIMEOUT);

		if ("00".equals(result.getRespCode())) {
			return true;
		} else
			throw new SDKException(result.getRespCode());
	}

	/**
	 * Sends a one-byte payload, and any code other than "00" is thrown as in the other setters.
	 */
	public  boolean setPrintMode(byte mode) throws SDKException {
		byte[] cmd = new byte[] { 0x1B, 0x54};
		byte[] data = new byte[]{mode};

		RespResult result = SerialCommand.getInstance().sendCommand(cmd, data, TIMEOUT);

		if ("00".equals(result.getRespCode())) {
			return true;
		} else
			throw new SDKException(result.getRespCode());
	}

	/**
	 * Returns the printer status byte as an int: 0, 64, 128, 32, 8 or 16 for the known values, and
	 * -1 for any other byte or an empty parameter array. Uses a 7000 ms timeout instead of the
	 * inherited TIMEOUT that the setters use.
	 */
	public int  printData(byte widthPixel,byte flag1,byte flag2,byte[] asc_ttf_data,byte[] bitmap_data,byte[] jbig2_data) throws SDKException {
		byte[] cmd = new byte[] { 0x1B, 0x50};
		int len = 0;
		byte[] data = null;
		// The bitmap and image blocks are required. Only the font block may be null, and then its
		// length field is sent as two zero bytes.
		if(bitmap_data == null || jbig2_data == null )
			throw  new SDKException("02");
		else{
			// Size is 3 header bytes, 2 + 2 length bytes and the three blocks. For example, a
			// 10-byte font block, 48 bitmap bytes and 20 image bytes give 3 + 10 + 48 + 20 + 4 =
			// 85.
			if(asc_ttf_data != null){
				len =3 + asc_ttf_data.length+bitmap_data.length+jbig2_data.length+4;
			}else{
				// Without a font block the 4 still counts both length fields, because the two zero
				// bytes below take the place of the font length.
				len = 3+bitmap_data.length+jbig2_data.length+4;
			}
			data = new byte[len];
			int tempLen = 0;
			data[tempLen++] = widthPixel;
			data[tempLen++] = flag1;
			data[tempLen++] = flag2;
			if(asc_ttf_data != null){
				// The font length is encoded by LengthUtil.len2LLVAR, and only its first two bytes
				// are written.
				byte[] len2LLVAR = LengthUtil.len2LLVAR(asc_ttf_data.length);
				data[tempLen++] = len2LLVAR[0];
				data[tempLen++] = len2LLVAR[1];
				System.arraycopy(asc_ttf_data,0,data,tempLen,asc_ttf_data.length);
				tempLen += asc_ttf_data.length;
			}else {
				data[tempLen++] = 0;
				data[tempLen++] = 0;
			}

			// The bitmap bytes follow directly, with no length prefix of their own.
			System.arraycopy(bitmap_data,0,data,tempLen,bitmap_data.length);
			tempLen += bitmap_data.length;

			// The image block length goes after the bitmap. tempLen is not advanced after the
			// final copy because that copy fills the buffer to its end.
			byte[] len2LLVAR = LengthUtil.len2LLVAR(jbig2_data.length);
			data[tempLen++] = len2LLVAR[0];
			data[tempLen++] = len2LLVAR[1];
			System.arraycopy(jbig2_data,0,data,tempLen,jbig2_data.length);

			RespResult result = SerialCommand.getInstance().sendCommand(cmd, data, 7000);

			if ("00".equals(result.getRespCode())) {

				// A null parameter array is thrown as "21", while an empty one falls through to
				// -1.
				if (result.getParams() == null) {
					throw new SDKException("21");
				}else if (result.getParams() != null && result.getParams().length > 0){
					// The switch compares signed bytes, so the 0x80 case needs the (byte) cast and
					// matches -128, yet the method returns 128 for it.
					switch (result.getParams()[0]){
						case (byte)0x00:
							return 0;

						case 0x40:
							return 64;

						case (byte)0x80:
							return 128;

						case 0x20:
							return 32;

						case 0x08:
							return 8;

						case 0x10:
							return 16;

						default:
							return -1;
					}

				}else return -1;


			} else {
				throw new SDKException(result.getRespCode());
			}
		}
	}

	/**
	 * Builds the same frame as printData, but a null bitmap or image block is thrown as "92". It
	 * uses a 5000 ms timeout and maps the status byte to a PrintRespCode.
	 */
	public PrintRespCode  printDataWithResult(byte widthPixel,byte flag1,byte flag2,byte[] asc_ttf_data,byte[] bitmap_data,byte[] jbig2_data) throws SDKException {
		byte[] cmd = new byte[] { 0x1B, 0x50};
		int len = 0;
		byte[] data = null;
		if(bitmap_data == null || jbig2_data == null )
			throw  new SDKException("92");
		else{
			if(asc_ttf_data != null){
				len =3 + asc_ttf_data.length+bitmap_data.length+jbig2_data.length+4;
			}else{
				len = 3+bitmap_data.length+jbig2_data.length+4;
			}
			data = new byte[len];
			int tempLen = 0;
			data[tempLen++] = widthPixel;
			data[tempLen++] = flag1;
			data[tempLen++] = flag2;
			if(asc_ttf_data != null){
				byte[] len2LLVAR = LengthUtil.len2LLVAR(asc_ttf_data.length);
				data[tempLen++] = len2LLVAR[0];
				data[tempLen++] = len2LLVAR[1];
				System.arraycopy(asc_ttf_data,0,data,tempLen,asc_ttf_data.length);
				tempLen += asc_ttf_data.length;
			}else {
				data[tempLen++] = 0;
				data[tempLen++] = 0;
			}

			System.arraycopy(bitmap_data,0,data,tempLen,bitmap_data.length);
			tempLen += bitmap_data.length;

			byte[] len2LLVAR = LengthUtil.len2LLVAR(jbig2_data.length);
			data[tempLen++] = len2LLVAR[0];
			data[tempLen++] = len2LLVAR[1];
			System.arraycopy(jbig2_data,0,data,tempLen,jbig2_data.length);

			RespResult result = SerialCommand.getInstance().sendCommand(cmd, data, 5000);

			if ("00".equals(result.getRespCode())) {
				byte[] bytes = result.getParams();
				if(bytes != null && bytes.length > 0){
					// Starts as print_Unknow, so any byte outside the six listed cases comes back
					// as that value rather than an exception, as does an empty parameter array.
					PrintRespCode ret = PrintRespCode.print_Unknow;
					switch (bytes[0])
					{
						case 0x00:
							ret = PrintRespCode.Print_Success;
							break;

						case 0x40:
							ret = PrintRespCode.Printer_Busy;
							break;

						case (byte)0x80:
							ret = PrintRespCode.Printer_Vol_TooLow;
							break;

						case 0x20:
							ret = PrintRespCode.Printre_TooHot;
							break;

						case 0x08:
							ret = PrintRespCode.Printer_PaperLack;
							break;

						case 0x10:
							ret = PrintRespCode.Printer_PaperTypeError;
							break;
						default:
							break;
					}

					return ret;
				}else return PrintRespCode.print_Unknow;
			} else {
				throw new SDKException(result.getRespCode());
			}
		}
	}

	/**
	 * Frame is dataId and fileId (low 8 bits each), the first two bytes of commPrt and the low 8
	 * bits of flag. If data2 is present, its two-byte length and its bytes follow. commPrt needs
	 * at least two elements.
	 */
	public int writeData(int dataId, int fileId,
						 byte[] commPrt, int flag, byte[] data2) throws SDKException {
		byte[] data = null;
		if (data2 != null) {
			// 7 is the 5 fixed bytes plus 2 length bytes, so a 4-byte data2 gives an 11-byte
			// frame. Without data2 only the 5 fixed bytes are sent.
			data = new byte[7 + data2.length];
		} else {
			data = new byte[5];
		}

		int offset = 0;
		data[offset++] = (byte) dataId;
		data[offset++] = (byte) fileId;
		data[offset++] = commPrt[0];
		data[offset++] = commPrt[1];
		data[offset++] = (byte) flag;

		if (data2 != null) {
			byte[] len = LengthUtil.len2LLVAR(data2.length);
			data[offset++] = len[0];
			data[offset++] = len[1];
			System.arraycopy(data2, 0, data, offset, data2.length);
		}

		byte[] cmd = new byte[] { 0x1B, 0x57 };
		RespResult result = SerialCommand.getInstance().sendCommand(cmd, data, 3000);
		if ("00".endsWith(result.getRespCode())) {
			if (result.getParams() == null)
				throw new SDKException("21");

			// The first response byte is widened to int with its sign, so 0xFF comes back as -1.
			return result.getParams()[0];
		} else {
			throw new SDKException(result.getRespCode());
		}
	}

	/**
	 * Frame layout: command, offset and length (low 8 bits each), then a 2-byte length and data2
	 * followed by a zero terminator. The length includes the terminator.
	 */
	public int writeBlock(int command,int offset,int length,byte[] data2) throws SDKException {
		// 5 + data2.length + 1 covers three header bytes, two length bytes, the data and the
		// terminator. For example, a 3-byte data2 gives a 9-byte buffer and an encoded length of
		// 4.
		byte[] data = null;
		if (data2 != null) {
			data = new byte[5 + data2.length + 1];
		} else {
			// Without data2 the buffer still has 5 bytes, and the two bytes after the header stay
			// zero.
			data = new byte[4 + 1];
		}

		int tempLen = 0;
		data[tempLen++] = (byte) command;
		data[tempLen++] = (byte) offset;
		data[tempLen++] = (byte) length;

		if (data2 != null) {
			byte[] len = LengthUtil.len2LLVAR(data2.length + 1);
			data[tempLen++] = len[0];
			data[tempLen++] = len[1];
			System.arraycopy(data2, 0, data, tempLen, data2.length);
			// 数据以 0 结尾
			data[tempLen + data2.length] = 0;
		}
		byte[] cmd = new byte[] { 0x1B, 0x58 };

		RespResult result = SerialCommand.getInstance().sendCommand(cmd, data, 3000);

		if ("00".endsWith(result.getRespCode())) {
			if (result.getParams() == null)
				throw new SDKException("21");
			return result.getParams()[0];
		} else {
			throw new SDKException(result.getRespCode());
		}
	}

	/**
	 * Sends the command with no payload and a 2002 ms timeout, and returns the first reply byte as
	 * is.
	 */
	public  byte readStatusByte() throws SDKException {

		byte[] cmd = new byte[] { 0x1B, 0x55};
		RespResult result = SerialCommand.getInstance().sendCommand(cmd, null, 2002);
		if ("00".endsWith(result.getRespCode())) {
			if (result.getParams() == null)
				throw new SDKException("21");
			return result.getParams()[0];
		} else {
			throw new SDKException(result.getRespCode());
		}
	}

	public boolean setSpeed(int speed) throws SDKException {
		byte[] cmd = new byte[] { 0x1B, 0x56};
		// Only the low 8 bits of speed are sent, so 300 goes out as 44.
		byte[] data = new byte[]{(byte)speed};

		RespResult result = SerialCommand.getInstance().sendCommand(cmd, data, TIMEOUT);
		if ("00".endsWith(result.getRespCode())) {
			return true;
		} else {
			throw new SDKException(result.getRespCode());
		}
	}
}
