/*
 * Stand-in for the PIV middleware and card (ActivClient PIV API): the real
 * middleware, its card readers and the PIV card are not on this machine.
 * It plays one virtual PIV card, loaded from a properties file (see
 * stubs/card.properties), with an RSA 2048 key pair at 9A, 9C and 9E made
 * when the file is loaded.
 */
package classes;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;

/**
 * The PIV API functions that the sample calls, on a virtual card.
 */
public class PivApiWrapper {
	private static final int CONNECTION_FAILURE = 1;
	private static final int INVALID_CARD_HANDLE = 2;
	private static final int CARD_APPLICATION_NOT_FOUND = 3;
	private static final int AUTHENTICATION_FAILURE = 4;
	private static final int DATA_OBJECT_NOT_FOUND = 5;
	private static final int INVALID_DATA = 6;
	private static final int INVALID_KEY_OR_ALGORITHM = 7;
	private static final int SECURITY_CONDITIONS_NOT_SATISFIED = 11;

	private static final byte[] PIV_AID = { (byte) 0xA0, 0x00, 0x00, 0x03, 0x08, 0x00, 0x00, 0x10, 0x00, 0x01, 0x00 };
	private static final String PIN_MARK = "pin:";

	/** State of one connection to the card. */
	private static class Session {
		boolean m_selected;
		boolean m_pinVerified;
		boolean m_pinForNextUse;
	}

	private final Properties m_card = new Properties();
	private final Map<Byte, PrivateKey> m_keys = new HashMap<>();
	private final Map<Long, Session> m_sessions = new HashMap<>();
	private long m_nextHandle = 1;

	/**
	 * Load the card file named by the system property piv.card, else
	 * stubs/card.properties, and make the card's key pairs.
	 */
	public PivApiWrapper() throws IOException, GeneralSecurityException {
		try (InputStream in = new FileInputStream(System.getProperty("piv.card", "stubs/card.properties"))) {
			m_card.load(in);
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		for (byte keyRef : new byte[] { (byte) 0x9A, (byte) 0x9C, (byte) 0x9E }) {
			m_keys.put(keyRef, generator.generateKeyPair().getPrivate());
		}
	}

	public String getStringErrorCode(int errorCode) {
		switch (errorCode) {
		case CONNECTION_FAILURE:
			return "PIV_CONNECTION_FAILURE";
		case INVALID_CARD_HANDLE:
			return "PIV_INVALID_CARD_HANDLE";
		case CARD_APPLICATION_NOT_FOUND:
			return "PIV_CARD_APPLICATION_NOT_FOUND";
		case AUTHENTICATION_FAILURE:
			return "PIV_AUTHENTICATION_FAILURE";
		case DATA_OBJECT_NOT_FOUND:
			return "PIV_DATA_OBJECT_NOT_FOUND";
		case INVALID_DATA:
			return "PIV_INVALID_DATA";
		case INVALID_KEY_OR_ALGORITHM:
			return "PIV_INVALID_KEY_OR_ALGORITHM";
		case SECURITY_CONDITIONS_NOT_SATISFIED:
			return "PIV_SECURITY_CONDITIONS_NOT_SATISFIED";
		default:
			return "PIV_UNKNOWN_ERROR " + errorCode;
		}
	}

	public String pivMiddlewareVersion() {
		return "PIV API stand-in 1.0";
	}

	/**
	 * Connect to the reader named in the description 7F21 L { 81 L name, 90 00 }.
	 * An empty name lists the readers instead: their names are written into
	 * the description, each followed by a 0 byte, then one more 0.
	 */
	public long pivConnect(boolean shared, byte[] connectionDescription) throws PIVAPIException {
		int[] description = value(connectionDescription, 0, 0x7F21);
		int[] name = value(connectionDescription, description[0], 0x81);
		int[] end = value(connectionDescription, name[0] + name[1], 0x90);
		if (end[1] != 0 || end[0] != description[0] + description[1]) {
			throw new PIVAPIException(INVALID_DATA);
		}
		String reader = new String(connectionDescription, name[0], name[1]);
		String[] readers = m_card.getProperty("readers", "").split(",");
		if (reader.isEmpty()) {
			int pos = 0;
			for (String each : readers) {
				if (!each.isEmpty()) {
					byte[] bytes = each.getBytes();
					System.arraycopy(bytes, 0, connectionDescription, pos, bytes.length);
					pos += bytes.length;
					connectionDescription[pos++] = 0;
				}
			}
			connectionDescription[pos] = 0;
			return -1;
		}
		if (!reader.equals(m_card.getProperty("card.reader"))) {
			throw new PIVAPIException(CONNECTION_FAILURE);
		}
		m_sessions.put(m_nextHandle, new Session());
		return m_nextHandle++;
	}

	public void pivDisconnect(long handle) throws PIVAPIException {
		session(handle);
		m_sessions.remove(handle);
	}

	/** Select the PIV application: aid is a leading part, 5 bytes at least, of the PIV AID. */
	public void pivSelectCardApplication(long handle, byte[] aid) throws PIVAPIException {
		Session session = session(handle);
		if (aid.length < 5 || aid.length > PIV_AID.length || !Arrays.equals(aid, Arrays.copyOf(PIV_AID, aid.length))) {
			throw new PIVAPIException(CARD_APPLICATION_NOT_FOUND);
		}
		session.m_selected = true;
	}

	/** Verify the PIN given in the template 67 81 L { 83 01 80, 81 L pin }. */
	public void pivLogIntoCardApplication(long handle, byte[] authenticator) throws PIVAPIException {
		Session session = session(handle);
		int[] template = value(authenticator, 0, 0x67);
		int[] keyRef = value(authenticator, template[0], 0x83);
		int[] pin = value(authenticator, keyRef[0] + keyRef[1], 0x81);
		if (keyRef[1] != 1 || authenticator[keyRef[0]] != (byte) 0x80) {
			throw new PIVAPIException(INVALID_DATA);
		}
		if (!new String(authenticator, pin[0], pin[1]).equals(m_card.getProperty("pin"))) {
			throw new PIVAPIException(AUTHENTICATION_FAILURE);
		}
		session.m_pinVerified = true;
		session.m_pinForNextUse = true;
	}

	public void pivLogoutOfCardApplication(long handle) throws PIVAPIException {
		Session session = session(handle);
		session.m_pinVerified = false;
		session.m_pinForNextUse = false;
	}

	/** Read a data object: its value in the card file is hex, after "pin:" when it needs the PIN. */
	public byte[] pivGetData(long handle, String oid) throws PIVAPIException {
		Session session = selected(handle);
		String content = m_card.getProperty("object." + oid);
		if (content == null) {
			throw new PIVAPIException(DATA_OBJECT_NOT_FOUND);
		}
		if (content.startsWith(PIN_MARK)) {
			if (!session.m_pinVerified) {
				throw new PIVAPIException(SECURITY_CONDITIONS_NOT_SATISFIED);
			}
			content = content.substring(PIN_MARK.length());
		}
		return HexFormat.of().parseHex(content);
	}

	/**
	 * Sign with the key at keyRef: input is 7C L { 82 00, 81 L challenge },
	 * the result 7C L { 82 L signature }. Only algorithm 7 (RSA 2048).
	 */
	public byte[] pivCrypt(long handle, byte algorithm, byte keyRef, byte[] input) throws PIVAPIException {
		Session session = selected(handle);
		PrivateKey key = m_keys.get(keyRef);
		if (algorithm != 7 || key == null) {
			throw new PIVAPIException(INVALID_KEY_OR_ALGORITHM);
		}
		int[] template = value(input, 0, 0x7C);
		int[] response = value(input, template[0], 0x82);
		int[] challenge = value(input, response[0] + response[1], 0x81);
		if (response[1] != 0 || challenge[1] != 256) {
			throw new PIVAPIException(INVALID_DATA);
		}
		if ((keyRef == (byte) 0x9A && !session.m_pinVerified) || (keyRef == (byte) 0x9C && !session.m_pinForNextUse)) {
			throw new PIVAPIException(SECURITY_CONDITIONS_NOT_SATISFIED);
		}
		if (keyRef == (byte) 0x9C) {
			session.m_pinForNextUse = false;
		}
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
			rsa.init(Cipher.ENCRYPT_MODE, key);
			byte[] signature = rsa.doFinal(input, challenge[0], challenge[1]);
			return tlv(0x7C, tlv(0x82, signature));
		} catch (GeneralSecurityException e) {
			throw new PIVAPIException(INVALID_DATA);
		}
	}

