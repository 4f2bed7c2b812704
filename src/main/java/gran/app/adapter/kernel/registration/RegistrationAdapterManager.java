package gran.app.adapter.kernel.registration;

/**
 * Answers what self-registration and new task access need. No adapter stands behind it.
 */
public class RegistrationAdapterManager {

	/**
	 * The filter given to new Pruser rows: filter "1", the default filter that is never deleted
	 * (no registration setting names a filter).
	 */
	public String getDefaultFilterId() {
		// This is a fixed value, not read from any setting, so every caller gets filter "1".
		return "1";
	}
}
