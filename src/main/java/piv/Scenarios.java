/*
 * Runs two smart-card scenarios chosen in the GUI: signing a fixed data block with a PIV key, and
 * reading one chosen PIV data object. Each scenario runs the same steps in order: preamble (list
 * readers, let the user pick one, connect, select the card application), a selection step, an
 * optional PIN login, the card operation, then postamble (optional logout, then disconnect). Every
 * card call after connecting uses the shared handle m_hCard, which connect sets and a successful
 * disconnect resets to -1. Fixed tables built in the constructor describe objects by position, and
 * three certificate tables map certificate positions to object positions, key references and login
 * counts. m_selectedObject holds a certificate position after getSelectedCertificate and an object
 * position after getSelectedObject, so each scenario reads it only against the tables matching its
 * own selection step.
 */
package piv;

import classes.PIVAPIException;
import classes.PivApiWrapper;

import ui.MainWindow;
import ui.ScenarioInterface;

public class Scenarios implements ScenarioInterface {

	// algorithm identifier used for signing (256-byte RSA block)
	private final byte m_algoID = 7;
	/**
	 * Card handle from connect; -1 means no open connection, and each card method other than
	 * listReaders and connect checks for it before calling the API.
	 */
	private long m_hCard = -1;
	/**
	 * Block placed at the end of the padded block built by signData; its length (hashLen there)
	 * decides how much filler precedes it.
	 */
	private final byte[] m_dataToSign = { 0x30, 0x20, 0x30, 0x0C, 0x06, 0x08,
			0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x02,
			0x05, 0x05, 0x00, 0x04, 0x10, (byte) 0x81, (byte) 0x8C, 0x6E,
			0x60, 0x1A, 0x24, (byte) 0xF7, 0x27, 0x50, (byte) 0xDA, 0x0F, 0x6C,
			(byte) 0x9B, (byte) 0x8E, (byte) 0xBE, 0x28 };

	// piv object OIDs and labels and PIN need. These arrays together with the
	// storage of selected object information for later access.
	private int m_nbObjects = 14;
	/**
	 * Number of certificate positions; m_certIndexList, m_certPresence, m_keyReferenceList and
	 * m_certsAuthentNb are parallel arrays indexed 0 to 2.
	 */
	private int m_nbCertificates = 3;

	/**
	 * Parallel tables indexed by object position 0 to 13: entry i of each array describes the same
	 * object.
	 */
	private String[] m_listLabels = new String[m_nbObjects];
	private String[] m_listOIDs = new String[m_nbObjects];
	private boolean[] m_listPINNeed = new boolean[m_nbObjects];

	/**
	 * Filled by listReaders; while null or empty, preamble reports that no reader was detected.
	 */
	private String[] m_readerList = null;
	/**
	 * Rebuilt on each certificate selection with only the certificates marked present, kept in
	 * certificate-position order.
	 */
	private String[] m_certOnCurrentCardLabelsList = null;
	private String[] m_certOnCurrentCardOIDsList = null;
	/**
	 * Maps certificate position to object position, set in the constructor as 0 to 2, 1 to 7 and 2
	 * to 9.
	 */
	private int[] m_certIndexList = new int[m_nbCertificates];
	/**
	 * Set by listCertificates; read by getSelectedCertificate to build the choice list.
	 */
	private boolean[] m_certPresence = new boolean[m_nbCertificates];
	/**
	 * Count of present certificates; getSelectedCertificate sizes its arrays with it, so it must
	 * match the true entries in m_certPresence.
	 */
	private int m_cardCertsCnt = 0;
	private byte[] m_keyReferenceList = new byte[m_nbCertificates];
	/**
	 * Number of PIN logins pivSignature performs for that certificate: 0 none, 1 one before both
	 * signatures, 2 one before each signature.
	 */
	private int[] m_certsAuthentNb = new int[m_nbCertificates];

