/*
 * Maps a gun behavior to the ordered list of attachment slots it supports by default. Each
 * non-null call builds a fresh mutable list, so callers can change the result without affecting
 * later calls.
 */
package com.Jalnenia.JalneNia.guns;

import com.Jalnenia.JalneNia.enums.AttachmentSlot;
import com.Jalnenia.JalneNia.enums.GunBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 按武器类型给出默认可装备槽位。
 */
public final class GunAttachmentRules {

    private GunAttachmentRules() {
    }

    /**
     * A null behavior yields an immutable empty list, while a behavior with no case yields an
     * empty mutable list, so callers must not count on the result being mutable.
     */
    public static List<AttachmentSlot> defaultSlots(GunBehavior behavior) {
        if (behavior == null) {
            return Collections.emptyList();
        }
        List<AttachmentSlot> slots = new ArrayList<>();
        switch (behavior) {
            case PISTOL:
                slots.add(AttachmentSlot.MAGAZINE);
                slots.add(AttachmentSlot.MUZZLE);
                slots.add(AttachmentSlot.UNDER_RAIL);
                slots.add(AttachmentSlot.STOCK);
                break;
            case RIFLE:
            // RIFLE has no break, so it shares DMR's five slots in the same order, while SMG lists
            // the same five slots again.
            case DMR:
                slots.add(AttachmentSlot.MUZZLE);
                slots.add(AttachmentSlot.STOCK);
                slots.add(AttachmentSlot.MAGAZINE);
                slots.add(AttachmentSlot.SIDE_RAIL);
                slots.add(AttachmentSlot.UNDER_RAIL);
                break;
            case SMG:
                slots.add(AttachmentSlot.MUZZLE);
                slots.add(AttachmentSlot.STOCK);
                slots.add(AttachmentSlot.MAGAZINE);
                slots.add(AttachmentSlot.SIDE_RAIL);
                slots.add(AttachmentSlot.UNDER_RAIL);
                break;
            case SHOTGUN:
                slots.add(AttachmentSlot.MAGAZINE);
                slots.add(AttachmentSlot.MUZZLE);
                slots.add(AttachmentSlot.UNDER_RAIL);
                slots.add(AttachmentSlot.STOCK);
                break;
            case SNIPER:
                slots.add(AttachmentSlot.MUZZLE);
                slots.add(AttachmentSlot.STOCK);
                break;
            case LMG:
                slots.add(AttachmentSlot.MAGAZINE);
                slots.add(AttachmentSlot.MUZZLE);
                break;
            // Any behavior without its own case, such as RPG, ends up with no slots.
            default:
                break;
        }
        return slots;
    }
}
