package com.evretec.command.device;

import com.evretec.command.BaseCommand;
import com.evretec.command.OnUpdateCallback;
import com.evretec.command.RespResult;
import com.evretec.command.SerialCommand;
import com.evretec.entity.DeviceInfo;
import com.evretec.exception.SDKException;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 设备控制命令
 * 
 *
 */
public class DeviceController extends BaseCommand{
	
	/**
	 * 升级码状态定义
	 * 
	 *
	 */
	public class UPDATESTATE {
		
		/** 发送升级长度 */
		public final static byte updateLengthTag = 0x01;
		
		/** 升级码 */
		public final static byte updateDataTag = 0x02;
		
		/** 升级码HASH */
		public final static byte updateHashTag = 0x03;
		
	}	
	
	private static DeviceController instance = null;
	
	private int updateStep;
	
	
	public static DeviceController getInstance() {
		if (instance == null) {
			instance = new DeviceController();
		}
		return instance;
	}
	
	private DeviceController() {
		
	}
	
	public void resetInstance(){
		instance = null;
	}
	
	public DeviceInfo getDeviceInfo() throws SDKException{
		byte[] header = new byte[]{ (byte)0xF1, 0x01 };
		RespResult result = SerialCommand.getInstance().sendCommand(header, null, TIMEOUT);
		
		if("00".endsWith(result.getRespCode())){
			DeviceInfo deviceInfo=new DeviceInfo();
			int index=0;
			byte[] data = result.getParams();
			byte[] byte12=new byte[12];
			if(data.length<index+byte12.length)return deviceInfo;
			System.arraycopy(data, index, byte12, 0, byte12.length);
			index+=byte12.length;
			String termSN=StringUtil.byteToStr(trimNulBytes(byte12));
			deviceInfo.setTermSN(termSN);//........终端序列号
			
			byte[] byte1=new byte[1];
			if(data.length<index+byte1.length)return deviceInfo;
			byte1[0]=data[index++];
			String privatize=StringUtil.byte2HexStr(byte1);
			deviceInfo.setPrivatize(privatize);//.......串口终端私有化设置
			
			byte[] byte16=new byte[16];
			if(data.length<index+byte16.length)return deviceInfo;
			System.arraycopy(data, index, byte16, 0, byte16.length);
			index+=byte16.length;
			String appVersion=StringUtil.byteToStr(trimNulBytes(byte16));
			deviceInfo.setAppVersion(appVersion);//........应用程序版本号
			
			byte[] byte10=new byte[10];
			if(data.length<index+byte10.length)return deviceInfo;
			System.arraycopy(data, index, byte10, 0, byte10.length);
			index+=byte10.length;
			String retain=StringUtil.byte2HexStr(byte10);
			deviceInfo.setRetain(retain);//.......保留空间
			
			if(data.length<index+1)return deviceInfo;
			byte deviceStatus=data[index++];
			deviceInfo.setDeviceStatus(deviceStatus);//.......设备状态
			
			
			byte[] byte64=new byte[64];
			if(data.length<index+byte64.length)return deviceInfo;
			System.arraycopy(data, index, byte64, 0, byte64.length);
			index+=byte64.length;
			String firmwareVersion=StringUtil.byteToGBK(trimNulBytes(byte64));
			deviceInfo.setFirmwareVersion(firmwareVersion);//......终端固件版本
			
			if(data.length<index+2)return deviceInfo;
			byte[] byte2=new byte[2];
			System.arraycopy(data, index, byte2, 0, byte2.length);
			index+=byte2.length;
			int loadlenCSN = LengthUtil.llvar2Len(byte2[0], byte2[1]);//....CSN长度
			
			if(loadlenCSN>0){
				byte[] CSN=new byte[loadlenCSN];
				if(data.length<index+CSN.length)return deviceInfo;
				System.arraycopy(data, index, CSN, 0, CSN.length);
				index+=CSN.length;
				String CSNstr=StringUtil.byteToStr(CSN);
				deviceInfo.setCSN(CSNstr);
			}
			
			if(data.length<index+2)return deviceInfo;
			System.arraycopy(data, index, byte2, 0, byte2.length);
			index+=byte2.length;
			int loadlenKSN = LengthUtil.llvar2Len(byte2[0], byte2[1]);//....KSN长度
			
			if(loadlenKSN>0){
				byte[] KSN=new byte[loadlenKSN];
				if(data.length<index+KSN.length)return deviceInfo;
				System.arraycopy(data, index, KSN, 0, KSN.length);
				index+=KSN.length;
				String KSNstr=StringUtil.byteToStr(KSN);
				deviceInfo.setKSN(KSNstr);
			}
			
			byte[] byte2ProduceId=new byte[2];//....终端产品ID
			if(data.length<index+byte2ProduceId.length)return deviceInfo;
			System.arraycopy(data, index, byte2ProduceId, 0, byte2ProduceId.length);
			index+=byte2ProduceId.length;
			String ProductID=StringUtil.byte2HexStr(byte2ProduceId);
			deviceInfo.setProductID(ProductID);
			
			byte[] byte2ManufacturerId=new byte[2];//....终端产品商ID
			if(data.length<index+byte2ManufacturerId.length)return deviceInfo;
			System.arraycopy(data, index, byte2ManufacturerId, 0, byte2ManufacturerId.length);
			index+=byte2ManufacturerId.length;
			String ManufacturerID=StringUtil.byte2HexStr(byte2ManufacturerId);
			deviceInfo.setManufacturerID(ManufacturerID);
			
			
			if(data.length<index+2)return deviceInfo;
			System.arraycopy(data, index, byte2, 0, byte2.length);
			index+=byte2.length;
			int loadProduceSN = LengthUtil.llvar2Len(byte2[0], byte2[1]);//....终端产品商SN长度
			
			if(loadProduceSN>0){
				byte[] produceSN=new byte[loadProduceSN];
				if(data.length<index+produceSN.length)return deviceInfo;
				System.arraycopy(data, index, produceSN, 0, produceSN.length);
				index+=produceSN.length;
				String produceSNstr=StringUtil.byteToStr(produceSN);
				deviceInfo.setProduceSN(produceSNstr);
			}
			
			if(data.length<index+2)return deviceInfo;
			System.arraycopy(data, index, byte2, 0, byte2.length);
			index+=byte2.length;
			int loadBootVersion = LengthUtil.llvar2Len(byte2[0], byte2[1]);//....引导程序版本长度
			
			if(loadBootVersion>0){
				byte[] bootVersionByte=new byte[loadBootVersion];
				if(data.length<index+bootVersionByte.length)return deviceInfo;
				System.arraycopy(data, index, bootVersionByte, 0, bootVersionByte.length);
				String bootVersion=StringUtil.byteToStr(bootVersionByte);
				deviceInfo.setBootVersion(bootVersion);
				index+=bootVersionByte.length;
			}
			
			if(data.length<index+2)return deviceInfo;
			System.arraycopy(data, index, byte2, 0, byte2.length);
			index+=byte2.length;
			int lendevicename = LengthUtil.llvar2Len(byte2[0], byte2[1]);//....终端蓝牙名称
			
			if(lendevicename>0){
				byte[] deviceNameByte=new byte[lendevicename];
				if(data.length<index+deviceNameByte.length)return deviceInfo;
				System.arraycopy(data, index, deviceNameByte, 0, deviceNameByte.length);
				index+=deviceNameByte.length;
				String deviceBlueName=StringUtil.byteToStr(deviceNameByte);
				deviceInfo.setDeviceBlueName(deviceBlueName);
			}
			
			if(data.length<index+2)return deviceInfo;
			System.arraycopy(data, index, byte2, 0, byte2.length);
			index+=byte2.length;
			int lendeviceAddress = LengthUtil.llvar2Len(byte2[0], byte2[1]);//....终端蓝牙地址
			
			if(lendeviceAddress>0){
				byte[] deviceAddressByte=new byte[lendeviceAddress];
				if(data.length<index+deviceAddressByte.length)return deviceInfo;
				System.arraycopy(data, index, deviceAddressByte, 0, deviceAddressByte.length);
				index+=deviceAddressByte.length;
				String deviceBlueAddress=StringUtil.byte2HexStr(deviceAddressByte);
				deviceInfo.setDeviceBlueAddress(deviceBlueAddress);
			}
			
			if(!(data.length>=index+4))return deviceInfo;
			
			byte[] bytes=new byte[4];
			if(data.length<index+bytes.length)return deviceInfo;
			System.arraycopy(data, index, bytes, 0, bytes.length);
			index+=bytes.length;
			String hardWareVersion=StringUtil.byte2HexStr(bytes);
			deviceInfo.setHardwareVersion(hardWareVersion);
			
			return deviceInfo;
		} else{
			throw new SDKException(result.getRespCode());
		}
	}
	
