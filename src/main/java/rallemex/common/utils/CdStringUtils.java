package rallemex.common.utils;

import org.jetbrains.annotations.Nullable;

abstract public class CdStringUtils {

  /**
   * True for null, empty, or white space only.
   */
  public static boolean isNullOrBlank(@Nullable String value) {
    return value == null || value.isBlank();
  }

}
