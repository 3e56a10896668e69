package jp.co.fenritia.hibiki.rest.v1.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.ReaderInterceptor;
import javax.ws.rs.ext.ReaderInterceptorContext;

import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * The multipart reader (mimepull) reads a part's headers as ISO-8859-1 and has no setting for it, where
 * browsers and REST clients send the file name as UTF-8: a Content-Disposition that is UTF-8 is read
 * again as UTF-8, so the part's file name is the name as sent (h8-日本語é.txt).
 */
@Provider
public class MultiPartHeaderReader implements ReaderInterceptor {

	private static final String CONTENT_DISPOSITION = "Content-Disposition";

	@Override
	public Object aroundReadFrom(ReaderInterceptorContext context) throws IOException {
		Object entity = context.proceed();
		if (entity instanceof MultiPart) {
			for (BodyPart part : ((MultiPart) entity).getBodyParts()) {
				String read = part.getHeaders().getFirst(CONTENT_DISPOSITION);
				String sent = read != null ? asSent(read) : null;
				if (sent != null && !sent.equals(read)) {
					try {
						part.setContentDisposition(part instanceof FormDataBodyPart ? new FormDataContentDisposition(sent) : new ContentDisposition(sent));
					} catch (ParseException e) {
						throw new BadRequestException(e);
					}
					part.getHeaders().putSingle(CONTENT_DISPOSITION, sent);
				}
			}
		}
		return entity;
	}

	/** The header's bytes read as UTF-8, or the header as read where they are not UTF-8. */
	private static String asSent(String header) {
		byte[] bytes = header.getBytes(StandardCharsets.ISO_8859_1);
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return header;
		}
	}
}