	/**
	 * 设置模拟信号基准值
	 * 
	 * @param adcAdd 	:微动开关信号基准值＋方向
	 * @param adcMinus 	:微动开关信号基准值－方向
	 * @param buttonAdd :方向按钮基准值＋电压
	 * @param buttonMinus :方向按钮基准值－电压
	 * 
	 * @return :返回true设置成功
	 * 
	 * @throws SDKException 	:命令执行异常抛出
	 */
	public boolean setThresholds(int adcAdd, int adcMinus, int buttonAdd, int buttonMinus) throws SDKException{
		byte[] header = new byte[]{ 0x1D, 0x01 };
		byte[] data = new byte[8];
		int index = 0;
		
		byte[] adcAddByte = LengthUtil.len2LLVAR(adcAdd);
		byte[] adcMinusByte = LengthUtil.len2LLVAR(adcMinus);
		byte[] buttonAddByte = LengthUtil.len2LLVAR(buttonAdd);
		byte[] buttonMinusByte = LengthUtil.len2LLVAR(buttonMinus);
		
		data[index++] = adcAddByte[0];
		data[index++] = adcAddByte[1];
		data[index++] = adcMinusByte[0];
		data[index++] = adcMinusByte[1];
		data[index++] = buttonAddByte[0];
		data[index++] = buttonAddByte[1];
		data[index++] = buttonMinusByte[0];
		data[index++] = buttonMinusByte[1];
	
		RespResult result = SerialCommand.getInstance().sendCommand(header, data, TIMEOUT);
		if("00".endsWith(result.getRespCode())){
			return true;
		} else{
			throw new SDKException(result.getRespCode());
		}
	}
	
