package blackboard.platform.spring.exceptions;

/**
 * Unchecked wrapper for failures in the Spring layer. Because it extends RuntimeException, callers
 * need not declare or catch it.
 */
public class BbSpringException
    extends RuntimeException
{
  
  private static final long serialVersionUID = 1L;

  /**
   * Initialize a <code>BbSpringException</code> with no message.
   */
  public BbSpringException()
  {
    super();
  }
   
  /**
   * Initialize a <code>BbSpringException</code> with a customized message.
   * 
   * @param msg custom message for this exception
   */
  public BbSpringException(String msg)
  {
    super(msg);
  }
  
  /**
   * Initialize a <code>BbSpringException</code> with a base exception.
   * 
   * @param exp the cause of this exception
   */
  public BbSpringException(Throwable exp)
  {
    super(exp);
  }
  
  /**
   * Initialize a <code>BbSpringException</code> with a customized message 
   * and base exception.
   * 
   * @param msg custom message for this exception
   * @param exp the cause of this exception
   */
  public BbSpringException(String msg, Throwable exp)
  {
    super(msg, exp);
  }
}