	private Session session(long handle) throws PIVAPIException {
		Session session = m_sessions.get(handle);
		if (session == null) {
			throw new PIVAPIException(INVALID_CARD_HANDLE);
		}
		return session;
	}

	private Session selected(long handle) throws PIVAPIException {
		Session session = session(handle);
		if (!session.m_selected) {
			throw new PIVAPIException(CARD_APPLICATION_NOT_FOUND);
		}
		return session;
	}

	/**
	 * Read the tag (one or two bytes) at pos and its BER length.
	 * 
	 * @return the offset and the length of its value.
	 */
	private static int[] value(byte[] data, int pos, int tag) throws PIVAPIException {
		try {
			if (tag > 0xFF && (data[pos++] & 0xFF) != tag >> 8) {
				throw new PIVAPIException(INVALID_DATA);
			}
			if ((data[pos++] & 0xFF) != (tag & 0xFF)) {
				throw new PIVAPIException(INVALID_DATA);
			}
			int length = data[pos++] & 0xFF;
			if (length >= 0x80) {
				int count = length - 0x80;
				for (length = 0; count > 0; count--) {
					length = (length << 8) | (data[pos++] & 0xFF);
				}
			}
			if (pos + length > data.length) {
				throw new PIVAPIException(INVALID_DATA);
			}
			return new int[] { pos, length };
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new PIVAPIException(INVALID_DATA);
		}
	}

	/** Encode tag, BER length and value. */
	private static byte[] tlv(int tag, byte[] value) {
		int lengthBytes = value.length < 0x80 ? 0 : value.length < 0x100 ? 1 : 2;
		byte[] data = new byte[2 + lengthBytes + value.length];
		int pos = 0;
		data[pos++] = (byte) tag;
		data[pos++] = (byte) (lengthBytes == 0 ? value.length : 0x80 + lengthBytes);
		for (int shift = 8 * (lengthBytes - 1); shift >= 0; shift -= 8) {
			data[pos++] = (byte) (value.length >> shift);
		}
		System.arraycopy(value, 0, data, pos, value.length);
		return data;
	}
}
