/*
 * Holds one service's name, group, map, status and player counts, with a getter and setter per
 * field and no checks or derived values.
 */
package me.syvoto.models;

/**
 * One CloudNet service as the updater last saw it.
 */
public class ServerModel {
    private String name, group, map, status;
    /**
     * Both counts are stored as given, and nothing ties nowPlayer to maxPlayers, so an updater may
     * store 0 and 0 for a service that reports no counts.
     */
    private int nowPlayer, maxPlayers;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getMap() {
        return map;
    }

    public void setMap(String map) {
        this.map = map;
    }

    /**
     * One of "online", "ingame", "starting" or "offline".
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getNowPlayer() {
        return nowPlayer;
    }

    public void setNowPlayer(int nowPlayer) {
        this.nowPlayer = nowPlayer;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }
}
