package blackboard.platform.spring.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Constants and conversions shared by the Spring configuration.
 */
public final class SpringConstants
{
  private static final Pattern SIZE = Pattern.compile("(-?\\d+)\\s*(([kmg])b?)?", Pattern.CASE_INSENSITIVE);
  private static final String UNITS = "kmg";

  private SpringConstants()
  {
  }

  /**
   * The bytes in a size setting: a whole number with an optional unit k/kb, m/mb or g/gb in any
   * case, 1024-based. An empty or unreadable value gives the default; a negative number is kept as
   * it is.
   */
  public static long convertSizeToBytes(String size, long defaultBytes)
  {
    Matcher matcher = SIZE.matcher(size == null ? "" : size.trim());
    if (!matcher.matches())
    {
      return defaultBytes;
    }
    try
    {
      long number = Long.parseLong(matcher.group(1));
      if (number < 0 || matcher.group(3) == null)
      {
        return number;
      }
      int power = UNITS.indexOf(matcher.group(3).toLowerCase(Locale.ENGLISH)) + 1;
      long bytes = number << (10 * power);
      return bytes >> (10 * power) == number ? bytes : defaultBytes;
    }
    catch (NumberFormatException e)
    {
      return defaultBytes;
    }
  }
}