	private String[] m_objOnCurrentCardLabelsList = null;
	private String[] m_objOnCurrentCardOIDsList = null;
	/**
	 * Set by listObjects; true when the object returned data or needed the PIN to be read.
	 */
	private boolean[] m_objPresence = new boolean[m_nbObjects];
	private int m_cardObjCnt = 0;
	/**
	 * Shared result of the selection steps: a certificate position (0 to 2) or an object position
	 * (0 to 13), depending on which selection ran last.
	 */
	private int m_selectedObject = 0;
	// GUI
	private MainWindow m_mainWindow;
	// PIV API Wrapper
	private PivApiWrapper myPivApi = null;

	/**
	 * Constructor. Instantiate the Java wrapper of the PIV API and the main
	 * window GUI.
	 */
	public Scenarios() {
		// create the main window GUI
		m_mainWindow = new MainWindow(this, new String[] { "PIV signature",
				"PIV objects read" }, "HID Global PIV API Java sample");
		// The wrapper is needed by every scenario, so an exception while creating it ends the
		// process.
		try {
			// instantiate the native function wrapper class
			myPivApi = new PivApiWrapper();
			if (myPivApi == null) {
				m_mainWindow.print("myPivApi is null",
						MainWindow.LogType.ScenarioError);
			}
		} catch (Exception exception) {
			m_mainWindow.print(
					"Exception : " + exception.toString(),
					MainWindow.LogType.ScenarioError);
			System.exit(-1);
		}
		m_mainWindow
				.print("------------------------------------------------------------------------------------");
		m_mainWindow.print("HID Global PIV API Java Sample");
		m_mainWindow
				.print("Copyright © 2016 Example Corp. All rights reserved.");
		m_mainWindow
				.print("------------------------------------------------------------------------------------");
		// Get the PIV API version
		String version = null;
		try {
			// Needs the wrapper created above; a failure here also ends the process.
			version = myPivApi.pivMiddlewareVersion();
		} catch (Exception exception) {
			m_mainWindow.print("pivMiddlewareVersion failed with error "
					+ exception.toString(), MainWindow.LogType.ScenarioError);
			System.exit(-1);
		}
		// Display startup message
		String startupMessage = "This sample demonstrates how to use the PIV API version \""
				+ version
				+ "\" provided by ActivClient 7.1 from a Java program.\n"
				+ "It implements following scenarios:\n"
				+ "        -    How to use a PIV signature key to sign some data.\n"
				+ "        -    How to read PIV objects from the card.\n";
		m_mainWindow.showMessageDialog(startupMessage);
		// piv object OIDs and labels and PIN needs
		m_listLabels[0] = "Card Capability Container";
		m_listOIDs[0] = "2.16.840.1.101.3.7.1.219.0";
		m_listPINNeed[0] = false;

		m_listLabels[1] = "Card Holder Unique Identifier";
		m_listOIDs[1] = "2.16.840.1.101.3.7.2.48.0";
		m_listPINNeed[1] = false;

		m_listLabels[2] = "X.509 Certificate for PIV Authentication";
		m_listOIDs[2] = "2.16.840.1.101.3.7.2.1.1";
		m_listPINNeed[2] = false;
		// Certificate position 0 points back at object position 2 so its OID and label can be
		// looked up.
		m_certIndexList[0] = 2;
		m_keyReferenceList[0] = (byte) 0x9A;
		m_certsAuthentNb[0] = 1; // so one authentication needed

		m_listLabels[3] = "Card Holder Fingerprints";
		m_listOIDs[3] = "2.16.840.1.101.3.7.2.96.16";
		m_listPINNeed[3] = true;

		m_listLabels[4] = "Security Object";
		m_listOIDs[4] = "2.16.840.1.101.3.7.2.144.0";
		m_listPINNeed[4] = false;

		m_listLabels[5] = "Card Holder Facial Image";
		m_listOIDs[5] = "2.16.840.1.101.3.7.2.96.48";
		m_listPINNeed[5] = true;

		m_listLabels[6] = "Printed Information";
		m_listOIDs[6] = "2.16.840.1.101.3.7.2.48.1";
		m_listPINNeed[6] = true;

		m_listLabels[7] = "X.509 Certificate for Digital Signature";
		m_listOIDs[7] = "2.16.840.1.101.3.7.2.1.0";
		m_listPINNeed[7] = false;
		m_certIndexList[1] = 7;
		m_keyReferenceList[1] = (byte) 0x9C;
		m_certsAuthentNb[1] = 2; // so two authentications needed

		m_listLabels[8] = "X.509 Certificate for Key Management";
		m_listOIDs[8] = "2.16.840.1.101.3.7.2.1.2";
		m_listPINNeed[8] = false;

		m_listLabels[9] = "X.509 Certificate for Card Authentication";
		m_listOIDs[9] = "2.16.840.1.101.3.7.2.5.0";
		m_listPINNeed[9] = false;
		m_certIndexList[2] = 9;
		m_keyReferenceList[2] = (byte) 0x9E;
		m_certsAuthentNb[2] = 0; // so no authentication needed

		m_listLabels[10] = "Discovery Object";
		m_listOIDs[10] = "2.16.840.1.101.3.7.2.96.80";
		m_listPINNeed[10] = false;

		m_listLabels[11] = "Key History Object";
		m_listOIDs[11] = "2.16.840.1.101.3.7.2.96.96";
		m_listPINNeed[11] = false;

		m_listLabels[12] = "Retired X.509 Certificate for Key Management 1";
		m_listOIDs[12] = "2.16.840.1.101.3.7.2.16.1";
		m_listPINNeed[12] = false;

		m_listLabels[13] = "Cardholder Iris Image";
		m_listOIDs[13] = "2.16.840.1.101.3.7.2.16.21";
		m_listPINNeed[13] = true;
	}

