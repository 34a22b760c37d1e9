// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit;


/** An opaque RGB colour. */
public final class Color {
  public static final Color RED = new Color(0xFF, 0x00, 0x00);
  public static final Color WHITE = new Color(0xFF, 0xFF, 0xFF);

  private final int red;
  private final int green;
  private final int blue;

  private Color(int red, int green, int blue) {
    this.red = red;
    this.green = green;
    this.blue = blue;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Color)) {
      return false;
    }
    Color o = (Color) obj;
    return red == o.red && green == o.green && blue == o.blue;
  }

  @Override
  public int hashCode() {
    return (red << 16) | (green << 8) | blue;
  }

  @Override
  public String toString() {
    return String.format("Color:[rgb0x%02X%02X%02X]", red, green, blue);
  }
}
