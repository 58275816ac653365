/*
 * Holds one shared SLF4J logger for the MongoDB builder code.
 */
package rallemex.iccube.builder.mongodb.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class OlapBuilderMongoDbLoggers {
  public static final Logger GENERAL = LoggerFactory.getLogger("rallemex.iccube.builder.mongodb");
}
