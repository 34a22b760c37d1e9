/*
 * Exposes each player's combat statistics to PlaceholderAPI under the jalnenia identifier, so
 * placeholders such as %jalnenia_player_kills% resolve to that player's counter. Each request
 * fetches the player's statistics record from the plugin's statistics manager by UUID and returns
 * the selected field as text.
 */
package com.Jalnenia.JalneNia.placeholders;

import com.Jalnenia.JalneNia.JalneNia;
import com.Jalnenia.JalneNia.managers.StatisticsManager;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public class JalneNiaPlaceholders extends PlaceholderExpansion {

    private final JalneNia plugin;

    public JalneNiaPlaceholders(JalneNia plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "jalnenia";
    }

    @Override
    public String getAuthor() {
        // getAuthors returns a list, so this yields the list's bracketed toString form, such as
        // [A, B].
        return plugin.getDescription().getAuthors().toString();
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps PlaceholderAPI from unregistering this expansion when
        // PlaceholderAPI itself reloads.
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String identifier) {
        // Requests without a player, or made before the statistics manager exists, get "0" rather
        // than null, so the placeholder shows a zero count instead of staying unresolved.
        if (player == null || plugin.getStatisticsManager() == null) {
            return "0";
        }

        StatisticsManager.PlayerStatistics stats = plugin.getStatisticsManager().getPlayerStatistics(player.getUniqueId());

        // Identifiers are matched exactly and case-sensitively, without the "jalnenia_" prefix.
        switch (identifier) {
            case "player_headshot_hits":
                return String.valueOf(stats.playerHeadshotHits);
            case "entity_headshot_hits":
                return String.valueOf(stats.entityHeadshotHits);
            case "player_headshot_kills":
                return String.valueOf(stats.playerHeadshotKills);
            case "entity_headshot_kills":
                return String.valueOf(stats.entityHeadshotKills);
            case "player_kills":
                return String.valueOf(stats.playerKills);
            case "entity_kills":
                return String.valueOf(stats.entityKills);
            case "grenade_player_kills":
                return String.valueOf(stats.grenadePlayerKills);
            case "grenade_entity_kills":
                return String.valueOf(stats.grenadeEntityKills);
            case "player_hits":
                return String.valueOf(stats.playerHits);
            case "entity_hits":
                return String.valueOf(stats.entityHits);
            default:
                // Null tells PlaceholderAPI that this expansion does not handle the identifier, so
                // the placeholder text is left unreplaced.
                return null;
        }
    }
}
