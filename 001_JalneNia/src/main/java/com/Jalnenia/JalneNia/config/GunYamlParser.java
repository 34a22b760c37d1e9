/*
 * Turns one YAML gun section into a GunDefinition. parse first reads every key into nullable
 * locals, taking aliases and defaults into account. It then runs validateMandatoryGunFields, which
 * throws IllegalArgumentException on the first missing or invalid setting. Only after that does it
 * build the definition. assertGunDefinitionFullyResolved then re-checks the built object's getters
 * and throws IllegalStateException, separating config errors from parser defects. The private
 * helpers handle the lenient parts: enum and alias lookups, timed sound lists, and recoil point
 * lists.
 */
package com.Jalnenia.JalneNia.config;

import com.Jalnenia.JalneNia.enums.AmmoType;
import com.Jalnenia.JalneNia.enums.GunBehavior;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.util.Vector;

/** 将单个枪配置节解析为 {@link GunDefinition} */
public final class GunYamlParser {

    /**
     * Private so the class is used only through its static parse method.
     */
    private GunYamlParser() {
    }

    /**
     * Reads everything before validating, so the behavior inferred from category and the parsed
     * sound lists are available to the cross-field checks. The id is stored lower-cased, but error
     * messages quote it as given.
     */
    public static GunDefinition parse(String id, ConfigurationSection sec) {
        String lowerId = id.toLowerCase(Locale.ROOT);

        // The "materials" key is read only as the default of "material", so "material" wins when
        // both are present; an unresolvable name leaves mat null and validation then reports it.
        Material mat = parseMaterial(sec.getString("material", sec.getString("materials")));
        // An explicit behavior key is tried first; when it is absent or resolves to null, the shop
        // category is used instead, e.g. category "Rifle" gives RIFLE.
        GunBehavior behavior = sec.contains("behavior") ? GunBehavior.parse(sec.getString("behavior")) : null;
        if (behavior == null) {
            behavior = inferBehaviorFromShopCategory(sec.getString("category"));
        }

        String displayName = sec.contains("display_name") ? sec.getString("display_name") : sec.getString("name");
        // Boxed types keep "key absent" as null, so validation can tell a missing damage from an
        // explicit 0.
        Double damage = sec.contains("damage") ? sec.getDouble("damage") : null;
        Double rate = sec.contains("rate") ? sec.getDouble("rate") : null;
        Integer magazine = sec.contains("magazine") ? sec.getInt("magazine") : null;

        // reload_duration takes precedence over the older reload_speed; both are read as seconds,
        // and validation later requires the value to be above zero.
        Double reloadDuration = null;
        if (sec.contains("reload_duration")) {
            reloadDuration = sec.getDouble("reload_duration");
        } else if (sec.contains("reload_speed")) {
            reloadDuration = sec.getDouble("reload_speed");
        }

        // An unrecognised reload_mode throws right here, before validation; a blank one becomes
        // null and is reported as missing later.
        GunReloadMode reloadMode = null;
        if (sec.contains("reload_mode")) {
            reloadMode = parseReloadMode(sec.getString("reload_mode"));
        }

        Double flySpeed = sec.contains("fly_speed") ? sec.getDouble("fly_speed") : null;
        Double bulletDrop = sec.contains("bullet_drop") ? sec.getDouble("bullet_drop") : null;
        Integer penetration = sec.contains("penetration") ? sec.getInt("penetration") : null;

        // movement_spread takes precedence over the older spread key.
        Double spread = null;
        if (sec.contains("movement_spread")) {
            spread = sec.getDouble("movement_spread");
        } else if (sec.contains("spread")) {
            spread = sec.getDouble("spread");
        }

        // Read as a raw object rather than a string, because YAML turns an unquoted 556 into an
        // Integer; parseAmmo works from its toString.
        AmmoType ammoType = parseAmmo(sec.get("ammo"));

        Boolean automatic = sec.contains("is_automatic") ? sec.getBoolean("is_automatic") : null;
        Boolean shotgun = sec.contains("is_shotgun") ? sec.getBoolean("is_shotgun") : null;
        Boolean sniper = sec.contains("is_sniper") ? sec.getBoolean("is_sniper") : null;
        Boolean boltAfterShot = sec.contains("bolt_after_shot") ? sec.getBoolean("bolt_after_shot") : null;

        // Without a sounds section all three lists are empty, and validation then rejects the gun
        // because the fire, reload and bolt keys are required.
        ConfigurationSection soundsSec = sec.getConfigurationSection("sounds");
        List<GunSoundStep> fire = soundsSec != null ? parseSoundSteps(soundsSec, "fire") : List.of();
        List<GunSoundStep> bolt = soundsSec != null ? parseSoundSteps(soundsSec, "bolt") : List.of();
        List<GunSoundStep> reload = soundsSec != null ? parseSoundSteps(soundsSec, "reload") : List.of();
        // Left null when unset; it is passed through to the definition and not checked by
        // validation.
        Boolean boltSoundEnabled = null;
        if (soundsSec != null && soundsSec.contains("bolt_enabled")) {
            boltSoundEnabled = soundsSec.getBoolean("bolt_enabled");
        }

        ConfigurationSection recoilSec = sec.getConfigurationSection("recoil");
        // Defaults are scale 1.0 and randomize true; without a recoil section randomize is false,
        // though validation rejects a missing recoil section anyway.
        double recoilScale = recoilSec != null ? recoilSec.getDouble("scale", 1.0) : 1.0;
        boolean recoilRandom = recoilSec != null && recoilSec.getBoolean("randomize", true);

        // Only the exact text "normal", after trimming and lower-casing, selects normal recoil;
        // any other style value falls through to the pattern branch.
        String recoilStyle = recoilSec != null
                ? recoilSec.getString("style", "pattern").trim().toLowerCase(Locale.ROOT)
                : "pattern";
        // Exactly one recoil form is filled: normal style fills normalRecoil, and pattern style
        // fills points plus optional multipliers. The unused form keeps its empty or null default.
        NormalRecoilConfig normalRecoil = null;
        Vector[] points = new Vector[0];
        Double patternH = null;
        Double patternV = null;
        if (recoilSec != null) {
            if ("normal".equals(recoilStyle)) {
                normalRecoil = parseNormalRecoil(recoilSec);
            } else {
                points = parseRecoilPoints(recoilSec);
                if (recoilSec.contains("pattern_horizontal_multiplier")) {
                    patternH = recoilSec.getDouble("pattern_horizontal_multiplier");
                }
                if (recoilSec.contains("pattern_vertical_multiplier")) {
                    patternV = recoilSec.getDouble("pattern_vertical_multiplier");
                }
            }
        }

        // Kept raw, without trimming or lower-casing, unlike the copy used for behavior inference.
        String shopCategoryRaw = sec.contains("category") ? sec.getString("category") : null;

        // Stays null when the key is absent, and validation rejects that case; an empty list []
        // gives an empty whitelist. Entries are trimmed and lower-cased, and null or blank entries
        // are dropped, so [" Scope ", ""] becomes ["scope"].
        List<String> attachmentWhitelist = null;
        if (sec.contains("attachments")) {
            attachmentWhitelist = new ArrayList<>();
            for (Object o : sec.getList("attachments")) {
                if (o == null) {
                    continue;
                }
                String s = o.toString().trim();
                if (!s.isEmpty()) {
                    attachmentWhitelist.add(s.toLowerCase(Locale.ROOT));
                }
            }
        }

        // Defaults to 0.88 and must lie in (0, 1]: 1.0 is accepted, while 0 or 1.2 throw. This is
        // checked before the mandatory fields, so a bad speed is reported first.
        double holdMoveSpeed = sec.contains("hold_move_speed") ? sec.getDouble("hold_move_speed") : 0.88;
        if (holdMoveSpeed <= 0 || holdMoveSpeed > 1) {
            throw new IllegalArgumentException(
                    "hold_move_speed 须在区间 (0, 1] 内（相对进入持枪前的行走速度比例）（id=" + id + "）");
        }

        // Throws on the first problem found; when it returns, every boxed value passed in is
        // non-null.
        validateMandatoryGunFields(id, sec, behavior, mat, displayName, damage, rate, magazine, reloadDuration,
                flySpeed, bulletDrop, penetration, spread, ammoType, automatic, shotgun, sniper,
                boltAfterShot, reloadMode, bolt, recoilSec, soundsSec, shopCategoryRaw);

        GunDefinition def = new GunDefinition(lowerId, mat, displayName, damage, rate, magazine, reloadDuration, flySpeed,
                bulletDrop, penetration, spread, ammoType, automatic, shotgun, sniper, reloadMode, fire, bolt, reload,
                boltAfterShot, boltSoundEnabled, points, recoilScale, recoilRandom, normalRecoil, patternH,
                patternV, shopCategoryRaw, behavior, attachmentWhitelist, holdMoveSpeed);
        // A failure here means a getter disagrees with validated input, hence
        // IllegalStateException rather than a configuration error.
        assertGunDefinitionFullyResolved(lowerId, def);
        return def;
    }

