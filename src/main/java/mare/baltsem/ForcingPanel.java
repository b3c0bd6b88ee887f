/*
 * Builds a Swing form for choosing a climate scenario, a river-load scenario that belongs to it
 * and a year range. It then sends a namelist-style task, together with an account and a
 * description, to the model server. Each component is created lazily by its getter, so the
 * constructor's layout calls are what first build the components and attach their listeners.
 * Choosing a climate refills the load list and resets the bounds of both year spinners, and the
 * two spinners adjust each other so the begin year never exceeds the end year. The send button's
 * handler assembles the task text and posts it through sendTask.
 */
package mare.baltsem;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import mare.Global;
import mare.MyJButton;
import mare.TextPrompt;

/**
 * Every component field starts null and is filled once, by its matching getter.
 */
public class ForcingPanel extends JPanel {
	JComboBox<ClimateScenario> climateScenarios = null;
	JComboBox<LoadScenario> loadScenarios = null;
	JSpinner spinnerYearBegin = null, spinnerYearEnd = null;

	JTextField accountField = null;
	JTextField descriptionField = null;
	MyJButton sendButton = null;
	JTextArea nameListTextArea = null;

	/**
	 * getClimateScenarios runs first and selects index 0, which fires its listener. That listener
	 * creates the load combo and both spinners and sets their bounds before they are placed in the
	 * layout.
	 */
	public ForcingPanel() {
		super();

		JPanel climatePanel = new JPanel(new BorderLayout());
		climatePanel.setBorder(BorderFactory.createTitledBorder("Meteorological forcing"));
		climatePanel.add(getClimateScenarios(), BorderLayout.CENTER);

		JPanel loadPanel = new JPanel(new BorderLayout());
		loadPanel.setBorder(BorderFactory.createTitledBorder("Nutrient concentrations in rivers"));
		loadPanel.add(getLoadScenarios(), BorderLayout.CENTER);

		JPanel pnDateRange = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pnDateRange.setBorder(BorderFactory.createTitledBorder("Time period"));
		pnDateRange.add(Box.createHorizontalGlue());
		pnDateRange.add(new JLabel("Period of simulation"));
		pnDateRange.add(getSpinnerYearBegin());
		pnDateRange.add(new JLabel(" - "));
		pnDateRange.add(getSpinnerYearEnd());

		Box topPanel = Box.createVerticalBox();
		topPanel.add(Box.createVerticalStrut(5));
		topPanel.add(climatePanel);
		topPanel.add(Box.createVerticalStrut(5));
		topPanel.add(loadPanel);
		topPanel.add(Box.createVerticalStrut(5));
		topPanel.add(pnDateRange);
		topPanel.add(Box.createVerticalStrut(5));

		Box accountBox = Box.createHorizontalBox();
		JLabel accountLabel = new JLabel(" Account: ");
		accountLabel.setHorizontalAlignment(JLabel.RIGHT);
		JLabel descLabel = new JLabel(" Description: ");
		descLabel.setHorizontalAlignment(JLabel.RIGHT);
		// Giving the account label the description label's preferred size lines up the left edges
		// of both text fields.
		accountLabel.setPreferredSize(descLabel.getPreferredSize());
		accountBox.add(accountLabel);
		accountBox.add(getAccountField());
		accountBox.add(Box.createHorizontalStrut(3));

		Box descBox = Box.createHorizontalBox();
		descBox.add(descLabel);
		descBox.add(getDescriptionField());
		descBox.add(Box.createHorizontalStrut(3));

		JPanel sendPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		sendPanel.add(getSendButton());

		Box bottomPanel = Box.createVerticalBox();
		bottomPanel.add(accountBox);
		bottomPanel.add(Box.createVerticalStrut(5));
		bottomPanel.add(descBox);
		bottomPanel.add(sendPanel);

		setLayout(new BorderLayout());
		add(topPanel, BorderLayout.NORTH);
		// Each line typed into this area is trimmed and appended after the closing "/" of the
		// control group when the task is sent.
		add(getNameListTextArea(), BorderLayout.CENTER);
		add(bottomPanel, BorderLayout.SOUTH);
	}

