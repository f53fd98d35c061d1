/*
 * Sends magnetic-card reader commands to a device over the shared SerialCommand channel and turns
 * the replies into Java values. Each method builds a two-byte command code, 0xD1 plus a sub-code,
 * and an optional data block, then waits with a timeout given in milliseconds. A response code of
 * "00" counts as success; any other code is thrown as an SDKException that carries the code. The
 * card-reading methods walk the reply with a running index through fixed-size fields and
 * length-prefixed fields, filling a CardInfo. A single instance is created lazily and held in a
 * static field.
 */
package com.evretec.command.magcard;

import com.evretec.command.BaseCommand;
import com.evretec.command.RespResult;
import com.evretec.command.SerialCommand;
import com.evretec.command.rf.CommandFrame;
import com.evretec.exception.SDKException;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;

/**
 * 刷卡相关命令
 * 
 */
public class MagCardCommand extends BaseCommand {
	/**
	 * Shared by every caller of getInstance until resetInstance sets it back to null.
	 */
	private static MagCardCommand instance = null;

	public static MagCardCommand getInstance() {
		if (instance == null) {
			instance = new MagCardCommand();
		}
		return instance;
	}

	private MagCardCommand() {

	}

	/**
	 * After this call, the next getInstance builds a new object, while references callers already
	 * hold still point to the old one.
	 */
	public void resetInstance() {
		instance = null;
	}

	/**
	 * 查询参数
	 * 
	 * @param item
	 *            参数项
	 * @param timeout
	 *            超时时间,超过255则设置为255
	 * @throws SDKException 
	 */
	public int queryParam(byte item, int timeout) throws SDKException {
		int i = 0;
		byte[] data = new byte[2];
		data[i++] = item;
		// The device timeout fits in one byte, so larger values are clamped: for example, 300
		// becomes 255.
		if (timeout > 255) {
			timeout = 255;
		}
		data[i++] = (byte) timeout;
		// The wait is the device timeout plus a 5-second margin, in milliseconds: 255 gives
		// 255*1000+5000 = 260000 ms.
		RespResult result = SerialCommand.getInstance().sendCommand(new byte[]{(byte) 0xd1, 0x01}, data,
				timeout * 1000 + 5 * 1000);
		if ("00".equals(result.getRespCode())) {
			// The first response parameter byte is the queried value.
			return result.getParams()[0];
		} else {
			throw new SDKException(result.getRespCode());
		}
	}
	
	public boolean checkDevice() throws SDKException {
		// Sends no data and waits a fixed 5000 ms. Success returns true and any other code throws,
		// so this method never returns false.
		RespResult result = SerialCommand.getInstance().sendCommand(new byte[]{(byte) 0xd1, 0x02}, null,
				5*1000);
		if ("00".equals(result.getRespCode())) {
			return true;
		} else {
			throw new SDKException(result.getRespCode());
		}
	}

