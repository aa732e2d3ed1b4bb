/*
 * Unit tests of SpringConstants.convertSizeToBytes covering optional units, fallback to the
 * default and negative values.
 */
package blackboard.platform.spring.util;

import static blackboard.platform.spring.util.SpringConstants.convertSizeToBytes;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpringConstantsTest
{
  @Test
  public void unitsAreOptional1024BasedAndCaseInsensitive()
  {
    assertEquals(500L, convertSizeToBytes("500", 1));
    assertEquals(3L * 1024, convertSizeToBytes("3k", 1));
    assertEquals(3L * 1024, convertSizeToBytes("3KB", 1));
    assertEquals(5L * 1024 * 1024, convertSizeToBytes(" 5 Mb ", 1));
    assertEquals(2L * 1024 * 1024 * 1024, convertSizeToBytes("2g", 1));
    assertEquals(2L * 1024 * 1024 * 1024, convertSizeToBytes("2gB", 1));
  }

  @Test
  public void emptyOrUnreadableGivesTheDefault()
  {
    assertEquals(7L, convertSizeToBytes(null, 7));
    assertEquals(7L, convertSizeToBytes("", 7));
    assertEquals(7L, convertSizeToBytes("lots", 7));
    assertEquals(7L, convertSizeToBytes("5tb", 7));
    assertEquals(7L, convertSizeToBytes("1.5m", 7));
    // Twenty digits overflow a long, so parsing fails and the default comes back.
    assertEquals(7L, convertSizeToBytes("99999999999999999999", 7));
    // 9999999999999 shifted left by 30 loses high bits, so shifting back no longer gives the
    // number and the default is returned.
    assertEquals(7L, convertSizeToBytes("9999999999999g", 7));
  }

  @Test
  public void negativeIsKeptAsItIs()
  {
    // Negative numbers skip unit handling and come back unchanged.
    assertEquals(-1673527296L, convertSizeToBytes("-1673527296", 7));
    // Gives -1, not -1024, because the unit is ignored for negatives.
    assertEquals(-1L, convertSizeToBytes("-1k", 7));
  }
}
