/*
 * Shows the progress of an upgrade for the phones picked on the selection panel. Each time it
 * becomes visible, it copies the selected groups, rebuilds one status row per group bound to a
 * PhoneInfoListHolder, and starts a background thread. That thread runs each group's upgrade tasks
 * through a TaskWorker, one group at a time. Task status changes go into the group's PhoneInfo
 * objects, which the bound labels display. Task messages and TFTP file events are appended to a
 * hidden details text pane. Closing the window and the navigation buttons are disabled until every
 * group has finished.
 */
package com.welvotor.phoneupgrade;

import com.welvotor.common.GenericErrorListDialog;
import com.welvotor.common.JHyperlink;
import com.welvotor.common.Task;
import com.welvotor.common.Task.TaskStatus;
import com.welvotor.common.TaskListener;
import com.welvotor.common.TaskWorker;
import com.welvotor.util.TFTPEventListener;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Bindings;

public class UpgradePhonesPanel extends JPanel {

	protected static Logger logger = Logger.getLogger(UpgradePhonesPanel.class);

	private static final ResourceBundle bundle = ResourceBundle
			.getBundle("TextResources.messages");

	private PhoneUpgradeMain mainFrame;
	private PhoneSelectPanel phoneSelectPanel;

	/**
	 * Holds one inner list per group. The phone type of a whole group is taken from its first
	 * element.
	 */
	private List<List<PhoneInfo>> upgradePhoneList = new ArrayList<List<PhoneInfo>>();

	private JTextPane details = new JTextPane();
	private JScrollPane detailsPane = new JScrollPane(details);

	private JButton upgradeAnotherBtn;
	private JButton exitBtn;

	/**
	 * Registered once in the constructor on the shared TFTP server, so every file sent or received
	 * is logged to the details pane, even while this panel is hidden.
	 */
	private TFTPEventListener tftpListener = new TFTPEventListener() {

		@Override
		public void onFileSent(final InetAddress client, final String fileName) {
			appendDetails(getMessage("SENT_FILE_INFO", fileName, client
					.getHostAddress()));
		}

		@Override
		public void onFileReceived(final InetAddress client,
				final String fileName) {
			appendDetails(getMessage("RECEIVED_FILE_INFO", fileName, client
					.getHostAddress()));
		}
	};

	/**
	 * Create the panel.
	 */
	public UpgradePhonesPanel(PhoneUpgradeMain mainFrame,
			PhoneSelectPanel phoneSelectPanel) {
		this.mainFrame = mainFrame;
		this.phoneSelectPanel = phoneSelectPanel;
		PhoneUpgradeMain.getTftpServer().addTFTPEventListener(tftpListener);
	}

	@Override
	public void setVisible(boolean aFlag) {
		// Only showing the panel refreshes the list and starts a run; hiding it leaves the state
		// unchanged.
		if (aFlag) {
			upgradePhoneList.clear();
			upgradePhoneList.addAll(phoneSelectPanel
					.getSelectedPhoneInfoList());
			// This must come before run(), because the worker thread disables upgradeAnotherBtn
			// and exitBtn, which are created here.
			updateComponents();
			run();
		}

		super.setVisible(aFlag);
	}

	/**
	 * Appends a line at the end and moves the caret there, so the scroll pane follows the newest
	 * output.
	 */
	private void appendDetails(String string) {
		Document document = details.getDocument();
		try {
			document.insertString(document.getLength(), string + "\n", null);
			details.setCaretPosition(document.getLength());
		} catch (BadLocationException e) {
		}
	}

	/**
	 * Uses its own thread because taskWorker.get() blocks until each group finishes, and that wait
	 * must not happen on the Swing event thread.
	 */
	private void run() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Prevents closing the window in the middle of an upgrade. The normal close
				// behaviour is restored once all groups are done.
				mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				upgradeAnotherBtn.setEnabled(false);
				exitBtn.setEnabled(false);

				details.setText("");

				// Every phone gets the initial message before the first group starts, so groups
				// still waiting in the queue show it too.
				for (List<PhoneInfo> phoneInfoList : upgradePhoneList) {
					for (final PhoneInfo phoneInfo : phoneInfoList) {
						phoneInfo.setStatusMessage(getMessage("UPGRADE_INTIAL_INFO"));
					}
				}

