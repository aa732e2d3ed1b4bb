package blackboard.platform.spring.web.resolvers;

import java.util.LinkedList;
import java.util.List;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebArgumentResolver;
import org.springframework.web.context.request.NativeWebRequest;

/**
 * Default {@link WebArgumentResolver} used with the framework. Simply checks the type of injection
 * and runs through the several other resolvers we have configured.
 *
 */
public class DefaultArgumentResolver implements WebArgumentResolver
{
  private final List<WebArgumentResolver> _resolvers = new LinkedList<WebArgumentResolver>();

  public DefaultArgumentResolver()
  {
    initDefaultResolvers();
  }

  /**
   * Protected so subclasses can change the chain; order matters because ContextValueResolver also
   * claims Object parameters.
   */
  protected void initDefaultResolvers()
  {
    // The order of these provide precedent... keep ContextValue first
    _resolvers.add(new ContextValueResolver());
    _resolvers.add(new ExtensionResolver());
    _resolvers.add(new IdParamResolver());
  }

  public Object resolveArgument(MethodParameter param, NativeWebRequest request) throws Exception
  {
    // The first result other than UNRESOLVED wins, and a null result counts as resolved and ends
    // the search.
    for (WebArgumentResolver resolver : _resolvers)
    {
      Object val = resolver.resolveArgument(param, request);
      if (val != UNRESOLVED)
      {
        return val;
      }
    }

    return UNRESOLVED;
  }
}