	/**
	 * 刷卡
	 * 
	 * @param workKeyIndex
	 *            工作密钥索引
	 * @param timeout
	 *            超时时间
	 * @throws SDKException
	 */
	public CardInfo readCard(byte workKeyIndex, int timeout) throws SDKException {
		byte[] command = {(byte) 0xd1,0x04};
		// The timeout is not clamped here; the cast keeps only its low 8 bits, so 300 is sent as
		// 44.
		byte[] data = {workKeyIndex,(byte) timeout};
		// The wait is the timeout plus a 2-second margin: a timeout of 30 gives 32000 ms.
		RespResult result = SerialCommand.getInstance().sendCommand(command, data, timeout*1000 + 2*1000);
		if("00".endsWith(result.getRespCode())){
			CardInfo card = new CardInfo();
			byte[] params = result.getParams();
			int index = 0;
			// 跳过首字节
			index++;
			byte[] pans = new byte[10];
			System.arraycopy(params, index, pans, 0, 10);
			index += 10;
			// The 10 bytes after the skipped first byte hold the PAN as hex digits; every 'F'
			// character is removed, which strips the padding.
			card.setPan(StringUtil.byte2HexStr(pans).replace("F", ""));
			byte[] panhashs = new byte[20];
			System.arraycopy(params, index, panhashs, 0, panhashs.length);
			index += panhashs.length;
			// The next 20 bytes become a 40-character hex string.
			card.setPanHash(StringUtil.byte2HexStr(panhashs));
			// Skips one byte between the hash and the first track length.
			index++;
			// Java evaluates arguments left to right, so the two prefix bytes are passed in order
			// (index, then index+1), and index ends up past both.
			int oneByteLen = LengthUtil.llvar2Len(params[index++],params[index++]);
			// A zero length leaves that track unset in CardInfo; the index has already moved past
			// the two-byte prefix.
			if(oneByteLen>0){
				byte[] onedata = new byte[oneByteLen];
				System.arraycopy(params, index, onedata, 0, oneByteLen);
				index+=oneByteLen;
				// Track 1 is stored as hex here, while tracks 2 and 3 are decoded to text with
				// byteToStr.
				card.setOneTrack(StringUtil.byte2HexStr(onedata));
			}
			int twoByteLen = LengthUtil.llvar2Len(params[index++],params[index++]);
			if(twoByteLen>0){
				byte[] twodata = new byte[twoByteLen];
				System.arraycopy(params, index, twodata, 0, twoByteLen);
				index+=twoByteLen;
				// Track 2 text is stored both as the unencrypted track-2 data and as the track-2
				// field.
				card.setUnencryptedTrack2Data(StringUtil.byteToStr(twodata));
				card.setTwoTrack(StringUtil.byteToStr(twodata));
			}
			int threeByteLen = LengthUtil.llvar2Len(params[index++],params[index++]);
			if(threeByteLen>0){
				byte[] threedata = new byte[threeByteLen];
				System.arraycopy(params, index, threedata, 0, threeByteLen);
				index+=threeByteLen;
				card.setThreeTrack(StringUtil.byteToStr(threedata));
			}
			return card;
		}else {
			throw new SDKException(result.getRespCode());
		}
		
	}

