/*
 * Reads, adds and deletes a document's comments through APIDocument_CommentSupport and converts
 * them to Comment beans. Most operations come in pairs: the binder-and-document version runs
 * checkCommentAuth when APIUtil.isAPIAuthorityCheck() is true, then delegates to the document-only
 * version, which checks nothing. A single comment is found by loading all of the document's
 * comments and scanning for its id. Errors surface as RestErrorException with status 404 or 501.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.v1.bean.Binder;
import jp.co.fenritia.hibiki.rest.v1.bean.Comment;
import jp.co.fenritia.hibiki.rest.v1.bean.Document;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIBinder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;

public class CommentUtil {

    /**
     * Whether comments are allowed is decided by the binder's current form; when they are not,
     * status 404 is thrown.
     */
    private static void checkCommentAuth(Binder binder, Document doc) throws BinderException {
        ServerAPIBinder apiBinder = (ServerAPIBinder) binder._getAPIBinder();
        jp.co.fenritia.insuite.brd.binder.Binder _binder = apiBinder.getAdaptee();
        SmartCabinet cabinet = _binder.getSmartCabinet();
        SmartForm form = cabinet.getForm();
        if (!BinderService.singleton.canAcceptComment(form)) {
            throw new RestErrorException(404, "Comment not visible in document" + doc.getId());
        }
    }

    /**
     * コメントリストを取得します。
     */
    public static List<Comment> selectComments(Document doc) throws Exception {

        // APIを取得
        APIDocument apidocument = doc._getAPIDocument();

        return getComments(apidocument);
    }


    public static List<Comment> selectComments(Binder binder, Document doc) throws Exception {

        if (APIUtil.isAPIAuthorityCheck()) {
            checkCommentAuth(binder, doc);
        }

        return selectComments(doc);
    }

    /**
     * コメントを取得します。
     */
    public static Comment selectComment(Document doc, long id) throws Exception {

        // APIを取得
        APIDocument apidocument = doc._getAPIDocument();

        // getComment loads the full comment list, so each single lookup costs a full read.
        Comment result = getComment( apidocument, id );

        if (result == null) {
            throw new RestErrorException(404, "Not found comment id " + id);
        }

        return result;
    }

    /**
     * コメントを取得します。
     */
    public static Comment selectComment(Binder binder, Document doc, long id) throws Exception {

        if (APIUtil.isAPIAuthorityCheck()) {
            checkCommentAuth(binder, doc);
        }

        return selectComment(doc, id);
    }


    public static Comment insertComment(Binder binder, Document doc, MultivaluedMap<String, String> params) throws Exception {

        if (APIUtil.isAPIAuthorityCheck()) {
            checkCommentAuth(binder, doc);
        }

        return insertComment(doc, params);
    }

    /**
     * Only the first "name" and first "value" are used. If either is missing or empty, nothing is
     * saved and null is returned.
     */
    public static Comment insertComment(Document doc, MultivaluedMap<String, String> params) throws Exception {

        // APIを取得
        APIDocument apidocument = doc._getAPIDocument();

        // パラメータ取得
        List<String> titles = params.get("name");
        List<String> comments = params.get("value");

        long id;

        if (titles != null && comments != null && 0 < titles.size() && 0 < comments.size()) {
            id = APIDocument_CommentSupport.saveComment(apidocument, titles.get(0), comments.get(0));

            // The saved comment is read back by id, so status 404 is thrown if it cannot be found
            // among the document's comments.
            return selectComment(doc, id);
        }

        return null;
    }

    /**
     * コメントを更新します。
     */
    public static Comment updateComment() throws Exception {
        // Always throws status 501.
        throw new RestErrorException(501, "Not implemented");
    }

    public static Comment deleteComment(Binder binder, Document doc, long commentId) throws Exception {
        if (APIUtil.isAPIAuthorityCheck()) {
            checkCommentAuth(binder, doc);
        }

        return deleteComment(doc, commentId);
    }

    /**
     * コメントを削除します。
     */
    public static Comment deleteComment(Document doc, long commentId) throws Exception {

        // This lookup confirms the comment belongs to this document before deleting by id alone.
        // The comment as it was before deletion is returned.
        Comment result = selectComment(doc, commentId);

        if( result == null ) {
            throw new RestErrorException(404, "Not found comment id " + commentId);
        }

        // コメントを削除
        APIDocument_CommentSupport.deleteComment( commentId );

        return result;
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    // コメントを取得します。
    private static List<Comment> getComments(APIDocument doc) throws Exception {
        // コメントを取得
        List<APIDocumentComment> comments  = APIDocument_CommentSupport.getComments( doc );

        return Comment.convert( comments );
    }

    // ドキュメントに紐づくコメントを取得します。
    private static Comment getComment(APIDocument doc, long id) throws Exception {
        List<Comment> comments = getComments( doc );

        for( Comment comment : comments ) {
            // Returns the first comment with a matching id, or null if none matches.
            if( comment.getIdLong() == id ) {
                return comment;
            }
        }

        return null;
    }
}
