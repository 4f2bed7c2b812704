/*
 * Stores long strings as Longtext rows and reads them back. createLongtextImpl saves the first
 * piece under a new reference id and the remaining pieces with that first row as parent and an
 * increasing order number; getLongtextImpl loads the row with the id and appends the values of
 * rows whose reference is that id, sorted by order. Each method opens its own session and
 * transaction, rolls back on failure and closes the session in every case.
 */
package gran.app.adapter.kernel.longtext;

import gran.app.Config;
import gran.exception.GranException;
import gran.model.Longtext;
import gran.tools.Logger;

import java.util.Iterator;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.id.UUIDHexGenerator;

public class BaseLongtextAdapter implements LongtextAdapter {
	
	private static Logger log = new Logger("gran.app.adapter.kernel.longtext.BaseLongtextAdapter");
	
	public boolean init() {
		return true;
	}
	
	public String getDescription() {
		return "Base Longtext Kernel Adapter";
	}
	
	public String createLongtextImpl(String value) throws GranException {
		log.debug("createLongtextImpl called");
		// Generated before the try so the same id is saved on the first row and returned to the
		// caller.
		String reference = (String) new UUIDHexGenerator().generate(null, null);
		try {
			Session s = Config.getInstance().getSessionFactory().openSession();
			try {
				Transaction tx = s.beginTransaction();
				try {
					// the text is stored in 2000-character pieces that reference the first one
					int counter = value.length()/2000;

					String newReference = reference;
					Longtext fl= null;

					if (counter>=1) {
						fl = new Longtext( newReference, null, new Integer(0), value.substring(0,2000) );
						s.save( fl );
						for (int i=1; i<counter;i++) {
							String temp = value.substring(i*2000,i*2000+2000);
							s.save(new Longtext( (String) new UUIDHexGenerator().generate(null, null) , fl, new Integer(i), temp ));
						}
						// The remainder row is always saved, so a length of exactly 4000 gives a
						// last row holding an empty string.
						s.save(new Longtext( (String) new UUIDHexGenerator().generate(null, null) , fl, new Integer(counter), value.substring(counter*2000) ));
					} else {
						// Shorter than 2000 characters, so a single row with order 0 and no parent
						// holds the whole value.
						s.save( new Longtext( reference, null, new Integer(0), value ));
					}
					s.flush();
				} catch( Exception e ) {
					tx.rollback();
					throw new GranException( e );
				}
				// Placed after the inner try so the commit runs only when all saves and the flush
				// succeeded.
				tx.commit();
			} finally {
				s.close();
			}
		} catch( Exception e ) {
			// Rewraps with only the message of the caught exception.
			throw new GranException( e.getMessage() );
		}
		return reference;
	}
	
	public void removeLongtextImpl(String id) throws GranException {
		log.debug("removeLongtextImpl called");
		try {
			Session s = Config.getInstance().getSessionFactory().openSession();
			try {
				Transaction tx = s.beginTransaction();
				try {
					// Loads and deletes the row whose id is the given reference.
					Longtext longtext = (Longtext)s.load(Longtext.class, id);
					s.delete( longtext );
					s.flush();
				} catch( Exception e ) {
					tx.rollback();
					throw new GranException( e );
				}
				tx.commit();
			} finally {
				s.close();
			}
		} catch( Exception e ) {
			throw new GranException( e.getMessage() );
		}
	}
	
	public String getLongtextImpl(String id, String value) throws GranException {
		StringBuffer tmp = new StringBuffer();
		try {
			Session s = Config.getInstance().getSessionFactory().openSession();
			try {
				Transaction tx = s.beginTransaction();
				try {
					Longtext longtext = (Longtext)s.load(Longtext.class, id);
					tmp.append(longtext.getValue());
					// Appends the pieces after the first row's value in ascending order,
					// rebuilding the text in the order it was split.
					for( Iterator it = s.find("select l.value from l in class gran.model.Longtext where l.reference=? order by l.order",id, Hibernate.STRING).iterator(); it.hasNext(); ) {
						Object comment = it.next();
						tmp.append(comment);
					}
				} catch( Exception e ) {
					tx.rollback();
					throw new GranException( e );
				}
				tx.commit();
			} finally {
				s.close();
			}
		} catch( Exception e ) {
			throw new GranException( e.getMessage() );
		}
		return tmp.toString();
	}
	
}
