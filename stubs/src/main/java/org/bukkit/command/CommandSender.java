// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
  void sendMessage(String msg);
  String getName();
  /** Chat components reach the sender as the legacy text they render to. */
  public class Spigot {
    protected final CommandSender owner;
    public Spigot(CommandSender owner) { this.owner = owner; }
    public void sendMessage(net.md_5.bungee.api.chat.BaseComponent... components) { owner.sendMessage(net.md_5.bungee.api.chat.BaseComponent.toLegacyText(components)); }
  }
}
