/*
 * Stores uploaded attachments as temp files, converts multipart uploads into them, and reads form
 * item values from a binder's smart database. An attachment is keyed by its temp file's name, and
 * the Attach bean is rebuilt from that key on each call. Each insert or update writes the stream
 * to disk and then stores the original file name in the request session under the same key, where
 * getFileInfoFromSession reads it back. Each stream-copy and object read/write helper closes the
 * streams it is given, so callers must not reuse them.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.v1.bean.Attach;
import jp.co.fenritia.hibiki.rest.v1.bean.JaxbList;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.BodyPartEntity;
import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.glassfish.jersey.media.multipart.MultiPart;

public class AttachUtil {
	/**
	 * Key under which the original upload file name is stored in the per-file session map.
	 */
	public static final String FILE_INFO_FILENAME = "fileName";

	public static List<Attach> selectAttaches() throws Exception{

		List<Attach> result = new ArrayList<Attach>();
		File dir = Attach.createTempDir();
		// Every file in the temp directory is offered as an attachment; any file whose Attach
		// cannot be built is skipped silently.
		for(File source : dir.listFiles()){
			try {
				result.add(new Attach(source.getName()));
			}
			catch(Exception e){
			}
		}

		return result;
	}

	/**
	 * Only an IOException is turned into a 500 RestErrorException; any other exception from the
	 * Attach constructor propagates unchanged.
	 */
	public static Attach selectAttach(String key) throws Exception{

		try {
			return new Attach(key);

		} catch (IOException e) {
			throw new RestErrorException(500,
					"Has exception when select attach");
		}

	}

	public static Attach insertAttach(String filename, InputStream is) throws Exception {

		File tempFile = Attach.createTempFile();
		OutputStream os = new FileOutputStream(tempFile);
		// copyStream closes both the request stream and the file stream.
		copyStream(is, os);

		// The session entry is keyed by the temp file name, which is also the key of the returned
		// Attach.
		saveFileInfoToSession(filename, tempFile);

		return new Attach(tempFile.getName());
	}

	public static void saveFileInfoToSession(String originalFileName, File datFile) {
		Session session = SessionValidator.getRequestSession();
		Map<String, String> fileInfo = new HashMap<String, String>();
		fileInfo.put(FILE_INFO_FILENAME, originalFileName);
		session.setAttribute(datFile.getName(), fileInfo);
	}

	@SuppressWarnings("unchecked")
	public static Map<String, String> getFileInfoFromSession(String fileId) {

		Session session = SessionValidator.getRequestSession();
		Map<String,String> fileInfo = null;
		try{
			fileInfo = (Map<String,String>) session.getAttribute(fileId);

		}catch(Exception e){
		}

		return fileInfo;
	}

	public static Attach updateAttach(String key, InputStream is)
			throws Exception {

		Attach attach = selectAttach(key);

		// The existing file at the attachment's path is overwritten in place, so the key stays the
		// same.
		File tempFile = new File(attach._getPath());
		OutputStream os = new FileOutputStream(tempFile);
		copyStream(is, os);

		saveFileInfoToSession(attach.getName(), tempFile);

		return new Attach(tempFile.getName());
	}

	public static Attach deleteAttach(String key) throws Exception {

		Attach attach = selectAttach(key);

		File file = new File(attach._getPath());
		// A plain file on disk is deleted if present; otherwise the same path is tried in the
		// FileDAO smart DB local store. The Attach returned was built before deletion.
		if (file.exists()) {
			file.delete();
		}
		else if(FileDAO.getInstance().existsSmartDBLocalFile(attach._getPath()))
		{
			FileDAO.getInstance().deleteSmartDBLocalFile(new String[]{attach._getPath()});
		}

		return attach;
		}

	public static void copyStream(String srcPath, String destPath) throws IOException {
		InputStream in = new FileInputStream(srcPath);
		OutputStream os;
		try {
			os = new FileOutputStream(destPath);
		} catch (IOException e) {
			safe_close(in);
			throw e;
		}
		copyStream(in, os);
	}

	public static void copyStream(InputStream is, OutputStream os)
			throws IOException {

		int bufferSize = 100;
		int len = -1;
		// Buffer of 100 * 1024 = 102400 bytes; each read writes only the len bytes actually read.
		byte b[] = new byte[bufferSize * 1024];
		try {
			while ((len = is.read(b, 0, b.length)) != -1) {
				os.write(b, 0, len);
			}
			os.flush();
		} finally {
			safe_close(is);
			safe_close(os);
		}
	}

	public static void writeObject(Object is, ObjectOutputStream os) throws IOException {
		try {
			os.writeObject(is);
		} finally {
			safe_close(os);
		}
	}

	public static Object readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
		try {
			return is.readObject();
		} finally {
			safe_close(is);
		}
	}

	public static void safe_close(Closeable h) {
		// A null handle is ignored, and a close failure is only printed, never thrown.
		if (h != null)
			try {
				h.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

    /**
     * Returns null as soon as any link is missing: cabinet, database, form, form item or record;
     * otherwise the stored data of that item in that record.
     */
    public static FormItemData fetchItemData(long binder_id, long record_id, int item_id) throws Exception {
    	Account account = SessionValidator.getRequestAccount();
    	Binder binder = BRD.getBinderDAO().findById(binder_id);
		SmartCabinet cabinet = binder.getSmartCabinet();
		if (cabinet == null) {
			return null;
		}
		SmartDatabase smartDatabase = cabinet.getDatabase();
		if (smartDatabase == null) {
			return null;
		}
		SmartForm form = cabinet.getForm();
		if (form == null) {
			return null;
		}
		DatabaseSession db = null;
        try {
        	db = Application.getHibikiApplication().getDatabaseSession();
        	// The form's item map is looked up with a boxed Integer key.
        	FormItem formItem = form.getItemMap().get(new Integer(item_id));
        	if (formItem == null) {
        		return null;
        	}
        	DataRecord dataRecord = smartDatabase.get(db, record_id, account, null);
			if (dataRecord == null) {
				return null;
			}
			return dataRecord.getData(formItem.getId());
        }
        finally {
            // The database session is closed on every path, including the early null returns.
            if (db != null) {
                db.close();
            }
        }
    }

    public static Object fileUpload(MultiPart multiPart) throws Exception {
    	List<Attach> result = new ArrayList<Attach>();

		for (BodyPart bodyPart : multiPart.getBodyParts()) {
			BodyPartEntity bodyPartEntity = (BodyPartEntity)bodyPart.getEntity();

			InputStream is = bodyPartEntity.getInputStream();
			ContentDisposition cd = bodyPart.getContentDisposition();

			// Parts without a content disposition or file name, such as plain form fields, are
			// skipped.
			if (cd == null || StringUtils.isEmpty(cd.getFileName())) {
				continue;
			}

			String fileName = cd.getFileName();
			// Prefer the filename taken directly from the raw header when it differs from the parsed one
			String contentDisposition = bodyPart.getHeaders().getFirst("Content-Disposition");
			if (!StringUtils.isEmpty(contentDisposition)) {
				// Takes the text between filename=" and the next quote; for filename="a b.txt" the
				// match is a b.txt.
				Pattern p = Pattern.compile("(?<=filename=\")(.*?)(?=\\\")");
				Matcher m = p.matcher(contentDisposition);
				String strFilename = "";
				if (m.find()) {
					strFilename = m.group();
				}
				if (!StringUtils.isEmpty(strFilename) && !fileName.equals(strFilename)) {
					fileName = strFilename;
				}
			}
			Attach attach = AttachUtil.insertAttach( fileName , is);
			result.add(attach);
		}

		// A single upload is returned as a bare Attach; zero or several are wrapped in a JaxbList.
		return result.size() == 1 ? result.get(0) :  new JaxbList<Attach>(result);
    }

}