    /**
     * Mirrors the validation checks against the constructed object's getters. The shop category is
     * only tested for empty, not trimmed, because validation already rejected blank text.
     */
    private static void assertGunDefinitionFullyResolved(String id, GunDefinition def) {
        if (def.getMaterial() == null) {
            throw new IllegalStateException("枪械定义 material 为 null（解析缺陷，id=" + id + "）");
        }
        if (def.getDisplayName() == null || def.getDisplayName().trim().isEmpty()) {
            throw new IllegalStateException("枪械定义 display_name 为 null 或空（解析缺陷，id=" + id + "）");
        }
        if (def.getDamage() == null) {
            throw new IllegalStateException("枪械定义 damage 为 null（解析缺陷，id=" + id + "）");
        }
        if (def.getRate() == null) {
            throw new IllegalStateException("枪械定义 rate 为 null（解析缺陷，id=" + id + "）");
        }
        if (def.getMagazine() == null) {
            throw new IllegalStateException("枪械定义 magazine 为 null（解析缺陷，id=" + id + "）");
        }
        if (def.getReloadDuration() == null) {
            throw new IllegalStateException("枪械定义 reload_duration/reload_speed 为 null（解析缺陷，id=" + id + "）");
        }
        if (def.getFlySpeed() == null) {
            throw new IllegalStateException("枪械定义 fly_speed 为 null（解析缺陷，id=" + id + "）");
        }
        if (def.getBulletDrop() == null) {
            throw new IllegalStateException("枪械定义 bullet_drop 为 null（解析缺陷，id=" + id + "）");
        }
        if (def.getPenetrationPower() == null) {
            throw new IllegalStateException("枪械定义 penetration 为 null（解析缺陷，id=" + id + "）");
        }
        if (def.getSpread() == null) {
            throw new IllegalStateException("枪械定义 movement_spread/spread 为 null（解析缺陷，id=" + id + "）");
        }
        if (def.getAmmoType() == null) {
            throw new IllegalStateException("枪械定义 ammo 为 null（解析缺陷，id=" + id + "）");
        }
        if (def.getAutomatic() == null) {
            throw new IllegalStateException("枪械定义 is_automatic 为 null（解析缺陷，id=" + id + "）");
        }
        if (def.getShotgun() == null) {
            throw new IllegalStateException("枪械定义 is_shotgun 为 null（解析缺陷，id=" + id + "）");
        }
        if (def.getSniper() == null) {
            throw new IllegalStateException("枪械定义 is_sniper 为 null（解析缺陷，id=" + id + "）");
        }
        if (def.getReloadMode() == null) {
            throw new IllegalStateException("枪械定义 reload_mode 为 null（解析缺陷，id=" + id + "）");
        }
        if (def.getBoltAfterShot() == null) {
            throw new IllegalStateException("枪械定义 bolt_after_shot 为 null（解析缺陷，id=" + id + "）");
        }
        if (def.getShopCategory() == null || def.getShopCategory().isEmpty()) {
            throw new IllegalStateException("枪械定义 category 为 null 或空（解析缺陷，id=" + id + "）");
        }
        if (def.getBehavior() == null) {
            throw new IllegalStateException("枪械定义 behavior 为 null（解析缺陷，id=" + id + "）");
        }
    }

