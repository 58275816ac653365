/*
 * Error codes; the tests expect JSON_ERROR for JSON that fails to parse.
 */
package rallemex.iccube.builder.mongodb.error;

public enum OlapBuilderMongoDbErrorCode {
  ERROR,
  JSON_ERROR,
}
