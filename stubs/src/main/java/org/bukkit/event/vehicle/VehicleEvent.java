// Stand-in for the Paper 1.20 API (no registry serves it): an event the stand-in server fires.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;

public abstract class VehicleEvent extends Event {
  protected final Vehicle vehicle;
  protected VehicleEvent(Vehicle vehicle) { this.vehicle = vehicle; }
  public Vehicle getVehicle() { return vehicle; }
}