    /**
     * Trims and lower-cases the category, so " SMG " maps to SMG. Blank or unknown categories
     * return null, which leads to the "behavior required" error.
     */
    private static GunBehavior inferBehaviorFromShopCategory(String categoryRaw) {
        if (categoryRaw == null || categoryRaw.trim().isEmpty()) {
            return null;
        }
        return switch (categoryRaw.trim().toLowerCase(Locale.ROOT)) {
            case "pistol" -> GunBehavior.PISTOL;
            case "smg" -> GunBehavior.SMG;
            case "rifle" -> GunBehavior.RIFLE;
            case "dmr" -> GunBehavior.DMR;
            case "lmg" -> GunBehavior.LMG;
            case "shotgun" -> GunBehavior.SHOTGUN;
            case "sniper" -> GunBehavior.SNIPER;
            case "rpg" -> GunBehavior.RPG;
            default -> null;
        };
    }

    /**
     * Checks run in a fixed order and the first failure throws, so a config with several problems
     * reports only one per load. Behavior and the banned inherits key come first.
     */
    private static void validateMandatoryGunFields(String id, ConfigurationSection sec, GunBehavior behavior, Material mat,
                                                   String displayName, Double damage, Double rate, Integer magazine,
                                                   Double reloadDuration, Double flySpeed, Double bulletDrop,
                                                   Integer penetration, Double spread, AmmoType ammoType,
                                                   Boolean automatic, Boolean shotgun, Boolean sniper,
                                                   Boolean boltAfterShot, GunReloadMode reloadMode,
                                                   List<GunSoundStep> bolt, ConfigurationSection recoilSec,
                                                   ConfigurationSection soundsSec, String shopCategoryRaw) {
        if (behavior == null) {
            throw new IllegalArgumentException(
                    "必须设置 behavior（行为原型：pistol | rifle | smg | shotgun | sniper | dmr | lmg | rpg）（id=" + id + "）");
        }
        // Any inherits key is rejected, whatever its value, even if the section is otherwise
        // complete.
        if (sec.contains("inherits")) {
            throw new IllegalArgumentException("已移除 inherits，请使用 behavior 与完整数值配置（id=" + id + "）");
        }

        if (mat == null) {
            throw new IllegalArgumentException("必须设置 material 或 materials（且为有效 Material）（id=" + id + "）");
        }
        if (displayName == null || displayName.trim().isEmpty()) {
            throw new IllegalArgumentException("必须设置 display_name 或 name（id=" + id + "）");
        }
        if (damage == null) {
            throw new IllegalArgumentException("必须设置 damage（id=" + id + "）");
        }
        if (rate == null) {
            throw new IllegalArgumentException("必须设置 rate（id=" + id + "）");
        }
        if (magazine == null) {
            throw new IllegalArgumentException("必须设置 magazine（id=" + id + "）");
        }
        // Unlike the other numbers, the reload time also needs a positive value; 0 or a negative
        // value is rejected.
        if (reloadDuration == null || reloadDuration <= 0) {
            throw new IllegalArgumentException("必须设置 reload_duration 或 reload_speed（秒，且 >0）（id=" + id + "）");
        }
        if (flySpeed == null) {
            throw new IllegalArgumentException("必须设置 fly_speed（id=" + id + "）");
        }
        if (bulletDrop == null) {
            throw new IllegalArgumentException("必须设置 bullet_drop（id=" + id + "）");
        }
        if (penetration == null) {
            throw new IllegalArgumentException("必须设置 penetration（id=" + id + "）");
        }
        if (spread == null) {
            throw new IllegalArgumentException("必须设置 movement_spread（枪械移动扩散，数值≥0）；兼容旧配置可使用键 spread（id=" + id + "）");
        }
        if (ammoType == null) {
            throw new IllegalArgumentException(
                    "必须设置 ammo（子弹类型，如 556、762、9MM、12、50、45、ROCKET，须为有效 AmmoType）（id=" + id + "）");
        }
        if (automatic == null) {
            throw new IllegalArgumentException("必须设置 is_automatic（id=" + id + "）");
        }
        if (shotgun == null) {
            throw new IllegalArgumentException("必须设置 is_shotgun（id=" + id + "）");
        }
        if (sniper == null) {
            throw new IllegalArgumentException("必须设置 is_sniper（id=" + id + "）");
        }
        if (reloadMode == null) {
            throw new IllegalArgumentException("必须设置 reload_mode: magazine 或 shell（id=" + id + "）");
        }
        if (boltAfterShot == null) {
            throw new IllegalArgumentException("必须设置 bolt_after_shot: true/false（id=" + id + "）");
        }
        if (shopCategoryRaw == null || shopCategoryRaw.trim().isEmpty()) {
            throw new IllegalArgumentException("必须设置 category（商店分类）（id=" + id + "）");
        }
        // Checks that the key is present, because an empty list is allowed but an absent key is
        // not.
        if (!sec.contains("attachments")) {
            throw new IllegalArgumentException("必须设置 attachments（可为空列表 []）（id=" + id + "）");
        }
        if (recoilSec == null) {
            throw new IllegalArgumentException("必须设置 recoil 配置节（id=" + id + "）");
        }
        // The three keys must exist, but each may be an empty list.
        if (soundsSec == null || !soundsSec.contains("fire") || !soundsSec.contains("reload")
                || !soundsSec.contains("bolt")) {
            throw new IllegalArgumentException("必须设置 sounds 映射节，且包含 fire、reload、bolt 键（均可为 []）（id=" + id + "）");
        }
        // A gun that bolts after each shot needs bolt sounds, unless its behavior is SNIPER. So
        // bolt_after_shot true with sounds.bolt [] passes only for behavior sniper.
        if (Boolean.TRUE.equals(boltAfterShot)) {
            boolean builtinSniperBolt = behavior == GunBehavior.SNIPER;
            if (bolt.isEmpty() && !builtinSniperBolt) {
                throw new IllegalArgumentException(
                        "bolt_after_shot 为 true 时必须配置非空的 sounds.bolt，或 behavior: sniper 以使用内置狙击拉栓音（id=" + id + "）");
            }
        }
    }

