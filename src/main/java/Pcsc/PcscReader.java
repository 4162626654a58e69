package Pcsc;

import java.util.Arrays;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import AcsCommon.Apdu;

/**
 * A PC/SC reader and the card connected in it
 */
public class PcscReader {
	private ReaderEvent eventHandler_;
	private List<CardTerminal> terminals_;
	private Card card_;

	public ReaderEvent getEventHandler() {
		return eventHandler_;
	}

	public void setEventHandler(ReaderEvent eventHandler) {
		this.eventHandler_ = eventHandler;
	}

	/**
	 * Lists the PC/SC readers
	 * @return {String[]} the names of the readers
	 * @throws CardException if the readers can't be listed
	 */
	public String[] listTerminals() throws CardException {
		terminals_ = TerminalFactory.getDefault().terminals().list();
		String[] names = new String[terminals_.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = terminals_.get(i).getName();

		return names;
	}

	/**
	 * Connects to the card in a reader
	 * @param index index of the reader in the list of listTerminals
	 * @param protocol "T=0", "T=1" or "*" for any
	 * @throws CardException if the connection fails
	 */
	public void connect(int index, String protocol) throws CardException {
		card_ = terminals_.get(index).connect(protocol);
	}

	public void disconnect() throws CardException {
		card_.disconnect(false);
		card_ = null;
	}

	public boolean isConnectionActive() {
		return card_ != null;
	}

	public byte[] getAtr() {
		return card_.getATR().getBytes();
	}

	/**
	 * Sends the header and, where send data is given, exactly Lc data bytes (zero-filled when the
	 * data is shorter), then fills the response data and the status word of the apdu
	 * @param apdu command to be sent
	 * @throws CardException if the card can't be reached
	 */
	public void sendApduCommand(Apdu apdu) throws CardException {
		byte[] command = apdu.getCommand();
		if (apdu.getSendData() != null) {
			byte[] data = Arrays.copyOf(apdu.getSendData(), command[4] & 0xFF);
			command = Arrays.copyOf(command, 5 + data.length);
			System.arraycopy(data, 0, command, 5, data.length);
		}

		eventHandler_.sendCommand(command);
		ResponseAPDU response = card_.getBasicChannel().transmit(new CommandAPDU(command));
		eventHandler_.receiveCommand(response.getBytes());

		apdu.setReceiveData(response.getData());
		apdu.setStatusWord(new byte[] { (byte) response.getSW1(), (byte) response.getSW2() });
	}
}
