/*
 * Contract for license adapters: an expiry check, version text, checks for creating users and
 * uploading files, the hosted flag, and setting a user's child limit.
 */
package gran.app.adapter.kernel.license;

import gran.app.adapter.kernel.KernelAdapter;
import gran.exception.GranException;
import gran.model.User;

public interface LicenseAdapter extends KernelAdapter {
	public void expireTestImpl() throws GranException;
	public String getVersionDescriptionImpl() throws GranException;
	public boolean canCreateUserImpl( String parentId ) throws GranException;
	public boolean canUploadFileImpl( User user ) throws GranException;
	public boolean isHostedImpl() throws GranException;
	public void setMaximumChildsAllowedImpl(String userId, Integer childsAllowed) throws GranException;
}
