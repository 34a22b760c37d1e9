// Stand-in for the Paper 1.20 API (no registry serves it): an event the stand-in server fires.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
  protected final Player player;
  protected PlayerEvent(Player who) { this.player = who; }
  protected PlayerEvent(Player who, boolean async) { super(async); this.player = who; }
  public Player getPlayer() { return player; }
}
