/*
 * Holds one shared SLF4J logger for the builder logging category.
 */
package rallemex.iccube.olap.loggers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class OlapLoggers {
  public static final Logger BUILDER = LoggerFactory.getLogger("rallemex.iccube.builder");
}
