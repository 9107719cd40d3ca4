package ir.allario.keyboard;

/**
 * The push action that other2 routes: whoever receives the push fills these before starting it.
 */
public class CPush {
    public static String type, url, url_ax, title, matn, toast_text;
}