    /**
     * Accepts several aliases per mode, after trimming and lower-casing, e.g. "Tube" maps to
     * SHELL. Blank input returns null, and any other text throws.
     */
    private static GunReloadMode parseReloadMode(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        String s = raw.trim().toLowerCase(Locale.ROOT);
        return switch (s) {
            case "magazine", "mag", "full", "clip", "whole" -> GunReloadMode.MAGAZINE;
            case "shell", "shells", "per_shell", "shotgun", "tube", "one_by_one" -> GunReloadMode.SHELL;
            default -> throw new IllegalArgumentException("无效的 reload_mode: " + raw + "（允许 magazine | shell）");
        };
    }

    /**
     * Reads from a nested "normal" subsection when one exists, otherwise from the recoil section
     * itself. Absent keys come back as Bukkit's defaults of 0.0 or false rather than causing
     * errors.
     */
    private static NormalRecoilConfig parseNormalRecoil(ConfigurationSection recoilSec) {
        ConfigurationSection n = recoilSec.getConfigurationSection("normal");
        if (n != null) {
            recoilSec = n;
        }
        return new NormalRecoilConfig(
                recoilSec.getDouble("base_recoil"),
                recoilSec.getDouble("max_recoil"),
                recoilSec.getDouble("recovery_rate"),
                recoilSec.getDouble("horizontal_multiplier"),
                recoilSec.getDouble("vertical_multiplier"),
                recoilSec.getDouble("accumulation_rate"),
                recoilSec.getDouble("horizontal_spread"),
                recoilSec.getDouble("vertical_spread"),
                recoilSec.getBoolean("recoil_curve"),
                recoilSec.getDouble("curve_factor")
        );
    }

