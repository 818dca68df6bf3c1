/*
 * Builds the list of phones by reading extension fields from the data manager's path-addressed
 * store. loadModel first finds which of the four boxes report the in-service state. For each of
 * those boxes it reads eleven fields for extensions 1 through 16, builds a PhoneInfo from them,
 * and keeps it unless the optional filter rejects it. Every read goes through get, which fills a
 * path template with its arguments and asks the communication manager's data manager for the
 * value.
 */
package com.welvotor.phoneupgrade;

import com.welvotor.common.Filter;
import com.welvotor.common.ModelLoader;
import com.welvotor.phoenix.data.CommunicationManager;
import com.welvotor.phoenix.data.DataAccessType;
import com.welvotor.phoenix.data.DataManager;
import com.welvotor.phoenix.data.TSDataAccessException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class PhoneInfoLoader extends ModelLoader<List<PhoneInfo>> {

	/**
	 * Boxes run from 1 to MAX_BOXES and extensions from 1 to MAX_LEXT, both inclusive, so one load
	 * reads at most 4 × 16 = 64 extensions.
	 */
	private static final int MAX_BOXES = 4;
	private static final int MAX_LEXT = 16;
	
	private static final String ACTIVE_BOX_STATE = "IN_SERVICE";

	private CommunicationManager communicationManager;
	
	/**
	 * The box number fills {0}, e.g. box 2 gives "/db/platform/box[2]/operState".
	 */
	private MessageFormat BOX_STATE_PATH = new MessageFormat("/db/platform/box[{0}]/operState");
	
	/**
	 * Templates take the extension as {0} and the box as {1}; e.g. extension 3 on box 1 gives
	 * "/db/localExt[3]/box[1]/displayName".
	 */
	private MessageFormat DISPLAY_NAME_PATH = new MessageFormat("/db/localExt[{0}]/box[{1}]/displayName");
	private MessageFormat EXT_TYPE_PATH = new MessageFormat("/db/localExt[{0}]/box[{1}]/extType");
	private MessageFormat FIRST_NAME_PATH = new MessageFormat("/db/localExt[{0}]/box[{1}]/firstName");
	private MessageFormat HANDSET_ID_PATH = new MessageFormat("/db/localExt[{0}]/box[{1}]/handsetID");
	private MessageFormat LAST_NAME_PATH = new MessageFormat("/db/localExt[{0}]/box[{1}]/lastName");
	private MessageFormat LOCATION_PATH = new MessageFormat("/db/localExt[{0}]/box[{1}]/location");
	private MessageFormat MAC_ADDRESS_PATH = new MessageFormat("/db/localExt[{0}]/box[{1}]/macAddress");
	private MessageFormat PHONE_TYPE_PATH = new MessageFormat("/db/localExt[{0}]/box[{1}]/phoneType");
	private MessageFormat PHONE_URL_PATH = new MessageFormat("/db/localExt[{0}]/box[{1}]/phoneURL");
	private MessageFormat PHONE_PORT_PATH = new MessageFormat("/db/localExt[{0}]/box[{1}]/phonePort");
	private MessageFormat REGISTERED_PATH = new MessageFormat("/db/localExt[{0}]/box[{1}]/registered");
	
	/**
	 * While null, every extension of an active box is kept.
	 */
	private Filter<PhoneInfo> filter = null;
	
	public PhoneInfoLoader(CommunicationManager communicationManager) {
		this.communicationManager = communicationManager;
	}
	
	public void setFilter(Filter<PhoneInfo> filter) {
		this.filter = filter;
	}
	
	@Override
	protected void loadModel(List<PhoneInfo> model) throws TSDataAccessException {
		// The list is emptied and refilled in place, so callers holding the same list see the new
		// contents.
		model.clear();
		// Inactive boxes are skipped entirely, so none of their extension paths are read.
		for(Integer boxId : getActiveBoxIds()) {
			for(int extId = 1; extId <= MAX_LEXT; extId++) {
				PhoneInfo phone = new PhoneInfo(extId, boxId);
				phone.setDisplayName(get(DISPLAY_NAME_PATH, phone.getExtId(), phone.getBoxId()));
				phone.setExtType(get(EXT_TYPE_PATH, phone.getExtId(), phone.getBoxId()));
				phone.setFirstName(get(FIRST_NAME_PATH, phone.getExtId(), phone.getBoxId()));
				phone.setHandsetID(get(HANDSET_ID_PATH, phone.getExtId(), phone.getBoxId()));
				phone.setLastName(get(LAST_NAME_PATH, phone.getExtId(), phone.getBoxId()));
				phone.setLocation(get(LOCATION_PATH, phone.getExtId(), phone.getBoxId()));
				phone.setMacAddress(get(MAC_ADDRESS_PATH, phone.getExtId(), phone.getBoxId()));
				phone.setPhoneType(SupportedPhoneType.getModelEnum(get(PHONE_TYPE_PATH, phone.getExtId(), phone.getBoxId())));
				phone.setPhoneURL(get(PHONE_URL_PATH, phone.getExtId(), phone.getBoxId()));
				phone.setPhonePort(DataAccessType.NULLABLE_INTEGER.translateValueForModel("", get(PHONE_PORT_PATH, phone.getExtId(), phone.getBoxId())));
				phone.setRegistered(get(REGISTERED_PATH, phone.getExtId(), phone.getBoxId()));
				// Same as filter == null || filter.include(phone).
				if(!(filter != null && !filter.include(phone)))
					model.add(phone);
			}
		}
	}

	@Override
	protected void saveModel(List<PhoneInfo> model) throws TSDataAccessException {
	}

	private List<Integer> getActiveBoxIds() throws TSDataAccessException {
		List<Integer> activeBoxIds = new ArrayList<Integer>();
		for(int i = 1; i <= MAX_BOXES; i++) {
			String boxStatePath = BOX_STATE_PATH.format(new Object[]{i});
			// The constant is the receiver of equals, so a null value from the data manager counts
			// as inactive instead of throwing.
			if(ACTIVE_BOX_STATE.equals(getDataManager().get(boxStatePath)))
				activeBoxIds.add(i);
		}
		return activeBoxIds;
	}
	
	private String get(MessageFormat path, Object... params) throws TSDataAccessException {
		String resolvedPath = path.format(params);
		return getDataManager().get(resolvedPath);
	}

	private DataManager getDataManager() {
		// Fetched on every read rather than cached, so each read uses whatever data manager the
		// communication manager returns at that moment.
		return communicationManager.getDataManager();
	}
}
