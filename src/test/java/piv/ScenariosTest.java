/*
 * Runs the sample's scenarios end to end through its Swing window, from the test thread. start()
 * builds the program and closes its startup message. execute() then picks a scenario, presses
 * Execute and answers each dialog in turn. It returns only the log text that run added. Dialogs
 * are found by polling for a showing JDialog, and all reads and clicks on components go through
 * the event dispatch thread. m_frame is shared by the helpers and is set by start().
 */
package piv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import classes.PivApiWrapper;

/**
 * The sample's jobs, run as piv.Main runs them, on the stand-in card, with the
 * dialogs answered as a user would.
 */
class ScenariosTest {
	/**
	 * Indices into the main window's scenario combo box; they must follow its item order.
	 */
	private static final int SIGNATURE = 0;
	private static final int OBJECTS_READ = 1;
	private static final String PIN = "123456";
	/**
	 * A distinct instance so that answer() can tell it apart by identity from any list entry whose
	 * text is "close".
	 */
	private static final String CLOSE = new String("close");

	private Frame m_frame;

	/**
	 * Clearing piv.card makes the next test load the default card file. Disposing every window
	 * keeps answer() from finding a dialog left over from an earlier test.
	 */
	@AfterEach
	void closeWindows() {
		System.clearProperty("piv.card");
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	@Test
	void startShowsMiddlewareVersionAndBanner() throws Exception {
		String message = start();
		assertTrue(message.contains("PIV API version \"" + new PivApiWrapper().pivMiddlewareVersion() + "\""), message);
		assertTrue(log().contains("HID Global PIV API Java Sample"));
	}

	@Test
	void signatureWithDigitalSignatureKeyAsksPinForEachSignature() throws Exception {
		start();
		// The Digital Signature key accepts one signature per PIN entry, so the two signatures
		// need two PIN answers.
		String log = execute(SIGNATURE, "Virtual Reader 0", "X.509 Certificate for Digital Signature", PIN, PIN);
		String[] signed = signatures(log);
		assertEquals(2, signed.length, log);
		assertEquals(signed[0], signed[1]);
		// The inner 82 field holds 256 bytes, so its length is encoded as 82 0100, which makes 4 +
		// 256 = 260 bytes. That gives an outer length of 82 0104, and 256 bytes appear as 512 hex
		// digits.
		assertTrue(signed[0].matches("7C82010482820100[0-9A-F]{512}"), signed[0]);
		assertTrue(log.endsWith("PIV signature scenario completed.\n"), log);
	}

	@Test
	void objectsReadShowsPinProtectedObject() throws Exception {
		start();
		String log = execute(OBJECTS_READ, "Virtual Reader 0", "Printed Information", PIN);
		assertTrue(log.contains("Printed Information = \n\t530A01084A4F484E20444F45\nPIV objects read scenario completed.\n"), log);
	}

	@Test
	void clearLogsEmptiesLogPane() throws Exception {
		start();
		onEdt(() -> find(m_frame, AbstractButton.class, b -> b.getText().equals("Clear logs")).doClick());
		assertEquals("", log().trim());
	}

	@Test
	void pinRulesOfTheOtherKeys() throws Exception {
		start();
		// Card Authentication (9E): no PIN; a PIN dialog would leave the scenario hanging
		String log = execute(SIGNATURE, "Virtual Reader 0", "X.509 Certificate for Card Authentication");
		assertEquals(2, signatures(log).length, log);
		assertTrue(log.endsWith("completed.\n"), log);
		// PIV Authentication (9A): one PIN for both signatures
		log = execute(SIGNATURE, "Virtual Reader 0", "X.509 Certificate for PIV Authentication", PIN);
		assertEquals(2, signatures(log).length, log);
		assertTrue(log.endsWith("completed.\n"), log);
	}

	@Test
	void failedStepsAbortTheScenario() throws Exception {
		start();
		String log = execute(OBJECTS_READ, "Virtual Reader 0", "Printed Information", "654321");
		assertTrue(log.contains("pivLogIntoCardApplication failed with error"), log);
		assertTrue(log.endsWith("PIV objects read scenario aborted!\n"), log);
		// Only the card file's card.reader connects, so another reader makes pivConnect fail.
		log = execute(SIGNATURE, "Virtual Reader 1");
		assertTrue(log.contains("pivConnect failed with error"), log);
		assertTrue(log.endsWith("PIV signature scenario aborted!\n"), log);
	}

	@Test
	void selectionCancelledOrEmptyAbortsTheScenario() throws Exception {
		start();
		// The cast passes one null answer, which means Cancel, instead of a null varargs array.
		assertTrue(execute(SIGNATURE, (String) null).endsWith("PIV signature scenario aborted!\n"));
		assertTrue(execute(OBJECTS_READ, "").endsWith("PIV objects read scenario aborted!\n"));
		// closing the PIN dialog with its window's close button sends no PIN to the card
		String log = execute(OBJECTS_READ, "Virtual Reader 0", "Printed Information", CLOSE);
		assertFalse(log.contains("pivLogIntoCardApplication"), log);
		assertTrue(log.endsWith("PIV objects read scenario aborted!\n"), log);
	}

	@Test
	void cardWithoutReaders(@TempDir Path dir) throws Exception {
		// The file has no readers entry, so the reader list comes back empty.
		Path card = Files.writeString(dir.resolve("card.properties"), "pin=123456\n");
		System.setProperty("piv.card", card.toString());
		start();
		String log = execute(SIGNATURE);
		assertTrue(log.contains("No card reader detected.\nPIV signature scenario aborted!"), log);
	}

	/** Start the program as piv.Main does, and close its startup message; returns that message. */
	private String start() throws Exception {
		// The constructor is run off the test thread because its startup message is modal and
		// blocks. get() waits for the constructor to finish and rethrows anything it threw.
		FutureTask<Scenarios> scenarios = new FutureTask<>(Scenarios::new);
		new Thread(scenarios).start();
		String message = answer("OK").getMessage().toString();
		scenarios.get();
		m_frame = Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().get();
		return message;
	}

	/**
	 * Choose the scenario in the main window, press Execute and answer its
	 * dialogs in turn: the list entry to choose or the PIN to type, then OK;
	 * "" is OK with nothing chosen, null is Cancel, CLOSE closes the dialog.
	 * 
	 * @return what the scenario logged.
	 */
	private String execute(int scenario, String... answers) throws Exception {
		int start = log().length();
		// invokeLater is used because the click opens modal dialogs on the event thread, so
		// invokeAndWait would not return until they closed.
		SwingUtilities.invokeLater(() -> {
			find(m_frame, JComboBox.class, c -> true).setSelectedIndex(scenario);
			find(m_frame, AbstractButton.class, b -> b.getText().equals("Execute")).doClick();
		});
		for (String answer : answers) {
			answer(answer);
		}
		String log = waitFor(() -> {
			String text = log().substring(start);
			// (?s) lets .* span newlines, so the wait ends at the first run-ending line at the
			// very end of the text.
			return text.matches("(?s).*scenario (completed\\.|aborted!)\n") ? text : null;
		});
		assertFalse(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()), "dialog left open");
		return log;
	}

