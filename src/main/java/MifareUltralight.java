import AcsCommon.Apdu;
import AcsCommon.Helper;

import Pcsc.PcscReader;

public class MifareUltralight {
	// General Function Specific
	public static final int FOUR_BYTES = 4;	
	/**
	 * 4 + 3 = 7 bytes expected back from the start and end session commands.
	 */
	public static final int TRANSPARENT_SESSION_EXPECTED_LENGTH =  FOUR_BYTES + 3;
	
	// Mutual Authentication Function Specific
	public static final int RANDOM_NUMBER_LENGTH = 8;
	public static final int ACTIVATE_TYPE_A_SWITCH_EXPECTED_LENGTH =  FOUR_BYTES + 6;
	/**
	 * The card's random number starts at response offset 15 and is 8 bytes long, so the response
	 * must hold at least 23 bytes.
	 */
	public static final int RECEIVED_RANDOM_NUMBER_INDEX = FOUR_BYTES + 11;
	public static final int SUM_OF_RANDOM_NUMBERS = RANDOM_NUMBER_LENGTH + RANDOM_NUMBER_LENGTH;
	public static final int SIXTEEN_BYTES = 16;	
	/**
	 * 4 + 21 = 25, which covers the 23 bytes read at RECEIVED_RANDOM_NUMBER_INDEX.
	 */
	public static final int GET_RANDOM_NUMBER_EXPECTED_LENGTH =  FOUR_BYTES + 21;
	/**
	 * 4 + 22 = 26 is both the Lc and the size of the part 2 data: a 10-byte prefix plus 16 bytes
	 * of authenticationData.
	 */
	public static final int VERIFY_RANDOM_NUMBER_EXPECTED_LENGTH =  FOUR_BYTES + 22;
	
	
	// PCSC connection
	private PcscReader pcscReader_;		
	private byte[] initialVector_;
	private byte[] authenticationKey_;	
	
	/**
	 * Null after the no-argument constructor; every command dereferences it, so setPcscConnection
	 * must come first.
	 */
	public PcscReader getPcscConnection() {
		return pcscReader_;
	}

	public void setPcscConnection(PcscReader pcscReader_) {
		this.pcscReader_ = pcscReader_;
	}	

	/**
	 * Constructor without a PCSC connection
	 */
	public MifareUltralight() { 
	
		pcscReader_ = null;
	}
	
	/**
	 * Constructor where PCSC connection must be passed as parameter
	 * @param _pcscCon PCSC connection
	 */
	public MifareUltralight(PcscReader _pcscCon) {
		setPcscConnection(_pcscCon);
	}	
	
	/**
	 * Returns the initialization vector 
	 * @return {byte[]} initialization vector
	 */
	public byte[] getInitialVector() {		
		return initialVector_;
	}

	/**
	 * Sets the initialization vector 
	 * @param b initialization vector
	 */
	public void setInitialVector(byte[] b) {		
		this.initialVector_ = b;
	}

	public byte[] getAuthenticationKey() {
		return authenticationKey_;
	}

	public void setAuthenticationKey(byte[] b) {
		this.authenticationKey_ = b;
	}
	
	/**
	 * Checks if the passed page is not a user data page
	 * @param page page to be checked
	 * @return  true if page is not user data
	 */
	public boolean isPageNotUserData(byte page){

		// Pages 0-3 and 40-47 count as non-user. Because byte is signed, pages 128 and up arrive
		// negative and also count as non-user.
		if (page <=3 || (page >=40 && page <= 47))
		{
			return true;
		}
		
		return false;
	}	
		
	/**
	 * Starts the transparent session
	 * @throws Exception throws an exception if session can't be started
	 */
	public void startSession() throws Exception {
		
		Apdu apdu = new Apdu();
		
		// Start Transparent Session Data
		byte[] sendData = {(byte)0x81, (byte)0x00};		
	
		apdu.setCommand(new byte[]{(byte)0xFF, (byte)0xC2, (byte)0, (byte)0, (byte)sendData.length});		
		apdu.setSendData(sendData);		
		apdu.setLengthExpected(TRANSPARENT_SESSION_EXPECTED_LENGTH);
		
		getPcscConnection().sendApduCommand(apdu);
		
		// Only SW1 is checked; any SW2 with SW1 0x90 counts as success.
		if (apdu.getStatusWord()[0] != (byte)0x90)
			throw new Exception("[" + Helper.byteAsString(apdu.getStatusWord(), false) + "] Start Transparent Session failed");
	}	
	
