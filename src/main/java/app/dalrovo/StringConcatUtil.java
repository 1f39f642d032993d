package app.dalrovo;

/**
 * Joins two strings with Java '+', so a null argument shows up as the text "null".
 */
public abstract class StringConcatUtil {
    /** 返 {@code a + b}。 */
    public static String concat(String a, String b) {
        return a + b;
    }
}
