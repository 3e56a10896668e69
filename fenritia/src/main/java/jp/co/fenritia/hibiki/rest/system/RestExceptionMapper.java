/*
 * Jersey exception mapper that turns any Throwable escaping a REST resource into a 500 response.
 * It logs the exception and asks RestSessionFilter for an error bean and for the media type to
 * answer in. It then serialises the bean as XML or JSON and sets UTF-8 encoding.
 */
package jp.co.fenritia.hibiki.rest.system;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;

public class RestExceptionMapper implements ExceptionMapper<Throwable>{
    private static Log logger = LogFactory.getLog(RestExceptionMapper.class);
    private final ObjectMapper mapper = new ObjectMapper();
    private final XmlMapper xmlMapper = new XmlMapper();

    @Override
    public Response toResponse(Throwable exception) {
        logger.error("REST API internal error captured...", exception);
        jp.co.fenritia.hibiki.rest.v1.bean.Error errorBean = RestSessionFilter.getErrorMessageByException(exception);
        ResponseBuilder builder = Response.serverError();
        String mediaType = RestSessionFilter.getMediaTypeForErrorUse();
        String entity = null;
        try {
            // StringUtils.contains is null-safe, so a null media type, like any non-XML one, falls
            // back to JSON.
            if (StringUtils.contains(mediaType, "application/xml")) {
                builder.type("application/xml");
                entity = this.xmlMapper.writeValueAsString(errorBean);
                entity = RestSessionFilter.convertErrorToerrorForXmlOutput(entity, true);
            } else {
                builder.type("application/json");
                entity = this.mapper.writeValueAsString(errorBean);
            }
        } catch (Exception e) {
            // If serialisation fails, entity stays null and the response is still a 500, with the
            // content type already set but no body.
            logger.warn("Error found when parsing Exception");
        }
        builder.entity(entity);
        return builder.encoding(RestConstants.CHARSET_UTF8).build();
    }
}
