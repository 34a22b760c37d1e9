// Stand-in for the Paper 1.20 API (no registry serves it): the header and copy-defaults options bStats sets.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
  private String header;
  private boolean copyDefaults;

  public YamlConfigurationOptions header(String value) {
    header = value;
    return this;
  }

  public String header() { return header; }

  public YamlConfigurationOptions copyDefaults(boolean value) {
    copyDefaults = value;
    return this;
  }

  public boolean copyDefaults() { return copyDefaults; }
}
