package rallemex.common.exception.programming;

import org.jetbrains.annotations.Nullable;

/**
 * Thrown by the default branch of a switch that does not handle the value.
 */
public class CdUnsupportedSwitchTypeException extends RuntimeException {

  public CdUnsupportedSwitchTypeException(@Nullable Object value) {
    super("unsupported switch type [" + value + "]");
  }

}
