/*
 * Wraps the current servlet request as a session and runs the logged-in check on construction.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.api.common.HbkSession;

/**
 * SmartDB 特有のセッション基底クラス
 */
public class ServerHbkSession extends HbkSession {

    public ServerHbkSession(HttpServletRequest request) {
        super(request);
        checkLoggedIn();
    }

}