	/**
	 * Ends the transparent session
	 * @throws Exception throws an exception if session can't be ended
	 */
	public void endSession() throws Exception {
		
		Apdu apdu = new Apdu();		
		
		// End Transparent Session Data
		byte[] sendData = {(byte)0x82, (byte)0x00};		
	
		apdu.setCommand(new byte[]{(byte)0xFF, (byte)0xC2, (byte)0, (byte)0, (byte)sendData.length});		
		apdu.setSendData(sendData);		
		apdu.setLengthExpected(TRANSPARENT_SESSION_EXPECTED_LENGTH);
		
		getPcscConnection().sendApduCommand(apdu);
		
		if (apdu.getStatusWord()[0] != (byte)0x90)
			throw new Exception("[" + Helper.byteAsString(apdu.getStatusWord(), false) + "] End Transparent Session failed");
	}	
	
	
	
	/**
	 * Performs an antenna field switch
	 * @throws Exception Throws an exception if the antennae field switch is unsuccessful
	 */
	public void switchAntennaField() throws Exception {
						
		Apdu apdu = new Apdu();				
		
		byte[] sendData = {(byte)0x8F, (byte)0x02, (byte)0x00, (byte)0x03}; 
	
		// P2 is 0x02 here, unlike the 0 used by start and end session.
		apdu.setCommand(new byte[]{(byte)0xFF, (byte)0xC2, (byte)0, (byte)0x02, (byte)sendData.length});		
		apdu.setSendData(sendData);		
		apdu.setLengthExpected(ACTIVATE_TYPE_A_SWITCH_EXPECTED_LENGTH);
		
		getPcscConnection().sendApduCommand(apdu);
						
		if (apdu.getStatusWord()[0] != (byte)0x90)
			throw new Exception("[" + Helper.byteAsString(apdu.getStatusWord(), false) + "] ISO 14443-3 Type A Switch failed");
	}
	
	/**
	 * Gets the Card Random Number During Authentication
	 * @return {byte[]} -  -> 	[0- 7] - Random Number	
	 * @throws Exception Throws an exception if fails
	 */
	public byte[] getCardRandomNumber() throws Exception {
			
		Apdu apdu = new Apdu();		
		byte[] randomNumber = new byte[RANDOM_NUMBER_LENGTH];				
		byte[] sendData = {(byte)0x5F, (byte)0x46, (byte)0x04, (byte)0x00, (byte)0x80, (byte)0x00, (byte)0x00,
						   							(byte)0x95, (byte)0x02, (byte)0x1A, (byte)0x00};		
		
		apdu.setCommand(new byte[]{(byte)0xFF, (byte)0xC2, (byte)0, (byte)0x01, (byte)sendData.length});		
		apdu.setSendData(sendData);		
		apdu.setLengthExpected(GET_RANDOM_NUMBER_EXPECTED_LENGTH);
		
		getPcscConnection().sendApduCommand(apdu);
				
		if (apdu.getStatusWord()[0] != (byte)0x90)
		{
			throw new Exception("[" + Helper.byteAsString(apdu.getStatusWord(), false) + "] Authentication Part 1 failed");
		}
		
		// Throws IndexOutOfBoundsException if the response is shorter than 23 bytes.
		System.arraycopy(apdu.getReceiveData(), RECEIVED_RANDOM_NUMBER_INDEX, randomNumber, 0, RANDOM_NUMBER_LENGTH);
		
		return randomNumber;
	
	}	
	