	/**
	 * 支持以下选项设置
	 * 
	 * @param hwparam : 硬件开关号
	 * @param hwvalue : 开关值
	 * 
	 * @return true:设置成功
	 * 
	 * @throws SDKException 	:命令执行异常抛出
	 */
	public boolean setOption(byte hwparam, byte hwvalue) throws SDKException{
		byte[] header = new byte[]{ 0x1D, 0x02 };
		byte[] data = new byte[]{ hwparam, hwvalue};
		RespResult result = SerialCommand.getInstance().sendCommand(header, data, 20);
		if("00".endsWith(result.getRespCode())){
			return true;
		} else{
			throw new SDKException(result.getRespCode());
		}
	}
	
	/**
	 * 将充电器停留在开机状态并且重新启动系统
	 * 
	 * @return true:设置成功
	 * 
	 * @throws SDKException 	:命令执行异常抛出
	 */
	public boolean reset() throws SDKException{
		byte[] header = new byte[]{ 0x1D, 0x08 };
		RespResult result = SerialCommand.getInstance().sendCommand(header, null, TIMEOUT);
		if("00".endsWith(result.getRespCode())){
			return true;
		} else{
			throw new SDKException(result.getRespCode());
		}
	}
	
	
	
	/** 终端每次下载升级码的长度 */
	private int blockSize = 3072;
	private int lastPercent = 0;
	private int offset = 0;
	private boolean updateDone = false;
	private volatile boolean updating = false;
	
