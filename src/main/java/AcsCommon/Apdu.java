package AcsCommon;

/**
 * Holds one exchange with the reader: the command sent and the response received.
 */
public class Apdu {
	private byte[] command_;
	private byte[] sendData_;
	private int lengthExpected_;
	private byte[] receiveData_;
	private byte[] statusWord_;

	/**
	 * @return {byte[]} the 5 header bytes CLA INS P1 P2 and Lc or Le
	 */
	public byte[] getCommand() {
		return command_;
	}

	public void setCommand(byte[] command) {
		this.command_ = command;
	}

	public byte[] getSendData() {
		return sendData_;
	}

	public void setSendData(byte[] sendData) {
		this.sendData_ = sendData;
	}

	public void setLengthExpected(int lengthExpected) {
		this.lengthExpected_ = lengthExpected;
	}

	/**
	 * @return {byte[]} the response data without the status word
	 */
	public byte[] getReceiveData() {
		return receiveData_;
	}

	public void setReceiveData(byte[] receiveData) {
		this.receiveData_ = receiveData;
	}

	/**
	 * @return {byte[]} SW1 SW2
	 */
	public byte[] getStatusWord() {
		return statusWord_;
	}

	public void setStatusWord(byte[] statusWord) {
		this.statusWord_ = statusWord;
	}
}
