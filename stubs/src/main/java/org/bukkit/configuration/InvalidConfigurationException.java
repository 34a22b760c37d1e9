// Stand-in for the Paper 1.20 API (no registry serves it): YAML that could not be read.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
  public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
