// Stand-in for the Paper 1.20 API (no registry serves it): YAML files through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
  private final YamlConfigurationOptions options = new YamlConfigurationOptions();

  public YamlConfigurationOptions options() { return options; }

  private static Yaml yaml() {
    DumperOptions dump = new DumperOptions();
    dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    dump.setIndent(2);
    dump.setAllowUnicode(true);
    return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(dump), dump);
  }

  /** With copyDefaults set, defaults missing from the file are written too. */
  @Override public String saveToString() {
    if (options.copyDefaults() && getDefaults() != null) {
      for (String key : getDefaults().getKeys(true)) {
        Object d = getDefaults().get(key);
        if (!(d instanceof MemorySection) && !isSet(key)) set(key, d);
      }
    }
    String body = toMap().isEmpty() ? "" : yaml().dump(toMap());
    if (options.header() == null) return body;
    StringBuilder sb = new StringBuilder();
    for (String line : options.header().split("\n")) sb.append("# ").append(line).append('\n');
    return sb.append('\n').append(body).toString();
  }

  @Override public void loadFromString(String contents) throws InvalidConfigurationException {
    Object loaded;
    try {
      loaded = yaml().load(contents);
    } catch (RuntimeException e) {
      throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
    }
    map.clear();
    if (loaded instanceof Map<?, ?> m) m.forEach((k, v) -> set(String.valueOf(k), v));
    else if (loaded != null) throw new InvalidConfigurationException("Top level is not a map.", null);
  }

  /** A missing file gives an empty configuration; a broken one too, with a warning. */
  public static YamlConfiguration loadConfiguration(File file) {
    YamlConfiguration config = new YamlConfiguration();
    try {
      if (file.exists()) config.load(file);
    } catch (IOException | InvalidConfigurationException e) {
      // Failures are logged to a plain JDK logger under its own name, whereas the API method logs
      // them to the server logger from Bukkit.getLogger().
      Logger.getLogger("standin").log(Level.SEVERE, "Cannot load " + file, e);
    }
    return config;
  }

  public static YamlConfiguration loadConfiguration(Reader reader) {
    YamlConfiguration config = new YamlConfiguration();
    try {
      StringBuilder sb = new StringBuilder();
      char[] buf = new char[4096];
      for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n);
      config.loadFromString(sb.toString());
    } catch (IOException | InvalidConfigurationException e) {
      Logger.getLogger("standin").log(Level.SEVERE, "Cannot load configuration from stream", e);
    }
    return config;
  }
}
