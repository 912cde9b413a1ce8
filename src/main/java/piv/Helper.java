package piv;

import java.util.HexFormat;

/**
 * Conversions between bytes and their hex text, and the array copy used to
 * build the APDU buffers.
 */
public class Helper {
	/**
	 * Convert a hex text, two digits a byte, into its bytes.
	 * 
	 * @param ascii
	 *            the hex text, such as "A00000030800001000"
	 * @return the bytes it stands for.
	 */
	public static byte[] ConvAsciiToBin(String ascii) {
		// An odd count of digits or a character that is not a hex digit throws
		// IllegalArgumentException.
		return HexFormat.of().parseHex(ascii);
	}

	/**
	 * Convert bytes into their hex text: two upper-case digits a byte, no
	 * separators.
	 * 
	 * @param data
	 * @return the hex text.
	 */
	public static String byteArrayToASCIIString(byte[] data) {
		return HexFormat.of().withUpperCase().formatHex(data);
	}

	/**
	 * Copy the whole of src into dest from index offset on.
	 * 
	 * @param dest
	 * @param offset
	 * @param src
	 */
	public static void copyArrays(byte[] dest, int offset, byte[] src) {
		// When src does not fit into dest from offset, this throws IndexOutOfBoundsException and
		// copies nothing.
		System.arraycopy(src, 0, dest, offset, src.length);
	}
}
