/*
 * Keeps one shared memcached client behind static methods that load settings from an XML file,
 * store, fetch and delete cached objects, and keep a side list of stored keys with their
 * descriptions. init must run first: it loads log4j and jconfig settings once, then builds the
 * client from the address list and optional weights and creates the key list. put, remove and
 * removeContains change both the server and that list under the class lock, while get reads only
 * the server. destroy drops the list and shuts the client down; a later init rebuilds it from the
 * settings already loaded.
 */
package vg.core.memcacheproxy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.jconfig.Configuration;
import org.jconfig.ConfigurationManager;
import org.jconfig.handler.XMLFileHandler;

public class MemcacheProxy {
	private static Logger LOG = Logger.getLogger(MemcacheProxy.class);
	public static String logConfig = "conf/log4j.properties";
	public static String configUrl = "conf/config.xml";
	public static boolean isConfiged = false;
	public static boolean isDebug = false;
	private static MemcachedClient client = null;
	private static List<Map<String, String>> cacheList = null;
	private static String addressList = "";
	private static int[] weights = null;
	private static int timeToLive = 60 * 60;
	private static long timeout = 2000L;

	/**
	 * Prefixes both paths on every call, e.g. "/app" turns "conf/config.xml" into
	 * "/app/conf/config.xml", so it has to be called once, before init.
	 */
	public static void setAppPath(String appPath) {
		configUrl = appPath + "/" + configUrl;
		logConfig = appPath + "/" + logConfig;
	}

	public static void init() {
		if (!isConfiged) {
			PropertyConfigurator.configure(logConfig);
			File f = new File(configUrl);
			XMLFileHandler fh = new XMLFileHandler();
			fh.setFile(f);
			try {
				LOG.debug("Trying to load file config");
				ConfigurationManager.getInstance().load(fh, "vgmemcache");
				Configuration config = ConfigurationManager
						.getConfiguration("vgmemcache");
				LOG.debug("File config successfully processed");
				isDebug = Boolean.parseBoolean(config.getProperty("isDebug",
						"false", "vgmemcache"));
				addressList = config.getProperty("addressList",
						"10.0.9.155:11211", "vgmemcache");
				String strWeights = config
						.getProperty("weights", "", "vgmemcache");
				// An empty weights setting leaves weights null, so the client is built without
				// weights.
				if (strWeights.length() > 0) {
					String[] arrWeight = strWeights.split(",");
					weights = new int[arrWeight.length];
					for (int i = 0; i < arrWeight.length; i++) {
						try {
							// An entry that is not a number is logged and stays 0, so the array
							// still has one slot per comma-separated entry.
							weights[i] = Integer.parseInt(arrWeight[i]);
						} catch (NumberFormatException ex) {
							LOG.error("Config weights is wrong", ex);
						}
					}
				}
				timeToLive = config.getIntProperty("timeToLive", 60 * 60,
						"vgmemcache");
				timeout = config.getIntProperty("timeout", 2000, "vgmemcache");
				// Set only after every setting is read, so a failed load makes the next init try
				// again; values read before the failure are kept.
				isConfiged = true;
			} catch (Exception ex) {
				LOG.error("Can not load file config!", ex);
			}
		}
		// The client is built even when the config load failed, using the defaults or the values
		// read so far.
		if (client == null) {
			System.out.println("memcache.init");
			try {
				MemcachedClientBuilder builder;
				if (weights != null && weights.length > 0) {
					builder = new XMemcachedClientBuilder(
							AddrUtil.getAddresses(addressList), weights);
				} else {
					builder = new XMemcachedClientBuilder(
							AddrUtil.getAddresses(addressList));
				}
				client = builder.build();
				if (client != null)
					System.out.println("memcache.init at: "
							+ client.getServersDescription());
				// Until this line runs, client and cacheList are null, so put, get and remove only
				// log a caught exception.
				cacheList = new ArrayList<Map<String, String>>();
			} catch (Exception ex) {
				LOG.error("Can not init memcache!", ex);
			}
		}
	}

	public static void destroy() {
		try {
			System.out.println("memcache.destroy");
			cacheList = null;
			client.shutdown();
			client = null;
		} catch (Exception ex) {
			LOG.error("Can not destroy memcache!", ex);
		}
	}

	public static void put(String key, Object value) {
		put(key, value, key);
	}

	public static synchronized void put(String key, Object value, String desc) {
		try {
			if (isDebug)
				LOG.info("Memcache.put: " + key);
			long time1 = System.currentTimeMillis();
			// timeToLive is the expiry in seconds; timeout is how many milliseconds to wait for
			// the server's reply.
			client.set(key, timeToLive, value, timeout);
			Map<String, String> k = new HashMap<String, String>();
			k.put("key", key);
			k.put("desc", desc);
			// Maps are compared by content, so the same key with the same desc is listed once, but
			// a new desc adds a second entry for that key.
			if (!cacheList.contains(k))
				cacheList.add(k);
			long time2 = System.currentTimeMillis();
			if (isDebug)
				LOG.info("Total: " + (time2 - time1) + " milliseconds");
		} catch (Exception ex) {
			LOG.error("Can not put memcache!", ex);
		}
	}
	
	public static synchronized void put(String key, Object value, String desc, int outDate) {
		try {
			if (isDebug)
				LOG.info("Memcache.put: " + key);
			long time1 = System.currentTimeMillis();
			// outDate replaces the configured timeToLive as the expiry for this entry only.
			client.set(key, outDate, value, timeout);
			Map<String, String> k = new HashMap<String, String>();
			k.put("key", key);
			k.put("desc", desc);
			if (!cacheList.contains(k))
				cacheList.add(k);
			long time2 = System.currentTimeMillis();
			if (isDebug)
				LOG.info("Total: " + (time2 - time1) + " milliseconds");
		} catch (Exception ex) {
			LOG.error("Can not put memcache!", ex);
		}
	}

	public static Object get(String key) {
		Object ret = null;
		try {
			if (isDebug)
				LOG.info("Memcache.get: " + key);
			long time1 = System.currentTimeMillis();
			ret = client.get(key, timeout);
			long time2 = System.currentTimeMillis();
			if (isDebug)
				LOG.info("Total: " + (time2 - time1) + " milliseconds");
		} catch (Exception ex) {
			LOG.error("Can not get memcache!", ex);
		}
		// Returns null both on a cache miss and when the call failed.
		return ret;
	}

	public static synchronized void remove(String key) {
		try {
			client.delete(key);
			// Only the first entry with this key is removed; breaking right after remove also
			// stops the loop before the changed list is iterated again.
			for (Map<String, String> k : cacheList) {
				String kName = k.get("key");
				if (kName.equals(key)) {
					cacheList.remove(k);
					break;
				}
			}
		} catch (Exception ex) {
			LOG.error("Can not remove memcache!", ex);
		}
	}
	
	public static synchronized void removeContains(String key) {
		try {
			// Walks backwards so remove(i) only shifts entries already visited; matching is by
			// substring, so "user" also deletes "user:1" and "olduser".
			for (int i = cacheList.size() - 1; i >= 0; i--) {
				String kName = cacheList.get(i).get("key");
				if (kName.contains(key)) {
					client.delete(kName);
					cacheList.remove(i);
				}
			}
		} catch (Exception ex) {
			LOG.error("Can not remove memcache!", ex);
		}
	}

	/**
	 * Hands out the live list, not a copy, so callers see later changes and read it without the
	 * class lock.
	 */
	public static List<Map<String, String>> getListCache() {
		return cacheList;
	}
}
