// Stand-in for the Paper 1.20 API (no registry serves it): the base of a plugin, given its file, data folder and config by the stand-in server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginBase;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin extends PluginBase implements CommandExecutor, TabCompleter {
  private Server server;
  private PluginDescriptionFile description;
  private File file;
  private File dataFolder;
  private File configFile;
  private Logger logger;
  private FileConfiguration config;
  private boolean enabled;
  private final Map<String, PluginCommand> commands = new java.util.LinkedHashMap<>();

  /** Called by the stand-in server once, before onLoad. */
  public final void init(Server server, PluginDescriptionFile description, File file, File dataFolder, Logger logger) {
    this.server = server;
    this.description = description;
    this.file = file;
    this.dataFolder = dataFolder;
    this.configFile = new File(dataFolder, "config.yml");
    this.logger = logger;
    description.getCommands().forEach((name, spec) -> {
      List<String> aliases = new ArrayList<>();
      Object a = spec.get("aliases");
      if (a instanceof List<?> l) l.forEach(x -> aliases.add(String.valueOf(x)));
      else if (a != null) aliases.add(String.valueOf(a));
      commands.put(name.toLowerCase(), new PluginCommand(name, (String) spec.getOrDefault("usage", "/" + name),
          (String) spec.get("permission"), aliases, this));
    });
  }

  /** Called by the stand-in server: onEnable or onDisable runs, and errors are logged as the server would. */
  public final void setEnabled(boolean enable) {
    if (enabled == enable) return;
    enabled = enable;
    try {
      if (enable) onEnable();
      else onDisable();
    } catch (Throwable t) {
      logger.log(Level.SEVERE, "Error occurred while " + (enable ? "enabling " : "disabling ") + getName() + " (Is it up to date?)", t);
      if (enable) enabled = false;
    }
  }

  @Override public final String getName() { return description.getName(); }
  @Override public final boolean isEnabled() { return enabled; }
  @Override public final PluginDescriptionFile getDescription() { return description; }
  @Override public final Logger getLogger() { return logger; }
  @Override public final File getDataFolder() { return dataFolder; }
  public final Server getServer() { return server; }

  /**
   * Searches only this plugin's own command names and aliases; Bukkit asks the server's command
   * map and also accepts the "plugin:name" form.
   */
  public PluginCommand getCommand(String name) {
    String n = name.toLowerCase();
    PluginCommand c = commands.get(n);
    if (c != null) return c;
    for (PluginCommand pc : commands.values()) if (pc.getAliases().contains(n)) return pc;
    return null;
  }

  public FileConfiguration getConfig() {
    if (config == null) reloadConfig();
    return config;
  }

  /** config.yml from the data folder, with the one in the plugin file as its defaults. */
  public void reloadConfig() {
    config = YamlConfiguration.loadConfiguration(configFile);
    InputStream defaults = getResource("config.yml");
    if (defaults != null) {
      config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
    }
  }

  public void saveConfig() {
    try {
      getConfig().save(configFile);
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
    }
  }

  public void saveDefaultConfig() {
    if (!configFile.exists()) saveResource("config.yml", false);
  }

  /** A file from the plugin's jar (or class folder), or null. */
  public InputStream getResource(String filename) {
    try {
      if (file.isDirectory()) {
        File f = new File(file, filename);
        return f.isFile() ? new FileInputStream(f) : null;
      }
      JarFile jar = new JarFile(file);
      ZipEntry entry = jar.getEntry(filename);
      if (entry == null) {
        jar.close();
        return null;
      }
      return new java.io.FilterInputStream(jar.getInputStream(entry)) {
        @Override public void close() throws IOException {
          super.close();
          jar.close();
        }
      };
    } catch (IOException e) {
      return null;
    }
  }

  public void saveResource(String path, boolean replace) {
    if (path == null || path.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
    path = path.replace('\\', '/');
    InputStream in = getResource(path);
    if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + file);
    File out = new File(dataFolder, path);
    try (in) {
      if (out.exists() && !replace) {
        logger.log(Level.WARNING, "Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
        return;
      }
      out.getParentFile().mkdirs();
      Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
    }
  }

  public void onEnable() {}
  public void onDisable() {}
  public void onLoad() {}

  @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
  @Override public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) { return null; }
}
