// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.event.inventory;

public enum InventoryAction {
  PICKUP_ALL, PICKUP_HALF, PLACE_ALL, PLACE_ONE, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY, COLLECT_TO_CURSOR, NOTHING
}