	/**
	 * 开始升级，在此方法中会开启一个线程处理升级，升级动作在线程中异步执行。
	 * 
	 * @param stream : 升级码数据流
	 * @param callback : 升级动作回调<BR>
	 * 					 onError(String, String)  : 在升级过程中出错时会回调此方法，参数里面的String表示返回码<BR> 
	 * 					 onUpdateNotify(int, boolean ) : 每次更新终端结束后会回调此方法。
	 * 
	 */
	public synchronized void startUpdate(final InputStream stream, final OnUpdateCallback callback) {
		if (!updating) {
			updating = true;
			new Thread() {
				@Override
				public void run() {

					try {
						if (null != stream) {
							Map<String, Object> releaseResults = readFirmwareWithHash(stream);
							byte[] dataToUpdate = (byte[]) releaseResults.get("updateData");
							String hashValue = (String) releaseResults.get("hashValue");
													
							updateDone = false;
							updateStep = UPDATESTATE.updateLengthTag;
							lastPercent = 0;
							offset = 0;
							updating = true;
					        
							do {
								doUpdateStep(dataToUpdate, callback, hashValue);
							} while (updateStep <= UPDATESTATE.updateHashTag && !updateDone);
							
							updating = false;
						} else {
							updating = false;
							if (null != callback) {
								callback.onError("02", "输入流不能为空");
							}
							return;
						}

					} catch (SDKException e) {
						e.printStackTrace();
						updating = false;
						if (null != callback) {
							callback.onError(e.getErrCode(), e.getMessage());
						}
					} 
				}
			}.start();
		}
	}
	
	
	/**
	 * 执行升级动作，包含发送升级码长度，以升级码升级，以升级码HASH
	 * 
	 * @param dataToUpdate : 终端升级码数据
	 * @param callback : 升级动作回调<BR>
	 * @param hashValue : 升级码Hash值
	 * 
	 * @throws SDKException
	 */
	private void doUpdateStep(byte[] dataToUpdate, OnUpdateCallback callback, String hashValue) throws SDKException{

		byte[] responseValue = null;
		switch(updateStep) {
		
		//发送升级码长度
		case UPDATESTATE.updateLengthTag :
			responseValue = sendUpdateCommand(UPDATESTATE.updateLengthTag, null, null, null);
			break;
		//下载升级码
		case UPDATESTATE.updateDataTag :
			byte[] offsetBytes = StringUtil.intToBytes2(offset);
			byte[] lengthBytes = StringUtil.intToBytes2(dataToUpdate.length);
			byte[] sendFirmWare;
			if(offset + blockSize > dataToUpdate.length){
				int leftLength = dataToUpdate.length % blockSize;
				sendFirmWare = new byte[leftLength];
				System.arraycopy(dataToUpdate, offset, sendFirmWare, 0, leftLength);
				offset += leftLength;
			}else{
				sendFirmWare = new byte[blockSize];
				System.arraycopy(dataToUpdate, offset, sendFirmWare, 0, blockSize);
				offset += blockSize;
			}
			responseValue = sendUpdateCommand(UPDATESTATE.updateDataTag, offsetBytes, sendFirmWare, lengthBytes);
			break;
		//升级码hash验证
		case UPDATESTATE.updateHashTag :
			byte[] hashBytes = StringUtil.hexStr2Bytes(hashValue);
			responseValue = sendUpdateCommand(UPDATESTATE.updateHashTag, null, hashBytes, null);
			break;
		default :
			break;
		}
		
		//结束升级
		if (null == responseValue) {
			updateDone = true;
		} else {
			handleUpdateReply(dataToUpdate, responseValue, callback);
		}
		
	}
	