				for (final List<PhoneInfo> phoneInfoList : upgradePhoneList) {

					// Precondition: each group is non-empty, since get(0) fails on an empty list.
					SupportedPhoneType phoneType = phoneInfoList.get(0)
							.getPhoneType();
					List<Task> tasks = phoneType.getUpgradeTasks(phoneInfoList,
							phoneSelectPanel.getSelectedPCAddress());

					TaskWorker taskWorker = new TaskWorker(new TaskListener() {

						@Override
						public void statusChange(TaskStatus status, Task task) {
							// A null status or task resets every phone in the group to INITIAL
							// with an empty message.
							if (status != null && task != null) {
								logger.info("Task " + task.getName() + " > "
										+ status);
								for (PhoneInfo phoneInfo : phoneInfoList) {
									phoneInfo.setStatusMessage(task.getName());
									phoneInfo.setStatus(status);
								}
							} else {
								for (PhoneInfo phoneInfo : phoneInfoList) {
									phoneInfo.setStatusMessage("");
									phoneInfo.setStatus(TaskStatus.INITIAL);
								}
							}
						}

						// Progress, appended tasks and inserted tasks are ignored; only status,
						// info and errors are shown.
						@Override
						public void progressUpdate(long completed, long total) {
						}

						@Override
						public void appendTask(Task task) {
						}

						@Override
						public void insertTask(Task newTask) {
						}

						@Override
						public void appendInfo(String message) {
							logger.info(message);
							appendDetails(message);
						}

						@Override
						public void appendError(String message) {
							// Each error is stored on every phone in the group, as well as being
							// logged and shown in the details pane.
							for (PhoneInfo phoneInfo : phoneInfoList) {
								phoneInfo.appendError(message);
							}
							logger.error(message);
							appendDetails(message);
						}
					}, tasks) {
						@Override
						public void preWorkerStart() {
							for (PhoneInfo phoneInfo : phoneInfoList) {
								appendDetails(getMessage("START_UPGRADE_INFO",
										phoneInfo.getDisplayName()));
							}
						}

						@Override
						public void postWorkerComplete() {
							// A WARN result writes the warning text to the details pane but sets
							// the phone's status to the failed message. Phones in any other status
							// get only the finish line.
							for (PhoneInfo phoneInfo : phoneInfoList) {
								if (phoneInfo.getStatus() == TaskStatus.DONE) {
									appendDetails(getMessage("UPGRADE_COMPLETE_INFO"));
									phoneInfo
											.setStatusMessage(getMessage("UPGRADE_COMPLETE_INFO"));
								} else if (phoneInfo.getStatus() == TaskStatus.WARN) {
									appendDetails(getMessage("UPGRADE_WARNING_INFO"));
									phoneInfo
											.setStatusMessage(getMessage("UPGRADE_FAILED_INFO"));
								} else if (phoneInfo.getStatus() == TaskStatus.FAILED) {
									appendDetails(getMessage("UPGRADE_FAILED_INFO"));
									phoneInfo
											.setStatusMessage(getMessage("UPGRADE_FAILED_INFO"));
								}
								appendDetails(getMessage("FINISH_UPGRADE_INFO",
										phoneInfo.getDisplayName()));
							}
						}
					};
					// get() waits for this group's worker to finish before the next group starts.
					// Its exceptions are logged and the loop continues with the next group.
					taskWorker.execute();
					try {
						taskWorker.get();
					} catch (InterruptedException ex) {
						logger.error("Failed to wait for task worker to finish",
								ex);
					} catch (ExecutionException ex) {
						logger.error("Failed to wait for task worker to finish",
								ex);
					}
				}

				mainFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				upgradeAnotherBtn.setEnabled(true);
				exitBtn.setEnabled(true);
			}
		}).start();
	}

	/**
	 * Rebuilds the whole panel on each call. upgradeAnotherBtn and exitBtn are replaced with new
	 * instances each time.
	 */
	protected void updateComponents() {
		removeAll();

		// Defines three rows: the growing list of phone rows, the button row, and the details
		// pane.
		setLayout(new MigLayout("fill", "", "[grow][][]"));
		setOpaque(false);

		JPanel upgradePhonesPanel = new JPanel(new MigLayout("fillx"));
		upgradePhonesPanel.setBackground(Color.WHITE);
		for (List<PhoneInfo> phoneInfoList : upgradePhoneList) {
			// Uses one holder per group. The READ bindings copy the holder's statusIcon,
			// displayName and statusMessage into the labels one way only.
			final PhoneInfoListHolder phoneInfoHolder = new PhoneInfoListHolder(
					phoneInfoList);

			final JLabel iconLabel = new JLabel("");
			AutoBinding<PhoneInfoListHolder, Icon, JLabel, Icon> iconLabelBinding = Bindings
					.createAutoBinding(
							AutoBinding.UpdateStrategy.READ,
							phoneInfoHolder,
							BeanProperty
									.<PhoneInfoListHolder, Icon> create("statusIcon"),
							iconLabel,
							BeanProperty.<JLabel, Icon> create("icon"));
			iconLabelBinding.bind();

			final JLabel phoneNameLabel = new JLabel("");
			AutoBinding<PhoneInfoListHolder, String, JLabel, String> phoneNameLabelBinding = Bindings
					.createAutoBinding(
							AutoBinding.UpdateStrategy.READ,
							phoneInfoHolder,
							BeanProperty
									.<PhoneInfoListHolder, String> create("displayName"),
							phoneNameLabel,
							BeanProperty.<JLabel, String> create("text"));
			phoneNameLabelBinding.bind();

			final JLabel messageLabel = new JLabel("");
			AutoBinding<PhoneInfoListHolder, String, JLabel, String> detailsBinding = Bindings
					.createAutoBinding(
							AutoBinding.UpdateStrategy.READ,
							phoneInfoHolder,
							BeanProperty
									.<PhoneInfoListHolder, String> create("statusMessage"),
							messageLabel, BeanProperty.<JLabel, String> create(
									"text"));
			detailsBinding.bind();
			
			final JHyperlink detailsBtn = new JHyperlink(getMessage("DETAILS_HYPERLINK"), new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					GenericErrorListDialog detailsDialog = new GenericErrorListDialog(mainFrame, 250, phoneInfoHolder.getStatusDetails());
					detailsDialog.setVisible(true);
				}
			});
			// Stays hidden until the holder reports errors. The listener re-checks this on every
			// property change of the holder.
			detailsBtn.setVisible(false);
			
			phoneInfoHolder.addPropertyChangeListener(new PropertyChangeListener() {
				
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					detailsBtn.setVisible(phoneInfoHolder.hasErrors());
				}
			});

			upgradePhonesPanel.add(iconLabel);
			// hidemode 1 gives the hidden link zero size while keeping its gaps. "split 3" places
			// the name, the dash and the message in one cell, and "wrap" ends the row.
			upgradePhonesPanel.add(detailsBtn, "hidemode 1");
			upgradePhonesPanel.add(phoneNameLabel, "split 3");
			upgradePhonesPanel.add(new JLabel(" - "));
			upgradePhonesPanel.add(messageLabel, "pushx, wrap");
		}
		add(new JScrollPane(upgradePhonesPanel), "spanx, growx, growy");

		JButton detailsBtn = new JButton(getMessage("DETAILS_BUTTON"));
		detailsBtn.setOpaque(false);
		detailsBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Toggles the details pane, then packs the frame so it grows or shrinks to fit.
				detailsPane.setVisible(!detailsPane.isVisible());
				mainFrame.pack();
			}
		});
		add(detailsBtn, "newline, pushx, alignx right");

		upgradeAnotherBtn = new JButton(getMessage("UPGRADE_ANOTHER_BUTTON"));
		upgradeAnotherBtn.setOpaque(false);
		upgradeAnotherBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				mainFrame.showCard(PhoneUpgradeMain.PHONES_CARD);
			}
		});
		add(upgradeAnotherBtn);

		exitBtn = new JButton(getMessage("EXIT_BUTTON"));
		exitBtn.setOpaque(false);
		exitBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				mainFrame.dispose();
			}
		});
		add(exitBtn);

		details.setEditable(false);
		details.setFont(new Font(Font.DIALOG_INPUT, Font.PLAIN, 11));

		// Starts hidden. hidemode 3 removes the pane from the layout while it is hidden.
		detailsPane.setVisible(false);
		add(detailsPane, "newline, h 175, hidemode 3, spanx, growx, growy");
	}

	/**
	 * Looks up the key in TextResources.messages and fills in {0}, {1} and so on from args. If the
	 * lookup or formatting fails, the key itself is formatted instead. For example, with
	 * SENT_FILE_INFO missing, the call returns "SENT_FILE_INFO".
	 */
	protected String getMessage(String key, Object... args) {
		try {
			return MessageFormat.format(bundle.getString(key), args);
		} catch (Exception e) {
		}
		return MessageFormat.format(key, args);
	}

}