	/**
	 * Gets the encrypted data from card
	 * @param authenticationData Complete Authentication Data
	 * @return {byte[]} 
	 * @throws Exception Throws an exception if fails
	 */
	public byte[] getDataFromCard(byte[] authenticationData) throws Exception {
					
		Apdu apdu = new Apdu();		
		byte[] randomNumberCard = new byte[RANDOM_NUMBER_LENGTH];				
		
		// Put verify random number data together		
		byte[] randomNumberConcat = new byte[VERIFY_RANDOM_NUMBER_EXPECTED_LENGTH];
		
		byte[] randomNumberPartial = {(byte)0x5F, (byte)0x46, (byte)0x04, (byte)0x00, (byte)0x80, (byte)0x00, (byte)0x00,
																							(byte)0x95, (byte)0x11, (byte)0xAF};	
		
		System.arraycopy(randomNumberPartial, 0, randomNumberConcat, 0, randomNumberPartial.length);
		// authenticationData must hold at least 16 bytes; only the first 16 are sent, and fewer
		// throws IndexOutOfBoundsException.
		System.arraycopy(authenticationData, 0, randomNumberConcat, randomNumberPartial.length, (VERIFY_RANDOM_NUMBER_EXPECTED_LENGTH-randomNumberPartial.length));
		
		apdu.setCommand(new byte[]{(byte)0xFF, (byte)0xC2, (byte)0, (byte)0x01, (byte)VERIFY_RANDOM_NUMBER_EXPECTED_LENGTH});		
		apdu.setSendData(randomNumberConcat);		
		// Part 2 expects the same 25-byte response and reads the card number at the same offset as
		// part 1.
		apdu.setLengthExpected(GET_RANDOM_NUMBER_EXPECTED_LENGTH);
			
		getPcscConnection().sendApduCommand(apdu);
				
		if (apdu.getStatusWord()[0] != (byte)0x90) 
		{
			throw new Exception("[" + Helper.byteAsString(apdu.getStatusWord(), false) + "] Authentication Part 2 failed");
		}		

		System.arraycopy(apdu.getReceiveData(), RECEIVED_RANDOM_NUMBER_INDEX, randomNumberCard, 0, RANDOM_NUMBER_LENGTH);
	
		return randomNumberCard;		
	}	
	
	
	/**
	 * Reads the given number of bytes from the passed page
	 * @param page address from where starts to read
	 * @param lengthToRead number of bytes to read
	 * @return {byte[]} - sixteen byte buffer holding the data read
	 * @throws Exception Throws an exception if fails
	 */
	public byte[] readBinaryPage(byte page, byte lengthToRead) throws Exception {
	
		// Always returns 16 bytes; bytes past lengthToRead stay zero.
		byte[] readData = new byte[SIXTEEN_BYTES];	
		
		Apdu apdu = new Apdu();
			
		// FF B0 00   page LENGTH
		// page = 	 page  number
		apdu.setCommand( new byte[]{(byte)0xFF, (byte)0xB0, (byte)0x00, page, lengthToRead});
		
		apdu.setLengthExpected(lengthToRead);
		
		getPcscConnection().sendApduCommand(apdu);
		
		if (apdu.getStatusWord()[0] != (byte)0x90)
			throw new Exception("[" + Helper.byteAsString(apdu.getStatusWord(), false) + "] Read failed");
	
		
		// A lengthToRead above 16 makes this copy throw.
		System.arraycopy(apdu.getReceiveData(), 0, readData, 0, lengthToRead);
		
		return readData;
	}
	
	/**
	 * Writes to the binary memory
	 * @param data Data to be written to binary memory
	 * @param toAddress pointer where data to be written
	 * @param length total number of bytes to be written
	 * @throws Exception Throws an exception if fails
	 */
	public void writeBinaryPage(byte toAddress, byte[] data, byte length)throws Exception {

		Apdu apdu = new Apdu();
		
		// Lc comes from length, not from data.length; both are sent as given. No expected length is
		// set for this write.
		apdu.setCommand(new byte[]{(byte)0xFF, (byte)0xD6, (byte)0x00, toAddress, length});		
		apdu.setSendData(data);
		getPcscConnection().sendApduCommand(apdu);
		
		if (apdu.getStatusWord()[0] != (byte)0x90)
			throw new Exception("[" + Helper.byteAsString(apdu.getStatusWord(), false) + "] Write failed");
	}	
	
	/**
	 * Sends the direct APDU command and data	 
	 * @param aCommand Command header
	 * @param aData data field(if applicable)
	 * @throws Exception throws an exception if command fails
	 */
	public void sendCommand(byte[] aCommand, byte[] aData) throws Exception{
						
		Apdu apdu = new Apdu();
		
		apdu.setCommand(aCommand);		
		apdu.setSendData(aData);		
		
		getPcscConnection().sendApduCommand(apdu);
		
		if (apdu.getStatusWord()[0] != (byte)0x90)
			throw new Exception("[" + Helper.byteAsString(apdu.getStatusWord(), false) + "] Command failed");
	}
}
