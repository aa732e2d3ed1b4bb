// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.servlet.util;

import blackboard.platform.security.authentication.BbSecurityException;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Compares a request's nonce with the one the host stored in the HTTP session: a form sends the
 * nonce issued for its id as the "nonce" parameter, an Ajax call sends the session's Ajax nonce in
 * the X-Blackboard-XSRF header.
 */
public class NonceHelper
{
  public static final String NONCE_PARAM = "nonce";
  public static final String AJAX_HEADER = "X-Blackboard-XSRF";
  private static final String SESSION_PREFIX = "nonce:";
  private static final String AJAX_ID = "ajax";

  /** Host part: issues the nonce for an id and stores it in the session. */
  public static String issueNonce(HttpSession session, String nonceId)
  {
    String nonce = UUID.randomUUID().toString();
    session.setAttribute(SESSION_PREFIX + nonceId, nonce);
    return nonce;
  }

  /** Host part: issues the session's Ajax nonce. */
  public static String issueAjaxNonce(HttpSession session)
  {
    return issueNonce(session, AJAX_ID);
  }

  public static void checkSecure(HttpServletRequest request, String nonceId) throws BbSecurityException
  {
    check(request, nonceId, request.getParameter(NONCE_PARAM));
  }

  public static void checkAjaxSecure(HttpServletRequest request) throws BbSecurityException
  {
    check(request, AJAX_ID, request.getHeader(AJAX_HEADER));
  }

  private static void check(HttpServletRequest request, String nonceId, String sent) throws BbSecurityException
  {
    HttpSession session = request.getSession(false);
    Object stored = session == null ? null : session.getAttribute(SESSION_PREFIX + nonceId);
    if (sent == null || !sent.equals(stored))
    {
      throw new BbSecurityException("Invalid nonce for " + nonceId);
    }
  }
}
