/*
 * Unchecked exception carrying a numeric code and an optional list of error messages alongside the
 * usual text. The two-argument constructor leaves messages null, so callers of getMessages must
 * allow for that.
 */
package jp.co.fenritia.hibiki.rest.system;

import java.util.List;

import jp.co.fenritia.hibiki.rest.v1.bean.Error.Message;

public class RestErrorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int code;
    
    private List<Message> messages;

    public RestErrorException(int code, String message) {
        super(message);
        this.code = code;
    }
    
    public RestErrorException(int code, String message, List<Message> messages) {
        super(message);
        this.code = code;
        this.messages = messages;
    }

    public int getCode() {
        return code;
    }
    
    public List<Message> getMessages() {
        return messages;
    }

}
