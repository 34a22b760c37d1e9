// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
  enum Billboard { FIXED }
  Billboard getBillboard();
  void setTeleportDuration(int d);
  void setTransformation(Transformation t);
  void setBillboard(Billboard b);
}
