// Stand-in for WorldGuard (no registry serves it): a region flag that is set to allow or deny.
package com.sk89q.worldguard.protection.flags;


public class StateFlag {
  public enum State { ALLOW, DENY }

  private final String name;

  public StateFlag(String name, boolean def) { this.name = name; }

  public String getName() { return name; }
}
