/*
 * Converts smartdb documents to and from the SOAP transport objects used by the document web
 * service. translateToTransport walks a document's item ids and calls translateItem for each one,
 * which copies the CSV data and adds options, dates, categories or file descriptors by item type.
 * Each file descriptor carries a download URL built from getFileDownloadAction plus an f parameter
 * from fixPath. translateToDocument goes the other way: it loads or creates the record, applies
 * each transported item by type, and turns file URLs back into attachments through getFiles, which
 * accepts only paths that resolve inside the server data directory. Failures while reading items
 * are logged through the shared GetAPI log rather than thrown.
 */
package jp.co.fenritia.hibiki.smartdb.soap;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.WebServiceContext;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.items.FileAttachment;
import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.hibiki.smartdb.api.items.Option;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.api.service.items.FileAttachmentImpl;
import jp.co.fenritia.hibiki.soap.smartdb.DocumentTransport;
import jp.co.fenritia.hibiki.soap.smartdb.FileAttachmentTransport;
import jp.co.fenritia.hibiki.soap.smartdb.ItemDataTransport;
import jp.co.fenritia.hibiki.soap.smartdb.OptionTransport;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * All members are static and the class keeps no state.
 */
class DocumentTransportTranslator {
    
    /**
     * Converts through a GregorianCalendar in the JVM default time zone; null maps to null, so a
     * missing date stays absent in the transport. If a DatatypeFactory cannot be created, the
     * error is rethrown unchecked.
     */
    private static XMLGregorianCalendar getCal(Date date) {
        if (date == null) {
            return null;
        }
        var gcal = new GregorianCalendar();
        gcal.setTime(date);

        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(gcal);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String getFileDownloadAction(WebServiceContext wsContext) {
        var request = (HttpServletRequest)wsContext.
                getMessageContext().get("javax.xml.ws.servlet.request");
        var action = "http://" + request.getServerName() + ":" + request.getServerPort() + 
                request.getRequestURI();
        return StringUtils.replace(action, "/jaxws/DocumentManager", "/FileAttachment.do");
    }

    /**
     * Builds the transport for one item: the raw CSV data is always copied, and typed detail is
     * added on top of it.
     */
    static ItemDataTransport translateItem(WebServiceContext wsContext, APIDocument doc, int itemId) {
        var itemIdStr = String.valueOf(itemId);
        var item = new ItemDataTransport();
        item.setId(itemId);
        var itemType = doc.getItemType(itemId);
        var csvData = doc.getItemData(itemIdStr);
        item.setCsvData(csvData);

        // Choice, date and category detail is derived only when CSV data is present, while file
        // and image items below are checked even when it is blank.
        if (StringUtils.isNotBlank(csvData)) {
            if (ItemTypes.CheckBox.name().equals(itemType) || 
                    ItemTypes.Radio.name().equals(itemType) || 
                    ItemTypes.Select.name().equals(itemType)) {
                // Each typed lookup has its own try block, so a failure drops only that detail and
                // logs a warning; the item is still returned with its CSV data.
                try {
                	List<OptionTransport> options = new ArrayList<OptionTransport>();
                	for (Option o : doc.getMultiChoice(itemId)) {
                	    options.add(translateOption(o));
                	}
                    item.getOptions().addAll(options);
                } catch (Exception e) {
                    GetAPI.log.warn("failed to lookup ids for item " + itemIdStr + " in " + doc, e);
                }
            }

            if (ItemTypes.Date.name().equals(itemType)) {
                try {
                    item.setDate(getCal(doc.getDate(itemId)));
                } catch (Exception e) {
                    GetAPI.log.warn("failed to get date object for date item " + itemIdStr + " in " + doc, e);
                }
            }

            if (ItemTypes.Category.name().equals(itemType)) {
                try {
                    var c = doc.getCategory(itemId);
                    if (c != null) {
                        OptionTransport o = new OptionTransport();
                        o.setId(c.getId());
                        o.setName(c.getName());
                        item.getOptions().add(o);
                    }
                } catch (Exception e) {
                    GetAPI.log.warn("failed to get category object for category item " + itemIdStr + " in " + doc, e);
                }
            }
        }

        // A failure anywhere in this loop, including an unsupported path thrown by fixPath, skips
        // the addAll, so the item then carries no files at all rather than a partial list.
        if (ItemTypes.FileFolder.name().equals(itemType) || ItemTypes.FileUpload.name().equals(itemType)) {
            try {
                List<FileAttachment> files = doc.getFileList(itemId);
                if (files != null && !files.isEmpty()) {
                    FileAttachmentTransport[] ft = new FileAttachmentTransport[files.size()];
                    var action = getFileDownloadAction(wsContext);
                    for (var i = 0; i < ft.length; ++i) {
                        ft[i] = new FileAttachmentTransport();
                        ft[i].setName(files.get(i).getName());
                        ft[i].setSize(files.get(i).getSize());
                        ft[i].setUrl(action + "?f=" + fixPath((FileAttachmentImpl) files.get(i)));
                    }
                    item.getFiles().addAll(Arrays.asList(ft));
                }
            } catch (Exception e) {
                GetAPI.log.warn("failed to get file attachments for item " + itemIdStr + " in " + doc, e);
            }
        }

        // An image item yields at most one file entry, built the same way as folder and upload
        // entries.
        if (ItemTypes.Image.name().equals(itemType)) {
            try {
                FileAttachmentImpl file = (FileAttachmentImpl)doc.getImage(itemId);
                if (file != null) {
                    var ft = new FileAttachmentTransport();
                    var action = getFileDownloadAction(wsContext);
                    ft.setName(file.getName());
                    ft.setSize(file.getSize());
                    ft.setUrl(action + "?f=" + fixPath(file));
                    item.getFiles().add(ft);
                }
            } catch (Exception e) {
                GetAPI.log.warn("failed to get image file for item " + itemIdStr + " in " + doc, e);
            }
        }

        return item;
    }

    /**
     * FileAttachment return the file path with the data directory prefixed, which shouldn't be returned
     * th user. This method returns the part after tht data directory prefix.
     * 
     * @param file the file attachment object
     * @return the path.
     */
    private static String fixPath(FileAttachmentImpl file) {
        // There are three cases. An id under brd/ or with no slash is returned unchanged. An id
        // starting with the data directory string keeps only what follows it; with data directory
        // "/srv/data/", "/srv/data/a/b.pdf" becomes "a/b.pdf". Anything else throws, and
        // translateItem catches and logs that.
        final var p = file.getFileId();
        if (p.startsWith("brd/") || !StringUtil.isContainSlash(file.getFileId())) {
            return p;
        }
        if (p.startsWith(ServerService.getDataDirectory())) {
            return StringUtils.substringAfter(p, ServerService.getDataDirectory());
        }
        throw new IllegalArgumentException("unsupported file path " + p);
    }

    /**
     * Narrows the option value to int for the transport id.
     */
    static OptionTransport translateOption(Option o) {
        OptionTransport result = new OptionTransport();
        result.setId(o.getValue().intValue());
        result.setName(o.getName());
        return result; 
    }
    
    /**
     * Copies the header fields and then every item, in the order returned by getItemIdList.
     */
    static DocumentTransport translateToTransport(WebServiceContext wsContext, APIDocument doc) 
    		throws IOException, MessagingException {
        DocumentTransport result = new DocumentTransport();
        result.setBinderId(doc.getBinderId());
        result.setRecordId(doc.getRecordId());
        result.setRegDate(getCal(doc.getRegDate()));
        result.setLastUpdDate(getCal(doc.getLastUpdDate()));
        result.setRegAccountId(doc.getRegAccount().getId());
        result.setLastUpdAccountId(doc.getLastUpdAccount().getId());

        // A missing registration date falls back to the last update date, and a registration
        // account id of 0 falls back to the last update account id, so both are filled whenever
        // the update fields are.
        if (result.getRegDate() == null) {
        	result.setRegDate(result.getLastUpdDate());
        }
        
        if (result.getRegAccountId() == 0) {
        	result.setRegAccountId(result.getLastUpdAccountId());
        }
        
        List<ItemDataTransport> itemData = new ArrayList<ItemDataTransport>(100);
        
        // The id list is cast through a raw List, so its elements must be Integer values or
        // unboxing fails at runtime.
        for (int itemId : (List<Integer>) (List) doc.getItemIdList()) {
        	itemData.add(translateItem(wsContext,doc, itemId));
        }

        result.getItemData().addAll(itemData);
        return result;
    }
    
    /**
     * Record id 0 asks for a new record in the binder; any other id loads that existing record.
     * Binder and record are resolved for the account that SessionValidator binds to the current
     * request, while api supplies only the document manager.
     */
    static APIDocument translateToDocument(WebServiceContext wsContext, SmartdbAPI api, DocumentTransport document) throws Exception {
		SmartdbUtil util = new SmartdbUtil(SessionValidator.getRequestAccount());
		Binder binder = util.getBinder(document.getBinderId());
		DataRecord record;
		
		if (document.getRecordId() == 0) {
            record = util.newDocument(binder, false).getRecord();
		} else {
			record = util.loadDocument(binder, document.getRecordId()).getRecord();
		}
		APIDocument doc = new ServerAPIDocument(api.getDocumentManager(), binder, record);

        // Each item is dispatched by its type in the binder. Choice and category items with no
        // options fall through to the CSV branch at the end.
        for (ItemDataTransport itemData : document.getItemData()) {
        	var itemType = doc.getItemType(itemData.getId());
        	if ((ItemTypes.Radio.name().equals(itemType) || 
        	        ItemTypes.Select.name().equals(itemType) || 
        	        ItemTypes.CheckBox.name().equals(itemType)) && !itemData.getOptions().isEmpty()) {
                List<Integer> values = new ArrayList<Integer>();
                for (OptionTransport o : itemData.getOptions()) {
                    values.add((int)o.getId());
                }
                // The transported option ids become the item's full selection.
                doc.setMultiChoice(itemData.getId(), values.toArray(new Integer[0]));
        	} else if (ItemTypes.Category.name().equals(itemType) && !itemData.getOptions().isEmpty()) {
        	    // Only the first option is used for a category.
        	    doc.setCategory(itemData.getId(), itemData.getOptions().get(0).getId());
        	} else if (ItemTypes.Date.name().equals(itemType) && itemData.getDate() != null) {
        	    // a date item without a date value is handled through its CSV data below
        	    var date = itemData.getDate();
        	    doc.setDate(itemData.getId(), date.toGregorianCalendar().getTime());
        	} else if (ItemTypes.FileFolder.name().equals(itemType) || 
        	        ItemTypes.FileUpload.name().equals(itemType)) {
        	    // A null or empty file list clears the item; otherwise the converted list is set
        	    // on it.
        	    var files = itemData.getFiles();
        	    if (files != null && !files.isEmpty()) {
            	    var fileList = getFiles(wsContext, files);
        	        doc.setFileList(itemData.getId(), fileList);
        	    } else {
        	        doc.clear(itemData.getId());
        	    }
        	} else if (ItemTypes.Image.name().equals(itemType)) {
        	    var files = itemData.getFiles();
        	    if (files != null && !files.isEmpty()) {
            	    var fileList = getFiles(wsContext, files);
                    // Only the first file is set for an image, but every URL is still converted,
                    // so one unsupported URL fails the whole call.
                    doc.setImage(itemData.getId(), fileList.get(0));
        	    } else {
                  doc.clear(itemData.getId());
        	    }
        	} else {
        	    var csv = itemData.getCsvData();
        	    // Blank CSV clears the item instead of setting an empty value.
        	    if (StringUtils.isBlank(csv)) {
        	        doc.clear(itemData.getId());
        	    } else {
                    setItemData(doc, record, itemData.getId(), csv);
        	    }
        	}
        }
		return doc;
    }

    /**
     * Accepts two URL forms. The first is a file: URL whose path lies in the data directory, kept
     * as that path. The second is a URL starting with this service's download action that has
     * exactly one f parameter resolving inside the data directory. A brd/ value stays relative, as
     * fixPath produced it, and any other is made absolute, so f=brd/x gives "brd/x" and f=a/b.pdf
     * gives the absolute path of dataDir/a/b.pdf. Any other URL throws and aborts the whole list.
     */
    private static List<FileAttachment> getFiles(WebServiceContext wsContext, List<FileAttachmentTransport> files) throws MalformedURLException, UnsupportedEncodingException {
        var action = getFileDownloadAction(wsContext);
        List<FileAttachment> fileList = new ArrayList<>();
        for (FileAttachmentTransport file : files) {
            var url = new URL(file.getUrl());
            if (url.getProtocol().equals("file") && isInDataDirectory(new File(url.getFile()))) {
                fileList.add(new FileAttachmentImpl(file.getName(), url.getFile()));
                continue;
            }
            if (file.getUrl().startsWith(action)) {
                Map<String, List<String>> params = parseQueryParams(url.getQuery());
                var f = params.get("f");
                if (f != null && f.size() == 1
                        && isInDataDirectory(new File(ServerService.getDataDirectory(), f.get(0))))  {
                    if (f.get(0).startsWith("brd/")) {
                        fileList.add(new FileAttachmentImpl(file.getName(), f.get(0)));
                    } else {
                        fileList.add(new FileAttachmentImpl(file.getName(), 
                                new File(ServerService.getDataDirectory(), f.get(0)).getAbsolutePath()));
                    }
                    continue;
                }
            }
            throw new UnsupportedOperationException("file attachment " + file.getUrl() + " not supported");
        }
        return fileList;
    }

    /**
     * Normalising removes ".." segments before the check, and Path.startsWith compares whole name
     * components. With base /srv/data, both /srv/data/../etc/x (normalised to /srv/etc/x) and
     * /srv/data2/x are outside.
     */
    private static boolean isInDataDirectory(File file) {
        var base = new File(ServerService.getDataDirectory()).toPath().toAbsolutePath().normalize();
        return file.toPath().toAbsolutePath().normalize().startsWith(base);
    }

    /**
     * Applies one item's CSV text according to its type; types not listed here throw
     * UnsupportedOperationException.
     */
    private static void setItemData(APIDocument doc, DataRecord record, Integer iid, String data) throws Exception {
        var itemType = doc.getItemType(iid);
        if (ItemTypes.Text.name().equals(itemType)) {
            doc.setText(iid, data);
        } else if (ItemTypes.Number.name().equals(itemType)) {
            // The text must parse as a BigDecimal, or NumberFormatException reaches the caller.
            doc.setNumber(iid, new BigDecimal(data));
        } else if (ItemTypes.DynaChangeableLabel.name().equals(itemType)) {
            // omit
        } else if (ItemTypes.DocLink.name().equals(itemType)) {
            // Links arrive as comma-separated binderId-recordId pairs. The item is cleared first
            // so the new list replaces the old links; for example, "12-345,12-346" links records
            // 345 and 346 of binder 12.
            doc.clear(iid);
            for (String id : StringUtils.split(data, ',')) {
                var br = StringUtils.split(id, '-');
                doc.addLinkedDocument(iid, Long.parseLong(br[0]), Long.parseLong(br[1]));
            }
        } else if (ItemTypes.AccountList.name().equals(itemType)) {
            doc.clear(iid);
            // Every '[' and ']' character acts as a separator, so "[3][7]" adds accounts 3 and 7.
            for (String id : StringUtils.split(data, "[]")) {
                doc.addAccountId(iid, Integer.parseInt(id));
            }
        } else if ("SubForm".equals(itemType)) {
            doc.clear(iid);
            var br = StringUtils.split(data, '-');
            var d = (AbstractFormItemData)record.getData(iid);
            if ("0".equals(br[1])) {
                d.getDAO().fromString(null, d, SessionValidator.getRequestAccount(), data);
            } else {
                var binderId = Long.parseLong(br[0]);
                var recordId = Long.parseLong(br[1]);
                var existing = d.getDAO().toString(null, d, null);
                if (existing == null || 
                        !existing.equals(binderId + "-" + recordId)) {
                    d.getDAO().fromString(null, d, SessionValidator.getRequestAccount(), data);
                }
            }
        } else {
            throw new UnsupportedOperationException("Item type " + itemType + " is not supported for SOAP");
        }
    }

    /**
     * パラメータをMapに変換する
     */
    private static Map<String, List<String>> parseQueryParams(String query) throws UnsupportedEncodingException {
         // Splits on & and =, URL-decodes both sides as UTF-8 and groups repeated keys, so
         // "f=a%2Fb&f=c" gives f -> [a/b, c], which getFiles rejects for having two values. Only
         // the text between the first and second '=' is kept, and a parameter with nothing after
         // '=' throws ArrayIndexOutOfBoundsException.
         Map<String, List<String>> params = new HashMap<String, List<String>>();
         for (String param : query.split("&")) {
             String pair[] = param.split("=");
             String key = URLDecoder.decode(pair[0], "UTF-8");
             String value = URLDecoder.decode(pair[1], "UTF-8");
             List<String> values = params.get(key);
             if (values == null) {
                 values = new ArrayList<String>();
                 params.put(key, values);
             }
             values.add(value);
         }
         return params;
     }
}
