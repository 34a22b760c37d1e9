// Stand-in for the Paper 1.20 API (no registry serves it): an event the stand-in server fires.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public abstract class BlockEvent extends Event {
  protected final Block block;
  protected BlockEvent(Block block) { this.block = block; }
  public Block getBlock() { return block; }
}
