/*
 * Spells amounts out in upper-case Malay words. toMalay splits a BigDecimal into whole and cent
 * parts. convertIntegerToMalay cuts the whole part into three-digit groups and tags each group
 * with a scale word such as RIBU or JUTA. convertHundredsToMalay spells each group from the lookup
 * tables. toMalay always ends its output with SAHAJA.
 */
package my.com.calvono.rebana.helper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Utility class for number to Malay word conversions.
 */
public class NumberUtils {

    // Private constructor to prevent instantiation
    private NumberUtils() {
    }

    /**
     * Index 0 is empty so that a zero digit adds no word.
     */
    private static final String[] UNITS = {"", "SATU", "DUA", "TIGA", "EMPAT", "LIMA", "ENAM", "TUJUH", "LAPAN", "SEMBILAN"};
    private static final String[] TEENS  = {"SEPULUH", "SEBELAS", "DUA BELAS", "TIGA BELAS", "EMPAT BELAS", "LIMA BELAS", "ENAM BELAS", "TUJUH BELAS", "LAPAN BELAS", "SEMBILAN BELAS"};
    /**
     * Indexes 0 and 1 are empty because tens below 20 are spelled from TEENS.
     */
    private static final String[] TENS   = {"", "", "DUA PULUH", "TIGA PULUH", "EMPAT PULUH", "LIMA PULUH", "ENAM PULUH", "TUJUH PULUH", "LAPAN PULUH", "SEMBILAN PULUH"};
    /**
     * Indexed by a group's distance from the right, so index 1 means thousands and index 2 means
     * millions.
     */
    private static final String[] SCALES = {"", "RIBU", "JUTA", "BILION", "TRILION"};

    /**
     * Convert a BigDecimal to its Malay word representation.
     * @param amount the number
     * @return Malay words (with SAHAJA suffix and DAN SEN if decimals exist)
     */
    public static String toMalay(BigDecimal amount) {
        if (amount == null) {
            return "KOSONG SAHAJA";
        }

        // DOWN truncates toward zero, so 1234.56 gives 1234.
        BigInteger wholePart = amount.setScale(0, RoundingMode.DOWN).toBigInteger();
        // Only two fraction digits count. 0.567 becomes 56.7, and intValue cuts it to 56. abs
        // turns the fraction -0.25 of -1.25 into 25.
        int decimalPart = amount.subtract(new BigDecimal(wholePart))
                                .movePointRight(2)
                                .abs()
                                .intValue();

        String words = convertIntegerToMalay(wholePart);
        // A zero whole part yields an empty string, so 0.50 becomes "KOSONG DAN SEN LIMA PULUH
        // SAHAJA".
        if (words.isEmpty()) words = "KOSONG";

        // For 1234.56 the cents spell "DAN SEN LIMA PULUH ENAM SAHAJA".
        String sen = (decimalPart > 0) ? "DAN SEN " + convertIntegerToMalay(BigInteger.valueOf(decimalPart)) + " SAHAJA" : "SAHAJA";

        return words.trim() + " " + sen;
    }

    /**
     * Convert integer BigInteger to Malay words.
     */
    public static String convertIntegerToMalay(BigInteger number) {
        if (number.equals(BigInteger.ZERO)) return "";

        // Split into groups of 3 digits
        String numStr = number.toString();
        int length = numStr.length();
        // This is ceiling division. A 4-digit number gives 2 groups.
        int groupCount = (length + 2) / 3;
        String[] groups = new String[groupCount];

        // Groups are cut from the right end, so "1234" yields "1" and "234".
        for (int i = 0; i < groupCount; i++) {
            int end = length - i * 3;
            int start = Math.max(end - 3, 0);
            groups[groupCount - i - 1] = numStr.substring(start, end);
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < groups.length; i++) {
            int n = Integer.parseInt(groups[i]);
            // An all-zero group adds nothing, so 1000000 reads "SATU JUTA" with no empty RIBU.
            if (n != 0) {
                // In "1234", group "1" sits one place from the right and takes RIBU. The last
                // group takes no scale word.
                String scale = SCALES[groups.length - i - 1];
                // Special case for RIBU when only 1
                if(scale.equals("RIBU") && n == 1) {
                    sb.append("SATU RIBU ");
                } else if(scale.equals("JUTA") && n == 1) {
                    sb.append("SATU JUTA ");
                } else {
                    sb.append(convertHundredsToMalay(n))
                            .append(scale.isEmpty() ? "" : " " + scale).append(" ");

                }
            }
        }

        // Trimming and collapsing repeated spaces removes the separators left by groups and
        // scales.
        return sb.toString().trim().replaceAll(" +", " ");
    }

    /**
     * Convert a 3-digit number (0-999) to Malay words.
     */
    private static String convertHundredsToMalay(int num) {
        StringBuilder sb = new StringBuilder();

        // For 234 this gives ratus 2, puluhSatu 34, puluh 3 and satu 4, which read "DUA RATUS TIGA
        // PULUH EMPAT".
        int ratus = num / 100;
        int puluhSatu = num % 100;
        int puluh = (num % 100) / 10;
        int satu = num % 10;

        if (ratus > 0) {
            sb.append(ratus == 1 ? "SATU RATUS" : UNITS[ratus] + " RATUS");
        }

        // Remainders 10 to 19 take one TEENS word, so 115 reads "SATU RATUS LIMA BELAS".
        if (puluhSatu >= 10 && puluhSatu < 20) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(TEENS[puluhSatu - 10]);
        } else {
            if (puluh > 0) {
                if (sb.length() > 0) sb.append(" ");
                sb.append(TENS[puluh]);
            }
            if (satu > 0) {
                if (sb.length() > 0) sb.append(" ");
                sb.append(UNITS[satu]);
            }
        }

        return sb.toString().trim();
    }
}
