/*
 * Runs the helper from the command line. It prints the default connection options, then validates
 * an options file and applies it to a MongoDB client settings builder. It then parses a query file
 * and a documents file. Each document is parsed again as BSON, and each field is printed with the
 * input type the helper picks and the value it reads. A builder error stops the run with exit
 * status 1, while IO errors propagate out of main.
 */
package rallemex.iccube.builder.mongodb.common;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClientSettings;

import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.type.OlapBuilderInputType;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/**
 * A caller of the helper. Arguments: a connection-options file, a JSON query file and a JSON
 * documents file.
 */
abstract public class OlapBuilderMongoDbHelperExample {

  public static void main(String[] args) throws IOException {
    try {
      System.out.println("Default connection options:\n" + OlapBuilderMongoDbHelper.getDefaultSetting());
      // args must hold three paths: options, query and documents, in that order.
      String options = Files.readString(Path.of(args[0]));
      // Validating before Properties parsing means an unknown name or a non-integer value is
      // reported as a builder error, before Integer.parseInt below could throw
      // NumberFormatException.
      OlapBuilderMongoDbHelper.validate(options);
      Properties properties = new Properties();
      properties.load(new StringReader(options));
      MongoClientSettings.Builder builder = MongoClientSettings.builder();
      for (String name : properties.stringPropertyNames()) {
        // Every value is passed as an int, so each option is a number of milliseconds, a size or a
        // 0/1 flag, as the tests show.
        OlapBuilderMongoDbHelper.applySettings(builder, name, Integer.parseInt(properties.getProperty(name)));
      }
      MongoClientSettings settings = builder.build();
      System.out.println("Applied settings:");
      System.out.println("  " + settings.getClusterSettings());
      System.out.println("  " + settings.getConnectionPoolSettings());
      System.out.println("  " + settings.getSocketSettings());
      System.out.println("  " + settings.getServerSettings());
      System.out.println("  " + settings.getSslSettings());

      System.out.println("Query: " + OlapBuilderMongoDbHelper.asDBObject("query", Files.readString(Path.of(args[1]))));

      for (DBObject document : OlapBuilderMongoDbHelper.asDBObjectList("documents", Files.readString(Path.of(args[2])))) {
        System.out.println("Document " + document);
        // The cast relies on the helper returning BasicDBObject instances; converting to JSON and
        // back gives BSON values that toType can classify.
        BsonDocument bson = BsonDocument.parse(((BasicDBObject) document).toJson());
        for (Map.Entry<String, BsonValue> field : bson.entrySet()) {
          OlapBuilderInputType type = OlapBuilderMongoDbHelper.toType(field.getValue());
          // Kinds with no input type, such as arrays and object ids, are listed and skipped.
          if (type == null) {
            System.out.println("  " + field.getKey() + ": no input type");
            continue;
          }
          try {
            System.out.println("  " + field.getKey() + ": " + type + " " + OlapBuilderMongoDbHelper.toValue(type, field.getValue()));
          }
          catch (BsonInvalidOperationException ex) {
            System.out.println("  " + field.getKey() + ": " + type + " refused: " + ex.getMessage());
          }
        }
      }
    }
    catch (OlapBuilderErrorException ex) {
      System.err.println("Error: " + ex.getMessage());
      System.exit(1);
    }
  }

}
