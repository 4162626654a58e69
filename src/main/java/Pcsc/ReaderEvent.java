/*
 * Passes each APDU that PcscReader sends or receives to every registered listener, in the order
 * they were added. Each listener gets its own TransmitApduEventArg around the same bytes, and
 * reads them as upper-case hex through Helper.
 */
package Pcsc;

import java.util.ArrayList;
import java.util.List;

import AcsCommon.Helper;

/**
 * Passes every APDU that the reader sends and receives to the registered listeners.
 */
public class ReaderEvent {

	public interface TransmitApduHandler {
		void onSendCommand(TransmitApduEventArg args);

		void onReceiveCommand(TransmitApduEventArg args);
	}

	/**
	 * The bytes of one APDU
	 */
	public static class TransmitApduEventArg {
		private byte[] data_;

		public TransmitApduEventArg(byte[] data) {
			this.data_ = data;
		}

		public String getAsString(boolean spaceInBetween) {
			return Helper.byteAsString(data_, spaceInBetween);
		}
	}

	private List<TransmitApduHandler> listeners_ = new ArrayList<TransmitApduHandler>();

	public void addEventListener(TransmitApduHandler listener) {
		listeners_.add(listener);
	}

	/**
	 * Package-private. PcscReader calls it with the full command bytes just before transmit, and
	 * calls receiveCommand with the whole response, status word included, just after.
	 */
	void sendCommand(byte[] data) {
		for (TransmitApduHandler listener : listeners_)
			listener.onSendCommand(new TransmitApduEventArg(data));
	}

	void receiveCommand(byte[] data) {
		for (TransmitApduHandler listener : listeners_)
			listener.onReceiveCommand(new TransmitApduEventArg(data));
	}
}
