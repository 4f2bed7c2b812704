package gran.app;

import gran.exception.GranException;
import gran.model.User;

import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;

/**
 * Texts of the user interface, from the bundle gran/app/i18n*.properties. The first two letters
 * of the user's locale choose the language; the base bundle (English) answers the rest.
 */
public class I18n {
	private static final String BUNDLE = "gran.app.i18n";
	/**
	 * Bundles by language code; "" is the base bundle.
	 */
	private static HashMap bundles = new HashMap();

	/**
	 * Loads the base bundle. Safe to call again.
	 * @param sc servlet context of the application
	 * @throws GranException if the bundle is missing
	 */
	public static void loadConfig(ServletContext sc) throws GranException {
		// A null locale loads the base bundle, so a missing bundle fails at startup.
		getBundle(null);
	}

	/**
	 * The text for key in the user's language; a null user gets the base language, and a key the
	 * bundle lacks answers the key itself.
	 * @throws GranException if the bundle is missing
	 */
	public static String getString(User user, String key) throws GranException {
		ResourceBundle bundle = getBundle(user != null ? user.getLocale() : null);
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key shows up as the key itself instead of failing the page.
			return key;
		}
	}

	private static synchronized ResourceBundle getBundle(String locale) throws GranException {
		// "ru_RU" gives "ru" and "EN" gives "en". A null locale or one shorter than two characters
		// gives "", the base bundle.
		String language = locale != null && locale.length() >= 2 ? locale.substring(0, 2).toLowerCase() : "";
		ResourceBundle bundle = (ResourceBundle) bundles.get(language);
		if (bundle == null) {
			try {
				// The no-fallback control skips the JVM's default locale, so a language without
				// its own file gets the base bundle. Only .properties files are read.
				bundle = ResourceBundle.getBundle(BUNDLE, new Locale(language),
						ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
			} catch (MissingResourceException e) {
				throw new GranException(e, "Can't load " + BUNDLE);
			}
			// Cached per language and never reloaded while the application runs.
			bundles.put(language, bundle);
		}
		return bundle;
	}
}
