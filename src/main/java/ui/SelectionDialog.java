/*
 * Lets the user pick one entry of a list in a modal dialog laid out at fixed pixel positions and
 * centred on its parent window. Because the dialog is modal, the constructor blocks at its final
 * setVisible(true) until OK or Cancel disposes it. When the constructor returns, the caller reads
 * isOk() and the chosen index and text. OK records the current choice, even when nothing is
 * chosen. Cancel leaves isOk() false.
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
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Modal dialog that lets the user choose one element of a list.
 */
public class SelectionDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	JList<String> m_list;
	JButton m_buttonOk = new JButton();
	JButton m_buttonCancel = new JButton();
	/**
	 * Set true only by OK; Cancel and closing the window leave it false.
	 */
	boolean m_bOk = false;
	/** Text of the chosen element, "" when none is chosen. */
	String m_sSelection = "";
	/** Index of the chosen element. */
	int m_selectionIdx = -1;

	/**
	 * parent must not be null, because its location and size are read to place the dialog.
	 */
	public SelectionDialog(JFrame parent, String title, String[] elements) {
		super(parent, title, true);

		setLayout(null);
		int width = 340;
		setSize(width, 240);
		{
			Point ip = parent.getLocation();
			Dimension id = parent.getSize();
			// Centres on the parent; for a parent at (100,100) sized 800x600 this gives x = 100 +
			// (800-340)/2 = 330 and y = 100 + (600-240)/2 = 280.
			setLocation(ip.x + (id.width - this.getWidth()) / 2, ip.y + (id.height - this.getHeight()) / 2);
		}

		// List, nothing chosen
		m_list = new JList<String>(elements);
		m_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane scrollPane = new JScrollPane(m_list);
		add(scrollPane);
		scrollPane.setBounds(5, 5, width - 25, 160);

		// Ok Button
		m_buttonOk.setText("OK");
		add(m_buttonOk);
		int bwidth = 84;
		int bgap = 20;
		// Centres both buttons and the gap between them: (340 - 188) / 2 = 76, so OK spans 76..160
		// and Cancel spans 180..264.
		int bleft = (width - (2 * bwidth + bgap)) / 2;
		m_buttonOk.setBackground(Color.lightGray);
		m_buttonOk.setBounds(bleft, 170, bwidth, 24);

		// Cancel Button
		m_buttonCancel.setText("Cancel");
		add(m_buttonCancel);
		m_buttonCancel.setBackground(Color.lightGray);
		m_buttonCancel.setBounds(bleft + bwidth + bgap, 170, bwidth, 24);

		SymAction lSymAction = new SymAction();
		m_buttonOk.addActionListener(lSymAction);
		m_buttonCancel.addActionListener(lSymAction);

		// Pressing Enter acts as OK.
		getRootPane().setDefaultButton(m_buttonOk);
		// Blocks here until dispose() is called by one of the button handlers.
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
		m_selectionIdx = m_list.getSelectedIndex();
		// OK with no row chosen still sets m_bOk, so callers must also check for index -1 or the
		// empty text.
		m_sSelection = m_selectionIdx == -1 ? "" : m_list.getSelectedValue();
		m_bOk = true;
		dispose();
	}

	void buttoncancel_ActionPerformed(ActionEvent event) {
		m_bOk = false;
		dispose();
	}

	public boolean isOk() {
		return m_bOk;
	}
}
