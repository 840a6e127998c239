/*
 * An error type for enum constants that some code path does not handle. Its message names the
 * constant's class simple name and constant name, as in "...: Mode.FAST".
 */
package resto.utils.exceptions;

import org.jetbrains.annotations.NotNull;

import resto.Err;
import resto.ErrorGroup;
import resto.RestoException;

public class EnumNotImplementedException extends RestoException {

  private static final String FORMAT_STRING = "Type or mode is not implemented or not supported: %s.%s";
  public <T extends Enum<?>> EnumNotImplementedException(@NotNull T enumValue) {
    super(Err.class, null, ErrorGroup.ERROR, null, FORMAT_STRING, FORMAT_STRING, enumValue.getClass().getSimpleName(), enumValue.name());
  }
}
