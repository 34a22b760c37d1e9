// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit;

import java.util.regex.Pattern;

/** The legacy text colours and formats; each prints as '§' followed by its code character. */
public enum ChatColor {
  BLACK('0'),
  DARK_BLUE('1'),
  DARK_GREEN('2'),
  DARK_AQUA('3'),
  DARK_RED('4'),
  DARK_PURPLE('5'),
  GOLD('6'),
  GRAY('7'),
  DARK_GRAY('8'),
  BLUE('9'),
  GREEN('a'),
  AQUA('b'),
  RED('c'),
  LIGHT_PURPLE('d'),
  YELLOW('e'),
  WHITE('f'),
  MAGIC('k'),
  BOLD('l'),
  STRIKETHROUGH('m'),
  UNDERLINE('n'),
  ITALIC('o'),
  RESET('r');

  private static final char COLOR_CHAR = '\u00A7';
  private static final Pattern STRIP_COLOR_PATTERN = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");
  private static final String ALL_CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

  private final String text;

  ChatColor(char code) {
    this.text = new String(new char[] {COLOR_CHAR, code});
  }

  @Override
  public String toString() {
    return text;
  }

  /** The text with every '§' code removed; null stays null. */
  public static String stripColor(String s) {
    if (s == null) {
      return null;
    }
    return STRIP_COLOR_PATTERN.matcher(s).replaceAll("");
  }

  /** Turns altColorChar followed by a code character into '§' and the lower-cased code. */
  public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
    char[] b = textToTranslate.toCharArray();
    for (int i = 0; i < b.length - 1; i++) {
      if (b[i] == altColorChar && ALL_CODES.indexOf(b[i + 1]) > -1) {
        b[i] = COLOR_CHAR;
        b[i + 1] = Character.toLowerCase(b[i + 1]);
      }
    }
    return new String(b);
  }
}
