package rallemex.iccube.builder.errors;

/**
 * An error of a builder: its code, and a message made of the parameters in order.
 */
public class OlapBuilderErrorException extends RuntimeException {

  private final Enum<?> code;

  public OlapBuilderErrorException(Enum<?> code,
                                   String... params) {
    super(String.join(": ", params));
    this.code = code;
  }

  public Enum<?> getCode() {
    return code;
  }

}
