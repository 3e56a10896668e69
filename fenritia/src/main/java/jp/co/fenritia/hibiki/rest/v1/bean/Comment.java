/*
 * Turns comment records from the SmartDB API into serializable Comment beans. The APIDocument
 * overload gets the comment list through APIDocument_CommentSupport and passes it to the list
 * overload, which wraps each entry with the copying constructor. The comment text goes into value,
 * while the title, comment id, registering account and date reuse the BaseBean fields.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import jp.co.fenritia.hibiki.rest.v1.util.APIDocumentComment;
import jp.co.fenritia.hibiki.rest.v1.util.APIDocument_CommentSupport;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;

@XmlRootElement
public class Comment extends BaseBean {

	private String value;

	public Comment() {
	}

	/**
	 * Wraps the registering account in a new Account bean, so the bean never holds the API account
	 * object directly.
	 */
	public Comment(APIDocumentComment comment) {
		setValue(comment.getComment());
		setCreated(new Account(comment.getRegAccount()));
		setCreated_at(comment.getRegDate());
		setName(comment.getTitle());
		setId(comment.getCommentId());
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public static List<Comment> convert(APIDocument doc) {
		return convert(APIDocument_CommentSupport.getComments(doc));
	}

	/**
	 * Keeps input order; an empty list gives an empty result.
	 */
	public static List<Comment> convert(List<APIDocumentComment> comments) {
		List<Comment> result = new ArrayList<Comment>();
		for (APIDocumentComment comment : comments) {
			result.add(new Comment(comment));
		}
		return result;
	}
}
