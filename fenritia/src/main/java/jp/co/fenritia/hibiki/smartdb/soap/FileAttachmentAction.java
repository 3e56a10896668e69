/*
 * Streams a file from the application data directory as application/octet-stream, taking its path
 * relative to that directory from the f request parameter. A blank path or a missing file gets
 * 404, while a path outside the directory or an unreadable file gets 403, each with no body.
 */
package jp.co.fenritia.hibiki.smartdb.soap;

import java.io.File;
import java.io.FileInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class FileAttachmentAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        var path = request.getParameter("f");
        if (StringUtils.isBlank(path)) {
            response.setStatus(404);
            return null;
        }
        var dataDir = new File(Application.getHibikiApplication().getDataDirectory());
        // Canonicalising resolves ".." and symbolic links before the containment check, so f=../x
        // cannot reach outside the directory.
        var file = new File(dataDir, path).getCanonicalFile();
        // compare whole path components so sibling directories sharing a name prefix are rejected
        if (!file.toPath().startsWith(dataDir.getCanonicalFile().toPath())) {
            response.setStatus(403);
            return null;
        }
        if (!file.exists()) {
            response.setStatus(404);
            return null;
        }
        if (!file.canRead()) {
            response.setStatus(403);
            return null;
        }
        // Every branch returns null, so Struts forwards nowhere and this response is final.
        response.setContentType("application/octet-stream");
        var in = new FileInputStream(file);
        try {
            IOUtils.copy(in, response.getOutputStream());
        } finally {
            in.close();
        }
        return null;
    }

}