	/**
	 * 处理升级命令结束后终端反馈
	 * 
	 * @param dataToUpdate : 终端升级码数据
	 * @param responseValue : 终端反馈数据
	 * @param callback : 升级动作回调<BR>
	 * 				     onUpdateNotify(int, boolean ) : 每次更新终端结束后会回调此方法。
	 */
	private void handleUpdateReply(byte[] dataToUpdate, byte[] responseValue, OnUpdateCallback callback) {
		
		byte responseTag = responseValue[0];
		byte[] responseCode = new byte[2];
		responseCode[0] = responseValue[1];
		responseCode[1] = responseValue[2];
		
		//终端更新成功
		if ("00".equals(new String(responseCode))) {
			
			//发送升级程序失败
			if (responseTag != updateStep) {
				int percent = offset * 100 / dataToUpdate.length;
				if (null != callback) {
					callback.onUpdateNotify(percent, false);
				}
				updateDone = true;
				return;
			}
			
			// Update step 2 is a loop, if reach the end, turn to the next step.
			if (UPDATESTATE.updateDataTag == updateStep) {
				// next step
				if (offset == dataToUpdate.length) {
					updateStep++;
				} else {
					int percent = offset * 100 / dataToUpdate.length;
					if (percent > lastPercent) {
						if (null != callback) {
							callback.onUpdateNotify(percent, true);
						}
						lastPercent = percent;
					}
				}
			} else {
				updateStep++;
			}
			
			//只显示前两步的进度，最后一步设置为100
			if (UPDATESTATE.updateHashTag == updateStep) {
				if (null != callback) {
					callback.onUpdateNotify(100, true);
				}
				return;
			}
		} else {
			//升级失败
			if (null != callback) {
				callback.onUpdateNotify(0, false);
			}
			updateDone = true;
		}
	}
	
	
	/**
	 * 获取升级码文件的字节码及HASH值
	 * 
	 * @param stream : 升级码数据流 
	 * 
	 * @return hashValue : 升级码HASH值
	 * 		   updateData : 升级码数据
	 */
	private Map<String, Object> readFirmwareWithHash(InputStream stream) throws SDKException {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		try {
			ByteArrayOutputStream dataAll = new ByteArrayOutputStream();
			MessageDigest digest = MessageDigest.getInstance("MD5");
			int read = 0;
			
			//获取升级码的字节码，同时计算hash值
			while (read != -1) {
				byte[] buffer = new byte[1024]; //从文件中按字节读取内容   
				read = stream.read(buffer, 0, 1024);
				if (read > 0) {
					dataAll.write(buffer, 0, read);
					digest.update(buffer, 0, read);
				}
			}
			
			byte[] updateData = dataAll.toByteArray();
		    
	        byte[] hashBytes = digest.digest();
	        String hashValue = "";
	        for (int i = 0; i < hashBytes.length; i++) {
	            hashValue += Integer.toString((hashBytes[i] & 0xff) + 0x100, 16).substring(1);
	        }
	        
			resultMap.put("updateData", updateData);
			resultMap.put("hashValue", hashValue);
			
		    System.out.println("HASH值 : " + hashValue);
			System.out.println("dataToUpdate.length值 : " + updateData.length);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SDKException(e.getMessage());
		} catch (NoSuchAlgorithmException e) {     
            e.printStackTrace();     
        } finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return resultMap;
	}
	
	
	/**
	 * 升级码发送
	 * 
	 * @param tag : 0x01 发送升级长度
	 * 			    0x02 发送升级码
	 * 				0x03 发送升级码HASH
	 * @param offSetBytes : 升级码当前偏移量
	 * @param sendValueBytes : 发送的升级码数据
	 * @param totalLengthBytes : 升级码长度
	 * 
	 * @return responseFromTerminal : 终端反馈数据
	 * 
	 * @throws SDKException
	 */
	public byte[] sendUpdateCommand(byte tag, byte[] offSetBytes, byte[] sendValueBytes, 
			byte[] totalLengthBytes) throws SDKException{
		
		byte[] header = new byte[]{ 0x1D, 0x09 };
		
		byte[] data;
		if(null == sendValueBytes){
			data = new byte[11];
		}else{
			data = new byte[11+sendValueBytes.length];
		}
		
		int index = 0;
		data[index++] = tag;
		if(null != sendValueBytes){
			byte[] lengthBytes = LengthUtil.len2LLVAR(sendValueBytes.length);
			data[index++] = lengthBytes[0];
			data[index++] = lengthBytes[1];
			System.arraycopy(sendValueBytes, 0, data, index, sendValueBytes.length);
			index += sendValueBytes.length;
		}
		
		if(null != offSetBytes){
			System.arraycopy(offSetBytes, 0, data, index, offSetBytes.length);
			index += offSetBytes.length;
		}

		if(null != totalLengthBytes){
			System.arraycopy(totalLengthBytes, 0, data, index, totalLengthBytes.length);
			index += totalLengthBytes.length;
		}
		
		RespResult result = SerialCommand.getInstance().sendCommand(header, data, TIMEOUT);
		if("00".endsWith(result.getRespCode())){
			return result.getParams();
		} else{
			throw new SDKException(result.getRespCode());
		}
	}
	
	public void sendPayload(final byte[] bytes, final int step, final int isLast, final OnUpdateCallback callback) {
		final byte[] header = new byte[] { 0x1D, (byte) 0xAB};
		byte[] data = new byte[5 + bytes.length];
		int index = 0;
		if(null != bytes){
			byte[] lengthBytes = LengthUtil.len2LLVAR(bytes.length);
			data[index++] = lengthBytes[0];
			data[index++] = lengthBytes[1];
			System.arraycopy(bytes, 0, data, index, bytes.length);
			index += bytes.length;
		}
		byte[] stepBytes = LengthUtil.len2LLVAR(step);
		data[index++] = stepBytes[0];
		data[index++] = stepBytes[1];
		data[index++] = (byte) isLast;
		final byte[] payload = data;
		new Thread() {
			@Override
			public void run() {
				try {
					RespResult result = SerialCommand.getInstance().sendCommand(header, payload, TIMEOUT);
					if (!"00".equals(result.getRespCode())) {
						throw new SDKException(result.getRespCode());
					}
					if (null != callback) {
						callback.onUpdateNotify(step, isLast == 1);
					}
				} catch (SDKException e) {
					if (null != callback) {
						callback.onError(e.getErrCode(), e.getMessage());
					}
				}
			}
		}.start();
	}
	
