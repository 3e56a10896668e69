/*
 * Builds an RSS 1.0 feed for one view of a binder's document list and writes it as UTF-8 XML to
 * the servlet response. dumpDocumentList reads the request's account and locale from
 * SessionValidator and builds the channel links from the context URL. It then adds one item per
 * record, linked through getDocumentViewUrl, and hands the finished channel to the informa
 * exporter.
 */
package jp.co.fenritia.insuite.brd.action;

import de.nava.informa.core.ChannelFormat;
import de.nava.informa.core.ChannelIF;
import de.nava.informa.core.ItemIF;
import de.nava.informa.exporters.RSS_1_0_Exporter;
import de.nava.informa.impl.basic.ChannelBuilder;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.system.Application;

import org.apache.struts.util.MessageResources;

/**
 * RSS出力用クラス
 *
 */
public class RssDumper {
    /**
     * 文書一覧のRSSを出力する(各項目のリンクは文書表示へのURL)
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    public static void dumpDocumentList(HttpServletRequest request, HttpServletResponse response,
            Binder binder, TableView view, DataRecordSet data) throws UnsupportedEncodingException, IOException {
        Account viewer = SessionValidator.getRequestAccount();
        Locale locale = SessionValidator.getRequestLocale();
        // The context URL is joined to each path with no separator added. With binder 7 and view
        // 2, the feed location is that base followed by
        // "BRDDocumentList.do?func=rss&binderId=7&viewId=2".
        String base = Application.getHibikiApplication().getConfigurations().getSystemConfig().getContextUrl();
        String binderUrl = base + "BRDFrame.do?func=document_list&binderId=" +
                               String.valueOf(binder.getId()) + "&popup=true";
        String rssViewUrl = base + "BRDDocumentList.do?func=rss&binderId=" +
                                String.valueOf(binder.getId()) + "&viewId=" +
                                String.valueOf(view.getId());
        MessageResources messageResourcesBRD = Application.getInstance().getMessageResources("BRD");
        ChannelBuilder channelBuilder = new ChannelBuilder();
        ChannelIF channel = channelBuilder.createChannel(binder.getName());
        channel.setFormat(ChannelFormat.RSS_1_0);
        channel.setLanguage(locale.getLanguage());
        // new URL throws MalformedURLException, an IOException, when the combined text is not a
        // valid URL, and that exception leaves this method.
        channel.setSite(new URL(binderUrl));
        channel.setLocation(new URL(rssViewUrl));
        if (data.size() > 0) {
            // Only a DataRecordSetImpl gets preloadData with the view and viewer before iteration.
            // Other set types are iterated as they are.
            if (data instanceof DataRecordSetImpl) {
                ((DataRecordSetImpl) data).preloadData(view, data, viewer);
            }
            int count = 0;
            for (DataRecord rec : data) {
                // The channel's last-updated time comes from the first record in iteration order,
                // so it depends on how the set is sorted.
                if (count == 0) {
                    channel.setLastUpdated(rec.getLastUpdDate());
                }
                URL docUrl = new URL(getDocumentViewUrl(base, binder, rec));
                // Binder "Docs" and record 42 give the title "Docs (<label>: 42)", where the label
                // text comes from the BRD message resources.
                String title = binder.getName() + " (" + messageResourcesBRD.getMessage("Document.recordId.label")
                                + ": " + String.valueOf(rec.getRecordId()) + ")";
                String description = "";
                // A record with no registering account gets an empty creator.
                String creator = rec.getRegAccount() != null ? rec.getRegAccount().getName(locale) : "";
                ItemIF item = channelBuilder.createItem(channel, title, description, docUrl);
                item.setCreator(creator);
                item.setDate(rec.getLastUpdDate());
                item.setLink(docUrl);
                channel.addItem(item);
                count++;
            }
        }
        // The content type is set before the exporter writes anything to the stream.
        Writer w = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
        RSS_1_0_Exporter exporter = new RSS_1_0_Exporter(w, "UTF-8");
        response.setContentType("application/xml");
        exporter.write(channel);
    }

    /**
     * Binder 7 and record 42 give the context URL followed by
     * "BRDDocument.do?func=rssView&binderId=7&recordId=42&popup=true".
     */
    private static String getDocumentViewUrl(String contextRoot, Binder binder, DataRecord record) {
        return contextRoot + "BRDDocument.do?func=rssView&binderId=" +
                         String.valueOf(binder.getId()) + "&recordId=" + 
                         String.valueOf(record.getRecordId() + "&popup=true");
    }
}
