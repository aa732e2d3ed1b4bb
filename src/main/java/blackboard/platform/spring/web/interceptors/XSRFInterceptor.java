package blackboard.platform.spring.web.interceptors;

import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.spring.web.annotations.NoXSRF;
import blackboard.servlet.util.NonceHelper;
import blackboard.util.StringUtil;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Interceptor class used to require XSRF protection on Spring controller endpoints for POST, PUT, DELETE and
 * PATCH requests.  Requests carrying an X-Blackboard-XSRF header are validated with the Ajax nonce check; other
 * requests are validated against the nonce named by the endpoint's @RequestMapping value.
 *
 */
@Component
public class XSRFInterceptor
    extends HandlerInterceptorAdapter
{
  public static final String NO_XSRF_REQUIRED = "no-xsrf-required";

  /**
   * Only these methods are checked. GET, HEAD and others pass without a nonce.
   */
  private static final List<String> HTTP_METHODS = Arrays.asList("POST", "PUT", "DELETE", "PATCH");

  protected static final String AJAX_REQUEST_HEADER_PARAM = "X-Requested-With";
  protected static final String AJAX_REQUEST_HEADER_VALUE = "XMLHttpRequest";

  @Override
  public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler)
      throws Exception
  {
    if (handler instanceof HandlerMethod)
    {
      HandlerMethod method = (HandlerMethod) handler;

      // Upper-cased so that a lower-case method name still matches.
      if (HTTP_METHODS.contains(request.getMethod().toUpperCase()))
      {
        NoXSRF insecure = method.getMethodAnnotation(NoXSRF.class);

        if (insecure != null)
        {
          return true;
        }

        // Only Boolean.TRUE skips the check; the string "true" does not.
        if (Boolean.TRUE.equals(request.getAttribute(NO_XSRF_REQUIRED)))
        {
          return true;
        }

        RequestMapping reqMapping = method.getMethodAnnotation(RequestMapping.class);

        // A method mapping with zero or several values cannot name a single nonce, so the
        // controller's mapping is tried instead.
        if (reqMapping == null || reqMapping.value().length != 1)
        {
          //Check the controller
          reqMapping = method.getBeanType().getAnnotation(RequestMapping.class);
        }

        // The single mapping value doubles as the nonce id. Anything else is a setup error that
        // fails the request.
        if (reqMapping == null || reqMapping.value() == null || reqMapping.value().length != 1)
        {
          throw new IllegalArgumentException("Invalid setup for XSRF: @RequestMapping has too many or no values"); //$NON-NLS-1$
        }

        //check to see if there are the security headers passed which mean it was an Ajax request.
        if (!hasValidBlackboardNonceHeader(request))
        {
          // Reached only when the X-Blackboard-XSRF header is absent or empty.
          String nonceId = reqMapping.value()[0];

          if (isAjax(request))
          {
            try
            {
              NonceHelper.checkAjaxSecure(request);
            } catch (BbSecurityException ex)
            {
              // Ajax requests that fail the header check fall back to checking the token and nonce.
              NonceHelper.checkSecure(request, nonceId);
            }
          } else
          {
            NonceHelper.checkSecure(request, nonceId);
          }
        }
      }
    }

    return true;
  }

  /**
   * Returns false only for an absent or empty header. A present header that fails the Ajax check
   * throws instead of falling back to the nonce check.
   */
  private boolean hasValidBlackboardNonceHeader(final HttpServletRequest request)
      throws BbSecurityException
  {
    boolean valid = false;
    String nonce = request.getHeader("X-Blackboard-XSRF");

    if (StringUtil.notEmpty(nonce))
    {
      NonceHelper.checkAjaxSecure(request);
      valid = true;
    }

    return valid;
  }

  private boolean isAjax(final HttpServletRequest request)
  {
    String ajaxHeader = request.getHeader(AJAX_REQUEST_HEADER_PARAM);

    // When the first lookup is empty, the lower-case header name is tried too.
    ajaxHeader = StringUtil.notEmpty(ajaxHeader) ? ajaxHeader : request.getHeader(AJAX_REQUEST_HEADER_PARAM.toLowerCase());

    // Matching is case-insensitive, so "xmlhttprequest" also counts as Ajax.
    return StringUtil.isEqualIgnoreCase(AJAX_REQUEST_HEADER_VALUE, ajaxHeader);
  }
}
