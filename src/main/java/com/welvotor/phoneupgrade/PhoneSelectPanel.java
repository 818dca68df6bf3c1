/*
 * Shows the phones delivered by a PhoneInfoLoader in two checkbox tables and hands the ticked ones
 * to the upgrade card. Before a load, preLoad unbinds the tables. postLoad then splits
 * allPhoneInfoList by phone type into the simple and complex lists that the tables display, and
 * adds listeners to each entry. Ticking a phone copies the flag to every entry with the same MAC
 * address, and getSelectedPhoneInfoList groups the ticked entries for the upgrade step. Versions
 * are read over SIP through the local IPv4 address chosen in the network-interface combo, and are
 * read again whenever that choice changes.
 */
package com.welvotor.phoneupgrade;

import com.welvotor.common.GenericErrorDialog;
import com.welvotor.common.GenericWarningDialog;
import com.welvotor.common.LoadableJPanel;
import com.welvotor.common.ModelLoader;
import com.welvotor.common.NoListSelectionModel;
import com.welvotor.phoenix.data.CommunicationManager;
import com.welvotor.util.SIPHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.swingbinding.JTableBinding;
import org.jdesktop.swingbinding.JTableBinding.ColumnBinding;
import org.jdesktop.swingbinding.SwingBindings;

public class PhoneSelectPanel extends LoadableJPanel<List<PhoneInfo>> {
	
	protected static Logger logger = Logger.getLogger( PhoneSelectPanel.class );
	
	/*---------------------------------------------------------------------------------------*/
	
	private static final ResourceBundle bundle = ResourceBundle.getBundle("TextResources.messages");

	/*---------------------------------------------------------------------------------------*/
	
	private PhoneUpgradeMain mainFrame;
	/**
	 * Returned by getModel as the load target; postLoad reads it to rebuild the two sublists, and
	 * updateVersions and upgradeListener walk all of it, including phones that fit neither table.
	 */
	private List<PhoneInfo> allPhoneInfoList = new ArrayList<PhoneInfo>();
	/**
	 * Holds LG_NORTEL_8815 and LG_NORTEL_8830 entries; this exact list object is bound to the
	 * upper table, so it is cleared and refilled but never replaced.
	 */
	private List<PhoneInfo> simplePhoneInfoList = new ArrayList<PhoneInfo>();
	/**
	 * Holds RTX_3080 entries; this exact list object is bound to the lower table.
	 */
	private List<PhoneInfo> complexPhoneInfoList = new ArrayList<PhoneInfo>();
	private PhoneInfoLoader loader;
	private JComboBox nicCombo;
	private DefaultComboBoxModel nicComboModel;
	/**
	 * Count of non-loopback IPv4 addresses found by updateNicCombo; createMainPanel shows the
	 * combo only when it is above 1.
	 */
	private int numberOfNics = 0;
	/**
	 * One binding per table, added by initializePhoneInfoTable, so that preLoad can detach both
	 * before the lists change.
	 */
	private List<JTableBinding> tableBindings = new ArrayList<JTableBinding>();
	
	@Override
	protected void preLoad() {
		// Unbinding first means the tables stop tracking the lists while postLoad clears and
		// refills them.
		for (JTableBinding binding : tableBindings) {
			if (binding.isBound()) {
				binding.unbind();
			}
		}
	}
	
