package AcsCommon;

public class Helper {

	/**
	 * Checks that every character of the text is a hex digit
	 * @param text text to be checked
	 * @return true if the text holds hex digits only
	 */
	public static boolean isHexStringValid(String text) {
		return text.matches("[0-9A-Fa-f]*");
	}

	/**
	 * Returns the bytes as upper-case hex
	 * @param data bytes to be shown
	 * @param spaceInBetween true to put a space between the bytes
	 * @return {String} the hex text
	 */
	public static String byteAsString(byte[] data, boolean spaceInBetween) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (spaceInBetween && i > 0)
				text.append(' ');
			text.append(String.format("%02X", data[i]));
		}

		return text.toString();
	}

	/**
	 * Reads the hex digits of the text in pairs, skipping every other character (the spaces, '_'
	 * placeholders and literals of a masked field). An odd count of digits reads as if led by a 0.
	 * @param text text holding the hex digits
	 * @return {byte[]} the bytes read
	 */
	public static byte[] getBytes(String text) {
		String digits = text.replaceAll("[^0-9A-Fa-f]", "");
		if (digits.length() % 2 != 0)
			digits = "0" + digits;

		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(digits.substring(i * 2, (i * 2) + 2), 16);

		return bytes;
	}

	/**
	 * Returns the given number of bytes as text, one character a byte
	 * @param data bytes to be shown
	 * @param length number of bytes
	 * @return {String} the text
	 */
	public static String byteArrayToString(byte[] data, int length) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++)
			text.append((char) (data[i] & 0xFF));

		return text.toString();
	}
}
