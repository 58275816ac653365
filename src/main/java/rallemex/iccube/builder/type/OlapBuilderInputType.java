package rallemex.iccube.builder.type;

/**
 * The type of a value read by a builder.
 */
public enum OlapBuilderInputType {
  DOUBLE,
  FLOAT,
  INTEGER,
  SHORT,
  LONG,
  STRING,
  UPPERCASE_STRING,
  BOOLEAN,
  DATETIME,
  DATE,
}
