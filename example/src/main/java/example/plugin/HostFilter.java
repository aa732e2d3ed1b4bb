package example.plugin;

import blackboard.data.user.User;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.servlet.util.NonceHelper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Plays the host's part around each request: sets the context with the signed-in user, issues the
 * home page's nonces, and releases the context afterwards.
 */
public class HostFilter implements Filter
{
  public void init(FilterConfig config)
  {
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException
  {
    HttpServletRequest http = (HttpServletRequest) request;
    Context ctx = new Context();
    ctx.setUser(ExampleStart.USER);
    ctx.setAttribute("institution", "Example University");
    ContextManagerFactory.getInstance().setContext(ctx);
    // The comparison is exact on context path plus /home, so /home/ or other paths get no nonces.
    if (http.getRequestURI().equals(http.getContextPath() + "/home"))
    {
      // The form nonce is bound to /greet, where the home page posts. The Ajax nonce is the one
      // the X-Blackboard-XSRF header is checked against.
      request.setAttribute("nonce", NonceHelper.issueNonce(http.getSession(), "/greet"));
      request.setAttribute("ajaxNonce", NonceHelper.issueAjaxNonce(http.getSession()));
    }
    try
    {
      chain.doFilter(request, response);
    }
    finally
    {
      // Runs in finally so the context set above does not outlive the request, even when the chain
      // throws.
      ContextManagerFactory.getInstance().releaseContext();
    }
  }

  public void destroy()
  {
  }
}
