/*
 * Shows a modal password-style prompt with OK and Cancel, laid out at fixed pixel positions over
 * its parent, and records whether OK was pressed. The constructor builds everything and calls
 * setVisible, which blocks until a button disposes the dialog, so callers read m_bCanceled and
 * getString right after construction.
 */
package ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class PINDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	JTextField m_textField1 = new JPasswordField();
	JButton m_buttonOk = new JButton();
	JButton m_buttonCancel = new JButton();
	JTextArea m_staticField = new JTextArea(null, 2, 0);
	/**
	 * Starts true, so closing the dialog with the window control counts as a cancel; only OK sets
	 * it false.
	 */
	boolean m_bCanceled = true;

	public PINDialog(JFrame parent, String title, String defaultString) {
		super(parent,title, true);

		setLayout(null);
		int width = 275;
		setSize(width, 103);
		{
			Point ip = parent.getLocation();
			Dimension id = parent.getSize();
			// Centres the dialog over the parent: a 600 by 600 parent at (660, 160) puts the 275
			// by 103 dialog at (822, 408).
			setLocation(ip.x + (id.width - this.getWidth()) / 2, ip.y + (id.height - this.getHeight()) / 2);
		}

		// TextBox
		add(m_textField1);
		m_textField1.setBounds(5, 5, 250, 24);

		// Ok Button
		m_buttonOk.setText("OK");
		add(m_buttonOk);
		int bwidth = 84;
		int bgap = 20;
		// Centres both buttons and the gap between them: (275 - (2 * 84 + 20)) / 2 = 43, so OK
		// starts at x 43 and Cancel at 43 + 84 + 20 = 147.
		int bleft = (width - (2 * bwidth + bgap)) / 2;
		m_buttonOk.setBackground(Color.lightGray);
		m_buttonOk.setBounds(bleft, 34, bwidth, 24);

		// Cancel Button
		m_buttonCancel.setText("Cancel");
		add(m_buttonCancel);
		m_buttonCancel.setBackground(Color.lightGray);
		m_buttonCancel.setBounds(bleft + bwidth + bgap, 34, bwidth, 24);

		SymAction lSymAction = new SymAction();
		m_buttonOk.addActionListener(lSymAction);
		m_buttonCancel.addActionListener(lSymAction);

		if (defaultString != null) {
			m_textField1.setText(defaultString);
		}

		// Pressing Enter in the field triggers OK.
		getRootPane().setDefaultButton(m_buttonOk);
		setVisible(true);
	}

	class SymAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			Object sourceObject = event.getSource();

			if (sourceObject == m_buttonOk) {
				buttonok_ActionPerformed(event);
			} else if (sourceObject == m_buttonCancel) {
				buttoncancel_ActionPerformed(event);
			}
		}
	}

	void buttonok_ActionPerformed(ActionEvent event) {
		m_bCanceled = false;
		dispose();
	}

	void buttoncancel_ActionPerformed(ActionEvent event) {
		m_bCanceled = true;
		dispose();
	}

	public String getString() {
		return m_textField1.getText();
	}
}
