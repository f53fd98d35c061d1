package com.evretec.command.magcard;

/**
 * A swiped card as MagCardCommand reads it.
 */
public class CardInfo {

	public enum CardType {
		TRACK, IC
	}

	private String pan;
	private String panHash;
	private String oneTrack;
	private String twoTrack;
	private String threeTrack;
	private String unencryptedTrack2Data;
	private CardType cardType;
	private String expiryDate;
	private String KSN;
	private String extras;

	public String getPan() {
		return pan;
	}
	public void setPan(String pan) {
		this.pan = pan;
	}
	public String getPanHash() {
		return panHash;
	}
	public void setPanHash(String panHash) {
		this.panHash = panHash;
	}
	public String getOneTrack() {
		return oneTrack;
	}
	public void setOneTrack(String oneTrack) {
		this.oneTrack = oneTrack;
	}
	public String getTwoTrack() {
		return twoTrack;
	}
	public void setTwoTrack(String twoTrack) {
		this.twoTrack = twoTrack;
	}
	public String getThreeTrack() {
		return threeTrack;
	}
	public void setThreeTrack(String threeTrack) {
		this.threeTrack = threeTrack;
	}
	public String getUnencryptedTrack2Data() {
		return unencryptedTrack2Data;
	}
	public void setUnencryptedTrack2Data(String unencryptedTrack2Data) {
		this.unencryptedTrack2Data = unencryptedTrack2Data;
	}
	public CardType getCardType() {
		return cardType;
	}
	public void setCardType(CardType cardType) {
		this.cardType = cardType;
	}
	public String getExpiryDate() {
		return expiryDate;
	}
	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}
	public String getKSN() {
		return KSN;
	}
	public void setKSN(String KSN) {
		this.KSN = KSN;
	}
	public String getExtras() {
		return extras;
	}
	public void setExtras(String extras) {
		this.extras = extras;
	}

	@Override
	public String toString() {
		return "CardInfo [pan=" + pan + ", panHash=" + panHash + ", oneTrack=" + oneTrack + ", twoTrack="
				+ twoTrack + ", threeTrack=" + threeTrack + ", unencryptedTrack2Data=" + unencryptedTrack2Data
				+ ", cardType=" + cardType + ", expiryDate=" + expiryDate + ", KSN=" + KSN + ", extras=" + extras
				+ "]";
	}
}
