// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer {
  boolean isSneaking();
  float getWalkSpeed();
  void setWalkSpeed(float s);
  void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
  Scoreboard getScoreboard();
  Spigot spigot();
  public class Spigot extends CommandSender.Spigot {
    public Spigot(Player owner) { super(owner); }
    public void sendMessage(net.md_5.bungee.api.ChatMessageType position, net.md_5.bungee.api.chat.BaseComponent... components) {
      // The stub flattens the components to legacy text, so click and hover parts are lost, and
      // routes action-bar messages through sendActionBar.
      String text = net.md_5.bungee.api.chat.BaseComponent.toLegacyText(components);
      if (position == net.md_5.bungee.api.ChatMessageType.ACTION_BAR) ((Player) owner).sendActionBar(text);
      else owner.sendMessage(text);
    }
  }
  void playSound(Location loc, Sound sound, float volume, float pitch);
  void sendActionBar(String message);
}
