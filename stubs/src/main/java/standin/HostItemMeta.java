// Stand-in server: the item meta every ItemStack carries (display name, lore, custom model data, damage, persistent data).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataContainer;

/** Lists are copied in and out; clone() copies everything, the persistent data too. */
public class HostItemMeta implements Damageable {
  private String displayName;
  private List<String> lore;
  private Integer customModelData;
  private int damage;
  private HostDataContainer data = new HostDataContainer();

  /** The display name, or "" when none is set. */
  @Override
  public String getDisplayName() {
    return displayName == null ? "" : displayName;
  }

  /** Null or "" removes the display name. */
  @Override
  public void setDisplayName(String n) {
    displayName = n == null || n.isEmpty() ? null : n;
  }

  @Override
  public boolean hasDisplayName() {
    return displayName != null;
  }

  /** A copy of the lore, or null when none is set. */
  @Override
  public List<String> getLore() {
    return lore == null ? null : new ArrayList<>(lore);
  }

  /** Null or an empty list removes the lore. */
  @Override
  public void setLore(List<String> lore) {
    this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
  }

  @Override
  public boolean hasLore() {
    return lore != null;
  }

  @Override
  public void setCustomModelData(Integer data) {
    customModelData = data;
  }

  @Override
  public int getDamage() {
    return damage;
  }

  @Override
  public void setDamage(int d) {
    damage = d;
  }

  @Override
  public PersistentDataContainer getPersistentDataContainer() {
    return data;
  }

  /** True when nothing is set. */
  public boolean isEmpty() {
    return displayName == null && lore == null && customModelData == null && damage == 0 && data.isEmpty();
  }

  @Override
  public HostItemMeta clone() {
    try {
      HostItemMeta copy = (HostItemMeta) super.clone();
      copy.lore = lore == null ? null : new ArrayList<>(lore);
      copy.data = data.copy();
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new Error(e);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof HostItemMeta)) {
      return false;
    }
    HostItemMeta o = (HostItemMeta) obj;
    return Objects.equals(displayName, o.displayName) && Objects.equals(lore, o.lore)
        && Objects.equals(customModelData, o.customModelData) && damage == o.damage && data.equals(o.data);
  }

  @Override
  public int hashCode() {
    return Objects.hash(displayName, lore, customModelData, damage, data);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("{");
    if (displayName != null) {
      sb.append("name=").append(displayName).append(", ");
    }
    if (lore != null) {
      sb.append("lore=").append(lore).append(", ");
    }
    if (customModelData != null) {
      sb.append("custom-model-data=").append(customModelData).append(", ");
    }
    if (damage != 0) {
      sb.append("damage=").append(damage).append(", ");
    }
    if (!data.isEmpty()) {
      sb.append("data=").append(data).append(", ");
    }
    if (sb.length() > 1) {
      sb.setLength(sb.length() - 2);
    }
    return sb.append("}").toString();
  }
}
