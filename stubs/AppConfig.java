/*
 * Stand-in for the outside portal ("more games") module that the game calls from its main menu
 * and from screen 6. It is not part of the game and is not rebuilt: it shows a plain screen with
 * the text the game hands it and goes back when select or back is pressed.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class AppConfig {

    /**
     * Shows main-menu entry 2, which leads to screen 6.
     */
    static boolean extraMenuEnabled = true;
    /**
     * A URL for the phone to open when the game ends; this stand-in has none.
     */
    static String exitUrl = null;

    private static String text = "";

    static void init() {
    }

    static void setText(String caption) {
        text = caption;
    }

    /**
     * key: 25 select, 26 back (the codes screen 6 passes). True once the screen is done.
     */
    static boolean update(int key) {
        return key == 25 || key == 26;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, 176, 206);
        g.setColor(0);
        g.fillRect(0, 0, 176, 206);
        g.setColor(0xffffff);
        g.setFont(Font.getDefaultFont());
        g.drawString(text, 88, 103, Graphics.HCENTER | Graphics.BASELINE);
    }
}
