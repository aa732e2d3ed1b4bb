/*
 * Resolves controller arguments from the current context. A parameter whose type can hold a
 * Context gets the context itself, and one marked with ContextValue gets the value looked up from
 * that context for the parameter's type; anything else stays UNRESOLVED.
 */
package blackboard.platform.spring.web.resolvers;

import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.spring.beans.CustomAutowireCandidateResolver;
import blackboard.platform.spring.beans.annotations.ContextValue;

import org.springframework.core.MethodParameter;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.support.WebArgumentResolver;
import org.springframework.web.context.request.NativeWebRequest;

/**
 * Performs injection of parameters annotated with {@link  ContextValue}
 *
 */
@Component
public class ContextValueResolver implements WebArgumentResolver
{
  public Object resolveArgument(MethodParameter param, NativeWebRequest request)
    throws Exception
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // Matches when the declared type is Context or a supertype of it, so a parameter declared as
    // Object also receives the context.
    if (param.getParameterType().isAssignableFrom(Context.class))
    {
      return ctx;
    }
    
    ContextValue contextVal = param.getParameterAnnotation(ContextValue.class);
    if (contextVal != null)
    {
      return CustomAutowireCandidateResolver.findContextValue(ctx, contextVal, param.getParameterType());
    }
      
    // Couldn't find a context value... this argument is not resolved.
    return UNRESOLVED;
  }
}