	/**
	 * Perform the PIV signature scenario.
	 */
	public void pivSignature() {
		m_mainWindow
				.print("Starting PIV signature scenario...",
						MainWindow.LogType.ScenarioBoundary);
		if (!preamble()) {
			m_mainWindow
					.print("PIV signature scenario aborted!",
							MainWindow.LogType.ScenarioBoundary);
			return;
		}
		// From here a connection is open, so each failure path calls postamble(false) to
		// disconnect before returning.
		if (!getSelectedCertificate()) {
			postamble(false);
			m_mainWindow
					.print("PIV signature scenario aborted!",
							MainWindow.LogType.ScenarioBoundary);
			return;
		}
		// m_selectedObject is a certificate position here. Example: choosing certificate position
		// 1 gives login count 2, key reference 0x9C, and a PIN prompt before each of the two
		// signatures.
		switch (m_certsAuthentNb[m_selectedObject]) {
		case 0:
			// With no login, both signatures run on the same connection and postamble only
			// disconnects.
			signData(m_keyReferenceList[m_selectedObject], m_algoID);
			signData(m_keyReferenceList[m_selectedObject], m_algoID);
			postamble(false);
			break;
		case 1:
			if (!logIntoCardApplication()) {
				postamble(false);
				m_mainWindow
						.print("PIV signature scenario aborted!",
								MainWindow.LogType.ScenarioBoundary);
				return;
			}
			signData(m_keyReferenceList[m_selectedObject], m_algoID);
			signData(m_keyReferenceList[m_selectedObject], m_algoID);
			// A login took place, so postamble logs out before disconnecting.
			postamble(true);
			break;
		case 2:
			if (!logIntoCardApplication()) {
				postamble(false);
				m_mainWindow
						.print("PIV signature scenario aborted!",
								MainWindow.LogType.ScenarioBoundary);
				return;
			}
			signData(m_keyReferenceList[m_selectedObject], m_algoID);
			// A second PIN login is required before the second signature for this login count.
			if (!logIntoCardApplication()) {
				postamble(false);
				m_mainWindow
						.print("PIV signature scenario aborted!",
								MainWindow.LogType.ScenarioBoundary);
				return;
			}
			signData(m_keyReferenceList[m_selectedObject], m_algoID);
			postamble(true);
			break;
		default:
			postamble(false);
			break;
		}
		m_mainWindow.print("PIV signature scenario completed.",
				MainWindow.LogType.ScenarioBoundary);
	}

