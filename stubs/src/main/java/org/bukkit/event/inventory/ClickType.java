// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.event.inventory;

public enum ClickType {
  LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT, DOUBLE_CLICK
}
