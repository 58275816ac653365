/*
 * Tests that pin down the helper's contract: how named integer options land in MongoDB client
 * settings, and how options text is validated. They also cover how JSON text becomes one or
 * several DBObject values, and how BSON values map to input types and Java values. Failures are
 * checked through the error code and a fragment of the message, not the whole text, so wording
 * around the option name or label can change freely.
 */
package rallemex.iccube.builder.mongodb.common;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClientSettings;

import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.mongodb.error.OlapBuilderMongoDbErrorCode;
import rallemex.iccube.builder.type.OlapBuilderInputType;

import java.io.StringReader;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDecimal128;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonNull;
import org.bson.BsonObjectId;
import org.bson.BsonString;
import org.bson.BsonTimestamp;
import org.bson.types.Decimal128;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.*;

class OlapBuilderMongoDbHelperTest {

  /**
   * Asserts that call throws a builder error with the given code and a message containing
   * expectedText; the actual message is passed as the failure text, so a mismatch shows what was
   * really thrown.
   */
  private static void assertError(OlapBuilderMongoDbErrorCode code,
                                  String expectedText,
                                  Executable call) {
    OlapBuilderErrorException ex = assertThrows(OlapBuilderErrorException.class, call);
    assertEquals(code, ex.getCode());
    assertTrue(ex.getMessage().contains(expectedText), ex.getMessage());
  }

  @Test
  void applySettingsSetsTimesSizesAndBooleans() {
    MongoClientSettings.Builder builder = MongoClientSettings.builder();
    OlapBuilderMongoDbHelper.applySettings(builder, "socket.connectTimeout", 1234);
    OlapBuilderMongoDbHelper.applySettings(builder, "pool.maxSize", 7);
    // Booleans travel as ints: 1 turns SSL on here, and 0 turns it off again below.
    OlapBuilderMongoDbHelper.applySettings(builder, "ssl.enabled", 1);
    MongoClientSettings settings = builder.build();
    assertEquals(1234, settings.getSocketSettings().getConnectTimeout(TimeUnit.MILLISECONDS));
    assertEquals(7, settings.getConnectionPoolSettings().getMaxSize());
    assertTrue(settings.getSslSettings().isEnabled());

    // Reusing the same builder shows that a later call overrides an earlier value for the same
    // name.
    OlapBuilderMongoDbHelper.applySettings(builder, "ssl.enabled", 0);
    assertFalse(builder.build().getSslSettings().isEnabled());
  }

  @Test
  void defaultSettingValidatesAndSetsServerSelectionTimeout() throws Exception {
    String text = OlapBuilderMongoDbHelper.getDefaultSetting();
    OlapBuilderMongoDbHelper.validate(text);
    Properties properties = new Properties();
    properties.load(new StringReader(text));
    // The default text holds exactly one property, and applying it must set the server selection
    // timeout to 5000 ms.
    assertEquals(1, properties.size());
    MongoClientSettings.Builder builder = MongoClientSettings.builder();
    // Properties keys and values are typed as Object, hence the casts before parsing.
    properties.forEach((name, value) -> OlapBuilderMongoDbHelper.applySettings(builder, (String) name, Integer.parseInt((String) value)));
    assertEquals(5000, builder.build().getClusterSettings().getServerSelectionTimeout(TimeUnit.MILLISECONDS));
  }

  @Test
  void validateAcceptsPropertiesAndRejectsUnknownOrNonInteger() {
    // Comment lines and both the '=' and ':' separators of the Properties format are accepted, and
    // null or blank text passes without error.
    OlapBuilderMongoDbHelper.validate("# comment\npool.maxSize = 10\nsocket.readTimeout: 200\n");
    OlapBuilderMongoDbHelper.validate(null);
    OlapBuilderMongoDbHelper.validate("  ");
    // For an unknown name and for a value that is not an integer alike, the message names the
    // offending key in square brackets.
    assertError(OlapBuilderMongoDbErrorCode.ERROR, "[pool.unknown]",
                () -> OlapBuilderMongoDbHelper.validate("pool.unknown = 1"));
    assertError(OlapBuilderMongoDbErrorCode.ERROR, "[pool.maxSize]",
                () -> OlapBuilderMongoDbHelper.validate("pool.maxSize = ten"));
  }

  @Test
  void asDBObjectParsesADocumentAndRejectsBadJson() {
    DBObject query = OlapBuilderMongoDbHelper.asDBObject("query", "{ name: 'a', count: { $gt: 2 } }");
    assertEquals("a", query.get("name"));
    assertEquals(new BasicDBObject("$gt", 2), query.get("count"));
    // Blank text yields null rather than an empty document.
    assertNull(OlapBuilderMongoDbHelper.asDBObject("query", " "));
    assertError(OlapBuilderMongoDbErrorCode.JSON_ERROR, "query",
                () -> OlapBuilderMongoDbHelper.asDBObject("query", "{ name: "));
    // Valid JSON that is not a document, such as a bare number, is also a JSON_ERROR, and the
    // message carries the label.
    assertError(OlapBuilderMongoDbErrorCode.JSON_ERROR, "query",
                () -> OlapBuilderMongoDbHelper.asDBObject("query", "12"));
  }

