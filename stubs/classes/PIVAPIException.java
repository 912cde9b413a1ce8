/*
 * Stand-in for the PIV middleware and card (ActivClient PIV API): the real
 * middleware, its card readers and the PIV card are not on this machine.
 */
package classes;

/**
 * Error of a PIV API call, with its error code.
 */
public class PIVAPIException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int m_errorCode;

	public PIVAPIException(int errorCode) {
		super("PIV API error " + errorCode);
		m_errorCode = errorCode;
	}

	public int getErrorCode() {
		return m_errorCode;
	}
}
