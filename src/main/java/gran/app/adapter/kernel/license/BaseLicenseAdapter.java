/*
 * Reads license settings from JVM system properties and enforces them: a signature computed from
 * the settings must match the supplied one, the user count must stay within the licensed units,
 * and task ages must stay within the expiration period. init fills the fields that every other
 * method reads, so it has to run before them; expireTestImpl calls it itself. canCreateUserImpl
 * compares user counts against both the licensed units and each user's own child limit, which
 * setMaximumChildsAllowedImpl stores in the database.
 */
package gran.app.adapter.kernel.license;

import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.cache.UserCacheItem;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.Task;
import gran.model.User;
import gran.tools.Logger;
import gran.tools.MD5;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

public class BaseLicenseAdapter implements LicenseAdapter {
	
	private static Logger log = new Logger("gran.app.adapter.kernel.license.BaseLicenseAdapter");
	private String product;
	private Integer expiration;
	private String licensee;
	private Integer units;
	private String signature;
	private String type;
	
	public boolean init() {
		product = System.getProperty("trackstudio.license.product");
		// new Integer(String) throws NumberFormatException when the property is absent or not a
		// decimal integer, so init throws instead of returning false.
		expiration = new Integer(System.getProperty("trackstudio.license.expiration"));
		licensee = System.getProperty("trackstudio.license.licensee");
		units = new Integer(System.getProperty("trackstudio.license.units"));
		signature = System.getProperty("trackstudio.license.signature");
		type = System.getProperty("trackstudio.license.type");
		
		log.debug("Product:" + product);
		log.debug("Expiration:" + expiration);
		log.debug("Type:" + type);
		log.debug("Licensee:" + licensee);
		log.debug("Units:" + units);
				
		return true;		
	}
	
	public String getDescription() {
		return "Base License Kernel Adapter";
	}
	
	public void expireTestImpl() throws GranException {
		try {
			Integer users = null;
			List tasks = null;
			// Re-reads the properties so the check uses their current values rather than those
			// from an earlier init.
			this.init();
			Session s = Config.getInstance().getSessionFactory().openSession();
			try {
				tasks = s.find("from gran.model.Task");
				log.assertVal( tasks != null, "Error condition 1, please contact support" );
				// The count query returns a single row, and its first element is the total number
				// of users.
				users = (Integer)s.find("select count(u.id) from u in class gran.model.User").get(0);
				log.assertVal( users != null, "Error condition 2, please contact support" );
			} catch( Exception e ) {
				e.printStackTrace();
				throw new GranException( e );
			} finally {
				s.close();
			}
			// Any change to expiration, licensee, type or units alters the recomputed value, so
			// the signature property must be regenerated with them.
			if( !this.getSignature().equals( signature )) throw new GranException( "Invalid license " );
			if( users ==  null || units == null ) throw new GranException( "License error, database error" );
			// Units of 0 means no user limit; for example, units 10 with 11 users throws.
			if( units.intValue() != 0 && users > units.intValue() ) throw new GranException( "Sorry, but only " + units + " users licensed." );
			if( expiration == null ) throw new GranException( "License error, database error" );
			if( tasks != null && expiration.intValue() != 0) {
				// the license counts as expired once more than 50 tasks are older than the expiration period (in days)
				int pastElements = 0;
				for( Iterator it =  tasks.iterator(); it.hasNext();) {
					Task t1 = (Task) it.next();
					// Age is in whole days by integer division, so a task submitted 30.9 days ago
					// counts as 30 and is past only when that exceeds the expiration value; an
					// expiration of 0 skips this loop entirely.
					if((System.currentTimeMillis() - t1.getSubmitdate().getTime())/(1000*60*60*24) > expiration.intValue()) {
						pastElements++;
						if (pastElements> 50) throw new GranException( "Your license has been already expired" );
					}
				}
			}
		} catch( GranException e ) {
			throw e;
		} catch( Exception e ) {
			throw new GranException( e );
		}
	}
	
