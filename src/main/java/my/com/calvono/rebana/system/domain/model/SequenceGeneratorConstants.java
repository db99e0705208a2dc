/*
 * Shared key names and date patterns for sequence generation; each format is one shared instance
 * held by the interface itself.
 */
package my.com.calvono.rebana.system.domain.model;

import java.text.SimpleDateFormat;

public interface SequenceGeneratorConstants {
    String PREFIX = "prefix";

    String SEQUENCE = "sequence";

    SimpleDateFormat LONG_YEAR_FORMAT = new SimpleDateFormat("yyyy");

    SimpleDateFormat SHORT_YEAR_FORMAT = new SimpleDateFormat("yy");

    /**
     * "MMM" prints the month as text in the default locale, while "MM" below prints it as two
     * digits.
     */
    SimpleDateFormat LONG_MONTH_FORMAT = new SimpleDateFormat("MMM");

    SimpleDateFormat SHORT_MONTH_FORMAT = new SimpleDateFormat("MM");

    SimpleDateFormat LONG_DAY_FORMAT = new SimpleDateFormat("dd");

    SimpleDateFormat SHORT_DAY_FORMAT = new SimpleDateFormat("dd");

    /**
     * "hh" is the 12-hour clock, 01 to 12.
     */
    SimpleDateFormat LONG_HOUR_FORMAT = new SimpleDateFormat("hh");

    SimpleDateFormat SHORT_HOUR_FORMAT = new SimpleDateFormat("hh");
}
