/*
 * Turns a properties text of integer MongoDB connection options into client settings, checks such
 * text before use and produces a commented template of every known option. Each option name maps
 * to a setter in one static table, which validate, applySettings and getDefaultSetting all read,
 * so adding an entry there makes it valid, applicable and listed at once. The remaining methods
 * parse JSON strings into DBObjects and map BSON values first to a builder input type (toType) and
 * then to a Comparable Java value of that type (toValue).
 */
package rallemex.iccube.builder.mongodb.common;

import com.iccube.bson.decoder.ic3BsonDateTimeDecoder;
import com.mongodb.BasicDBList;
import com.mongodb.DBObject;
import com.mongodb.MongoClientSettings;
import com.mongodb.util.JSON;

import rallemex.common.exception.programming.CdUnsupportedSwitchTypeException;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.mongodb.error.OlapBuilderMongoDbErrorCode;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.bson.BsonValue;
import org.jetbrains.annotations.Nullable;

abstract public class OlapBuilderMongoDbHelper {
  public static final String CLUSTER_SERVER_SELECTION_TIMEOUT = "cluster.serverSelectionTimeout";

  // connection option name -> setter applying its integer value (times in milliseconds, 0 for false)
  private final static Map<String, BiConsumer<MongoClientSettings.Builder, Integer>> options = new HashMap<>();

  static {
    // The table is filled once when the class loads and is only read afterwards; each key is a
    // group prefix (cluster, pool, socket, server, ssl) and an option name, and each setter opens
    // the matching sub-builder.
    options.put(CLUSTER_SERVER_SELECTION_TIMEOUT,
                (builder, value) -> builder.applyToClusterSettings(clusterSettings -> clusterSettings.serverSelectionTimeout(value, TimeUnit.MILLISECONDS)));
    options.put("cluster.localThreshold",
                (builder, value) -> builder.applyToClusterSettings(clusterSettings -> clusterSettings.localThreshold(value, TimeUnit.MILLISECONDS)));
    options.put("cluster.maxWaitQueueSize",
                (builder, value) -> builder.applyToClusterSettings(clusterSettings -> clusterSettings.maxWaitQueueSize(value)));
    options.put("pool.maxSize",
                (mongoClientSettingsBuilder, value) -> mongoClientSettingsBuilder.applyToConnectionPoolSettings(poolSettings -> poolSettings.maxSize(value)));
    options.put("pool.maintenanceFrequency",
                (mongoClientSettingsBuilder, value) -> mongoClientSettingsBuilder.applyToConnectionPoolSettings(poolSettings -> poolSettings.maintenanceFrequency(value, TimeUnit.MILLISECONDS)));
    options.put("pool.maintenanceInitialDelay",
                (mongoClientSettingsBuilder, value) -> mongoClientSettingsBuilder.applyToConnectionPoolSettings(poolSettings -> poolSettings.maintenanceInitialDelay(value, TimeUnit.MILLISECONDS)));
    options.put("pool.maxConnectionIdleTime",
                (mongoClientSettingsBuilder, value) -> mongoClientSettingsBuilder.applyToConnectionPoolSettings(poolSettings -> poolSettings.maxConnectionIdleTime(value, TimeUnit.MILLISECONDS)));
    options.put("pool.maxConnectionLifeTime",
                (mongoClientSettingsBuilder, value) -> mongoClientSettingsBuilder.applyToConnectionPoolSettings(poolSettings -> poolSettings.maxConnectionLifeTime(value, TimeUnit.MILLISECONDS)));
    options.put("pool.maxWaitQueueSize",
                (mongoClientSettingsBuilder, value) -> mongoClientSettingsBuilder.applyToConnectionPoolSettings(poolSettings -> poolSettings.maxWaitQueueSize(value)));
    options.put("pool.maxWaitTime",
                (mongoClientSettingsBuilder, value) -> mongoClientSettingsBuilder.applyToConnectionPoolSettings(poolSettings -> poolSettings.maxWaitTime(value, TimeUnit.MILLISECONDS)));
    options.put("pool.minSize",
                (mongoClientSettingsBuilder, value) -> mongoClientSettingsBuilder.applyToConnectionPoolSettings(poolSettings -> poolSettings.minSize(value)));
    options.put("socket.connectTimeout",
                (mongoClientSettingsBuilder, value) -> mongoClientSettingsBuilder.applyToSocketSettings(socketSettings -> socketSettings.connectTimeout(value, TimeUnit.MILLISECONDS)));
    options.put("socket.readTimeout",
                (mongoClientSettingsBuilder, value) -> mongoClientSettingsBuilder.applyToSocketSettings(socketSettings -> socketSettings.readTimeout(value, TimeUnit.MILLISECONDS)));
    options.put("socket.receiveBufferSize",
                (mongoClientSettingsBuilder, value) -> mongoClientSettingsBuilder.applyToSocketSettings(socketSettings -> socketSettings.receiveBufferSize(value)));
    options.put("socket.sendBufferSize",
                (mongoClientSettingsBuilder, value) -> mongoClientSettingsBuilder.applyToSocketSettings(socketSettings -> socketSettings.sendBufferSize(value)));
    options.put("server.heartbeatFrequency",
                (mongoClientSettingsBuilder, value) -> mongoClientSettingsBuilder.applyToServerSettings(serverSettings -> serverSettings.heartbeatFrequency(value, TimeUnit.MILLISECONDS)));
    options.put("server.minHeartbeatFrequency",
                (mongoClientSettingsBuilder, value) -> mongoClientSettingsBuilder.applyToServerSettings(serverSettings -> serverSettings.minHeartbeatFrequency(value, TimeUnit.MILLISECONDS)));
    // Boolean options take the integer form: 0 turns the flag off and any other value, such as 1,
    // turns it on.
    options.put("ssl.enabled",
                (mongoClientSettingsBuilder, value) -> mongoClientSettingsBuilder.applyToSslSettings(sslSettings -> sslSettings.enabled(value != null && value != 0)));
    options.put("ssl.invalidHostNameAllowed",
                (mongoClientSettingsBuilder, value) -> mongoClientSettingsBuilder.applyToSslSettings(sslSettings -> sslSettings.invalidHostNameAllowed(value != null && value != 0)));
  }

