package Pcsc;

import javax.smartcardio.CardException;

public class PcscProvider {

	/**
	 * Returns a readable text of the PC/SC error that the exception carries
	 * @param exception exception thrown by the reader
	 * @return {String} the error text
	 */
	public static String getScardErrorMessage(CardException exception) {
		if (exception.getCause() != null && exception.getCause().getMessage() != null)
			return exception.getCause().getMessage();

		return exception.getMessage();
	}
}
