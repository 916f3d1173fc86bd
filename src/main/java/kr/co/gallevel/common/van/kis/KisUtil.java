package kr.co.gallevel.common.van.kis;

public class KisUtil {

    /**
     * The value with pad repeated before it up to width characters. A longer value stays whole.
     */
    public static String leftPad(String value, String pad, int width) {
        return padding(value, pad, width) + value;
    }

    /**
     * The value with pad repeated after it up to width characters. A longer value stays whole.
     */
    public static String rightPad(String value, String pad, int width) {
        return value + padding(value, pad, width);
    }

    private static String padding(String value, String pad, int width) {
        StringBuilder padding = new StringBuilder();
        while (value.length() + padding.length() < width) {
            padding.append(pad);
        }
        return padding.toString();
    }
}
