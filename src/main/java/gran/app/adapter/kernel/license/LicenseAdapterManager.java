/*
 * Forwards each license operation to the first adapter in the collection given to the constructor;
 * later adapters in the collection are never called. When the collection is empty, every method
 * throws a GranException with "Invalid license".
 */
package gran.app.adapter.kernel.license;

import gran.exception.GranException;
import gran.model.User;

import java.util.Collection;
import java.util.Iterator;

public class LicenseAdapterManager {
	private Collection la;
	public void expireTest() throws GranException {
		int count = 0;
		// The loop returns during its first pass, so count is 0 whenever it is tested and the
		// increment never takes effect.
		for( Iterator it = la.iterator(); it.hasNext(); count++ ) {
			if( count == 0 ) {
				LicenseAdapter licenseAdapter = (LicenseAdapter)it.next();
				licenseAdapter.expireTestImpl();
				return;
			}
		}
		// Reached only when the collection has no adapters.
		throw new GranException( "Invalid license" );
	}
	
	public String getVersionDescription() throws GranException {
		int count = 0;
		for( Iterator it = la.iterator(); it.hasNext(); count++ ) {
			if( count == 0 ) {
				LicenseAdapter licenseAdapter = (LicenseAdapter)it.next();
				return licenseAdapter.getVersionDescriptionImpl();
			}
		}
		throw new GranException( "Invalid license" );
	}
	
	public boolean canCreateUser( String parentId ) throws GranException {
		int count = 0;
		for( Iterator it = la.iterator(); it.hasNext(); count++ ) {
			if( count == 0 ) {
				LicenseAdapter licenseAdapter = (LicenseAdapter)it.next();
				return licenseAdapter.canCreateUserImpl( parentId );
			} 
		}
		throw new GranException( "Invalid license" );
	}
	
	public boolean canUploadFile( User user ) throws GranException {
		int count = 0;
		for( Iterator it = la.iterator(); it.hasNext(); count++ ) {
			if( count == 0 ) {
				LicenseAdapter licenseAdapter = (LicenseAdapter)it.next();
				return licenseAdapter.canUploadFileImpl( user );
			} 
		}
		throw new GranException( "Invalid license" );
	}
	
	public boolean isHosted() throws GranException {
		int count = 0;
		for( Iterator it = la.iterator(); it.hasNext(); count++ ) {
			if( count == 0 ) {
				LicenseAdapter licenseAdapter = (LicenseAdapter)it.next();
				return licenseAdapter.isHostedImpl();
			}
		}
		throw new GranException( "Invalid license" );
	}
	
	/**
	 * The same first-adapter rule without a counter: the return inside the loop ends it after one
	 * call.
	 */
	public void setMaximumChildAllowed(String userId, Integer childsAllowed) throws GranException {
		for( Iterator it = la.iterator(); it.hasNext(); ) {
			LicenseAdapter licenseAdapter = (LicenseAdapter)it.next();
			licenseAdapter.setMaximumChildsAllowedImpl(userId, childsAllowed);
			return;
		}
		throw new GranException( "Invalid license" );
	}
	
	private final void initFields() {
		this.la = null;
	}
	/**
	 * Stores the given collection reference; methods call iterator() on it, so a null collection
	 * makes each call throw NullPointerException.
	 */
	public LicenseAdapterManager( Collection la ) {
		this.initFields();
		this.la = la;
	}
}
