// Stand-in for the Paper 1.20 API (no registry serves it): the entity types the stand-in world has.
package org.bukkit.entity;

public enum EntityType {
  ARMOR_STAND, PLAYER, ZOMBIE, SKELETON, COW, PIG, ARROW, SNOWBALL, PRIMED_TNT, DROPPED_ITEM, BLOCK_DISPLAY, ITEM_DISPLAY
}
