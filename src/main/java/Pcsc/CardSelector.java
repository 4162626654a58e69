package Pcsc;

import java.util.Arrays;

/**
 * Names the contactless card from its ATR (PC/SC part 3)
 */
public class CardSelector {
	private static final byte[] RID = { (byte) 0xA0, 0x00, 0x00, 0x03, 0x06 };

	private PcscReader pcscReader_;

	public CardSelector(PcscReader pcscReader) {
		this.pcscReader_ = pcscReader;
	}

	/**
	 * Names the card from the RID at ATR bytes 7-11 and the card name at bytes 13-14
	 * @param atr ATR of the card
	 * @return {String} the card name
	 */
	public String getCardNameOnRid(byte[] atr) {
		if (atr.length < 15 || !Arrays.equals(Arrays.copyOfRange(atr, 7, 12), RID))
			return "Unknown Card";

		switch (((atr[13] & 0xFF) << 8) | (atr[14] & 0xFF)) {
		case 0x0003:
			return "Mifare Ultralight";
		case 0x003A:
			return "Mifare Ultralight C";
		default:
			return "Unknown Card";
		}
	}
}