  /**
   * The name must be a key of the table; validate checks the same key set, so running it on the
   * text first ensures the lookup finds a setter, otherwise get returns null and the call throws a
   * NullPointerException.
   */
  public static void applySettings(MongoClientSettings.Builder builder,
                                   String name,
                                   int value) {
    options.get(name).accept(builder, value);
  }

  /**
   * Builds a template with a header, a blank line, then one line per option in alphabetical key
   * order; only the server selection timeout is active, all others are written as commented-out
   * empty assignments.
   */
  public static String getDefaultSetting() {
    StringBuilder defaultOptions = new StringBuilder();

    defaultOptions.append("# All times in milliseconds and 0 for false\n");
    defaultOptions.append("\n");
    // Sorting makes the output stable despite HashMap order, e.g. it starts "#
    // cluster.localThreshold =", "# cluster.maxWaitQueueSize =", "cluster.serverSelectionTimeout =
    // 5000".
    options.keySet()
           .stream()
           .sorted()
           .forEach(s -> {
             if (s.equals(CLUSTER_SERVER_SELECTION_TIMEOUT)) {
               defaultOptions.append(s)
                             .append(" =  5000")
                             .append("\n");
             }
             else {
               defaultOptions.append("# ")
                             .append(s)
                             .append(" =")
                             .append("\n");
             }
           });
    return defaultOptions.toString();
  }