	/**
	 * 开始升级，在此方法中会开启一个线程处理升级，升级动作在线程中异步执行。
	 * 
	 * @param fileName : 升级码文件名
	 * @param stream : 升级码数据流
	 * @param callback : 升级动作回调<BR>
	 * 					 onError(String, String)  : 在升级过程中出错时会回调此方法，参数里面的String表示返回码<BR> 
	 * 					 onUpdateNotify(int, boolean ) : 每次更新终端结束后会回调此方法。
	 * 
	 */
	public synchronized void startFileUpdate(final String fileName, final InputStream stream, final OnUpdateCallback callback) {
		System.out.printf("fileName = %s\r\n", fileName);
		if (!updating) {
			updating = true;
			new Thread() {
				
				@Override
				public void run() {
					 byte[] nameBytes;
					try {
						if (null != stream) {
							Map<String, Object> releaseResults = readFirmwareWithHash(stream);
							byte[] dataToUpdate = (byte[]) releaseResults.get("updateData");
							String hashValue = (String) releaseResults.get("hashValue");
							nameBytes = StringUtil.str2bytesGBK(fileName);
													
							updateDone = false;
							updateStep = UPDATESTATE.updateLengthTag;
							lastPercent = 0;
							offset = 0;
							updating = true;
							
					        
							do {
								doNamedUpdateStep(nameBytes, dataToUpdate, callback, hashValue);
							} while (updateStep <= UPDATESTATE.updateHashTag && !updateDone);
							
							updating = false;
						} else {
							updating = false;
							if (null != callback) {
								callback.onError("02", "输入流不能为空");
							}
							return;
						}

					} catch (SDKException e) {
						e.printStackTrace();
						updating = false;
						if (null != callback) {
							callback.onError(e.getErrCode(), e.getMessage());
						}
					} 
				}
			}.start();
		}
	}
	
	private void doNamedUpdateStep(byte[] namedBytes, byte[] dataToUpdate, OnUpdateCallback callback, String hashValue) throws SDKException{

		byte[] responseValue = null;
		switch(updateStep) {
		
		//发送升级码长度
		case UPDATESTATE.updateLengthTag :
			responseValue = sendFileCommand(UPDATESTATE.updateLengthTag, namedBytes, null);
			break;
		//下载升级码
		case UPDATESTATE.updateDataTag :
			byte[] offsetBytes = StringUtil.intToBytes2(offset);
			byte[] lengthBytes = StringUtil.intToBytes2(dataToUpdate.length);
			byte[] sendFirmWare;
			if(offset + blockSize > dataToUpdate.length){
				int leftLength = dataToUpdate.length % blockSize;
				sendFirmWare = new byte[leftLength];
				System.arraycopy(dataToUpdate, offset, sendFirmWare, 0, leftLength);
				offset += leftLength;
			}else{
				sendFirmWare = new byte[blockSize];
				System.arraycopy(dataToUpdate, offset, sendFirmWare, 0, blockSize);
				offset += blockSize;
			}
			responseValue = sendFileCommand(UPDATESTATE.updateDataTag, namedBytes, sendFirmWare);
			break;
		//升级码hash验证
		case UPDATESTATE.updateHashTag :
			byte[] hashBytes = StringUtil.hexStr2Bytes(hashValue);
			responseValue = sendFileCommand(UPDATESTATE.updateHashTag, namedBytes, hashBytes);
			break;
		default :
			break;
		}
		
		//结束升级
		if (null == responseValue) {
			updateDone = true;
		} else {
			handleUpdateReply(dataToUpdate, responseValue, callback);
		}
		
	}
	
