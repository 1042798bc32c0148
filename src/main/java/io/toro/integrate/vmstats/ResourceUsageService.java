/*
 * Reads heap, non-heap, thread count and CPU figures from the JVM's platform management beans and
 * writes them as one info line to this class's logger.
 */
package io.toro.integrate.vmstats;

import io.toro.integrate.core.util.ESBLogger;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;

/**
 * Samples the server's memory and processor use; the core package's {@code resource-sampler}
 * endpoint takes a sample every ten seconds and writes it to this service's log.
 */
public class ResourceUsageService {

    private static final ESBLogger logger = new ESBLogger(ResourceUsageService.class);

    public void takeSample() {
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        // When the bean is the com.sun.management variant, the figure is this process's CPU load.
        // Otherwise it falls back to the system load average, so the two cases log different kinds
        // of number.
        double cpu = os instanceof com.sun.management.OperatingSystemMXBean
                ? ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuLoad() : os.getSystemLoadAverage();
        // Shifting right by 20 turns bytes into whole mebibytes, for example 536870912 >> 20 =
        // 512. An undefined maximum of -1 stays -1 after the shift.
        logger.info("Resource usage: heap {} of {} MB, non-heap {} MB, {} threads, CPU load {}",
                memory.getHeapMemoryUsage().getUsed() >> 20, memory.getHeapMemoryUsage().getMax() >> 20,
                memory.getNonHeapMemoryUsage().getUsed() >> 20, ManagementFactory.getThreadMXBean().getThreadCount(),
                String.format("%.2f", cpu));
    }
}
