package com.jalnenia.stats;

import java.util.UUID;

/**
 * One player's record: the name last seen and the counts the gun events add to. K/D and accuracy
 * are worked out from the counts.
 */
public class PlayerStats {

    private final UUID uuid;
    private volatile String username;
    private volatile int kills;
    private volatile int deaths;
    private volatile int shotsFired;
    private volatile int hits;

    public PlayerStats(UUID uuid, String username, int kills, int deaths, int shotsFired, int hits) {
        this.uuid = uuid;
        this.username = username;
        this.kills = kills;
        this.deaths = deaths;
        this.shotsFired = shotsFired;
        this.hits = hits;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getKills() {
        return kills;
    }

    public int getDeaths() {
        return deaths;
    }

    public int getShotsFired() {
        return shotsFired;
    }

    public int getHits() {
        return hits;
    }

    public synchronized void addKill() {
        kills++;
    }

    public synchronized void addDeath() {
        deaths++;
    }

    public synchronized void addShot() {
        shotsFired++;
    }

    public synchronized void addHit() {
        hits++;
    }

    /** Kills per death; with no deaths, the kills themselves. */
    public double getKDRatio() {
        return deaths == 0 ? kills : (double) kills / deaths;
    }

    /** Hits as a percentage of shots fired; 0 before the first shot. */
    public double getAccuracy() {
        return shotsFired == 0 ? 0.0 : hits * 100.0 / shotsFired;
    }
}