	/**
	 * 升级码发送
	 * 
	 * @param sendStep : 0x01 发送升级长度
	 * 			    0x02 发送升级码
	 * 				0x03 发送升级码HASH
	 * @param nameBytes : 升级码文件名
	 * @param sendValue : 发送的升级码数据
	 * 
	 * @return responseFromTerminal : 终端反馈数据
	 * 
	 * @throws SDKException
	 */
	public byte[] sendFileCommand(byte sendStep, byte[] nameBytes, byte[] sendValue) throws SDKException{
		
		byte[] header = new byte[]{ 0x1D, 0x0D };
		byte[] data;
		if(sendValue == null) {
			data = new byte[nameBytes.length+3];
		}
		else {
			data = new byte[nameBytes.length+sendValue.length+5];
		}
		
		int index = 0;
		if(null != nameBytes){
			byte[] lengthBytes = LengthUtil.len2LLVAR(nameBytes.length);
			data[index++] = lengthBytes[0];
			data[index++] = lengthBytes[1];
			
			System.arraycopy(nameBytes, 0, data, index, nameBytes.length);
			index += nameBytes.length;
		}
		data[index++] = sendStep;
		
		if(sendValue != null) {
			byte[] lengthBytes = LengthUtil.len2LLVAR(sendValue.length);
			data[index++] = lengthBytes[0];
			data[index++] = lengthBytes[1];
			
			System.arraycopy(sendValue, 0, data, index, sendValue.length);
			index += sendValue.length;
		}
		
		
		RespResult result = SerialCommand.getInstance().sendCommand(header, data, TIMEOUT);
		if("00".endsWith(result.getRespCode())){
			return result.getParams();
		} 
		else{
			throw new SDKException(result.getRespCode());
		}
	}
	
	/**
	 * 获取开关状态
	 * 
	 * @return 终端返回"00"时为0,"01"时为1,其他为-1
	 * 
	 * @throws SDKException 	:命令执行异常抛出
	 */
	public int getSwitchState() throws SDKException{
		byte[] header = new byte[]{ 0x1D, 0x0E };

		RespResult resp_data = SerialCommand.getInstance().sendCommand(header, null, TIMEOUT);
		if("00".endsWith(resp_data.getRespCode())){
			if (resp_data.getParams() == null) {
				throw new SDKException("21");
			} else if (resp_data.getParams() !=null && resp_data.getParams().length > 0) {
				String tmp = StringUtil.byteToGBK(resp_data.getParams());
				System.out.println(tmp);
				switch (tmp) {
				case "00":
					return 0;
				case "01":
					return 1;
				default:
					return -1;
				}
			}else {
				return -1;
			}
		} else{
			throw new SDKException(resp_data.getRespCode());
		}
	}
	
	public byte[] sendData(byte[] bytes)  throws SDKException{
		byte[] header = new byte[]{ 0x1D, 0x0A };

		byte[] data = new byte[bytes.length+2];
		
		byte[] length = LengthUtil.len2LLVAR(bytes.length);
		System.arraycopy(length, 0, data, 0, 2);
		System.arraycopy(bytes, 0, data, 2, bytes.length);
		RespResult resp_data = SerialCommand.getInstance().sendCommand(header, data, TIMEOUT);
		if("00".equals(resp_data.getRespCode())){
			return resp_data.getParams();
		}
		throw new SDKException(resp_data.getRespCode());
	}
	
	public byte[] getExtendedInfo(byte info)  throws SDKException{
		byte[] header = new byte[]{ 0x1D, (byte) 0xAA };

		byte[] data = new byte[1];
		data[0] = info;
		RespResult resp_data = SerialCommand.getInstance().sendCommand(header, data, 3000);
		if("00".equals(resp_data.getRespCode())){
			return resp_data.getParams();
		}
		throw new SDKException(resp_data.getRespCode());
	}
	
	public String readVoltage(int channel) throws SDKException{
		byte[] header = new byte[]{ 0x1D, 0x0F };

		byte[] data = new byte[1];
		data[0] = (byte) channel;
		RespResult resp_data = SerialCommand.getInstance().sendCommand(header, data, TIMEOUT);
		
		if("00".endsWith(resp_data.getRespCode())){
			if(resp_data != null && resp_data.getParams() != null) {
				String tmp = StringUtil.byteToStr(resp_data.getParams()).replace("\u0000", "");
				float voltage;
				if (channel == 1) {
					voltage = (float) (Integer.valueOf(tmp) / 1024f * 3.3) * 2;
				}else {
					voltage = (float) (Integer.valueOf(tmp) / 1024f * 3.3);
				}
				
				DecimalFormat df = new DecimalFormat("0.00");
				return df.format(voltage);
			}else {
				return null;
			}
		} else{
			throw new SDKException(resp_data.getRespCode());
		}
	}

