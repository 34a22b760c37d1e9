// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.event.block;


public enum Action {
  LEFT_CLICK_AIR, LEFT_CLICK_BLOCK, RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK
}
