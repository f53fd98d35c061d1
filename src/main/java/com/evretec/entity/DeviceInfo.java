package com.evretec.entity;

/**
 * Terminal identity as the K21 reports it (F1 01).
 */
public class DeviceInfo {

	private String termSN;//终端序列号
	private String privatize;//串口终端私有化设置
	private String appVersion;//应用程序版本号
	private String retain;//保留空间
	private byte deviceStatus;//设备状态
	private String firmwareVersion;//终端固件版本
	private String CSN;
	private String KSN;
	private String productID;//终端产品ID
	private String manufacturerID;//终端产品商ID
	private String produceSN;//终端产品商SN
	private String bootVersion;//引导程序版本
	private String deviceBlueName;//终端蓝牙名称
	private String deviceBlueAddress;//终端蓝牙地址
	private String hardwareVersion;//硬件版本

	public String getTermSN() {
		return termSN;
	}
	public void setTermSN(String termSN) {
		this.termSN = termSN;
	}
	public String getPrivatize() {
		return privatize;
	}
	public void setPrivatize(String privatize) {
		this.privatize = privatize;
	}
	public String getAppVersion() {
		return appVersion;
	}
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	public String getRetain() {
		return retain;
	}
	public void setRetain(String retain) {
		this.retain = retain;
	}
	public byte getDeviceStatus() {
		return deviceStatus;
	}
	public void setDeviceStatus(byte deviceStatus) {
		this.deviceStatus = deviceStatus;
	}
	public String getFirmwareVersion() {
		return firmwareVersion;
	}
	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}
	public String getCSN() {
		return CSN;
	}
	public void setCSN(String CSN) {
		this.CSN = CSN;
	}
	public String getKSN() {
		return KSN;
	}
	public void setKSN(String KSN) {
		this.KSN = KSN;
	}
	public String getProductID() {
		return productID;
	}
	public void setProductID(String productID) {
		this.productID = productID;
	}
	public String getManufacturerID() {
		return manufacturerID;
	}
	public void setManufacturerID(String manufacturerID) {
		this.manufacturerID = manufacturerID;
	}
	public String getProduceSN() {
		return produceSN;
	}
	public void setProduceSN(String produceSN) {
		this.produceSN = produceSN;
	}
	public String getBootVersion() {
		return bootVersion;
	}
	public void setBootVersion(String bootVersion) {
		this.bootVersion = bootVersion;
	}
	public String getDeviceBlueName() {
		return deviceBlueName;
	}
	public void setDeviceBlueName(String deviceBlueName) {
		this.deviceBlueName = deviceBlueName;
	}
	public String getDeviceBlueAddress() {
		return deviceBlueAddress;
	}
	public void setDeviceBlueAddress(String deviceBlueAddress) {
		this.deviceBlueAddress = deviceBlueAddress;
	}
	public String getHardwareVersion() {
		return hardwareVersion;
	}
	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	@Override
	public String toString() {
		return "DeviceInfo [termSN=" + termSN + ", privatize=" + privatize + ", appVersion=" + appVersion
				+ ", retain=" + retain + ", deviceStatus=" + deviceStatus + ", firmwareVersion=" + firmwareVersion
				+ ", CSN=" + CSN + ", KSN=" + KSN + ", productID=" + productID + ", manufacturerID="
				+ manufacturerID + ", produceSN=" + produceSN + ", bootVersion=" + bootVersion
				+ ", deviceBlueName=" + deviceBlueName + ", deviceBlueAddress=" + deviceBlueAddress
				+ ", hardwareVersion=" + hardwareVersion + "]";
	}
}
