// Stand-in for the Android iText port's colour class, which no registry serves:
// a java.awt.Color, so that iText 2.1.7 takes it.
package harmony.java.awt;

public class Color extends java.awt.Color {
    public Color(int r, int g, int b) {
        super(r, g, b);
    }
}