	/**
	 * The listener re-evaluates the send button on every insert, removal or attribute change.
	 */
	public JTextField getAccountField() {
		if (accountField == null) {
			accountField = new JTextField(0);
			new TextPrompt("type your name or use your e-mail to receive a notification", accountField);
			accountField.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void removeUpdate(DocumentEvent e) {
					setEnabledSendButton();
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					setEnabledSendButton();
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					setEnabledSendButton();
				}
			});
		}
		return accountField;
	}

	/**
	 * Account text containing an @ is returned unchanged as the notification address. Any other
	 * text gives an empty string, so the task's second line is then blank.
	 */
	public String getEmail() {
		String account = getAccountField().getText();
		account.contains("@");

		return account.contains("@") ? account : "";
	}

	public JTextField getDescriptionField() {
		if (descriptionField == null) {
			descriptionField = new JTextField(0);
			new TextPrompt("provide some information about the model run", descriptionField);
			descriptionField.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void removeUpdate(DocumentEvent e) {
					setEnabledSendButton();
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					setEnabledSendButton();
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					setEnabledSendButton();
				}
			});
		}
		return descriptionField;
	}

	/**
	 * The button is enabled only when both fields hold at least one character; a lone space counts
	 * as content.
	 */
	private void setEnabledSendButton() {
		getSendButton().setEnabled(
				getDescriptionField().getText().length() > 0 && getAccountField().getText().length() > 0);
	}

	public JButton getSendButton() {
		if (sendButton == null) {
			sendButton = new MyJButton("Send task");
			sendButton.setEnabled(false);
			sendButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The task is laid out as account, email or empty line, description, then a
					// &control group closed by "/". For example, years 1990 and 2000 give
					// "startdate(1)=1990," and "enddate(1)=2000,". These two lines end with %n,
					// the platform separator, while every other line ends with \n.
					StringBuffer inputData = new StringBuffer();
					inputData.append(getAccountField().getText()).append("\n");
					inputData.append(getEmail()).append("\n");
					inputData.append(getDescriptionField().getText()).append("\n");
					inputData.append("&control\n");

					inputData.append("COMPSCEN = T,\n");
					inputData.append("NEST = T,\n");
					inputData.append("SCREENOUTPUT = F,\n");
					inputData.append(String.format("startdate(1)=%d,%n", getSpinnerValue(getSpinnerYearBegin())));
					inputData.append(String.format("enddate(1)=%d,%n", getSpinnerValue(getSpinnerYearEnd())));

					ClimateScenario climScenario = (ClimateScenario) getClimateScenarios().getSelectedItem();
					// CSFILE joins the climate prefix with the selected load suffix and is written
					// only when that combined text is non-empty.
					String csfile = climScenario.prefix_csfile
							+ ((LoadScenario) getLoadScenarios().getSelectedItem()).suffix_csfile;
					if (!csfile.isEmpty()) {
						inputData.append(String.format("CSFILE='%s',%n", csfile));
					}

					// Each extra namelist entry stored on the climate scenario gets a trailing
					// comma, so it stays inside the group.
					for (String entry : climScenario.nameListEntry) {
						inputData.append(entry).append(",\n");
					}
					inputData.append("/\n");

					StringBuffer others = new StringBuffer();
					// An empty text area still adds a single "\n", because splitting an empty
					// string yields one empty element.
					for (String line : getNameListTextArea().getText().split("\n")) {
						others.append(line.trim()).append("\n");
					}
					inputData.append(others.toString());

					// sendTask returns null after any failure, so the description is kept for
					// another attempt.
					if (sendTask(inputData.toString()) != null) {
						// Очищаем поле с описанием, чтобы в будущем его нужно было заполнить новыми
						// данными
						getDescriptionField().setText("");
					}
				}

			});
		}
		return sendButton;
	}

	/**
	 * Writing to the connection with doOutput set sends the task as a request body to the server
	 * URL plus "/run", encoded in the default charset. The writer is closed before reading so the
	 * body is complete. Only the first reply line is kept: an empty reply gives "", and any
	 * exception shows a dialog and returns null.
	 */
	private String sendTask(String strTask) {
		String servletBaltsem = Global.BALTSEMserverURL + "/run";
		String response = null;
		try {
			URL url = new URL(servletBaltsem);
			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			con.setUseCaches(false);

			try (OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream())) {
				writer.write(strTask);
			}

			try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
				String line = reader.readLine();
				response = (line != null) ? line : "";
			}

		} catch (Exception e) {
			JOptionPane.showMessageDialog(Global.mainFrame, e.getMessage() + "\n" + servletBaltsem, "Server error",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}

		return response;
	}

	public JTextArea getNameListTextArea() {
		if (nameListTextArea == null) {
			nameListTextArea = new JTextArea();
			nameListTextArea.setText("");
		}
		return nameListTextArea;
	}

	/**
	 * The four-argument constructor uses the same years for both the min/max pair and the
	 * begin/end pair. The combo's listener reads only yearBegin and yearEnd, and toString supplies
	 * the combo label.
	 */
	class ClimateScenario {
		String prefix_csfile;
		String description;
		int yearMin, yearMax;
		int yearBegin, yearEnd;
		List<String> nameListEntry;
		List<LoadScenario> loadScenarios;

		ClimateScenario(String prefix_csfile, String description, int yearMin, int yearMax, int yearBegin, int yearEnd) {
			this.prefix_csfile = prefix_csfile;
			this.description = description;
			this.yearMin = yearMin;
			this.yearMax = yearMax;
			this.yearBegin = yearBegin;
			this.yearEnd = yearEnd;

			nameListEntry = new ArrayList<String>();
			loadScenarios = new ArrayList<LoadScenario>();
		}

		ClimateScenario(String dirName, String description, int yearBegin, int yearEnd) {
			this(dirName, description, yearBegin, yearEnd, yearBegin, yearEnd);
		}

		void addNameListEntry(String entry) {
			nameListEntry.add(entry);
		}

		void addLoadScenario(LoadScenario loadScenario) {
			loadScenarios.add(loadScenario);
		}

		@Override
		public String toString() {
			return String.format("%s", description);
		}
	}

	/**
	 * The suffix is appended to the chosen climate's prefix to form CSFILE, and toString supplies
	 * the combo label.
	 */
	class LoadScenario {
		String suffix_csfile;
		String description;

		LoadScenario(String suffix_csfile, String description) {
			this.suffix_csfile = suffix_csfile;
			this.description = description;
		}

		@Override
		public String toString() {
			return String.format("%s", description);
		}
	}

	public JComboBox<ClimateScenario> getClimateScenarios() {
		if (climateScenarios == null) {
			climateScenarios = new JComboBox<ClimateScenario>();
			// In each row, [0] is the prefix, [1] the label, [2] and [3] the years, and [4] holds
			// comma-separated indices into Utils.loadScenarios. Columns [5] onward are namelist
			// entries. For example, "0, 2" attaches load rows 0 and 2 after trimming.
			for (String[] climData : Utils.climateScenarios) {
				ClimateScenario climate = new ClimateScenario(climData[0], climData[1], Integer.valueOf(climData[2]),
						Integer.valueOf(climData[3]));
				String[] loadScenarios_index = climData[4].split(",");
				for (int k = 5; k < climData.length; k++) {
					climate.addNameListEntry(climData[k]);
				}
				for (String index : loadScenarios_index) {
					String[] load = Utils.loadScenarios[Integer.valueOf(index.trim())];
					climate.addLoadScenario(new LoadScenario(load[0], load[1]));
				}
				climateScenarios.addItem(climate);
			}

			climateScenarios.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ClimateScenario climate = (ClimateScenario) climateScenarios.getSelectedItem();

					// setSelectedIndex(0) below requires the climate to list at least one load
					// scenario.
					getLoadScenarios().setEnabled(false);
					getLoadScenarios().removeAllItems();
					for (LoadScenario load : climate.loadScenarios) {
						getLoadScenarios().addItem(load);
					}
					getLoadScenarios().setSelectedIndex(0);
					getLoadScenarios().setEnabled(true);

					((SpinnerNumberModel) getSpinnerYearBegin().getModel()).setMinimum(climate.yearBegin);
					((SpinnerNumberModel) getSpinnerYearBegin().getModel()).setMaximum(climate.yearEnd);
					// Bounds are set before the value so the value lands inside them. For a
					// climate spanning 1960 to 2010, begin becomes 1960 and end becomes 2010, and
					// each setValue also runs the spinner's own change listener.
					getSpinnerYearBegin().setValue(climate.yearBegin);

					((SpinnerNumberModel) getSpinnerYearEnd().getModel()).setMinimum(climate.yearBegin);
					((SpinnerNumberModel) getSpinnerYearEnd().getModel()).setMaximum(climate.yearEnd);
					getSpinnerYearEnd().setValue(climate.yearEnd);
				}
			});

			// Selecting the first item triggers the listener above, which fills the load list and
			// the spinners; this needs at least one climate row.
			climateScenarios.setSelectedIndex(0);
		}
		return climateScenarios;
	}

	public JComboBox<LoadScenario> getLoadScenarios() {
		if (loadScenarios == null) {
			loadScenarios = new JComboBox<LoadScenario>();
		}
		return loadScenarios;
	}

	private JSpinner getSpinnerYearBegin() {
		if (spinnerYearBegin == null) {
			// Until a climate is chosen, the default model holds 0 with no bounds. The "#" pattern
			// shows years without a grouping separator, for example 1990 rather than 1,990.
			spinnerYearBegin = new JSpinner(new SpinnerNumberModel());
			spinnerYearBegin.setEditor(new JSpinner.NumberEditor(spinnerYearBegin, "#"));
			((JSpinner.NumberEditor) spinnerYearBegin.getEditor()).getTextField().setColumns(3);
			// Raising the end year keeps begin at or below end. For example, moving begin to 2005
			// while end is 2000 sets end to 2005.
			spinnerYearBegin.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					int year = getSpinnerValue(getSpinnerYearBegin());
					if (year > getSpinnerValue(getSpinnerYearEnd()))
						getSpinnerYearEnd().setValue(year);
				}
			});
		}
		return spinnerYearBegin;
	}

	/**
	 * commitEdit pushes any typed text into the model before it is read. If the text does not
	 * parse, the editor is reset to the model's last valid value, and that value is returned.
	 */
	private int getSpinnerValue(JSpinner spinner) {
		try {
			spinner.commitEdit();
		} catch (ParseException pe) {
			JComponent editor = spinner.getEditor();
			if (editor instanceof JSpinner.DefaultEditor) {
				((JSpinner.DefaultEditor) editor).getTextField().setValue(spinner.getValue());
			}
		}
		return ((Number) spinner.getValue()).intValue();
	}

	private JSpinner getSpinnerYearEnd() {
		if (spinnerYearEnd == null) {
			spinnerYearEnd = new JSpinner(new SpinnerNumberModel());
			spinnerYearEnd.setEditor(new JSpinner.NumberEditor(spinnerYearEnd, "#"));
			((JSpinner.NumberEditor) spinnerYearEnd.getEditor()).getTextField().setColumns(3);
			// This mirrors the begin spinner: lowering end below begin pulls begin down to the
			// same year.
			spinnerYearEnd.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					int year = getSpinnerValue(getSpinnerYearEnd());
					if (year < getSpinnerValue(getSpinnerYearBegin()))
						getSpinnerYearBegin().setValue(year);
				}
			});
		}
		return spinnerYearEnd;
	}

	/**
	 * Shows the panel alone in a frame that exits the program when closed.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		ForcingPanel panel = new ForcingPanel();

		frame.setTitle("Test");
		frame.getContentPane().add(panel);
		frame.pack();
		frame.setVisible(true);
	}
}