	/**
	 * Perform the PIV objects read scenario.
	 */
	public void pivObjectsRead() {
		m_mainWindow
				.print("Starting PIV objects read scenario...",
						MainWindow.LogType.ScenarioBoundary);
		if (!preamble()) {
			postamble(false);
			m_mainWindow
					.print("PIV objects read scenario aborted!",
							MainWindow.LogType.ScenarioBoundary);
			return;
		}
		if (!getSelectedObject()) {
			postamble(false);
			m_mainWindow
					.print("PIV objects read scenario aborted!",
							MainWindow.LogType.ScenarioBoundary);
			return;
		}
		// Short-circuit: logIntoCardApplication runs, and prompts for a PIN, only when the
		// selected object is flagged as needing it.
		if (m_listPINNeed[m_selectedObject] == true
				&& !logIntoCardApplication()) {
			postamble(false);
			m_mainWindow
					.print("PIV objects read scenario aborted!",
							MainWindow.LogType.ScenarioBoundary);
			return;
		}
		readObject();
		// Passing the PIN flag logs out exactly when the login above was performed.
		postamble(m_listPINNeed[m_selectedObject]);
		m_mainWindow.print("PIV objects read scenario completed.",
				MainWindow.LogType.ScenarioBoundary);
	}

	/**
	 * Performs the scenario's postamble.
	 * 
	 * @param logout
	 */
	public void postamble(boolean logout) {
		// Logout must come before disconnect, because disconnect resets the handle that logout
		// uses.
		if (logout) {
			logoutOfCardApplication();
		}
		disconnect();
	}

	/**
	 * Performs the preamble steps common to all scenarios.
	 * 
	 * @return true if successful.
	 */
	public boolean preamble() {
		// Get the list of available card readers.
		listReaders();
		// listReaders leaves the list null when it never parsed a reader name.
		if (m_readerList == null || m_readerList.length == 0) {
			m_mainWindow.print("No card reader detected.");
			return false;
		}
		// let the user choose the card reader
		int selectedIndex = m_mainWindow.showSelectionDialog(
				"Select the reader", m_readerList);
		// Short-circuit order matters: a -1 selection stops before connect, and connect sets
		// m_hCard before selectCardApplication uses it.
		if (selectedIndex == -1
				|| !connect(m_readerList[selectedIndex])
				|| !selectCardApplication()) {
			return false;
		}
		return true;
	}

	/**
	 * Let the user choose among the list of existing certificate.
	 * 
	 * @return true if successful.
	 */
	public boolean getSelectedCertificate() {
		// Refreshes m_certPresence and m_cardCertsCnt for the card now connected.
		listCertificates();
		if (m_cardCertsCnt == 0) {
			m_mainWindow.print("No certificate found on the card.");
			return false;

		}
		// Compacts present certificates into dialog arrays. Example: presence {true,false,true}
		// gives two labels and listIndex {0,2}; picking the second entry sets m_selectedObject to
		// 2.
		m_certOnCurrentCardLabelsList = new String[m_cardCertsCnt];
		m_certOnCurrentCardOIDsList = new String[m_cardCertsCnt];
		int certificateCnt = 0;
		int[] listIndex = new int[m_cardCertsCnt];
		for (int index = 0; index < m_nbCertificates; index++) {
			if (m_certPresence[index] == true) {
				m_certOnCurrentCardLabelsList[certificateCnt] = m_listLabels[m_certIndexList[index]];
				m_certOnCurrentCardOIDsList[certificateCnt] = m_listOIDs[m_certIndexList[index]];
				listIndex[certificateCnt] = index;
				certificateCnt++;
			}
		}
		// let the user choose the certificate
		int selectedIndex = m_mainWindow.showSelectionDialog("Select the certificate",
						m_certOnCurrentCardLabelsList);
		if (selectedIndex == -1) {
			return false;
		}
		// Converts the dialog row back to a certificate position for the certificate tables.
		m_selectedObject = listIndex[selectedIndex];
		return true;
	}

