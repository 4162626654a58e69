/*
 * Stand-in for the contactless reader and the Mifare Ultralight (C) card, for machines that have
 * neither. It plays the card in a virtual reader of vsmartcard-vpcd under pcscd: it connects to the
 * reader's port, answers the ATR and the reader commands the program sends (FF CA, FF B0, FF D6,
 * FF C2 sessions and transparent exchanges), and does the card's 3DES mutual authentication.
 *
 * Run: java stubs/VirtualCard.java <UltralightC | Ultralight | Other> <port>
 * (Ports 35963 and 35964 are the readers "Virtual PCD 00 00" and "Virtual PCD 00 01".)
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VirtualCard {
	private static final SecureRandom random = new SecureRandom();

	private static boolean ultralightC;
	private static byte[] atr;
	private static byte[] uid = new byte[7];
	private static byte[] memory;

	// Authentication state: the card's random number and the last block sent or received
	private static byte[] randomNumber;
	private static byte[] lastBlock;

	public static void main(String[] args) throws Exception {
		ultralightC = args[0].equals("UltralightC");
		byte name = (byte) (ultralightC ? 0x3A : args[0].equals("Ultralight") ? 0x03 : 0x01);
		atr = new byte[] { 0x3B, (byte) 0x8F, (byte) 0x80, 0x01, (byte) 0x80, 0x4F, 0x0C, (byte) 0xA0, 0x00, 0x00,
				0x03, 0x06, 0x03, 0x00, name, 0x00, 0x00, 0x00, 0x00, 0x00 };
		for (int i = 1; i < 19; i++)
			atr[19] ^= atr[i];

		memory = new byte[(ultralightC ? 48 : 16) * 4];
		random.nextBytes(uid);
		uid[0] = 0x04;
		System.arraycopy(uid, 0, memory, 0, 3);
		System.arraycopy(uid, 3, memory, 4, 4);
		if (ultralightC) {
			memory[0x2A * 4] = 0x30;
			System.arraycopy("BREAKMEIFYOUCAN!".getBytes("US-ASCII"), 0, memory, 0x2C * 4, 16);
		}

		int port = Integer.parseInt(args[1]);
		while (true) {
			try (Socket socket = new Socket("localhost", port)) {
				System.out.println(args[0] + " card in the reader at port " + port);
				serve(socket.getInputStream(), new DataOutputStream(socket.getOutputStream()));
			} catch (IOException e) {
				// pcscd is not there (yet, or any more): try again
			}
			Thread.sleep(1000);
		}
	}

	// vpcd framing: a 2-byte big-endian length, then the bytes
	private static void serve(InputStream input, DataOutputStream out) throws Exception {
		DataInputStream in = new DataInputStream(input);
		while (true) {
			byte[] message = new byte[in.readUnsignedShort()];
			in.readFully(message);
			byte[] answer;
			if (message.length == 1) {
				// 04 asks for the ATR (pcscd also does so to see the card is there); the others
				// switch the power, which ends an authentication
				if (message[0] != 0x04) {
					randomNumber = null;
					continue;
				}
				answer = atr;
			} else {
				answer = command(message);
			}
			out.writeShort(answer.length);
			out.write(answer);
			out.flush();
		}
	}

	private static byte[] command(byte[] apdu) throws Exception {
		byte[] ok = { (byte) 0x90, 0x00 };
		if (apdu.length < 5 || apdu[0] != (byte) 0xFF)
			return new byte[] { 0x6D, 0x00 };

		int page = apdu[3] & 0xFF, length = apdu[4] & 0xFF;
		switch (apdu[1]) {
		case (byte) 0xCA:
			return concat(uid, ok);
		case (byte) 0xB0:
			if ((page * 4) + length > memory.length)
				return new byte[] { 0x6A, (byte) 0x82 };
			return concat(Arrays.copyOfRange(memory, page * 4, (page * 4) + length), ok);
		case (byte) 0xD6:
			if ((page * 4) + length > memory.length)
				return new byte[] { 0x6A, (byte) 0x82 };
			System.arraycopy(apdu, 5, memory, page * 4, length);
			return ok;
		case (byte) 0xC2:
			byte[] session = { (byte) 0xC0, 0x03, 0x00, (byte) 0x90, 0x00 };
			if (page != 0x01)
				return concat(session, ok);
			// Transparent exchange: data objects 5F 46 (timer) and 95 (the card command)
			byte[] cardCommand = null;
			for (int i = 5; i < 5 + length;) {
				int tagLength = (apdu[i] == 0x5F) ? 2 : 1;
				int dataLength = apdu[i + tagLength] & 0xFF;
				if (apdu[i] == (byte) 0x95)
					cardCommand = Arrays.copyOfRange(apdu, i + 2, i + 2 + dataLength);
				i += tagLength + 1 + dataLength;
			}
			byte[] cardResponse = (cardCommand == null) ? null : card(cardCommand);
			if (cardResponse == null)
				return new byte[] { 0x63, 0x00 };
			byte[] header = { (byte) 0x92, 0x01, 0x00, (byte) 0x96, 0x02, 0x00, 0x00, (byte) 0x97,
					(byte) cardResponse.length };
			return concat(concat(session, header), concat(cardResponse, ok));
		}
		return new byte[] { 0x6D, 0x00 };
	}

	// The card's own answer to a card command, or null where the card stays silent
	private static byte[] card(byte[] cardCommand) throws Exception {
		if (!ultralightC)
			return null;

		if (cardCommand[0] == 0x1A && cardCommand.length == 2) {
			randomNumber = new byte[8];
			random.nextBytes(randomNumber);
			lastBlock = crypt(Cipher.ENCRYPT_MODE, randomNumber, new byte[8]);
			return concat(new byte[] { (byte) 0xAF }, lastBlock);
		}

		if (cardCommand[0] == (byte) 0xAF && cardCommand.length == 17 && randomNumber != null) {
			byte[] received = Arrays.copyOfRange(cardCommand, 1, 17);
			byte[] plain = crypt(Cipher.DECRYPT_MODE, received, lastBlock);
			boolean verified = Arrays.equals(Arrays.copyOfRange(plain, 8, 16), rotateLeft(randomNumber));
			randomNumber = null;
			if (!verified)
				return null;
			lastBlock = Arrays.copyOfRange(received, 8, 16);
			return concat(new byte[] { 0x00 }, crypt(Cipher.ENCRYPT_MODE, rotateLeft(plain), lastBlock));
		}

		return null;
	}

	// DESede CBC with the key of pages 2Dh, 2Ch, 2Fh, 2Eh, each with its bytes reversed
	private static byte[] crypt(int mode, byte[] data, byte[] iv) throws Exception {
		byte[] key = new byte[24];
		int[] pages = { 0x2D, 0x2C, 0x2F, 0x2E, 0x2D, 0x2C };
		for (int i = 0; i < 24; i++)
			key[i] = memory[(pages[i / 4] * 4) + 3 - (i % 4)];
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	// The first 8 bytes rotated left by one byte
	private static byte[] rotateLeft(byte[] data) {
		byte[] rotated = Arrays.copyOfRange(data, 1, 9);
		rotated[7] = data[0];
		return rotated;
	}

	private static byte[] concat(byte[] first, byte[] second) {
		byte[] joined = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}
}
