/*
 * Fans each attachment operation out to a configured collection of AttachmentAdapter instances, in
 * that collection's iteration order. getAttachments and buttonClicked thread a value through the
 * chain, starting from null and from false, and return whatever the last adapter produced. The
 * void operations simply call each adapter in turn. A GranException from any adapter stops the
 * loop, so the adapters after it are skipped.
 */
package gran.app.adapter.kernel.attachment;

import com.oreilly.servlet.MultipartRequest;

import gran.exception.GranException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Every call runs all adapters in iteration order.
 */
public class AttachmentAdapterManager {
	private Collection adapters;

	public Collection getAttachments(String taskId) throws GranException {
		Collection attachments = null;
		
		for (Iterator i = adapters.iterator(); i.hasNext(); ) {
			AttachmentAdapter a = (AttachmentAdapter) i.next();
			// Example: with adapters X then Y, X receives null and Y receives X's collection, and
			// the caller sees Y's result. An empty adapter collection makes this method return
			// null.
			attachments = a.getAttachmentsImpl(taskId, attachments);
		}
		
		return attachments;
	}
	
	public boolean buttonClicked(String fileName, MultipartRequest multi) throws GranException {
		boolean out = false;
		
		for (Iterator i = adapters.iterator(); i.hasNext(); ) {
			AttachmentAdapter a = (AttachmentAdapter) i.next();
			// With no adapters the answer stays false.
			out = a.buttonClickedImpl(fileName, multi, out);
		}
		
		return out;
	}
	
	public void deleteAttachments(String taskId, MultipartRequest multi) throws GranException {
		for (Iterator i = adapters.iterator(); i.hasNext(); ) {
			AttachmentAdapter a = (AttachmentAdapter) i.next();
			a.deleteAttachmentsImpl(taskId, multi);
		}
	}
	
	public void saveAttachment(String taskId, MultipartRequest multi) throws GranException {
		for (Iterator i = adapters.iterator(); i.hasNext(); ) {
			AttachmentAdapter a = (AttachmentAdapter) i.next();
			a.saveAttachmentImpl(taskId, multi);
		}
	}
	
	public void deleteAllAttachments(String taskId) throws GranException {
		for (Iterator i = adapters.iterator(); i.hasNext(); ) {
			AttachmentAdapter a = (AttachmentAdapter) i.next();
			a.deleteAllAttachmentsImpl(taskId);
		}
	}
	
	public void saveAttachmentsFromMessage(Map attachments, String userId, String taskId) throws GranException {
		for (Iterator i = adapters.iterator(); i.hasNext(); ) {
			AttachmentAdapter a = (AttachmentAdapter) i.next();
			a.saveAttachmentsFromMessageImpl(attachments, userId, taskId);
		}
	}

	private final void initFields() {
		this.adapters = null;
	}
	
	/**
	 * The collection is stored as given and must not be null before any call.
	 */
	public AttachmentAdapterManager(Collection adapters) {
		initFields();
		
		this.adapters = adapters;
	}
}
