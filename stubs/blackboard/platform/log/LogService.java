// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes to java.util.logging.
 */
public class LogService
{
  private final Logger _logger = Logger.getLogger("blackboard");

  public void logError(String message)
  {
    _logger.log(Level.SEVERE, message);
  }

  public void logError(String message, Throwable t)
  {
    _logger.log(Level.SEVERE, message, t);
  }

  public void logWarning(String message)
  {
    _logger.log(Level.WARNING, message);
  }

  public void logWarning(String message, Throwable t)
  {
    _logger.log(Level.WARNING, message, t);
  }

  public void logInfo(String message, Throwable t)
  {
    _logger.log(Level.INFO, message, t);
  }
}
