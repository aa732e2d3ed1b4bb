/*
 * Supplies a controller argument marked with ExtensionRef by looking up the extension that matches
 * the annotation and the parameter's declared type. Parameters without the annotation are left
 * UNRESOLVED for other resolvers.
 */
package blackboard.platform.spring.web.resolvers;

import blackboard.platform.spring.beans.CustomAutowireCandidateResolver;
import blackboard.platform.spring.beans.annotations.ExtensionRef;

import org.springframework.core.MethodParameter;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.support.WebArgumentResolver;
import org.springframework.web.context.request.NativeWebRequest;

/**
 * Performs injection of parameters annotated with {@link ExtensionRef}
 *
 */
@Component
public class ExtensionResolver implements WebArgumentResolver
{
  public Object resolveArgument(MethodParameter param, NativeWebRequest request)
    throws Exception
  {
    ExtensionRef annot = param.getParameterAnnotation(ExtensionRef.class);
    if (annot != null)
    {
      // Whatever the lookup returns, null included, counts as resolved.
      return CustomAutowireCandidateResolver.findExtension(annot, param.getParameterType());
    }

    // Couldn't find an extension... this argument is not resolved.
    return UNRESOLVED;
  }
}
