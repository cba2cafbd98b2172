// Stand-in for CloudNet v3's bridge properties: typed keys of what a service reports.
package de.dytanic.cloudnet.ext.bridge;

public final class BridgeServiceProperty<T> {
    public static final BridgeServiceProperty<Integer> MAX_PLAYERS = new BridgeServiceProperty<>(), ONLINE_COUNT = new BridgeServiceProperty<>();
    public static final BridgeServiceProperty<Boolean> IS_ONLINE = new BridgeServiceProperty<>(), IS_IN_GAME = new BridgeServiceProperty<>(), IS_STARTING = new BridgeServiceProperty<>();
    public static final BridgeServiceProperty<String> MOTD = new BridgeServiceProperty<>();
}
