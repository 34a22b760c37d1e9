// Stand-in for the Paper 1.20 API (no registry serves it): an event the stand-in server fires.
package org.bukkit.event.world;

import org.bukkit.Chunk;

public abstract class ChunkEvent extends WorldEvent {
  protected final Chunk chunk;
  protected ChunkEvent(Chunk chunk) { super(chunk.getWorld()); this.chunk = chunk; }
  public Chunk getChunk() { return chunk; }
}
