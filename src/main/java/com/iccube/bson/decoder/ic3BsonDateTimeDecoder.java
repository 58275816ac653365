package com.iccube.bson.decoder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

abstract public class ic3BsonDateTimeDecoder {

  /**
   * BSON holds a date_time as milliseconds since the epoch in UTC.
   */
  public static DateTime toJodaDateTime(long millis) {
    return new DateTime(millis, DateTimeZone.UTC);
  }

}