	/**
	 * Let the user choose among the list of existing objects.
	 * 
	 * @return true if successful.
	 */
	public boolean getSelectedObject() {
		listObjects();
		int objectCnt = 0;
		int[] listIndex = null;
		if (m_cardObjCnt == 0) {
			m_mainWindow.print("No object found on the card.");
			return false;
		}
		// Same compaction as for certificates, but listIndex holds object positions 0 to 13 for
		// readObject and the PIN flags.
		m_objOnCurrentCardLabelsList = new String[m_cardObjCnt];
		m_objOnCurrentCardOIDsList = new String[m_cardObjCnt];
		listIndex = new int[m_cardObjCnt];
		for (int index = 0; index < m_nbObjects; index++) {
			if (m_objPresence[index] == true) {
				m_objOnCurrentCardLabelsList[objectCnt] = m_listLabels[index];
				m_objOnCurrentCardOIDsList[objectCnt] = m_listOIDs[index];
				listIndex[objectCnt] = index;
				objectCnt++;
			}
		}
		// let the user choose the object
		int selectedIndex = m_mainWindow.showSelectionDialog("Select the object",
						m_objOnCurrentCardLabelsList);
		if (selectedIndex == -1) {
			return false;
		}
		m_selectedObject = listIndex[selectedIndex];
		return true;
	}

	/**
	 * Read a PIV object from the card.
	 */
	public void readObject() {
		// m_selectedObject must be an object position here, as set by getSelectedObject.
		String oid = m_listOIDs[m_selectedObject];
		byte[] pivObject = null;
		// Read the object from the card
		try {
			pivObject = myPivApi.pivGetData(m_hCard, oid);
		} catch (PIVAPIException exception) {
			m_mainWindow.print("pivGetData failed with error "
					+ myPivApi.getStringErrorCode(exception.getErrorCode()),
					MainWindow.LogType.APIError);
			// For PIN-protected objects, a logout is issued on read failure as well.
			if (m_listPINNeed[m_selectedObject] == true) {
				logoutOfCardApplication();
			}
			return;
		}
		// Helper converts the returned bytes to text for the log window.
		String objectValue = Helper.byteArrayToASCIIString(pivObject);
		m_mainWindow.print(m_listLabels[m_selectedObject] + " = ");
		m_mainWindow.print(objectValue, MainWindow.LogType.APIInfo);
	}

	/**
	 * List available card readers.
	 */
	public void listReaders() {
		// The same buffer carries the seven request bytes to pivConnect and receives the reader
		// names back, so names beyond 1000 bytes cannot be read.
		byte[] bData = new byte[1000];

		// prepare APDU
		bData[0] = (byte) 0x7F;
		bData[1] = (byte) 0x21;
		bData[2] = (byte) 0x04;
		bData[3] = (byte) 0x81;
		bData[4] = (byte) 0x00;
		bData[5] = (byte) 0x90;
		bData[6] = (byte) 0x00;

		try {
			// the reader names are written back into bData
			myPivApi.pivConnect(true, bData);
		} catch (PIVAPIException exception) {
			m_mainWindow.print("pivConnect failed with error "
					+ myPivApi.getStringErrorCode(exception.getErrorCode()),
					MainWindow.LogType.APIError);
			return;
		}

		// Names are zero-terminated and the list ends at an empty name. The first pass counts them
		// and the second copies them. Example: bytes 'A',0,'B',0,0 give counter 2 and the list
		// {"A","B"}.
		String cbuf = "";
		int counter = 0;
		for (int nIdx = 0; nIdx < bData.length; nIdx++) {
			if (bData[nIdx] == 0) {
				if (cbuf.length() == 0) {
					break;
				} else {
					counter++;
					cbuf = "";
				}
			} else {
				cbuf += (char) bData[nIdx];
			}
		}
		// With no names found, m_readerList keeps whatever value it had before.
		if (counter > 0) {
			int cntReader = 0;
			m_readerList = new String[counter];
			cbuf = "";
			for (int nIdx = 0; nIdx < bData.length; nIdx++) {
				if (bData[nIdx] == 0) {
					if (cbuf.length() == 0) {
						break;
					} else {
						m_readerList[cntReader] = cbuf;
						cntReader++;
						cbuf = "";
					}
				} else {
					cbuf += (char) bData[nIdx];
				}
			}
		}
	}

