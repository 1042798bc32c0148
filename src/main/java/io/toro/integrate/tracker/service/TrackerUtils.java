/*
 * Supplies two process-wide values for tracking: unique external ids built from the millisecond
 * clock, and a machine name resolved from the tracker.machine.name property by substituting
 * $hostname, $ip and $port. The resolved name is cached in static fields and recomputed only when
 * the property text changes or the previous attempt failed; the synchronized getter guards that
 * cache.
 */
package io.toro.integrate.tracker.service;

import io.toro.integrate.StringMethods;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.core.util.PropertiesManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicLong;

public final class TrackerUtils {
	
	/**
	 * Raw property text behind the cached name; null after a failed resolution, so the next call
	 * always retries.
	 */
	private static String trackerMachineName;
	private static String resolvedTrackerMachineName;
	/**
	 * Largest id handed out so far; if the last id is 1000 and the clock reads 1000, the next id
	 * is 1001, while a clock reading of 1005 gives 1005.
	 */
	private static final AtomicLong LAST_EXTERNAL_ID = new AtomicLong();
	private static final ESBLogger LOG = new ESBLogger(TrackerUtils.class);
	
	public static String generateExternalID() {
		// Millisecond clock as a string; a call within the same millisecond as the last one takes
		// the next number, so no two calls return the same id.
		return "" + LAST_EXTERNAL_ID.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
	}

	/**
	 * Look up or generate the tracker machine name
	 */
	public static synchronized String getTrackerMachineName() {
		String trackerMachineName = PropertiesManager.getProperty("tracker.machine.name");
		boolean isTrackerMachineNameSet = StringMethods.isNotBlank(trackerMachineName);
		// tracker.machine.name needs to be defined and is re-resolved if the config property changed
		if (isTrackerMachineNameSet && !trackerMachineName.equals(TrackerUtils.trackerMachineName))	{
			try {
				TrackerUtils.trackerMachineName = trackerMachineName;
				trackerMachineName = trackerMachineName.replace ("$hostname", InetAddress.getLocalHost().getHostName());
				Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
				String ip = null;
				// Takes the first address, interface by interface, whose text is not 127.0.0.1.
				while (interfaces.hasMoreElements() && ip == null) {
					NetworkInterface networkInterface = interfaces.nextElement();
					Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
					while (addresses.hasMoreElements()) {
						InetAddress address = addresses.nextElement();
						if (!"127.0.0.1".equals(address.getHostAddress()))
						{
							ip = address.getHostAddress();
							break;
						}
					}
				}
				if (ip == null)
					ip = "127.0.0.1";
				trackerMachineName = trackerMachineName.replace ("$ip", ip); 
				// An unset http.port makes replace throw NullPointerException, which the catch
				// below turns into an empty result.
				trackerMachineName = trackerMachineName.replace ("$port", PropertiesManager.getProperty ("http.port"));
				resolvedTrackerMachineName = trackerMachineName;
			} catch (Exception ex) {
				TrackerUtils.trackerMachineName = TrackerUtils.resolvedTrackerMachineName = null;
				LOG.errorIfEnabled("Unable to resolve the tracker machine name " + trackerMachineName, ex);
				return "";
			}
		} else if (!isTrackerMachineNameSet)
			return "";
		
		return resolvedTrackerMachineName;
	}
}