  @Test
  void asDBObjectListParsesBareListsAndArraysAndRejectsScalars() {
    // A list may be written without brackets: " {a: 1}, {b: 2} " and "[{a: 1}, {b: 2}]" give the
    // same two documents, and null gives an empty list.
    List<DBObject> bare = OlapBuilderMongoDbHelper.asDBObjectList("documents", " {a: 1}, {b: 2} ");
    assertEquals(List.of(new BasicDBObject("a", 1), new BasicDBObject("b", 2)), bare);
    assertEquals(bare, OlapBuilderMongoDbHelper.asDBObjectList("documents", "[{a: 1}, {b: 2}]"));
    assertTrue(OlapBuilderMongoDbHelper.asDBObjectList("documents", null).isEmpty());
    assertError(OlapBuilderMongoDbErrorCode.JSON_ERROR, "documents",
                () -> OlapBuilderMongoDbHelper.asDBObjectList("documents", "[{a: 1"));
    // A scalar anywhere in the list rejects the whole input, even next to a valid document.
    assertError(OlapBuilderMongoDbErrorCode.JSON_ERROR, "documents",
                () -> OlapBuilderMongoDbHelper.asDBObjectList("documents", "[1, {a: 1}]"));
  }

  @Test
  void toTypeMapsBsonKinds() {
    assertEquals(OlapBuilderInputType.DOUBLE, OlapBuilderMongoDbHelper.toType(new BsonDouble(1.5)));
    // Decimal128 maps to DOUBLE, just as a plain double does.
    assertEquals(OlapBuilderInputType.DOUBLE, OlapBuilderMongoDbHelper.toType(new BsonDecimal128(Decimal128.parse("1.5"))));
    assertEquals(OlapBuilderInputType.INTEGER, OlapBuilderMongoDbHelper.toType(new BsonInt32(1)));
    assertEquals(OlapBuilderInputType.LONG, OlapBuilderMongoDbHelper.toType(new BsonInt64(1)));
    // A BSON timestamp maps to LONG, not to DATETIME.
    assertEquals(OlapBuilderInputType.LONG, OlapBuilderMongoDbHelper.toType(new BsonTimestamp(1L)));
    assertEquals(OlapBuilderInputType.STRING, OlapBuilderMongoDbHelper.toType(new BsonString("a")));
    // A BSON null is typed as STRING, so it can later be read as a Java null.
    assertEquals(OlapBuilderInputType.STRING, OlapBuilderMongoDbHelper.toType(BsonNull.VALUE));
    assertEquals(OlapBuilderInputType.BOOLEAN, OlapBuilderMongoDbHelper.toType(BsonBoolean.TRUE));
    assertEquals(OlapBuilderInputType.DATETIME, OlapBuilderMongoDbHelper.toType(new BsonDateTime(0)));
    // Arrays and object ids have no input type and give null.
    assertNull(OlapBuilderMongoDbHelper.toType(new BsonArray()));
    assertNull(OlapBuilderMongoDbHelper.toType(new BsonObjectId()));
  }

  @Test
  void toValueReadsEachTypeAndRefusesAnotherBsonKind() {
    assertEquals(1.5, OlapBuilderMongoDbHelper.toValue(OlapBuilderInputType.DOUBLE, new BsonDouble(1.5)));
    // For FLOAT the result must be a Double, and for SHORT below an Integer, because assertEquals
    // compares the boxed 1.5 and 3 with equals.
    assertEquals(1.5, OlapBuilderMongoDbHelper.toValue(OlapBuilderInputType.FLOAT, new BsonDouble(1.5)));
    assertEquals(3, OlapBuilderMongoDbHelper.toValue(OlapBuilderInputType.INTEGER, new BsonInt32(3)));
    assertEquals(3, OlapBuilderMongoDbHelper.toValue(OlapBuilderInputType.SHORT, new BsonInt32(3)));
    // The literal 4L makes the expected value a Long, so LONG must return a Long, both for int64
    // and for a timestamp.
    assertEquals(4L, OlapBuilderMongoDbHelper.toValue(OlapBuilderInputType.LONG, new BsonInt64(4)));
    assertEquals(1.5, OlapBuilderMongoDbHelper.toValue(OlapBuilderInputType.DOUBLE, new BsonDecimal128(Decimal128.parse("1.5"))));
    assertEquals(4L, OlapBuilderMongoDbHelper.toValue(OlapBuilderInputType.LONG, new BsonTimestamp(4L)));
    // A BSON null read as STRING gives a Java null.
    assertNull(OlapBuilderMongoDbHelper.toValue(OlapBuilderInputType.STRING, BsonNull.VALUE));
    assertEquals("ab", OlapBuilderMongoDbHelper.toValue(OlapBuilderInputType.STRING, new BsonString("ab")));
    assertEquals("AB", OlapBuilderMongoDbHelper.toValue(OlapBuilderInputType.UPPERCASE_STRING, new BsonString("ab")));
    assertEquals(true, OlapBuilderMongoDbHelper.toValue(OlapBuilderInputType.BOOLEAN, BsonBoolean.TRUE));
    DateTime expected = new DateTime(2024, 3, 1, 12, 30, DateTimeZone.UTC);
    // DATETIME and DATE both return a Joda DateTime in UTC with the time kept, so 12:30 survives
    // for DATE too; equality also requires the UTC zone.
    assertEquals(expected, OlapBuilderMongoDbHelper.toValue(OlapBuilderInputType.DATETIME, new BsonDateTime(expected.getMillis())));
    assertEquals(expected, OlapBuilderMongoDbHelper.toValue(OlapBuilderInputType.DATE, new BsonDateTime(expected.getMillis())));
    // Integer kinds are not converted: an int64 read as INTEGER throws
    // BsonInvalidOperationException rather than a builder error.
    assertThrows(BsonInvalidOperationException.class,
                 () -> OlapBuilderMongoDbHelper.toValue(OlapBuilderInputType.INTEGER, new BsonInt64(4)));
  }

}
