/*
 * Turns a player's view by sending the server-internal player position packet through reflection,
 * so the camera can move by an increment or to a fixed angle without moving the player. A static
 * block resolves the movement flag sets once, when the class loads. Each adjustCamera call then
 * resolves the handle, connection, packet type and send method afresh. If any reflective step
 * throws, it falls back to the player's own setRotation method.
 */
package com.Jalnenia.JalneNia.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * 镜头控制器，通过反射发送玩家位置数据包来调整偏航和俯仰。
 */
public final class CameraController {

    /**
     * Flags for incremental mode. Position, delta movement and both rotation components are all
     * marked relative, so the zero vectors keep position and momentum while yaw and pitch are
     * added to the current view.
     */
    private static Set RELATIVE_FLAGS;
    /**
     * Flags for absolute mode. They hold the same position and delta flags but no rotation flags,
     * so the given yaw and pitch replace the view.
     */
    private static Set ABSOLUTE_FLAGS;

    static {
        try {
            Class<?> relativeClass = Class.forName("net.minecraft.world.entity.Relative");
            Object[] enumConstants = relativeClass.getEnumConstants();
            RELATIVE_FLAGS = new HashSet();
            ABSOLUTE_FLAGS = new HashSet();

            for (Object enumConstant : enumConstants) {
                Enum<?> flag = (Enum<?>) enumConstant;
                String name = flag.name();
                boolean isPosition = name.equals("X") || name.equals("Y") || name.equals("Z") ||
                                   name.equals("DELTA_X") || name.equals("DELTA_Y") || name.equals("DELTA_Z");
                boolean isRotation = name.equals("X_ROT") || name.equals("Y_ROT");
                if (isPosition || isRotation) {
                    RELATIVE_FLAGS.add(flag);
                }
                if (isPosition) {
                    ABSOLUTE_FLAGS.add(flag);
                }
            }
        } catch (Exception e) {
            // Both sets fall back to empty, so class loading still succeeds when the enum cannot
            // be found.
            RELATIVE_FLAGS = Set.of();
            ABSOLUTE_FLAGS = Set.of();
        }
    }

    /**
     * 增量控制视角
     * @param player 玩家
     * @param yaw   偏航角增量
     * @param pitch 俯仰角增量
     */
    public static void adjustCamera(Player player, float yaw, float pitch) {
        adjustCamera(player, yaw, pitch, false);
    }

    /**
     * 控制视角
     * @param player   玩家
     * @param yaw      偏航角增量或绝对角度
     * @param pitch    俯仰角增量或绝对角度
     * @param absolute true=绝对角度, false=增量
     */
    public static void adjustCamera(Player player, float yaw, float pitch, boolean absolute) {
        // An offline player has no connection to send to, so the call ends here.
        if (!player.isOnline()) return;
        
        
        try {
            Object craftPlayer = player.getClass().getMethod("getHandle").invoke(player);
            Object connection = craftPlayer.getClass().getField("connection").get(craftPlayer);
            
            Class<?> pmrClass = Class.forName("net.minecraft.world.entity.PositionMoveRotation");
            Constructor<?> pmrCtor = pmrClass.getConstructor(
                Class.forName("net.minecraft.world.phys.Vec3"),
                Class.forName("net.minecraft.world.phys.Vec3"),
                float.class, float.class
            );
            
            Object zeroVec = Class.forName("net.minecraft.world.phys.Vec3").getField("ZERO").get(null);
            // Position and delta are both zero; with the relative flags they leave the player
            // where they are.
            Object movement = pmrCtor.newInstance(zeroVec, zeroVec, yaw, pitch);
            
            Class<?> packetClass = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket");
            Object packet = packetClass.getMethod("of", int.class, pmrClass, Set.class)
                    .invoke(null, 0, movement, absolute ? ABSOLUTE_FLAGS : RELATIVE_FLAGS);
            
            Method sendMethod = connection.getClass().getMethod("send", 
                Class.forName("net.minecraft.network.protocol.Packet"));
            sendMethod.invoke(connection, packet);
        } catch (Exception e) {
            // The fallback sets the rotation directly, so an increment is added to the current view.
            try {
                Location view = player.getLocation();
                player.getClass().getMethod("setRotation", float.class, float.class).invoke(player,
                        absolute ? yaw : view.getYaw() + yaw, absolute ? pitch : view.getPitch() + pitch);
            } catch (Exception ignored) {
                // 无法控制镜头
            }
        }
    }
}
