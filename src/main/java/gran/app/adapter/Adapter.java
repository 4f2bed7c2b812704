package gran.app.adapter;

/**
 * Base of every adapter interface. AdapterManager calls init once, when it creates the adapter.
 */
public interface Adapter {
	/**
	 * Prepares the adapter.
	 * @return true if the adapter is ready
	 */
	boolean init();

	/**
	 * Only used in AdapterManager's log messages when init fails or returns false.
	 */
	String getDescription();
}
