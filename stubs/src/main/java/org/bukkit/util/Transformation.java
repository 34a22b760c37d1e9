// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.util;


import org.joml.Vector3f;
import org.joml.Quaternionf;

/** A display entity's translation, left rotation, scale and right rotation (kept as copies). */
public class Transformation {
  private final Vector3f translation;
  private final Quaternionf leftRotation;
  private final Vector3f scale;
  private final Quaternionf rightRotation;

  public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
    this.translation = new Vector3f(translation);
    this.leftRotation = new Quaternionf(leftRotation);
    this.scale = new Vector3f(scale);
    this.rightRotation = new Quaternionf(rightRotation);
  }

  @Override
  public String toString() {
    return "Transformation{translation=" + translation + ", leftRotation=" + leftRotation + ", scale=" + scale
        + ", rightRotation=" + rightRotation + "}";
  }
}
