/*
 * Turns a non-negative distance into display text in either the metric or the imperial style,
 * choosing by an explicit unit code or, failing that, by the metric flag read at class load. The
 * unit and separator strings are read from AppContext once, and each branch passes its number text
 * together with one of them to StringUtil.join. All rounding goes through divideRounded, which
 * rounds halves up in 8-bit fixed point.
 */
package unnamed;

public final class DistanceFormatter {
    public static String longUnit = AppContext.getString(72);
    public static String shortUnit = AppContext.getString(68);
    public static String mixedUnitPrefix = AppContext.getString(69);
    public static String smallUnit = AppContext.getString(71);
    public static String decimalSeparator = AppContext.getString(75);
    /**
     * True unless the configured string equals "imperial"; formatDistance consults it only for
     * unit codes other than 1 and 2.
     */
    public static boolean metric = !AppContext.getString(74).equals("imperial");

    // value / divisor rounded to the nearest integer
    private static int divideRounded(long value, int divisor) {
        // Adding divisor<<7 adds half a unit after the <<8 scaling, so halves round up: 250 and
        // 100 give (64000 + 12800) / 100 = 768, and 768 >> 8 = 3.
        return ((int) (((value << 8) + (divisor << 7)) / divisor >> 8));
    }

    /**
     * Takes a non-negative distance and picks the unit by size. Below 95 it prints a whole number
     * in the small unit. From 95 to 949 it prints "0" plus tenths, and 950 to 1000 prints "1.0".
     * Above 1000 it prints whole and tenths, or whole units alone from 100 on.
     */
    private static String formatMetric(int value) {
        if (value >= 95) {
            if (value >= 950) {
                if (value > 1000) {
                    // The last three decimal digits become the fraction: 12345 gives whole 12 and
                    // fraction 345, and tenths round(3.45) = 3 print as 12.3 with the separator.
                    // Since value is over 1000 there are always at least four digits, so split is
                    // at least 1.
                    String digits = Integer.toString(value);
                    int split = digits.length() - 3;
                    int whole = Integer.parseInt(digits.substring(0, split));
                    int fraction = Integer.parseInt(digits.substring(split));
                    int tenths;

                    // From 100 whole units on no tenths are shown, so the fraction only rounds the
                    // whole part: 150600 gives 151.
                    if (whole >= 100 && fraction >= 500) {
                        tenths = 0;
                        whole++;
                    } else {
                        tenths = divideRounded((long) fraction, 100);
                        // Tenths can round to 10, as 12960 gives fraction 960 and round(9.6) = 10;
                        // that carries into whole to give 13.0, and 99960 carries to 100, which
                        // then prints without tenths.
                        if (tenths == 10) {
                            whole++;
                            tenths = 0;
                        }
                    }
                    if (whole < 100) {
                        return StringUtil.join(mixedUnitPrefix, new StringBuffer().append(whole).append(decimalSeparator).append(tenths).toString());
                    } else {
                        return StringUtil.join(mixedUnitPrefix, Integer.toString(whole));
                    }
                } else {
                    return StringUtil.join(mixedUnitPrefix, new StringBuffer().append("1").append(decimalSeparator).append("0").toString());
                }
            } else {
                return StringUtil.join(mixedUnitPrefix, new StringBuffer().append("0").append(decimalSeparator).append(divideRounded((long) value, 100)).toString());
            }
        } else {
            return StringUtil.join(smallUnit, Integer.toString(value));
        }
    }

    private static String formatImperial(int value) {
        // feet scaled by 10000
        long scaledFeet = value * 32808L;
        if (scaledFeet >= 5020000L) {
            if (scaledFeet >= 50160000L) {
                if (scaledFeet > 52800000L) {
                    long miles = scaledFeet / 52800000L;
                    long remainder = scaledFeet % 52800000L;
                    long tenths;

                    if (miles >= 100 && remainder >= 26400000L) {
                        tenths = 0L;
                        miles += 1L;
                    } else {
                        tenths = divideRounded(remainder, 5280000);
                        if (tenths == 10) {
                            tenths = 0L;
                            miles += 1L;
                        }
                    }
                    if (miles < 100) {
                        return StringUtil.join(longUnit, new StringBuffer().append(miles).append(decimalSeparator).append(tenths).toString());
                    } else {
                        return StringUtil.join(longUnit, Long.toString(miles));
                    }
                } else {
                    return StringUtil.join(longUnit, new StringBuffer().append("1").append(decimalSeparator).append("0").toString());
                }
            } else {
                return StringUtil.join(longUnit, new StringBuffer().append("0").append(decimalSeparator).append(divideRounded(scaledFeet, 5280000)).toString());
            }
        } else {
            int feet = (int) scaledFeet / 10000;
            if (scaledFeet - feet * 10000 >= 5000) {
                feet++;
            }
            return StringUtil.join(shortUnit, Integer.toString(feet));
        }
    }

    public static String formatDistance(int value, int unit) {
        // Negative input gives an empty string rather than any unit text.
        if (value >= 0) {
            switch (unit) {
                case 1:
                    return formatMetric(value);
                case 2:
                    return formatImperial(value);
                default:
                    if (metric) {
                        return formatMetric(value);
                    } else {
                        return formatImperial(value);
                    }
            }
        } else {
            return "";
        }
    }
}
