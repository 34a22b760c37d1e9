// Stand-in for the Paper 1.20 API (no registry serves it): an event the stand-in server fires.
package org.bukkit.event;


public class HandlerList {
  // Listeners are kept by the stand-in PluginManager; a HandlerList only marks an event type.
}