	/**
	 * 带PIN参数刷卡，返回卡号、磁道、有效期、KSN及附加数据
	 * 
	 * @throws SDKException
	 */
	public CardInfo readCardFull(byte cardtype, byte fallbacktype, byte[] checkinfo, byte pinmode,
			byte pinLimit, byte[] cardinfo, byte[] unpredictnum, byte[] pinblock, byte dataCapType,
			byte[] encryptedPinBlock) throws SDKException {

		byte[] command = {(byte) 0xd1,0x05};
		// A missing or wrongly sized checkinfo (10), unpredictnum (8) or pinblock (12) throws code
		// "02" before anything is sent.
		if(checkinfo == null || unpredictnum == null ||pinblock == null){
			throw new SDKException("02");
		}
		if(checkinfo.length != 10|| unpredictnum.length!= 8 || pinblock.length != 12){
			throw new SDKException("02");
		}
		int encryptedLen = 0;
		if(cardinfo != null){
			encryptedLen+=cardinfo.length;
		}
		if(encryptedPinBlock != null && pinmode == 0x07){
			encryptedLen+=encryptedPinBlock.length;
		}
		
		byte[] data;
		if(pinmode!=0x07){
			// The buffer reserves two bytes for each LLVAR prefix. Fixed fields take 37 bytes, so
			// with 16 bytes of cardinfo and pinmode not 0x07 the buffer is 37+16 = 53 bytes.
			data = new byte[1 + 1 + checkinfo.length + 1 + 1 + 2 + unpredictnum.length +pinblock.length +1 + encryptedLen];	
		}else{
			data = new byte[1 + 1 + checkinfo.length + 1 + 1 + 2 + unpredictnum.length +pinblock.length +1 +2 + encryptedLen];	
		}
		int index = 0;
		data[index++] = cardtype;
		data[index++] = fallbacktype;
		System.arraycopy(checkinfo, 0, data, index,checkinfo.length);
		index += checkinfo.length;
		data[index++] = pinmode;
		data[index++] = pinLimit;
		// With no cardinfo, a zero-length prefix is still written, so the fields after it stay at
		// the same offsets.
		if(cardinfo == null ){
			byte[] len = LengthUtil.len2LLVAR(0);
			System.arraycopy(len, 0, data, index,len.length);
			index+=len.length;
		}else{
			byte[] len = LengthUtil.len2LLVAR(cardinfo.length);
			System.arraycopy(len, 0, data, index,len.length);
			index+=len.length;
			System.arraycopy(cardinfo, 0, data, index,cardinfo.length);
			index+=cardinfo.length;
		}
		System.arraycopy(unpredictnum, 0, data, index,unpredictnum.length);
		index+=unpredictnum.length;
		System.arraycopy(pinblock, 0, data, index,pinblock.length);
		index+=pinblock.length;
		data[index++]=dataCapType;
		// The length-prefixed encrypted PIN block is appended only in PIN mode 0x07 and only when
		// one is given.
		if(encryptedPinBlock != null && pinmode == 0x07){
			byte[] encryptedLenArray = LengthUtil.len2LLVAR(encryptedPinBlock.length);
			System.arraycopy(encryptedLenArray, 0, data, index,encryptedLenArray.length);
			index += encryptedLenArray.length;
			System.arraycopy(encryptedPinBlock, 0, data, index,encryptedPinBlock.length);
			index += encryptedPinBlock.length;
		}
		
		// Uses the TIMEOUT inherited from BaseCommand rather than a value derived from the
		// arguments.
		RespResult result = SerialCommand.getInstance().sendCommand(command, data, TIMEOUT);
		if("00".endsWith(result.getRespCode())){
			CardInfo card = new CardInfo();
			byte[] params = result.getParams();
			int index2 = 0;
			// 跳过首字节
			index2++;
			byte[] pans = new byte[10];
			System.arraycopy(params, index2, pans, 0, 10);
			index2 += 10;
			card.setPan(StringUtil.byte2HexStr(pans).replace("F", ""));
			byte[] panhashs = new byte[20];
			System.arraycopy(params, index2, panhashs, 0, panhashs.length);
			index2 += panhashs.length;
			card.setPanHash(StringUtil.byte2HexStr(panhashs));
			index2++;
			int oneByteLen = LengthUtil.llvar2Len(params[index2++],params[index2++]);
			if(oneByteLen>0){
				byte[] onedata = new byte[oneByteLen];
				System.arraycopy(params, index2, onedata, 0, oneByteLen);
				index2+=oneByteLen;
				// Unlike readCard, track 1 is decoded to text here rather than hex.
				card.setOneTrack(StringUtil.byteToStr(onedata));
			}
			int twoByteLen = LengthUtil.llvar2Len(params[index2++],params[index2++]);
			if(twoByteLen>0){
				byte[] twodata = new byte[twoByteLen];
				System.arraycopy(params, index2, twodata, 0, twoByteLen);
				index2+=twoByteLen;
				card.setTwoTrack(StringUtil.byteToStr(twodata));
			}
			int threeByteLen = LengthUtil.llvar2Len(params[index2++],params[index2++]);
			if(threeByteLen>0){
				byte[] threedata = new byte[threeByteLen];
				System.arraycopy(params, index2, threedata, 0, threeByteLen);
				index2+=threeByteLen;
				card.setThreeTrack(StringUtil.byteToStr(threedata));
			}
			// A 7-byte block follows the tracks. Its first 4 bytes are the expiry date text, and
			// byte 4 selects the card type.
			byte[] track = new byte[7];
			System.arraycopy(params, index2, track, 0, track.length);
			index2 += track.length;
			byte[] dateArr = new byte[4];
			System.arraycopy(track, 0, dateArr, 0, dateArr.length);
			card.setCardType(CardInfo.CardType.TRACK);
			// A value of 0x02 or 0x06 at block byte 4 marks the card as IC; any other value leaves
			// it as TRACK.
			if(track[4] == 0x02 || track[4] == 0x06){
				card.setCardType(CardInfo.CardType.IC);
				
			}
			card.setExpiryDate(StringUtil.byteToStr(dateArr));
			
			byte[] ksn = new byte[10];
			System.arraycopy(params, index2, ksn, 0, ksn.length);
			index2 += ksn.length;
			// The 10-byte KSN becomes a 20-character hex string.
			card.setKSN(StringUtil.byte2HexStr(ksn));
			
			// The extra data is the last field, read with the same two-byte length prefix as the
			// tracks and kept as hex.
			int extraByteLen = LengthUtil.llvar2Len(params[index2++],params[index2++]);
			if(extraByteLen>0){
				byte[] extrasData = new byte[extraByteLen];
				System.arraycopy(params, index2, extrasData, 0, extraByteLen);
				index2+=extraByteLen;
				card.setExtras(StringUtil.byte2HexStr(extrasData));
			}
			return card;
		}else {
			throw new SDKException(result.getRespCode());
		}
		
	}

