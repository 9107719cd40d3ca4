package ir.allario.keyboard.push;

/**
 * The push action that other1 routes: whoever receives the push fills these before starting it.
 */
public class Second {
    public static String type, url, url_ax, title, matn, toast_text;
}
