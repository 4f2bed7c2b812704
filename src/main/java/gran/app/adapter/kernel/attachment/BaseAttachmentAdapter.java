/*
 * Stores task attachments as plain files in a directory named by the task id under the configured
 * upload directory, so the file system is the only record of them. Listing reads that directory.
 * Form uploads arrive as a temp file and are renamed into it, and message attachments are streamed
 * into it from input streams. Each change calls TaskCacheManager.invalidateAttachments so cached
 * attachment lists are rebuilt.
 */
package gran.app.adapter.kernel.attachment;

import com.oreilly.servlet.MultipartRequest;

import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.app.task.Attachment;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.User;
import gran.tools.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class BaseAttachmentAdapter implements AttachmentAdapter {
	private static Logger log = new Logger("gran.app.adapter.kernel.attachment.BaseAttachmentAdapter");
	
	public boolean init() {
		return true;
	}

	public String getDescription() {
		return "Base Attachment Kernel Adapter";
	}

	/**
	 * Rebuilds the list from disk on every call and ignores input. A missing directory yields an
	 * empty list, not null.
	 */
	public Collection getAttachmentsImpl(String taskId, Collection input) throws GranException {
		log.call("getAttachmentsImpl");
		
		File dir = new File(
		        Config.getInstance().getUploadDir() + '/' + taskId);
		
		Collection attachments = new ArrayList();
		
		if (dir.isDirectory()) {
			File[] attArray = dir.listFiles();
			// Sorting File objects orders them by abstract path name, so attachments come back in
			// file-name order within the directory.
			Arrays.sort(attArray);
			
			for (int i=0; i<attArray.length; i++) {
				attachments.add(new Attachment(attArray[i]));
			}
			
			return (attachments);
		} else {
			return (attachments);
		}		
	}
	
	/**
	 * Returns true whenever the request carries any parameter named fileName, even an empty one.
	 * The input argument is ignored.
	 */
	public boolean buttonClickedImpl(String fileName, MultipartRequest multi, boolean input) throws GranException {
		log.call("buttonClickedImpl");
		try {
			log.debug(multi.getParameter(fileName) + " clicked");
			if (multi.getParameter(fileName) == null) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
	}
	
	public void deleteAttachmentsImpl(String taskId, MultipartRequest multi) throws GranException {
		log.call("deleteAttachmentsImpl");
	
		try {
			// FILE may repeat, with one value per file to delete. The result of File.delete is
			// ignored, so missing files are passed over silently.
			String[] files = multi.getParameterValues("FILE");
			  if ((files != null) && (taskId != null)) {
			    for (int i=0; i < files.length; i++) {
			      // only the plain file name, so no path can leave the task directory
			      new File(
			      	Config.getInstance().getUploadDir() + '/' + taskId + '/' +
			        new File(files[i]).getName()).delete();
			    }
	
			    TaskCacheManager.getInstance().invalidateAttachments(taskId);
			  }
		} catch (Exception e) {
			throw new GranException(e);
		}
	  
	}
	
	public void saveAttachmentImpl(String taskId, MultipartRequest multi) throws GranException {
		log.call("saveAttachmentImpl");
		
		try {
			// The upload is expected at the temp file that MyFileRenamePolicy named for the "att"
			// part. It is moved under its plain original name, and a null name becomes "null".
			String tempFileName = Config.getInstance().getUploadDir() + '/' + multi.getFilesystemName("att");
	
			// When taskId is null the temp upload is discarded. Cache invalidation runs in both
			// branches.
			if (taskId != null) {
			  File dirFile = new File(
			  	Config.getInstance().getUploadDir() + '/' + taskId);
			      
			  if (!dirFile.isDirectory()) {
				dirFile.mkdirs();
			  }
			  
			  File dcFile = new File(tempFileName);
			  if (!dcFile.renameTo(new File(
			    	Config.getInstance().getUploadDir() + '/' + taskId + '/' +
			        new File(String.valueOf(multi.getOriginalFileName("att"))).getName()))) {
			    // This GranException is caught just below and wrapped once more.
			    throw new GranException("Attachment " + multi.getOriginalFileName("att") + " could not be saved");
			  }
			} else {
				File dcFile = new File(tempFileName);
			    dcFile.delete();
			}
			
			TaskCacheManager.getInstance().invalidateAttachments(taskId);
		} catch (Exception e) {
			throw new GranException(e);
		}
	}
	
	public void deleteAllAttachmentsImpl(String taskId) throws GranException {
		log.call("deleteAllAttachmentsImpl");
		try {
			if (taskId != null) {
				File dirFile = new File(
				        Config.getInstance().getUploadDir() + '/' + taskId);
				
				// Only plain files are deleted inside the loop. File.delete removes the directory
				// afterwards only if it is then empty.
				if (dirFile.exists() && dirFile.isDirectory()) {
					File[] files = dirFile.listFiles();
					for (int f=0; f<files.length; f++) {
						File file = files[f];
						if (file.isFile()) {
							file.delete();
						}
					}
					
					dirFile.delete();
					TaskCacheManager.getInstance().invalidateAttachments(taskId);
				}
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
	}
	
	/**
	 * Writes each map entry, keyed by file name with an InputStream value, into the task
	 * directory. This requires the user's license to allow uploads and the user to be permitted
	 * the UPLOAD_CREATE action.
	 */
	public void saveAttachmentsFromMessageImpl(Map attachments, String userId, String taskId) throws GranException {
		try {
			String absolutePath = null;
			User user = UserCacheManager.getInstance().find(userId).getUser();

			if (AdapterManager.getInstance().getLicenseAdapterManager().canUploadFile(user) && UserCacheManager.getInstance().find(user.getId()).canAction("UPLOAD_CREATE")) {
				absolutePath = Config.getInstance().getUploadDir() + '/' + taskId;
			}
			
			log.assertVal(absolutePath != null, "user can not upload files, permission denied");
			
			// Without permission nothing is written, yet the attachment cache is still invalidated
			// below.
			if (absolutePath != null) {
				if (!attachments.isEmpty()) {
					BufferedInputStream input = null;
					BufferedOutputStream output = null;
					for (Iterator a = attachments.keySet().iterator(); a.hasNext(); ) {
						try {
							String filename = (String) a.next();
							input = new BufferedInputStream((InputStream) attachments.get(filename));
							log.debug("file upload started");
		
							/* store the file in the task's upload directory, under its plain name */
				            new File(absolutePath).mkdirs();
				            // getName keeps only the last path element, so "dir/report.pdf" is
				            // stored as "report.pdf". FileOutputStream replaces any existing file
				            // of that name.
				            output = new BufferedOutputStream(new FileOutputStream(absolutePath + '/' + new File(String.valueOf(filename)).getName()));
		
				            int c;
				            // Copies one byte at a time until read returns -1 at end of stream.
				            while ((c = input.read()) > -1) {
				            	output.write(c);
				            }
				            output.close();
				            input.close();
						} catch (IOException e) {
							if (output != null) {
								output.close();
							}
							if (input != null) {
								input.close();
							}
							throw new GranException(e);
						}
						log.debug("file was uploaded");
					}
				}
			}
			TaskCacheManager.getInstance().invalidateAttachments(taskId);
		} catch (Exception e) {
			throw new GranException(e);
		}
	}
}
