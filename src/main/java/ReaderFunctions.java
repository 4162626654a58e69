import AcsCommon.Apdu;
import AcsCommon.Helper;

import Pcsc.PcscReader;

public class ReaderFunctions {
	public static final int GET_SERIAL_EXPECTED_LENGTH = 2;	
	
	// PCSC connection
	private PcscReader pcscReader_;		
		
	public PcscReader getPcscConnection() {
		return pcscReader_;
	}

	public void setPcscConnection(PcscReader _pcscReader) {
		this.pcscReader_ = _pcscReader;
	}
	
	/**
	 * Constructor without a PCSC connection
	 */
	public ReaderFunctions() { 
	
		// Left null until setPcscConnection is called; getSerialNumber dereferences it.
		pcscReader_ = null;
	}	
	
	/**
	 * Constructor where PCSC connection must be passed as parameter
	 * @param _pcscCon PCSC connection
	 */
	public ReaderFunctions(PcscReader _pcscCon) {
		
		setPcscConnection(_pcscCon);
	}
	
	/**
	 * Sends the Get Serial Number command
	 * @throws Exception throws an exception if the command fails
	 */
	public void getSerialNumber() throws Exception{
								
		Apdu apdu = new Apdu();									
		
		// The Le byte in the header is 0, while 2 is passed as the expected length.
		apdu.setCommand(new byte[]{(byte)0xFF, (byte)0xCA, (byte)0, (byte)0, (byte)0});		
		apdu.setSendData(new byte[0]);		
		apdu.setLengthExpected(GET_SERIAL_EXPECTED_LENGTH);
			
		getPcscConnection().sendApduCommand(apdu);
										
		if (apdu.getStatusWord()[0] != (byte)0x90)
			throw new Exception("[" + Helper.byteAsString(apdu.getStatusWord(), false) + "] Get Serial Number failed");		

	}
}