	/** Answer the dialog showing; returns its option pane, if it has one. */
	@SuppressWarnings("unchecked")
	private static JOptionPane answer(String answer) throws Exception {
		// Polls up to 200 × 50 ms, so a dialog that never appears fails after about 10 seconds.
		JDialog dialog = (JDialog) waitFor(() -> Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null));
		JOptionPane[] pane = new JOptionPane[1];
		onEdt(() -> {
			if (answer == CLOSE) {
				dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
				return;
			}
			JList<String> list = find(dialog, JList.class, l -> true);
			JPasswordField pin = find(dialog, JPasswordField.class, p -> true);
			// A list dialog given a non-empty answer gets that entry selected. A PIN dialog gets
			// the answer typed in. A list with "" is confirmed with nothing chosen.
			if (list != null && answer != null && !answer.isEmpty()) {
				list.setSelectedValue(answer, false);
				// setSelectedValue leaves the selection unchanged for text not in the list, so
				// this catches a misspelt entry.
				assertEquals(answer, list.getSelectedValue());
			} else if (pin != null) {
				pin.setText(answer);
			}
			pane[0] = find(dialog, JOptionPane.class, p -> true);
			find(dialog, AbstractButton.class, b -> b.getText().equals(answer == null ? "Cancel" : "OK")).doClick();
		});
		return pane[0];
	}

	private String log() {
		String[] text = new String[1];
		onEdt(() -> {
			JTextPane pane = find(m_frame, JTextPane.class, p -> true);
			try {
				text[0] = pane.getDocument().getText(0, pane.getDocument().getLength());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return text[0];
	}

	/** The responses logged after each "signed data:". */
	private static String[] signatures(String log) {
		// \S+ stops at the newline, capturing one hex response per signature.
		Matcher matcher = Pattern.compile("signed data:\n\t(\\S+)\n").matcher(log);
		return matcher.results().map(m -> m.group(1)).toArray(String[]::new);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
		for (Component component : root.getComponents()) {
			if (type.isInstance(component) && match.test((T) component)) {
				return (T) component;
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void onEdt(Runnable action) {
		try {
			SwingUtilities.invokeAndWait(action);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the first non-null value the supplier gives and fails after 200 polls.
	 */
	private static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
		for (int tries = 0; tries < 200; tries++) {
			T value = condition.get();
			if (value != null) {
				return value;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