	/**
	 * Establish a connection on the card reader.
	 * 
	 * @param reader
	 * @return true if successful.
	 */
	public boolean connect(String reader) {
		// Five header bytes, the name bytes and two trailing bytes. Example: a 10-character name
		// gives a 17-byte buffer.
		byte[] data = new byte[7 + reader.length()];
		int length = 0;

		data[0] = (byte) 0x7F;
		data[1] = (byte) 0x21;
		// The length byte counts the bytes after index 2: 0x81, the name length, the name and the
		// two trailer bytes, that is name length plus 4.
		data[2] = (byte) (data.length - 3);
		data[3] = (byte) 0x81;
		data[4] = (byte) reader.length();
		length = 5;
		for (int idx = 0; idx < reader.length(); idx++) {
			data[length++] = (byte) reader.charAt(idx);
		}
		data[data.length - 2] = (byte) 0x90;
		data[data.length - 1] = (byte) 0x00;
		try {
			// The returned handle becomes m_hCard; on an exception m_hCard keeps its previous
			// value.
			m_hCard = myPivApi.pivConnect(true, data);
		} catch (PIVAPIException exception) {
			m_mainWindow.print("pivConnect failed with error "
					+ myPivApi.getStringErrorCode(exception.getErrorCode()),
					MainWindow.LogType.APIError);
			return false;
		}
		return true;
	}

	/**
	 * Close the PIV session and force log out.
	 */
	public void logoutOfCardApplication() {
		if (m_hCard == -1) {
			m_mainWindow.print("Invalid card handle",
					MainWindow.LogType.ScenarioError);
			return;
		}
		try {
			myPivApi.pivLogoutOfCardApplication(m_hCard);
		} catch (PIVAPIException exception) {
			m_mainWindow.print("pivLogoutOfCardApplication failed with error "
					+ myPivApi.getStringErrorCode(exception.getErrorCode()),
					MainWindow.LogType.APIError);
		}
	}

	/**
	 * Close the opened connection on the card reader.
	 */
	public void disconnect() {
		if (m_hCard == -1) {
			m_mainWindow.print("Invalid card handle",
					MainWindow.LogType.ScenarioError);
			return;
		}
		try {
			myPivApi.pivDisconnect(m_hCard);
			// Reset only after a successful disconnect, so a failed disconnect leaves the handle
			// set.
			m_hCard = -1;
		} catch (PIVAPIException exception) {
			m_mainWindow.print(
					"pivDisconnect failed with error "
							+ myPivApi.getStringErrorCode(exception
									.getErrorCode()),
					MainWindow.LogType.APIError);
		}
	}

