/*
 * Checks, without a reader, the rules the window's jobs rest on: JTextFieldLimit's length and hex
 * filtering, Helper's hex parsing of masked text, and CardSelector's naming of a card from ATR
 * bytes.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import AcsCommon.Helper;
import Pcsc.CardSelector;
import Pcsc.PcscReader;

/**
 * The rules that the window's jobs rest on: the input limits, the hex parsing and the card naming.
 */
public class PartsTest {

	@Test
	void textFieldLimitRejectsWholeInsertsPastTheLimitAndNonHex() throws Exception {
		// With limit 2 and hex only, G is refused as not hex and AB is refused whole because it
		// would make three characters, so only 1 and f remain.
		JTextFieldLimit hex = new JTextFieldLimit(2, true);
		for (String typed : new String[] { "G", "1", "AB", "f" })
			hex.insertString(hex.getLength(), typed, null);
		assertEquals("1f", hex.getText(0, hex.getLength()));

		// Without the hex rule, ab would take "Hi!" to five characters and is refused whole, while
		// ? fits as the fourth.
		JTextFieldLimit text = new JTextFieldLimit(4);
		for (String typed : new String[] { "Hi!", "ab", "?" })
			text.insertString(text.getLength(), typed, null);
		assertEquals("Hi!?", text.getText(0, text.getLength()));
	}

	@Test
	void getBytesReadsTheHexDigitsOfMaskedText() {
		assertArrayEquals(new byte[] { 0x04 }, Helper.getBytes("4"));
		// The digits 12Bff are odd in count, so they read as 012Bff, giving 01 2B FF.
		assertArrayEquals(new byte[] { 0x01, 0x2B, (byte) 0xFF }, Helper.getBytes("12B ff"));
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xBC }, Helper.getBytes(">>0A BC __ __"));
		assertArrayEquals(new byte[0], Helper.getBytes(">>__ __"));
		assertEquals("0A BC", Helper.byteAsString(new byte[] { 0x0A, (byte) 0xBC }, true));
	}

	@Test
	void cardSelectorNamesTheCardFromTheAtr() {
		CardSelector selector = new CardSelector(new PcscReader());
		byte[] atr = { 0x3B, (byte) 0x8F, (byte) 0x80, 0x01, (byte) 0x80, 0x4F, 0x0C, (byte) 0xA0, 0x00, 0x00, 0x03,
				0x06, 0x03, 0x00, 0x3A, 0x00, 0x00, 0x00, 0x00, 0x51 };
		// assertSame holds because the method returns string literals. Byte 14 picks the name, and
		// changing byte 9 breaks the RID match.
		assertSame("Mifare Ultralight C", selector.getCardNameOnRid(atr));
		atr[14] = 0x03;
		assertSame("Mifare Ultralight", selector.getCardNameOnRid(atr));
		atr[14] = 0x01;
		assertEquals("Unknown Card", selector.getCardNameOnRid(atr));
		atr[14] = 0x03;
		atr[9] = 0x01;
		assertEquals("Unknown Card", selector.getCardNameOnRid(atr));
	}
}