	public boolean canCreateUserImpl( String parentId ) throws GranException {
		try {
			boolean result = true;
			// Each cache item in the chain returned for parentId is checked, and the first limit
			// that is hit decides the answer.
			Iterator it = AdapterManager.getInstance().getUserAdapterManager().getUserChain( null, parentId ).iterator();
			while( it.hasNext() ) {
				UserCacheItem uci = (UserCacheItem)it.next();

				Integer childAllowed = uci.getUser().getChildAllowed();
				
				Collection c = AdapterManager.getInstance().getUserAdapterManager().getUserAndChildrenCollection( uci.getUser().getId() );
				
				// The unit limit uses <=, so units 5 with a collection of 5 already refuses,
				// whereas the child limit below uses <, so childAllowed 5 with a size of 5 still
				// allows.
				if ( units!=null && !units.equals(new Integer(0)) && units.intValue() <= c.size() ) return false;
				
				if (childAllowed!=null && !childAllowed.equals(new Integer(0)) && childAllowed.intValue() < c.size() ) {
					result = false; break;
				}
			}
			return result;
		} catch( Exception e ) {
			throw new GranException( e );
		}
	}
	
	public boolean canUploadFileImpl(User user) throws GranException {
		// Non-hosted licenses always allow uploads; hosted ones allow only user id "1" or a user
		// whose service string contains 'U'.
		if (type.equals( "HOSTED" )) {
			if ( user.getId().equals("1") || ( user.getService()!=null && user.getService().indexOf('U')!= -1 ) ) return true;
			else return false;
		} else return true;
	}
	
	public void setMaximumChildsAllowedImpl(String userId, Integer childsAllowed) throws GranException {
		try {
			Session s = Config.getInstance().getSessionFactory().openSession();
			Transaction tx = s.beginTransaction();
			try {
				User u = (User)s.load(User.class, userId );
				u.setChildAllowed( childsAllowed );
				s.update(u);
				tx.commit();
			} catch( Exception e ) {
				tx.rollback();
				throw new GranException( e );
			} finally {
				s.close();
			}
			// Reached only after the commit succeeded, so cached items for the user and its
			// parents are dropped and re-read with the new limit.
			UserCacheManager.getInstance().invalidateUserAndParents(userId);
		} catch( Exception e ) {
			throw new GranException( e );
		}
	}
	
	/**
	 * Hashes two groups of license fields with MD5, hashes their combination again and adds a
	 * fixed prefix; the result must equal the signature property exactly.
	 */
	private final String getSignature() throws GranException {
		try {
			String s1 = MD5.encode("SIGN1TrackStudio Enterprise 2.7" + expiration + licensee);
			String s2 = MD5.encode("SIGN2" + type + licensee + units);
			String s3 = MD5.encode( s1 + "trackstudio" + s2 );
			String s = "TSL780527-"+s3;
			return s;
		} catch( Exception e ) {
			throw new GranException( e );
		}
	}
	
	public boolean isHostedImpl() throws GranException {
		return (type.equals( "HOSTED" ) );
	}
	
	/**
	 * Builds the text from the license type; when units is 0 the user count is left out, and any
	 * type not listed throws.
	 */
	public String getVersionDescriptionImpl() throws GranException {
		String version="TrackStudio 2.8.7";
		if (type.equals( "HOSTED" ) ) return version+". Hosted License";
		if (type.equals( "EVAL" ) ) return version+". Evaluation License ("+expiration+"-Day Trial), "+units+" users allowed. <a target=_new href=\"http://www.vendor.example/products-epricing.html\">Purchase today!</a>";
		if (type.equals( "COMMERCE" ) ) return version+( units.intValue() != 0 ? ", licensed to "+licensee+", "+units+" users allowed" : ", licensed to "+licensee );
		if (type.equals( "NONCOMMERCE" ) ) return version+( units.intValue() != 0 ? ", licensed to "+licensee+" (NON-COMMERCIAL license), "+units+" users allowed" : ", licensed to "+licensee+" (NON-COMMERCIAL license)")+"";
		if (type.equals( "GLOBAL" ) || type.equals( "SITE" )) return version+", licensed to "+licensee+", global license";
		throw new GranException( "Unknown license type" );
	}
}