  /**
   * A null or blank text is accepted without any check; otherwise every entry must name a known
   * option and hold an integer value, and the first failure ends the check.
   */
  public static void validate(@Nullable String properties) {
    if (CdStringUtils.isNullOrBlank(properties)) {
      return;
    }
    try {
      Properties asProperties = new Properties();
      // Parsing with java.util.Properties skips lines starting with '#', so the commented lines of
      // the getDefaultSetting template pass validation and only its active timeout line is
      // checked.
      asProperties.load(new StringReader(properties));
      for (Map.Entry<Object, Object> entry : asProperties.entrySet()) {
        String name = (String) entry.getKey();
        @Nullable String value = (String) entry.getValue();
        BiConsumer<MongoClientSettings.Builder, Integer> method = options.get(name);
        if (method == null) {
          throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR,
                                              "unknown connection option [" + name + "]");
        }
        try {
          // The parsed number is discarded; this only proves the value is an integer, so "5000"
          // passes while "5.5", "true" or an empty value fail.
          Integer.valueOf(value);
        }
        catch (NumberFormatException ex) {
          throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR,
                                              "option [" + name + "] value has to be an integer [" + value + "]");
        }
      }
    }
    catch (IOException | RuntimeException ex) {
      OlapLoggers.BUILDER.error("MongoDB connection options error",
                                ex);
      throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR,
                                          ex.getMessage());
    }
  }

  @Nullable
  public static DBObject asDBObject(String kind, @Nullable String value) {
    if (CdStringUtils.isNullOrBlank(value)) {
      return null;
    }
    try {
      // Valid JSON that is not an object, such as 42, fails the cast with a ClassCastException,
      // which the catch below reports as a JSON error like a syntax error.
      return (DBObject) JSON.parse(value);
    }
    catch (RuntimeException ex) {
      OlapBuilderMongoDbLoggers.GENERAL.error("[MongoDB] unexpected JSON (" + kind + ") error",
                                              ex);
      throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.JSON_ERROR,
                                          kind,
                                          ex.getMessage());
    }
  }

  @SuppressWarnings("deprecation")
  public static List<DBObject> asDBObjectList(String kind, @Nullable String value) {
    if (CdStringUtils.isNullOrBlank(value)) {
      return new ArrayList<>();
    }
    // wrap a bare object (or object list) into a JSON array
    value = value.trim();
    // Each bracket is added on its own, so "{a:1},{b:2}" becomes "[{a:1},{b:2}]", a single "{a:1}"
    // becomes "[{a:1}]", and text already in brackets is left unchanged.
    if (!value.startsWith("[")) {
      value = "[" + value;
    }
    if (!value.endsWith("]")) {
      value += "]";
    }
    try {
      Object bson = JSON.parse(value);
      if (!(bson instanceof BasicDBList items)) {
        throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.JSON_ERROR,
                                            kind,
                                            "not an array of objects");
      }
      List<DBObject> result = new ArrayList<>();
      // A scalar element such as the 1 in "[1]" rejects the whole list instead of being skipped.
      for (Object item : items) {
        if (item instanceof DBObject) {
          result.add((DBObject) item);
        }
        else {
          throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.JSON_ERROR,
                                              kind,
                                              "not an array of objects");
        }
      }
      return result;
    }
    catch (RuntimeException ex) {
      OlapBuilderMongoDbLoggers.GENERAL.error("[MongoDB] unexpected JSON (" + kind + ") error",
                                              ex);
      throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.JSON_ERROR,
                                          kind,
                                          ex.getMessage());
    }
  }

  /**
   * Gives the builder type of a BSON value, or null both for a null argument and for kinds with no
   * case here, such as documents, arrays or object ids, so callers must handle null.
   */
  public static OlapBuilderInputType toType(BsonValue value) {
    if (value == null) {
      return null;
    }
    OlapBuilderInputType type;
    switch (value.getBsonType()) {
      case DOUBLE: {
        type = OlapBuilderInputType.DOUBLE;
        break;
      }
      case STRING: {
        type = OlapBuilderInputType.STRING;
        break;
      }
      case BOOLEAN: {
        type = OlapBuilderInputType.BOOLEAN;
        break;
      }
      // TIMESTAMP and INT64 both become LONG; toValue's LONG case tells them apart again by the
      // stored kind.
      case TIMESTAMP: {
        type = OlapBuilderInputType.LONG;
        break;
      }
      case DATE_TIME: {
        type = OlapBuilderInputType.DATETIME;
        break;
      }
      // A BSON null is typed STRING rather than left untyped.
      case NULL: {
        type = OlapBuilderInputType.STRING;
        break;
      }
      case INT32: {
        type = OlapBuilderInputType.INTEGER;
        break;
      }
      case INT64: {
        type = OlapBuilderInputType.LONG;
        break;
      }
      // DECIMAL128 is typed DOUBLE; toValue converts it with doubleValue, so digits beyond double
      // precision are lost.
      case DECIMAL128: {
        type = OlapBuilderInputType.DOUBLE;
        break;
      }
      default: {
        type = null;
        break;
      }
    }
    return type;
  }

  /**
   * The type must match how the value is stored, as toType gives it: DOUBLE also reads a DECIMAL128
   * value and LONG a TIMESTAMP one. Each asXxx accessor throws a BsonInvalidOperationException when
   * the BSON kind differs, for example asInt32 on an INT64 value. A BSON null gives null.
   */
  public static Comparable toValue(OlapBuilderInputType type,
                                   BsonValue value) {
    // Both a Java null and a BSON null give null before the type is looked at.
    if (value == null || value.isNull()) {
      return null;
    }
    Comparable comparable;
    // A null type makes this switch throw a NullPointerException.
    switch (type) {
      case DOUBLE: {
        // Example: a Decimal128 of 1.10 yields the Double 1.1, while a plain BSON double is
        // returned as is.
        comparable = value.isDecimal128() ? value.asDecimal128()
                                                 .getValue()
                                                 .doubleValue()
                                          : value.asDouble()
                                                 .doubleValue();
        break;
      }
      case INTEGER: {
        comparable = value.asInt32()
                          .intValue();
        break;
      }
      case STRING: {
        comparable = value.asString()
                          .getValue();
        break;
      }
      case DATETIME:
      case DATE: {
        // DATE and DATETIME both read a DATE_TIME value, milliseconds since the epoch, and return
        // a full Joda date-time, so DATE keeps the time of day.
        comparable = ic3BsonDateTimeDecoder.toJodaDateTime(value.asDateTime()
                                                                .getValue());
        break;
      }
      case BOOLEAN: {
        comparable = value.asBoolean()
                          .getValue();
        break;
      }
      // FLOAT, SHORT and UPPERCASE_STRING are never produced by toType, and FLOAT returns a Double
      // and SHORT an Integer rather than narrower types.
      case FLOAT: {
        comparable = value.asDouble()
                          .doubleValue();
        break;
      }
      case SHORT: {
        comparable = value.asInt32()
                          .intValue();
        break;
      }
      case LONG: {
        // A TIMESTAMP's getValue packs the seconds in the high 32 bits and the increment in the
        // low ones, e.g. 1 second with increment 2 gives 4294967298.
        comparable = value.isTimestamp() ? value.asTimestamp()
                                                .getValue()
                                         : value.asInt64()
                                                .longValue();
        break;
      }
      case UPPERCASE_STRING: {
        // toUpperCase uses the default locale, so the result can depend on the JVM's locale
        // settings.
        comparable = value.asString()
                          .getValue()
                          .toUpperCase();
        break;
      }
      // Any other enum constant throws CdUnsupportedSwitchTypeException naming the type.
      default: {
        throw new CdUnsupportedSwitchTypeException(type);
      }
    }
    return comparable;
  }

}