	/**
	 * Generic signature method.
	 * 
	 * @param bKeyRef
	 * @param bAlgorithmIdentifier
	 */
	public void signData(byte bKeyRef, byte bAlgorithmIdentifier) {
		if (m_hCard == -1) {
			m_mainWindow.print("Invalid card handle",
					MainWindow.LogType.ScenarioError);
			return;
		}
		int messageLen = 0;
		byte[] bDataToUse = null;
		int nSize = 0;
		byte[] bData;
		byte[] bDataOut;
		// get the key length to use
		switch (bAlgorithmIdentifier) {
		// Maps the algorithm identifier to the padded block length in bytes; m_algoID 7 selects
		// 256.
		case 0:
		case 6:
			messageLen = 128;
			break;
		case 5:
			messageLen = 384;
			break;
		case 7:
			messageLen = 256;
			break;
		default:
			break;
		}
		// Unlisted identifiers leave messageLen at 0 and stop before any card call.
		if (messageLen == 0) {
			m_mainWindow.print("Invalid algorithmIdentifier",
					MainWindow.LogType.ScenarioError);
			return;
		}
		// prepare the data
		int hashLen = m_dataToSign.length;
		bDataToUse = new byte[messageLen];
		bDataToUse[0] = 0;
		bDataToUse[1] = 1;
		// Upper bound messageLen - 1 - hashLen stops the filler just before the separating zero
		// byte.
		for (int i = 2; i < messageLen - 1 - hashLen; i++) {
			bDataToUse[i] = (byte) 255;
		}
		bDataToUse[messageLen - hashLen - 1] = 0;
		for (int i = 0; i < hashLen; i++) {
			bDataToUse[i + messageLen - hashLen] = m_dataToSign[i];
		}
		nSize = messageLen;
		// add APDU structure around data
		if (nSize + 4 <= 0x7F) {
			nSize += 6;
		} else if ((nSize + 4 > 0x7F) && (nSize + 5 < 0x100)) {
			nSize += 8;
		} else if (nSize + 5 >= 0x100) {
			nSize += 10;
		}
		bData = new byte[nSize];
		nSize = 0;
		bData[nSize++] = 0x7C;
		// Short form: each length fits in a single byte below 0x80, giving a 6-byte header.
		if (bDataToUse.length + 4 <= 0x7F) {
			bData[nSize++] = (byte) (bDataToUse.length + 4);
			bData[nSize++] = (byte) 0x82;
			bData[nSize++] = (byte) 0x00;
			bData[nSize++] = (byte) 0x81;
			bData[nSize++] = (byte) bDataToUse.length;
			Helper.copyArrays(bData, nSize, bDataToUse);
		} else if (bDataToUse.length + 4 > 0x7F
				&& bDataToUse.length + 5 < 0x100) {
			// Example for 128 bytes: 7C 81 85 82 00 81 81 80, then the block; 0x85 (133) counts
			// the five inner header bytes plus 128.
			bData[nSize++] = (byte) 0x81;
			bData[nSize++] = (byte) (bDataToUse.length + 5);
			bData[nSize++] = (byte) 0x82;
			bData[nSize++] = (byte) 0x00;
			bData[nSize++] = (byte) 0x81;
			bData[nSize++] = (byte) 0x81;
			bData[nSize++] = (byte) bDataToUse.length;
			Helper.copyArrays(bData, nSize, bDataToUse);
		} else if (bDataToUse.length + 5 >= 0x100) {
			// Example for 256 bytes: 7C 82 01 06 82 00 81 82 01 00, then the block; outer length
			// 262 is 256 plus the six inner header bytes.
			bData[nSize++] = (byte) 0x82;
			bData[nSize++] = (byte) (((bDataToUse.length + 6) & 0xff00) >> 8);
			bData[nSize++] = (byte) (((bDataToUse.length + 6) & 0x00ff));
			bData[nSize++] = (byte) 0x82;
			bData[nSize++] = (byte) 0x00;
			bData[nSize++] = (byte) 0x81;
			bData[nSize++] = (byte) 0x82;
			bData[nSize++] = (byte) ((bDataToUse.length & 0xff00) >> 8);
			bData[nSize++] = (byte) ((bDataToUse.length & 0x00ff));
			Helper.copyArrays(bData, nSize, bDataToUse);
		}
		// prepare to sign
		try {
			// The wrapped block is passed with the algorithm identifier and key reference; the
			// card's answer is printed as text.
			bDataOut = myPivApi.pivCrypt(m_hCard, bAlgorithmIdentifier,
					bKeyRef, bData);
		} catch (PIVAPIException exception) {
			m_mainWindow.print("pivCrypt failed with error "
					+ myPivApi.getStringErrorCode(exception.getErrorCode()),
					MainWindow.LogType.APIError);
			return;
		}
		m_mainWindow.print("signed data:");
		m_mainWindow.print(Helper.byteArrayToASCIIString(bDataOut),
				MainWindow.LogType.APIInfo);
	}

	/**
	 * List certificates on the card
	 */
	public void listCertificates() {
		if (m_hCard == -1) {
			m_mainWindow.print("Invalid card handle",
					MainWindow.LogType.ScenarioError);
			return;
		}
		// The count restarts on each call, but m_certPresence entries are set only as each
		// certificate is checked below.
		m_cardCertsCnt = 0;
		byte[] pivObject = null;
		for (int index = 0; index < m_nbCertificates; index++) {
			String oid = m_listOIDs[m_certIndexList[index]];
			try {
				pivObject = myPivApi.pivGetData(m_hCard, oid);
				// Only a non-empty result marks a certificate present.
				if (pivObject.length > 0) {
					m_certPresence[index] = true;
					m_cardCertsCnt++;
				}
			} catch (PIVAPIException exception) {
				// Marked absent first, so any error other than code 11 leaves the certificate out
				// of the selection list.
				m_certPresence[index] = false;
				// error code 11: the object needs the PIN to be read
				if (exception.getErrorCode() == 11) {
					// If no object can be accessed without pin,
					// then we should consider this object can be provided, thus
					// be accessible.
					m_certPresence[index] = true;
					m_cardCertsCnt++;
				}
			}
		}
	}

