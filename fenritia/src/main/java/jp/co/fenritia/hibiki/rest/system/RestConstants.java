/*
 * String constants shared across the REST layer: parameter and header names, HTTP method names,
 * path scopes, request attribute keys, authentication values and separators. The private
 * constructor keeps the class from being instantiated.
 */
package jp.co.fenritia.hibiki.rest.system;

public final class RestConstants {
    private RestConstants() {
    }

    public static final String DEFAULT_METHOD_PARAM = "_method";
    public static final String ACCEPT_HEADER_PARAM = "_Accept";
    public static final String ACCEPT_HEADER_KEY_PARAM = "Accept";
    public static final String DEFAULT_ACCEPT_HEADER_PARAM = "DEFAULT_ACCEPT_HEADER_PARAM";

    public static final String HTTP_METHOD_POST = "POST";
    public static final String HTTP_METHOD_GET = "GET";
    public static final String HTTP_METHOD_DELETE = "DELETE";
    public static final String HTTP_METHOD_PUT = "PUT";
    public static final String HTTP_METHOD_OPTION = "OPTION";

    public static final String CHARSET_UTF8 = "UTF-8";

    public static final String REST_STR = "rest";
    public static final String CSS_STR = "css";
    
    public static final String IMAGES_STR = "images";
    
    public static final String SESSION_STR = "session";

    /**
     * ROOT_REST_CHECK_SCOPE is a prefix of the three scopes below, so a prefix test against it
     * matches /rest/1/, /rest/2/ and /rest/custom/ alike; only the more specific scopes tell them
     * apart.
     */
    public static final String ROOT_REST_CHECK_SCOPE = "/rest/";
    public static final String DEFAULT_REST_CHECK_SCOPE = "/rest/1/";
    public static final String REST2_REST_CHECK_SCOPE = "/rest/2/";
    public static final String CUSTOM_REST_CHECK_SCOPE = "/rest/custom/";

    /**
     * Each of these keys holds its own name as its value, so the keys stay distinct as long as
     * their names differ.
     */
    public static final String IS_REST_1_KEY = "IS_REST_1_KEY";
    public static final String IS_REST_2_KEY = "IS_REST_2_KEY";
    public static final String IS_REST_CUSTOM_KEY = "IS_REST_CUSTOM_KEY";
    public static final String ERROR_MESSAGE_PROPERTY = "errorMessage";

    public static final String AUTH_TYPE_PARAM_NAME = "authType";
    public static final String AUTH_TYPE_BASIC = "basic";
    public static final String AUTH_TYPE_COOKIE = "cookie";
    public static final String AUTH_HEADER_KEY_PARAM = "Authorization";
    public static final String AUTH_HEADER_BASIC_VALUE = "Basic";
    public static final String CSRF_TOKEN_PARAM = "csrfToken";

    public static final String COLON = ":";
    public static final String COMMA = ",";
    public static final String POINT = ".";

}
