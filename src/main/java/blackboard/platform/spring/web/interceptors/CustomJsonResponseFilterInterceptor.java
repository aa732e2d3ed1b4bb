/*
 * Reads the ResponseFilter annotation on a handler method and drives the shared JSON response
 * filter helper around the request. Before the handler runs, it records the requested fields for
 * the annotation's type, and after completion it clears them. Handlers that are not
 * HandlerMethods, and methods without the annotation, leave the helper untouched.
 */
package blackboard.platform.spring.web.interceptors;

import blackboard.platform.spring.web.annotations.ResponseFilter;
import blackboard.platform.spring.web.json.CustomJsonResponseFilterHelperEx;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Interceptor used to pull information from the Java annotation, {@link ResponseFilter}.
 */
@Component
public class CustomJsonResponseFilterInterceptor
    extends HandlerInterceptorAdapter
{
  @Override
  public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler)
      throws Exception
  {
    process(request, handler, false);

    return super.preHandle(request, response, handler);
  }

  @Override
  public void afterCompletion(final HttpServletRequest request, final HttpServletResponse response, final Object handler,
      final Exception ex)
      throws Exception
  {
    // Spring calls this after completion even when the handler threw, so fields recorded in
    // preHandle are cleared on failure as well.
    process(request, handler, true);

    super.afterCompletion(request, response, handler, ex);
  }

  private void process(final HttpServletRequest request, final Object handler, final boolean afterCompletion)
  {
    if (handler instanceof HandlerMethod)
    {
      HandlerMethod method = (HandlerMethod) handler;

      ResponseFilter responseFilter = method.getMethodAnnotation(ResponseFilter.class);

      if (responseFilter != null)
      {
        CustomJsonResponseFilterHelperEx helper = CustomJsonResponseFilterHelperEx.Factory.getInstance();

        // The flag selects the phase: false records fields from the request for the annotated
        // type, and true clears them.
        if (!afterCompletion)
        {
          helper.setRequestedFields(request, responseFilter.type());
        } else
        {
          helper.clearFields();
        }
      }
    }

  }
}
