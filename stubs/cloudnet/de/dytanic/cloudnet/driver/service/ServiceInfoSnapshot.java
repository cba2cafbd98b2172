// Stand-in for CloudNet v3's service snapshot: a service's name and the properties it reports.
package de.dytanic.cloudnet.driver.service;

import de.dytanic.cloudnet.ext.bridge.BridgeServiceProperty;

import java.util.Map;
import java.util.Optional;

public class ServiceInfoSnapshot {
    private final String name;
    private final Map<BridgeServiceProperty<?>, Object> properties;

    public ServiceInfoSnapshot(String name, Map<BridgeServiceProperty<?>, Object> properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getProperty(BridgeServiceProperty<T> property) {
        return Optional.ofNullable((T) properties.get(property));
    }
}