	/**
	 * 关闭刷卡器
	 * 
	 * @throws SDKException
	 */
	public void disableReader() throws SDKException {
		byte[] command = {(byte)0xd1,0x07};
		// Sub-code 0x07 with data 0x00 turns the reader off; enableReader sends the same code with
		// 0x01.
		byte[] data = {0x00};
		RespResult result = SerialCommand.getInstance().sendCommand(command, data, TIMEOUT);
		if("00".equals(result.getRespCode())){
			return ;
		}else{
			throw new SDKException(result.getRespCode());
		}
	}

	/**
	 * 打开刷卡器
	 * 
	 * @throws SDKException
	 */
	public void enableReader() throws SDKException {
		byte[] command = {(byte)0xd1,0x07};
		byte[] data = {0x01};
		RespResult result = SerialCommand.getInstance().sendCommand(command, data, TIMEOUT);
		if("00".equals(result.getRespCode())){
			return ;
		}else{
			throw new SDKException(result.getRespCode());
		}
	}

	/**
	 * 查询刷卡状态
	 * 
	 * @throws SDKException
	 */
	public byte getCardStatus() throws SDKException {
		byte[] command = {(byte)0xd1,0x08};
		RespResult result = SerialCommand.getInstance().sendCommand(command, null, TIMEOUT);
		if("00".equals(result.getRespCode())){
			// Returns the first response byte as-is, with no mapping to named states.
			return result.getParams()[0];
		}else{
			throw new SDKException(result.getRespCode());
		}
	}

	/**
	 * 查询当前设备模式
	 * 
	 * @throws SDKException
	 */
	public byte getDeviceMode() throws SDKException {
		byte[] command = {(byte)0xd1,0x09};
		RespResult result = SerialCommand.getInstance().sendCommand(command, null, TIMEOUT);
		if("00".equals(result.getRespCode())){
			// Returns the first response byte as-is.
			return result.getParams()[0];
		}else{
			throw new SDKException(result.getRespCode());
		}
	}

	/**
	 * 读取信息帧，类型为0x04时带子类型和数据，0xFF时只有类型，其他返回null
	 * 
	 * @return CommandFrame 返回的信息帧
	 */
	public CommandFrame readSecurityInfo() throws SDKException {
		byte[] command = {(byte)0xd1,0x0a};
		RespResult result = SerialCommand.getInstance().sendCommand(command, null, TIMEOUT);
		if("00".equals(result.getRespCode())){
			byte[] data = result.getParams();
			// Null is returned for no data, a 0x04 frame of fewer than 2 bytes, or a first byte
			// other than 0x04 or 0xFF.
			if (data == null) {
				return null;
			}
			if (data.length < 2 && data[0] != (byte) 0xFF) {
				return null;
			}
			int index = 0;
			// A 0x04 frame is laid out as type byte, subtype byte, then an optional
			// length-prefixed payload.
			if (data[index] == (byte) 0x04) {
				CommandFrame frame = new CommandFrame();
				frame.setType(data[index++]);
				frame.setSubtype(data[index++]);
				// The payload needs at least its two prefix bytes: a reply of {0x04, 0x01} has
				// length 2, which is less than 4, so the frame is returned without a payload.
				if (data.length < index + 2) {
					return frame;
				}
				frame.setPayload(getLLVARBuffer(data, index).data);
				return frame;
			}
			// A 0xFF frame carries only its type, and any bytes after it are ignored.
			if (data[index] == (byte) 0xFF) {
				CommandFrame frame = new CommandFrame();
				frame.setType(data[index++]);
				return frame;
			}
		}else{
			throw new SDKException(result.getRespCode());
		}
		return null;
	}

}