    /**
     * Tries Bukkit's lenient matchMaterial first, then a plain upper-cased enum lookup. Names that
     * neither resolves return null instead of throwing.
     */
    private static Material parseMaterial(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        Material m = Material.matchMaterial(raw.trim());
        if (m != null) {
            return m;
        }
        try {
            return Material.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Adds the AMMO_ prefix when it is missing, so 556 and "ammo_556" both look up AMMO_556. If
     * that fails, it retries with AMMO_ prefixed to the upper-cased raw text, and gives null if
     * neither constant exists.
     */
    private static AmmoType parseAmmo(Object raw) {
        if (raw == null) {
            return null;
        }
        String s = raw.toString().trim().toUpperCase(Locale.ROOT);
        if (s.isEmpty()) {
            return null;
        }
        if (!s.startsWith("AMMO_")) {
            s = "AMMO_" + s;
        }
        try {
            return AmmoType.valueOf(s);
        } catch (IllegalArgumentException e) {
            try {
                return AmmoType.valueOf("AMMO_" + raw.toString().trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e2) {
                return null;
            }
        }
    }

    /**
     * Builds a timeline for one sound key. String entries play at the current cursor with volume
     * and pitch 1. Map entries move the cursor forward by their delay and may set their own play
     * time. Entries whose sound doesn't resolve are skipped.
     */
    private static List<GunSoundStep> parseSoundSteps(ConfigurationSection soundsSec, String key) {
        List<GunSoundStep> out = new ArrayList<>();
        if (!soundsSec.contains(key)) {
            return out;
        }
        List<?> list = soundsSec.getList(key);
        if (list == null) {
            return out;
        }
        // Running offset in ticks, shared by all entries in the list; it only moves forward
        // through delays.
        long cursorTicks = 0L;
        for (Object entry : list) {
            if (entry instanceof String) {
                Sound sound = parseSound((String) entry);
                if (sound != null) {
                    out.add(new GunSoundStep(sound, cursorTicks, 1.0f, 1.0f));
                }
                continue;
            }
            if (entry instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) entry;
                // If the map has no sound, the lookup uses the text "null"; when that does not
                // resolve, the entry is dropped and its delay is never applied.
                Sound sound = parseSound(String.valueOf(map.get("sound")));
                if (sound == null) {
                    continue;
                }
                // delay_ticks takes precedence over delay in seconds, which is converted at 20
                // ticks per second, so delay 0.25 gives 5 ticks. Values that aren't numbers count
                // as 0.
                long waitTicks = 0L;
                if (map.containsKey("delay_ticks")) {
                    Object dt = map.get("delay_ticks");
                    if (dt instanceof Number) {
                        waitTicks = ((Number) dt).longValue();
                    }
                } else if (map.containsKey("delay")) {
                    Object d = map.get("delay");
                    if (d instanceof Number) {
                        waitTicks = Math.round(((Number) d).doubleValue() * 20.0);
                    }
                }
                // Delays add up: two entries that each have delay_ticks 5 play at ticks 5 and 10.
                cursorTicks += waitTicks;

                float volume = 1.0f;
                float pitch = 1.0f;
                if (map.get("volume") instanceof Number) {
                    volume = ((Number) map.get("volume")).floatValue();
                }
                if (map.get("pitch") instanceof Number) {
                    pitch = ((Number) map.get("pitch")).floatValue();
                }

                // at_ticks, or at in seconds, sets an absolute play time without moving the
                // cursor. So after "at: 2" (tick 40), an entry with delay_ticks 3 still plays at
                // the old cursor plus 3.
                long playAt = cursorTicks;
                if (map.containsKey("at_ticks")) {
                    Object at = map.get("at_ticks");
                    if (at instanceof Number) {
                        playAt = ((Number) at).longValue();
                    }
                } else if (map.containsKey("at")) {
                    Object at = map.get("at");
                    if (at instanceof Number) {
                        playAt = Math.round(((Number) at).doubleValue() * 20.0);
                    }
                }
                out.add(new GunSoundStep(sound, playAt, volume, pitch));
            }
        }
        return out;
    }

    /**
     * Normalises dotted resource keys to enum constant names, e.g. "entity.generic.explode"
     * becomes ENTITY_GENERIC_EXPLODE. Unknown names return null.
     */
    private static Sound parseSound(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return Sound.valueOf(raw.trim().toUpperCase(Locale.ROOT).replace('.', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A missing or empty points list gives an empty array. Entries that toVec cannot read are
     * dropped, so the array may be shorter than the list.
     */
    private static Vector[] parseRecoilPoints(ConfigurationSection recoilSec) {
        List<?> pointsList = recoilSec.getList("points");
        if (pointsList == null || pointsList.isEmpty()) {
            return new Vector[0];
        }
        List<Vector> vecs = new ArrayList<>();
        for (Object o : pointsList) {
            Vector v = toVec(o);
            if (v != null) {
                vecs.add(v);
            }
        }
        return vecs.toArray(new Vector[0]);
    }

    /**
     * Accepts [x, y] lists or "x, y" strings, with optional surrounding parentheses, e.g. "(0.5,
     * 1.2)". Extra components are ignored and z is always 0. Non-numeric components throw, and the
     * exception propagates out of parse.
     */
    private static Vector toVec(Object o) {
        if (o instanceof List) {
            List<?> list = (List<?>) o;
            if (list.size() >= 2) {
                double x = ((Number) list.get(0)).doubleValue();
                double y = ((Number) list.get(1)).doubleValue();
                return new Vector(x, y, 0);
            }
        } else if (o instanceof String) {
            String s = ((String) o).trim();
            if (s.startsWith("(") && s.endsWith(")")) {
                s = s.substring(1, s.length() - 1);
            }
            String[] parts = s.split(",");
            if (parts.length >= 2) {
                double x = Double.parseDouble(parts[0].trim());
                double y = Double.parseDouble(parts[1].trim());
                return new Vector(x, y, 0);
            }
        }
        return null;
    }
}
