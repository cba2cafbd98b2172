// Stand-in for CloudNet v3's driver, which no registry serves: it keeps services by group in memory
// instead of asking the cloud. Not part of the plug-in's jar.
package de.dytanic.cloudnet.driver;

import de.dytanic.cloudnet.driver.service.ServiceInfoSnapshot;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudNetDriver {
    private static final CloudNetDriver instance = new CloudNetDriver();
    private final CloudServiceProvider cloudServiceProvider = new CloudServiceProvider();

    public static CloudNetDriver getInstance() {
        return instance;
    }

    public CloudServiceProvider getCloudServiceProvider() {
        return cloudServiceProvider;
    }

    public static class CloudServiceProvider {
        private final Map<String, List<ServiceInfoSnapshot>> services = new ConcurrentHashMap<>();

        public Collection<ServiceInfoSnapshot> getCloudServicesByGroup(String group) {
            return services.getOrDefault(group, List.of());
        }

        /** Adds a service to a group, as a started service would appear in the cloud. */
        public void addCloudService(String group, ServiceInfoSnapshot service) {
            services.computeIfAbsent(group, g -> new CopyOnWriteArrayList<>()).add(service);
        }
    }
}
