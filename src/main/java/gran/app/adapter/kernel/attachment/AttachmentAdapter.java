/*
 * Contract that each attachment kernel adapter fulfils, with AttachmentAdapterManager calling
 * these Impl methods in turn. The two methods taking an input argument receive the previous
 * adapter's result and return the next one.
 */
package gran.app.adapter.kernel.attachment;

import com.oreilly.servlet.MultipartRequest;

import gran.app.adapter.kernel.KernelAdapter;
import gran.exception.GranException;

import java.util.Collection;
import java.util.Map;

public interface AttachmentAdapter extends KernelAdapter {
	public Collection getAttachmentsImpl(String taskId, Collection input) throws GranException;
	public boolean buttonClickedImpl(String fileName, MultipartRequest multi, boolean input) throws GranException;
	public void deleteAttachmentsImpl(String taskId, MultipartRequest multi) throws GranException;
	public void saveAttachmentImpl(String taskId, MultipartRequest multi) throws GranException;
	public void deleteAllAttachmentsImpl(String taskId) throws GranException;
	public void saveAttachmentsFromMessageImpl(Map map, String userId, String taskId) throws GranException;
}
