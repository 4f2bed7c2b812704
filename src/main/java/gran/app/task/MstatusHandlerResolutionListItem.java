package gran.app.task;

import gran.model.Mstatus;

import java.util.Collection;

/**
 * A message type that a user may apply to a task, with its resolutions and the ids of the users
 * who could handle the task after it.
 */
public class MstatusHandlerResolutionListItem {
	private Mstatus mstatus;
	private Collection resolutionList;
	private Collection handlerList;

	/**
	 * @param mstatus the message type
	 * @param resolutionList Resolution objects
	 * @param handlerList user id Strings
	 */
	public MstatusHandlerResolutionListItem(Mstatus mstatus, Collection resolutionList, Collection handlerList) {
		// The collections are kept as given, not copied, so the getters return the same
		// collections.
		this.mstatus = mstatus;
		this.resolutionList = resolutionList;
		this.handlerList = handlerList;
	}

	/**
	 * The id, name and default flag are read from the message type on each call.
	 */
	public String getId() {
		return mstatus.getId();
	}

	public String getName() {
		return mstatus.getName();
	}

	public boolean isDefault() {
		return mstatus.isDefault();
	}

	public Collection getResolutionList() {
		return resolutionList;
	}

	public Collection getHandlerList() {
		return handlerList;
	}
}