	@Override
	protected void postLoad() {
		
		// Cleared in place rather than reassigned, because the table bindings and
		// PhoneInfoTableModel keep references to these list objects.
		simplePhoneInfoList.clear();
		complexPhoneInfoList.clear();
		
		// A phone whose type is none of the three checked here lands in neither table, but it
		// still gets the listeners below.
		for (PhoneInfo info : allPhoneInfoList) {
			
			if (info.getPhoneType() == SupportedPhoneType.RTX_3080) {
				complexPhoneInfoList.add(info);
			}
			
			if (info.getPhoneType() == SupportedPhoneType.LG_NORTEL_8815) {
				simplePhoneInfoList.add(info);
			}
			
			if (info.getPhoneType() == SupportedPhoneType.LG_NORTEL_8830) {
				simplePhoneInfoList.add(info);
			}
			
			// upgradeFirmware changes drive the MAC-sharing logic in upgradeListener, and version
			// changes (set by updateVersions) trigger a repaint so the version column shows them.
			info.addPropertyChangeListener("upgradeFirmware", upgradeListener);
			info.addPropertyChangeListener("version", repaintListener);
			
		}
		
	}
	
	/**
	 * For each phone, gets the SIPHelper for the chosen local address on the default SIP port,
	 * starts it if needed and asks it to fill in the version. A failure is logged and the loop
	 * moves on to the next phone, so one unreachable phone does not block the rest.
	 */
	protected void updateVersions() {
		
		for (PhoneInfo info : allPhoneInfoList) {
			try {
				SIPHelper helper = SIPHelper.getInstance(getSelectedPCAddress(), SIPHelper.DEFAULT_SIP_LISTEN_PORT);
				helper.startIfRequired();
				helper.updateVersionOnPhoneInfo(info);
			} catch(Exception e) {
				logger.error("Failed to retrieve version for extension " + info.getDisplayName());
			}
		}
		
	}

	/*---------------------------------------------------------------------------------------*/
	
	public PhoneSelectPanel( PhoneUpgradeMain mainFrame, CommunicationManager communicationManager ) {

		super();

		this.mainFrame = mainFrame;
		
		loader = new PhoneInfoLoader(communicationManager);
		// The loader is configured once here, and every later load through the refresh button uses
		// the same filter.
		loader.setFilter(PhoneInfo.REGISTERED_FILTER);
		
	}
	
