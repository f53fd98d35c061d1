/*
 * Sends a pass-through command over the shared serial channel and returns part of the reply.
 * getInstance lazily creates one shared instance, and release clears it so the next call builds a
 * new one. transmit packs tag, type, channel, a two-byte length and the body, then returns eight
 * reply bytes only when the reply's leading status reads "00".
 */
package com.evretec.command.device2;

import com.evretec.command.RespResult;
import com.evretec.command.BaseCommand;
import com.evretec.command.SerialCommand;
import com.evretec.exception.SDKException;
import com.evretec.utils.HexUtil;
import com.evretec.utils.StringUtil;

/**
 * 机具相关指令
 *
 */
public class DeviceCommand extends BaseCommand{

	private static DeviceCommand instance = null;
	public static DeviceCommand getInstance() {
		if (instance == null) {
			instance = new DeviceCommand();
		}
		return instance;
	}

	private DeviceCommand() {
		super();
	}

	/**
	 * 资源释放
	 */
	public void release(){
		instance = null;
	}


	/**
	 * 透传指令
	 * @param tag 标签
	 * @param type 类型
	 * @param channel 通道
	 * @param body 数据
	 */
	public byte[] transmit(byte tag, byte type, byte channel, byte[] body) throws SDKException {
		
		byte[] responseData = null;

		byte[] head = { 0x1a, 0x5 };
		// A null body is rejected with code "02" before anything is sent.
		if (body == null)
			throw new SDKException("02");

		byte[] params = new byte[5 + body.length];

		int offset = 0;
		params[offset++] = tag;
		params[offset++] = type;
		params[offset++] = channel;
		// 长度: 百位字节 + 低两位 BCD
		params[offset++] = (byte) (body.length / 100);
		params[offset++] = HexUtil.ByteToBcd(body.length % 100);
		System.arraycopy(body, 0, params, offset, body.length);
		offset += body.length;

		RespResult result = SerialCommand.getInstance().sendCommand(head, params, TIMEOUT);

		if ("00".equals(result.getRespCode())) {
			
			offset = 0;
			params = result.getParams();
			byte[] tmpData;
			
			tmpData= new byte[2];
			System.arraycopy(params, offset, tmpData, 0, tmpData.length);
			offset += tmpData.length;
			
			// A status other than "00" returns null rather than throwing.
			if("00".equals(StringUtil.byteToStr(tmpData))){
				tmpData= new byte[8];
				System.arraycopy(params, offset, tmpData, 0, tmpData.length);
				responseData = tmpData;
			}else{
				responseData = null;
			}
			
		} else {
			// A failed serial exchange surfaces its own response code in the exception.
			throw new SDKException(result.getRespCode());
		}

		return responseData;
	}
	
	
	
	
	
	
	
	
	
	
	
	
}
