// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.context;

/**
 * One Context per thread. The host part sets it when a request starts and releases it when it
 * ends; a thread with none gets an empty one.
 */
public class ContextManager
{
  private final ThreadLocal<Context> _context = new ThreadLocal<Context>();

  public Context getContext()
  {
    Context ctx = _context.get();
    if (ctx == null)
    {
      ctx = setContext(new Context());
    }
    return ctx;
  }

  /** Host part. */
  public Context setContext(Context ctx)
  {
    _context.set(ctx);
    return ctx;
  }

  /** Host part: ends the thread's context and deletes its temporary files. */
  public void releaseContext()
  {
    Context ctx = _context.get();
    if (ctx != null)
    {
      ctx.release();
      _context.remove();
    }
  }
}
