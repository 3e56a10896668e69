/*
 * Declares the four request hooks RestParamProcessor implements: parameter filtering, its
 * eligibility test, context cleanup and method-override wrapping.
 */
package jp.co.fenritia.hibiki.rest.system;

import javax.servlet.http.HttpServletRequest;

public interface RestProcessor {

    void filterParam(HttpServletRequest request);

    boolean isFilterParam(HttpServletRequest request);

    void clearParamContext(HttpServletRequest request);

    HttpServletRequest getHttpMethodRequestWrapper(HttpServletRequest request);

}