	/**
	 * Rebuilds the combo from every non-loopback IPv4 address on every interface. If a
	 * SocketException occurs, the entries added up to that point are kept and the error is logged.
	 */
	private void updateNicCombo() {
		
		//Let the user select the adapter to use for SIP Messaging:
		nicComboModel.removeAllElements();
		numberOfNics = 0;
        try {
        	Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
		    while(nets.hasMoreElements()) {
		    	NetworkInterface n = nets.nextElement();
		    	Enumeration<InetAddress> addresses = n.getInetAddresses();
		    	while(addresses.hasMoreElements()) {
		    		InetAddress address = addresses.nextElement();
		    		// IPv6 and loopback addresses are skipped; a host with only a loopback address
		    		// and one LAN IPv4 address ends with numberOfNics = 1, so the combo stays
		    		// hidden and that address is used.
		    		if(address instanceof Inet4Address) {
		    			if(!address.isLoopbackAddress()) {
		    				nicComboModel.addElement(address.getHostAddress());
		    				numberOfNics++;
		    			}
		    		}
		    	}
		    }
        } catch(SocketException e) {
        	logger.error("Failed to retireve list of network interfaces", e);
        }
        
        // Registered after the model is filled, so the automatic selection of the first added
        // address does not run updateVersions; later user choices do.
        nicCombo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				updateVersions();
				repaint();
			}
        	
        });

	}
	
	/**
	 * The combo must be created before updateNicCombo fills it and before any getSelectedPCAddress
	 * call. Both tables are built over the shared lists, then the refresh, upgrade and cancel
	 * buttons are added.
	 */
	@Override
	protected JComponent createMainPanel() {
		
		JPanel panel = new JPanel(new MigLayout("fill, gapy u"));
		panel.setOpaque(false);
		
		nicComboModel = new DefaultComboBoxModel();
		nicCombo = new JComboBox(nicComboModel);
		updateNicCombo();
        
		// With a single address (or none), the combo is never added and its first entry, if any,
		// is used silently.
		if (numberOfNics > 1){
			panel.add(new JLabel(getMessage("NETWORK_INTERFACE_LABEL")), "split 3");
			panel.add(nicCombo);
		}

		//Required firmware for 8815 and 8830 phones:
		String firmwareVersion = SupportedPhoneType.LG_NORTEL_8815.getBundledFirmwareVersion();
		// The version in this heading comes from the 8815 type only, even though 8830 phones share
		// the table.
		panel.add(new JLabel(getMessage("SIMPLE_PHONE_LIST_LABEL", firmwareVersion)), "growprioy 0, spanx, growx, newline, gaptop u");
		JTable table = new JTable();
		// Binding to the field list itself lets later postLoad refills appear in this table.
		initializePhoneInfoTable(table, simplePhoneInfoList);
		JScrollPane scrollPane = new JScrollPane(table);
        panel.add(scrollPane, "spanx, growx, growy, newline");
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setOpaque(false);
        
        //RTX-3080 phone:
        firmwareVersion = SupportedPhoneType.RTX_3080.getBundledFirmwareVersion();
        panel.add(new JLabel(getMessage("COMPLEX_PHONE_LIST_LABEL", firmwareVersion)), "growprioy 0, spanx, growx, newline, gaptop u");
		table = new JTable();
		table.setBackground(Color.WHITE);
		initializePhoneInfoTable(table, complexPhoneInfoList);
		 scrollPane = new JScrollPane(table);
        panel.add(scrollPane, "spanx, growx, growy, newline");
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setOpaque(false);
       
        JButton button = new JButton(getMessage("REFRESH_LIST_BUTTON"));
        button.setOpaque(false);
        button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				// Reruns the whole load cycle: preLoad unbinds, the loader refills the model, and
				// postLoad re-splits it.
				load();
			}
		});
        panel.add(button, "pushx, alignx right, newline");
       
        button = new JButton(getMessage("UPGRADE_BUTTON"));
        button.setOpaque(false);
        button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				
				// The grouped selection is computed here only to test for emptiness; the upgrade
				// card reads it again through this panel.
				if(!getSelectedPhoneInfoList().isEmpty()) {
					
					mainFrame.showCard(PhoneUpgradeMain.UPGRADE_CARD);
					
				} else {
					 
					GenericErrorDialog dialog = new GenericErrorDialog( mainFrame, null, "NO_PHONES_SELECTED" );
					dialog.setVisible(true);
					
				}
				
			}
		});
        panel.add(button);
       
        button = new JButton(getMessage("CANCEL_BUTTON"));
        button.setOpaque(false);
        button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				// Disconnecting before returning to the connect card means the next visit to this
				// card needs a fresh connection.
				PhoneUpgradeMain.getCommunicationManager().disconnect();
				mainFrame.showCard(PhoneUpgradeMain.CONNECT_CARD);
			}
		});
        panel.add(button);
		
        // Reads versions for whatever phones the model holds at this point, using the address now
        // selected in the combo.
        updateVersions();
        
		return panel;
		
	}
	
	/**
	 * Binds the list to the table with eight columns in this fixed order: checkbox, extension,
	 * first name, last name, type, URL, MAC and version. Only the checkbox column is left
	 * editable. The column indexes 0, 1, 4 and 7 used below depend on this order. Row indexes are
	 * also used directly as list indexes by the model wrapper and renderers, so the table must
	 * stay unsorted.
	 */
	private void initializePhoneInfoTable(JTable table, List<PhoneInfo> phoneInfoList) {
		
		JTableBinding binding = SwingBindings.createJTableBinding(AutoBinding.UpdateStrategy.READ_WRITE, phoneInfoList, table);

		// READ_WRITE makes a checkbox edit call setUpgradeFirmware on the PhoneInfo, which fires
		// upgradeListener.
		ColumnBinding columnBinding = binding.addColumnBinding(BeanProperty.<PhoneInfo, Boolean>create("upgradeFirmware"));
		columnBinding.setColumnName(getMessage("SELECT_COLUMN_LABEL"));
		columnBinding.setColumnClass(Boolean.class);
		
		columnBinding = binding.addColumnBinding(BeanProperty.<PhoneInfo, String>create("displayName"));
		columnBinding.setColumnName(getMessage("EXT_COLUMN_LABEL"));
		columnBinding.setEditable(false);

		columnBinding = binding.addColumnBinding(BeanProperty.<PhoneInfo, String>create("firstName"));
		columnBinding.setColumnName(getMessage("FIRST_NAME_COLUMN_LABEL"));
		columnBinding.setEditable(false);

		columnBinding = binding.addColumnBinding(BeanProperty.<PhoneInfo, String>create("lastName"));
		columnBinding.setColumnName(getMessage("LAST_NAME_COLUMN_LABEL"));
		columnBinding.setEditable(false);

		columnBinding = binding.addColumnBinding(BeanProperty.<PhoneInfo, Object>create("phoneType"));
		columnBinding.setColumnName(getMessage("TYPE_COLUMN_LABEL"));
		columnBinding.setEditable(false);

		columnBinding = binding.addColumnBinding(BeanProperty.<PhoneInfo, String>create("phoneURL"));
		columnBinding.setColumnName(getMessage("URL_COLUMN_LABEL"));
		columnBinding.setEditable(false);

		columnBinding = binding.addColumnBinding(BeanProperty.<PhoneInfo, String>create("macAddress"));
		columnBinding.setColumnName(getMessage("MAC_COLUMN_LABEL"));
		columnBinding.setEditable(false);

		columnBinding = binding.addColumnBinding(BeanProperty.<PhoneInfo, String>create("version"));
		columnBinding.setColumnName(getMessage("VERSION_COLUMN_LABEL"));
		columnBinding.setEditable(false);
		
		binding.bind();
		
        //So we don't show row selection:
        table.setSelectionModel(new NoListSelectionModel());
		
        //Cells are only editable on phones that can be upgraded:
        table.setModel(new PhoneInfoTableModel(table.getModel(), phoneInfoList));

		// Passing null removes the Number renderer, so numeric cells fall back to the Object
		// renderer set next.
		table.setDefaultRenderer(Number.class, null);

		//The default object cell renderer is a simple wrapper around the toString() method
		//  of the object that is being rendered.  In some cases, we'll want to specify the
		//  text message...
		table.setDefaultRenderer(Object.class, new PhoneInfoTableCellRenderer(phoneInfoList));
		// Wraps the stock checkbox renderer so that checkboxes of non-upgradable phones are drawn
		// disabled.
		table.setDefaultRenderer(Boolean.class, new PhoneInfoTableCellRenderer(table.getDefaultRenderer(Boolean.class), phoneInfoList));

		//column 0 will be the checkbox column:
		table.getColumnModel().getColumn(0).setPreferredWidth(10);
		table.getColumnModel().getColumn(0).setResizable(false);

		//column 1 will be the extension column:
		table.getColumnModel().getColumn(1).setPreferredWidth(18);
		table.getColumnModel().getColumn(1).setResizable(false);
	
		//column 4 is the phone type:
		table.getColumnModel().getColumn(4).setPreferredWidth(40);
				
		//7 is the version column:
		table.getColumnModel().getColumn(7).setCellRenderer(new PhoneInfoTableCellRenderer(getMessage("NO_VERSION"), phoneInfoList));
		
		// Recorded so that preLoad can unbind this table before the next load.
		tableBindings.add(binding);
		
	}
	
	@Override
	protected ModelLoader<List<PhoneInfo>> getLoader() {
		return loader;
	}

	@Override
	protected List<PhoneInfo> getModel() {
		return allPhoneInfoList;
	}
	
	/**
	 * The phones are grouped into either "simple phones" or "complex phones".
	 *   
	 * @return A List of PhoneInfo object Lists where each element in the
	 * 	outer list is a list of phones with the same mac address (so they can
	 *  be upgraded together).  Each selected simple phone gets a list of its
	 *  own, and the selected complex phones are grouped by mac address.
	 */
	public List<List<PhoneInfo>> getSelectedPhoneInfoList() {
		
		// Example: ticked simple phone A, ticked complex entries X1 and X2 with MAC m1, and Y1
		// with MAC m2 give [[A], [X1, X2], [Y1]]. The complex groups follow HashMap order, so
		// their order is unspecified.
		List<List<PhoneInfo>> infoList = new ArrayList<List<PhoneInfo>>();
		
		for (PhoneInfo info : simplePhoneInfoList) {
			if (info.isUpgradeFirmware()) {
				// Arrays.asList returns a fixed-size list, so callers cannot add to these
				// single-phone groups.
				infoList.add(Arrays.asList(info));
			}
		}
		
		Map<String, List<PhoneInfo>> complexMap = new HashMap<String, List<PhoneInfo>>();
		
		for (PhoneInfo info: complexPhoneInfoList) {
			if (info.isUpgradeFirmware()) {
				// Grouping uses the exact MAC string as the key, so the letter case of the MAC
				// affects the grouping.
				String macAddress = info.getMacAddress();
				List<PhoneInfo> complexList = complexMap.get(macAddress);
				if (complexList == null) {
					complexList = new ArrayList<PhoneInfo>();
					complexMap.put(macAddress, complexList);
				}
				complexList.add(info);
			}
		}

		infoList.addAll(complexMap.values());
	
		return infoList;
		
	}
	
	public String getSelectedPCAddress() {
		// Returns the chosen address as text, or null if the combo has no entries.
		return (String)nicCombo.getSelectedItem();
	}

	/*------------------------------------------------------------------------------*/
	
	protected String getMessage(String s, Object... args) {
		// When the key is missing from the bundle, untranslated values such as names or MACs
		// show as they are, quotes and braces included. With arguments the key itself is
		// formatted as the pattern.
		try {
			return MessageFormat.format(bundle.getString(s), args);
		} catch (Exception e) {
			//fall back to the key itself
		}
		return args.length == 0 ? s : MessageFormat.format(s, args);
	}
	
	/**
	 * Delegates every call to the binding's model, except that a cell is editable only when its
	 * row's phone reports isUpgradable. The phone is looked up by row index.
	 */
	private class PhoneInfoTableModel implements TableModel {
		
		private TableModel wrappedModel;
		private List<PhoneInfo> phoneInfoList;
		
		public PhoneInfoTableModel(TableModel wrappedModel, List<PhoneInfo> phoneInfoList) {
			this.wrappedModel = wrappedModel;
			this.phoneInfoList = phoneInfoList;
		}
		
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			PhoneInfo info = phoneInfoList.get(rowIndex);
			if (info.isUpgradable()) {
				return wrappedModel.isCellEditable(rowIndex, columnIndex);
			}
			return false;
		}

		@Override public void addTableModelListener(TableModelListener l) { wrappedModel.addTableModelListener(l); }		
		@Override public Class<?> getColumnClass(int columnIndex) { return wrappedModel.getColumnClass(columnIndex); }
		@Override public int getColumnCount() { return wrappedModel.getColumnCount(); }
		@Override public String getColumnName(int columnIndex) { return wrappedModel.getColumnName(columnIndex); }
		@Override public int getRowCount() { return wrappedModel.getRowCount(); }
		@Override public Object getValueAt(int rowIndex, int columnIndex) { return wrappedModel.getValueAt(rowIndex, columnIndex); }
		@Override public void removeTableModelListener(TableModelListener l) { wrappedModel.removeTableModelListener(l); }		
		@Override public void setValueAt(Object aValue, int rowIndex, int columnIndex) { wrappedModel.setValueAt(aValue, rowIndex, columnIndex); }
		
	}
	
	/**
	 * Renders in one of two modes. With a wrapped renderer, it reuses that renderer's component
	 * and enables it only for upgradable phones. Without one, it fills a single shared centred
	 * label with the value translated through getMessage, or with emptyOverride when the value is
	 * null or empty.
	 */
	private class PhoneInfoTableCellRenderer implements TableCellRenderer {

		private JLabel label = new JLabel();
		private TableCellRenderer wrappedRenderer = null;
		private List<PhoneInfo> phoneInfoList;
		/**
		 * Defaults to an empty string, so columns other than the version column show blank cells
		 * for missing values.
		 */
		private String emptyOverride = "";
		
		public PhoneInfoTableCellRenderer(List<PhoneInfo> phoneInfoList) {
			this((TableCellRenderer)null, phoneInfoList);
		}
		
		public PhoneInfoTableCellRenderer(String emptyOverride, List<PhoneInfo> phoneInfoList) {
			this((TableCellRenderer)null, phoneInfoList);
			this.emptyOverride = emptyOverride;
		}
		
		public PhoneInfoTableCellRenderer(TableCellRenderer wrappedRenderer, List<PhoneInfo> phoneInfoList ) {
			super();
			this.wrappedRenderer = wrappedRenderer;
			this.phoneInfoList = phoneInfoList;
			label.setHorizontalAlignment(SwingConstants.CENTER);
		}
		
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			
			if (wrappedRenderer != null) {
				
				PhoneInfo info = phoneInfoList.get(row);
				
				// Selected and focus are passed as false, so the checkbox never shows selection
				// highlighting; this matches NoListSelectionModel.
				Component c = wrappedRenderer.getTableCellRendererComponent(table, value, false, false, row, column);
				
				c.setEnabled(info.isUpgradable());
				return c;
				
			} else {
				
				if (value == null || value.toString().length() == 0) {
					
					//We don't have this value in the model, so show the override text instead...
					label.setText(emptyOverride);
					
					
				} else {
				
					//Translate the value of the object through the message bundle.
					label.setText(PhoneSelectPanel.this.getMessage(value.toString()));
					
				}
				
				return label;
				
			}
			
		}

		
	}
	
	/**
	 * When one entry's upgrade flag changes, this sets the same flag on every entry whose MAC
	 * matches ignoring case. Those setUpgradeFirmware calls fire this listener again
	 * synchronously, and the ignore flag makes those nested events return at once, so there is no
	 * recursion and no repeated warning dialog.
	 */
	private PropertyChangeListener upgradeListener = new PropertyChangeListener() {

		private boolean ignore = false;
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			
			if (!ignore) {
				
				ignore = true;
				
				PhoneInfo info = (PhoneInfo)evt.getSource();
				
				//if you want to turn upgrading ON for a phone and
				//  that phone has no version number OR is
				//  external, warn the user to ensure that the
				//  phone and pc are on the same lan...
				if (info.isUpgradeFirmware()) {
					if ((!info.hasVersion()) || info.isExternal()) {
						new GenericWarningDialog(mainFrame, "w 250, h 150", "SAME_LAN_WARNING").setVisible(true);
					}
				}
				
				//If another phone object exists with the same mac address,
				//  we toggle its upgrade flag as well.
				String macAddress = info.getMacAddress();
				for (PhoneInfo otherInfo : allPhoneInfoList) {
					// Entries that differ only in the letter case of their MAC are treated as the
					// same phone here.
					if (macAddress.equalsIgnoreCase(otherInfo.getMacAddress())) {
						otherInfo.setUpgradeFirmware(info.isUpgradeFirmware());
					}
				}
				
				ignore = false;
				
			}
			
		}
	};

	private PropertyChangeListener repaintListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Repaints the whole panel, so both tables pick up version values that arrive from
			// updateVersions.
			PhoneSelectPanel.this.repaint();
		}
	};
	
}