	public boolean isEnabled(int number) throws SDKException {
		byte[] header = new byte[]{ 0x1D, 0x12 };
		
		byte[] data = new byte[] {(byte) number};
		RespResult result = SerialCommand.getInstance().sendCommand(header, data, 5);
		
		if("00".equals(result.getRespCode())){
			switch (result.getParams()[0]) {
			case 0:
				return true;
			default:
				return false;
			}
		}
		
		throw new SDKException(result.getRespCode());
	}

	public boolean setName(byte number, String string) throws SDKException {
		byte[] header = new byte[]{ (byte) 0xFF, 0x01 };
		byte[] value = StringUtil.str2bytesGBK(string);
		
		int length = value == null ? 0 : value.length;
		
		byte[] sendData = new byte[length + 3];
		int index = 0;
		sendData[index++] = number;
		
		byte[] data = LengthUtil.len2LLVAR(length);
		sendData[index++] = data[0];
		sendData[index++] = data[1];
		
		if (value != null) {
			System.arraycopy(value, 0, sendData, index, length);
		}
		
		RespResult result = SerialCommand.getInstance().sendCommand(header, sendData, TIMEOUT);
		if("00".equals(result.getRespCode())){
			return true;
		} 
		else {
			throw new SDKException(result.getRespCode());
		}
	}

	public String getInfoString(byte value) throws SDKException{
		byte[] header = new byte[]{ (byte) 0xFF, 0x02 };
		
		byte[] sendData = new byte[1];
		int index = 0;
		sendData[index++] = value;
		
		
		RespResult result = SerialCommand.getInstance().sendCommand(header, sendData, TIMEOUT);
		if("00".equals(result.getRespCode())){
			if (result.getParams() != null) {
				byte[] data = result.getParams();
				byte[] length = new byte[2];
				System.arraycopy(data, 0, length, 0, 2);
				byte[] strbyte = new byte[LengthUtil.llvar2Len(length[0], length[1])];
				System.arraycopy(data, 2, strbyte, 0, strbyte.length);
				return StringUtil.byteToGBK(strbyte);
			}else {
				throw new SDKException("21");
			}
		} 
		else {
			throw new SDKException(result.getRespCode());
		}
	}
	
	/**
	 * 开启本地切换速冲
	 * @param value
	 * @return
	 * @throws SDKException
	 */
	public boolean enable(int value) throws SDKException {
		byte[] header = new byte[]{ (byte)0xFE, 0x01};
		byte[] data = new byte[]{(byte) value};
		RespResult result = SerialCommand.getInstance().sendCommand(header,data,TIMEOUT);
		if("00".equals(result.getRespCode())) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * 关闭本地切换速冲
	 * @param value
	 * @return
	 * @throws SDKException
	 */
	public boolean disable(int value) throws SDKException {
		byte[] header = new byte[]{ (byte)0xFE, 0x02};
		byte[] data = new byte[]{(byte) value};
		RespResult result = SerialCommand.getInstance().sendCommand(header,data,TIMEOUT);
		if("00".equals(result.getRespCode())) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * 保存本地切换速冲
	 * @return
	 * @throws SDKException
	 */
	public boolean commit() throws SDKException {
		byte[] header = new byte[]{ (byte)0xFE, 0x03};
		RespResult result = SerialCommand.getInstance().sendCommand(header,null,TIMEOUT);
		if("00".equals(result.getRespCode())) {
			return true;
		}else {
			return false;
		}
	}
	

	
	private byte[] trimNulBytes(byte[] oldBytes){
		int nullIndex=oldBytes.length;
		for(int i=0;i<oldBytes.length;i++){
			if(oldBytes[i]==0x00){
				nullIndex=i;
				break;
			}
		}
		
		byte[] newBytes=new byte[nullIndex];
		System.arraycopy(oldBytes, 0, newBytes, 0, newBytes.length);
		return newBytes;
	}

	public boolean setOptionQuick(byte hwparam, byte hwvalue
			) throws SDKException{
		byte[] header = new byte[]{ 0x1D, 0x02 };
		byte[] data = new byte[]{ hwparam, hwvalue};
		RespResult result = SerialCommand.getInstance().sendCommand(header, data, 5);
		if("00".endsWith(result.getRespCode())){
			return true;
		} else{
			throw new SDKException(result.getRespCode());
		}
	}

}
