/*
 * Mutable, serializable holder for the text fields, photo bytes and fingerprint bytes of an
 * identity card, plus an integer read flag. Each field starts as null, or 0 for the flag, and is
 * filled through its setter. Getters and setters hand back and keep the same object references, so
 * byte arrays are shared with callers rather than copied.
 */
package com.evretec.entity;

import java.io.Serializable;
import java.util.Arrays;

public class IDCardInfo implements Serializable{
	
	/**
	 * Written only by setReadFlag and read only by getReadFalg; it is not part of toString.
	 */
	private int READ_FLAG = 0; 
	
	 /**
	  * Fixed so serialized instances stay readable; changing it makes deserializing older data
	  * fail with InvalidClassException.
	  */
	 private static final long serialVersionUID = -4060196510656321544L;
	private String address = null;//住址
	private String birthday = null;//出生日期
	private String cardNum = null;//身份证号
	private String gender  = null;//性别
	private String name    = null;//姓名
	private String nation  = null;//民族
	private byte[] photo   = null;//证件照
	private String registInstitution = null;//发证机关
	private String validEndDate = null;//证件过期时间
	private String validStartDate = null;//证件生效日期
	private String newAddress=null;//新地址
	private byte[] fingerInfo=null;//指纹信息
	
	public void setReadFlag(int rFlag){
		this.READ_FLAG = rFlag;
	}
	
	public int getReadFalg(){
		return this.READ_FLAG;
	}
	
	/**
	 * Returns the stored array itself, so a caller writing into it changes this object's data.
	 */
	public byte[] getFingerInfo() {
		return fingerInfo;
	}
	public String getNewAddress() {
		return newAddress;
	}
	public String getAddress() {
		return address;
	}
	public String getBirthday() {
		return birthday;
	}
	public String getCardNum() {
		return cardNum;
	}
	public String getGender() {
		return gender;
	}
	public String getName() {
		return name;
	}
	public String getNation() {
		return nation;
	}
	public byte[] getPhoto() {
		return photo;
	}
	public String getRegistInstitution() {
		return registInstitution;
	}
	public String getValidEndDate() {
		return validEndDate;
	}
	public String getValidStartDate() {
		return validStartDate;
	}
	public void setFingerInfo(byte[] fingerInfo) {
		this.fingerInfo = fingerInfo;
	}
	public void setNewAddress(String newAddress) {
		this.newAddress = newAddress;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public void setCardNum(String cardNum) {
		this.cardNum = cardNum;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setNation(String nation) {
		this.nation = nation;
	}
	/**
	 * Keeps the caller's array reference, so later changes to that array show up here.
	 */
	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}
	public void setRegistInstitution(String registInstitution) {
		this.registInstitution = registInstitution;
	}
	public void setValidEndDate(String validEndDate) {
		this.validEndDate = validEndDate;
	}
	public void setValidStartDate(String validStartDate) {
		this.validStartDate = validStartDate;
	}
	
	@Override
	public String toString() {
		// Arrays.toString prints null arrays as "null" and every byte as a decimal number, so a
		// filled photo makes this string very long.
		return "IDCardInfo [address=" + address + ", birthday=" + birthday + ", cardNum=" + cardNum + ", gender="
				+ gender + ", name=" + name + ", nation=" + nation + ", photo=" + Arrays.toString(photo)
				+ ", registInstitution=" + registInstitution + ", validEndDate=" + validEndDate + ", validStartDate="
				+ validStartDate + ", newAddress=" + newAddress + ", fingerInfo=" + Arrays.toString(fingerInfo) + "]";
	}
}
