// Stand-in for the Paper 1.20 API (no registry serves it): an event the stand-in server fires.
package org.bukkit.event;


public abstract class Event {
  public Event() { this(false); }
  public Event(boolean isAsync) { }
  public abstract HandlerList getHandlers();
  public String getEventName() { return getClass().getSimpleName(); }
  public enum Result { DENY, DEFAULT, ALLOW }
}
