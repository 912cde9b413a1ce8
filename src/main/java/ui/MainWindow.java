/*
 * Builds a Swing window that lists scenario names in a combo box, runs the selected one through a
 * ScenarioInterface when Execute is pressed, and shows a styled log of the messages passed to
 * print. The constructor creates the text pane and combo box and queues run on the event dispatch
 * thread. There run creates the frame, label and buttons, then calls setupUI to place them and
 * attach one shared listener. The message and PIN helpers use the frame as their parent and block
 * until the user closes the dialog.
 */
package ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class MainWindow implements Runnable {
	private JFrame myFrame;
	private JComboBox<String> m_comboBox;
	private JTextPane m_textPane;
	private JButton m_executeButton;
	private JLabel m_scenarioLabel;
	private JButton m_clearButton;
	private JButton m_quitButton;
	private JScrollPane m_scrollPane;

	private String m_windowTitle;
	private int m_frameWidth = 600;
	private int m_frameHeight = 600;
	/**
	 * Receives the combo box's selected index on Execute, which is the position in the
	 * scenarioNames array given to the constructor, or -1 when that array was empty.
	 */
	private ScenarioInterface m_scenarios;

	public MainWindow(ScenarioInterface scenarios, String[] scenarioNames, String winTitle) {
		m_scenarios = scenarios;
		m_windowTitle = winTitle;
		// Switches to the platform look and feel before any component is created, so the pane and
		// combo box built below pick it up; a failure only prints a stack trace and leaves the
		// default look.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
		m_textPane = new JTextPane();
		m_textPane.setContentType("text/html");
		m_comboBox = new JComboBox<String>(scenarioNames);
        // Frame construction is deferred to the event dispatch thread; fields set in run stay null
        // until it has executed, but print can already append because the text pane exists from
        // here on.
        SwingUtilities.invokeLater(this);
	}

	public void clearOutput() {
		// Setting empty text clears the document, removing every styled log line at once.
		m_textPane.setText("");
	}

	/**
	 * Adds the frame, label and buttons created in run, so it must run after them; run calls it
	 * once, before the frame is shown.
	 */
	protected void setupUI() {
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
	    int basicSpace = 5;

	    // The scroll pane, not the text pane, is what gets added to the frame, with horizontal
	    // scrolling disabled.
	    m_scrollPane = new JScrollPane(m_textPane);
        m_scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        m_textPane.setEditable(false);
        m_textPane.setPreferredSize(new Dimension(100, 100));

		// "Scenario" label
	    gridBagConstraints.fill = GridBagConstraints.BOTH;
	    // One constraints object is reused for every component, so each block resets the fields it
	    // relies on; fill stays BOTH throughout.
	    gridBagConstraints.weightx = 0.5;
	    gridBagConstraints.gridx = 0;
	    gridBagConstraints.gridy = 0;
	    gridBagConstraints.gridwidth = 1;
	    gridBagConstraints.weighty = 1;
    	gridBagConstraints.insets = new Insets(basicSpace, basicSpace, basicSpace, basicSpace);
	    myFrame.add(m_scenarioLabel, gridBagConstraints);

        // ComboBox
	    gridBagConstraints.weightx = 5;
	    gridBagConstraints.gridx = 1;
	    gridBagConstraints.gridy = 0;
	    gridBagConstraints.gridwidth = 1;
	    gridBagConstraints.weighty = 1;
    	gridBagConstraints.insets = new Insets(basicSpace, 0, basicSpace, basicSpace);
	    myFrame.add(m_comboBox, gridBagConstraints);

        // Button Start scenario
	    gridBagConstraints.weightx = 1;
	    // Column 2 is left empty, so the Execute button sits in column 3, the same column as the
	    // Clear and Quit buttons below.
	    gridBagConstraints.gridx = 3;
	    gridBagConstraints.gridy = 0;
	    gridBagConstraints.gridwidth = 1;
	    gridBagConstraints.weighty = 1;
    	gridBagConstraints.insets = new Insets(basicSpace, 0, basicSpace, basicSpace);
	    myFrame.add(m_executeButton, gridBagConstraints);

        // scroll pane with the log output
	    gridBagConstraints.weightx = 1;
	    gridBagConstraints.gridx = 0;
	    gridBagConstraints.gridy = 1;
	    // Spanning four columns stretches the log under the label, combo box, empty column and
	    // Execute button.
	    gridBagConstraints.gridwidth = 4;
	    // GridBagLayout shares extra height by row weight: rows 0, 2 and 3 weigh 1 and this row
	    // 100, so of 103 spare pixels the log row receives 100.
	    gridBagConstraints.weighty = 100;
    	gridBagConstraints.insets = new Insets(0, basicSpace, basicSpace, basicSpace);
	    myFrame.add(m_scrollPane, gridBagConstraints);

	    // clear button
        gridBagConstraints.weightx = 1;
	    gridBagConstraints.gridx = 3;  gridBagConstraints.gridy = 2;
	    gridBagConstraints.gridwidth = 1;
	    gridBagConstraints.weighty = 1;
    	gridBagConstraints.insets = new Insets(0, 0, basicSpace, basicSpace);
	    myFrame.add(m_clearButton, gridBagConstraints);

	    // quit button
	    gridBagConstraints.weightx = 1;
	    gridBagConstraints.gridx = 3;  gridBagConstraints.gridy = 3;
	    gridBagConstraints.gridwidth = 1;
	    gridBagConstraints.weighty = 1;
    	gridBagConstraints.insets = new Insets(0, 0, basicSpace, basicSpace);
	    myFrame.add(m_quitButton, gridBagConstraints);

		// One listener serves all three buttons and tells them apart by event source.
		SymAction lSymAction = new SymAction();
		m_executeButton.addActionListener(lSymAction);
		m_clearButton.addActionListener(lSymAction);
		m_quitButton.addActionListener(lSymAction);
	}

	@Override
	public void run() {
		// Creates the components that setupUI places, on the event dispatch thread, before setupUI
		// is called.
		myFrame = new JFrame(m_windowTitle);
		m_executeButton = new JButton("Execute");
	    m_scenarioLabel = new JLabel("Scenario:");
        m_clearButton = new JButton("Clear logs");
        m_quitButton = new JButton("Quit");

		myFrame.setLayout(new GridBagLayout());
		myFrame.setSize(m_frameWidth, m_frameHeight);
	    myFrame.setMinimumSize(new Dimension(300, 300));
	    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		int y = dim.height;
		int x = dim.width;
		// Centres the frame horizontally and puts its top edge a third of the way into the free
		// height; on a 1920 by 1080 screen it lands at (660, 160).
		myFrame.setLocation((x - m_frameWidth) / 2, (y - m_frameHeight) / 3);

		// Closing the window disposes the frame; only the Quit button calls System.exit.
		SymWindow aSymWindow = new SymWindow();
		myFrame.addWindowListener(aSymWindow);

		setupUI();
        // Display frame
		myFrame.setVisible(true);
	}


	public void print(String msg) {
		// Shorthand for a line in the plain Default style.
		print(msg, LogType.Default);
    }

    public enum LogType {ScenarioBoundary, ScenarioInfo, ScenarioError, APIInfo, APIError, Default};

    /**
     * Echoes each message to standard output, then appends it at the end of the document with a
     * style chosen by logType and a trailing newline.
     */
    public void print(String msg, LogType logType) {
    	System.out.println(msg);

    	Document document = m_textPane.getDocument();
        SimpleAttributeSet set = new SimpleAttributeSet();
        try {
			switch (logType) {
				case ScenarioBoundary:
					StyleConstants.setBold(set, true);
					document.insertString(document.getLength(), msg + "\n", set);
					break;
				case ScenarioError:
					StyleConstants.setForeground(set, new Color(127, 0, 0));
					document.insertString(document.getLength(), msg + "\n", set);
					break;
				// API messages are indented by a tab and coloured green for info or dark red for
				// errors.
				case APIInfo:
					StyleConstants.setForeground(set, new Color(0, 127, 0));
					document.insertString(document.getLength(), "\t" + msg + "\n", set);
					break;
				case APIError:
					StyleConstants.setForeground(set, new Color(127, 0, 0));
					document.insertString(document.getLength(), "\t" + msg + "\n", set);
					break;
				// ScenarioInfo, Default and any other value share a plain style with no attributes
				// set.
				case ScenarioInfo:
				case Default:
				default:
					document.insertString(document.getLength(), msg + "\n", set);
					break;
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Returns the index chosen in a SelectionDialog over the frame, or -1 when the dialog does not
	 * report OK or its selected text is empty.
	 */
	public int showSelectionDialog(String title, String[] elements) {
		SelectionDialog selectionBox = new SelectionDialog(myFrame, title, elements);

		if (!selectionBox.isOk() || selectionBox.m_sSelection.length() == 0) {
			return -1;
	    }

		return selectionBox.m_selectionIdx;
	}

	public String showPINDialog() {
		return showPINDialog("Enter the PIN code");
	}

	/**
	 * PINDialog is modal and shows itself in its constructor, so the user has closed it by the
	 * next line. The method returns null on Cancel or a window close, because the flag starts true
	 * and only OK clears it. OK with nothing typed returns an empty string.
	 */
	public String showPINDialog(String messageToDisplay) {
		PINDialog pinBox = new PINDialog(myFrame, messageToDisplay, null);

		if (pinBox.m_bCanceled) {
			return null;
	    }

		return pinBox.getString();
	}

	public void showMessageDialog(String message) {
		JOptionPane.showMessageDialog(myFrame, message, m_windowTitle, JOptionPane.INFORMATION_MESSAGE);
	}

	class SymAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			Object sourceObject = event.getSource();
			// Runs the scenario synchronously on the event dispatch thread, and print calls made
			// during it append to the log.
			if (sourceObject == m_executeButton) {
				m_scenarios.runScenario(m_comboBox.getSelectedIndex());
			} else if (sourceObject == m_clearButton) {
				clearOutput();
			} else if (sourceObject == m_quitButton) {
				// The message is printed before exiting, so it at least reaches standard output.
				print("Exiting...");
				System.exit(0);
			}
		}
	}

	class SymWindow extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent event) {
			Object sourceObject = event.getSource();
			if (sourceObject == myFrame) {
				myFrame.dispose();
			}
		}
	}
}
