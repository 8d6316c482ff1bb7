package net.fenlelia.playerservers.bungee.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses and formats durations held as milliseconds.
 */
public class Time {
    /**
     * Spaces may sit between a number and its unit. A letter other than d, h, m or s is left out
     * of the match, so "5x" reads as 5 ms.
     */
    private static final Pattern PART = Pattern.compile("(\\d+)\\s*([dhms]?)");

    /**
     * Time string to milliseconds: "30s", "10m", "6h", "7d", also combined ("1h 30m"); a bare
     * number is milliseconds.
     */
    public long stringToMillis(String time) {
        long millis = 0;
        Matcher m = PART.matcher(time.toLowerCase());
        // Text between matches is skipped and the matched parts are summed, so "1h 30m" gives
        // 5400000. A string with no digits gives 0.
        while (m.find()) {
            long n = Long.parseLong(m.group(1));
            // An empty unit goes straight to default and stays milliseconds. The cases rely on
            // falling through, e.g. "2h" is 2 * 60 * 60 * 1000 = 7200000.
            switch (m.group(2)) {
                case "d": n *= 24; // falls through to hours
                case "h": n *= 60;
                case "m": n *= 60;
                case "s": n *= 1000;
                default: break;
            }
            millis += n;
        }
        return millis;
    }

    /**
     * Milliseconds as readable time, e.g. "1h 2m 3s" (days when there are any).
     */
    public String niceTime(long millis) {
        // The part below a second is dropped, and seconds are always shown, e.g. 3723500 gives "1h
        // 2m 3s" and 999 gives "0s".
        long secs = millis / 1000;
        return (secs / 86400 > 0 ? secs / 86400 + "d " : "")
                + (secs / 3600 % 24 > 0 ? secs / 3600 % 24 + "h " : "")
                + (secs / 60 % 60 > 0 ? secs / 60 % 60 + "m " : "")
                + secs % 60 + "s";
    }
}