	/**
	 * List all other objects on the card.
	 */
	public void listObjects() {
		if (m_hCard == -1) {
			m_mainWindow.print("Invalid card handle",
					MainWindow.LogType.ScenarioError);
			return;
		}
		// Unlike listCertificates, every presence entry is rewritten here, including the
		// empty-result case.
		m_cardObjCnt = 0;
		byte[] pivObject = null;
		for (int index = 0; index < m_nbObjects; index++) {
			String oid = m_listOIDs[index];
			try {
				pivObject = myPivApi.pivGetData(m_hCard, oid);
				if (pivObject.length > 0) {
					m_objPresence[index] = true;
					m_cardObjCnt++;
				} else {
					m_objPresence[index] = false;
				}
			} catch (PIVAPIException exception) {
				// Initial set to false.
				m_objPresence[index] = false;
				// error code 11: the object needs the PIN to be read
				if (exception.getErrorCode() == 11) {
					// If no object can be accessed without pin,
					// then we should consider this object can be provided, thus
					// be accessible.
					m_objPresence[index] = true;
					m_cardObjCnt++;
				}
			}
		}
	}

	/**
	 * Select the PIV card application.
	 * 
	 * @return true if successful.
	 */
	public boolean selectCardApplication() {
		byte[] bAID;
		if (m_hCard == -1) {
			m_mainWindow.print("Invalid card handle",
					MainWindow.LogType.ScenarioError);
			return false;
		}
		// Helper converts the application identifier given as text into the bytes sent to the
		// card.
		bAID = Helper.ConvAsciiToBin("A00000030800001000");
		try {
			myPivApi.pivSelectCardApplication(m_hCard, bAID);
		} catch (PIVAPIException exception) {
			m_mainWindow.print("pivSelectCardApplication failed with error "
					+ myPivApi.getStringErrorCode(exception.getErrorCode()),
					MainWindow.LogType.APIError);
			return false;
		}
		return true;
	}

	/**
	 * Right after select, we may need to be logged in.
	 * 
	 * @return true if successful.
	 */
	public boolean logIntoCardApplication() {
		byte[] bData;
		int bData_len = 0;
		String pin;
		if (m_hCard == -1) {
			m_mainWindow.print("Invalid card handle",
					MainWindow.LogType.ScenarioError);
			return false;
		}
		// A null PIN from the dialog ends the login with false before any card call.
		pin = m_mainWindow.showPINDialog();
		if (pin == null) {
			return false;
		}
		// Eight header bytes plus the PIN. Example: a 6-character PIN gives 14 bytes, with
		// bData[2] = 11 and bData[7] = 6.
		bData_len = 5 + pin.length() + 3;
		bData = new byte[bData_len];
		bData[0] = (byte) 0x67;
		bData[1] = (byte) 0x81;
		// Counts the bytes after index 2: five header bytes plus the PIN.
		bData[2] = (byte) (bData_len - 3);
		bData[3] = (byte) 0x83;
		bData[4] = (byte) 0x01;
		bData[5] = (byte) 0x80;
		bData[6] = (byte) 0x81;
		bData[7] = (byte) pin.length();
		bData_len = 8;
		for (int nIdx = 0; nIdx < pin.length(); nIdx++) {
			bData[bData_len++] = (byte) pin.charAt(nIdx);
		}
		try {
			myPivApi.pivLogIntoCardApplication(m_hCard, bData);
		} catch (PIVAPIException exception) {
			m_mainWindow.print("pivLogIntoCardApplication failed with error "
					+ myPivApi.getStringErrorCode(exception.getErrorCode()),
					MainWindow.LogType.APIError);
			return false;
		}
		return true;
	}

	/**
	 * Run a scenario by launching its own function.
	 */
	@Override
	public void runScenario(int index) {
		// Indexes follow the order of scenario names given to MainWindow in the constructor: 0
		// signature, 1 objects read.
		switch (index) {
		case 0:
			pivSignature();
			break;
		case 1:
			pivObjectsRead();
			break;
		default:
			m_mainWindow.print("Combo box state corrupt",
					MainWindow.LogType.ScenarioError);
		}
	}
}
