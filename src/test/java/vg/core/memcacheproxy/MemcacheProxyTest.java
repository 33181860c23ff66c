/*
 * JUnit checks for the static cache proxy, which is configured and initialized once for the whole
 * class, so every test shares one cache and one key list and uses its own key prefix to stay
 * apart. Most tests store through put, then check both get and the entries returned by
 * getListCache.
 */
package vg.core.memcacheproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class MemcacheProxyTest {
	@BeforeClass
	public static void setUp() {
		MemcacheProxy.setAppPath(".");
		MemcacheProxy.init();
	}

	/**
	 * Counts list entries equal to a map holding exactly key and desc; a plain put is expected to
	 * list its key as its own desc.
	 */
	private static int listed(String key, String desc) {
		Map<String, String> k = new HashMap<String, String>();
		k.put("key", key);
		k.put("desc", desc);
		int n = 0;
		for (Map<String, String> e : MemcacheProxy.getListCache()) {
			if (e.equals(k))
				n++;
		}
		return n;
	}

	@Test
	public void initReadsConfigAndConnects() {
		assertTrue(MemcacheProxy.isConfiged);
		MemcacheProxy.put("init.k", "v");
		assertEquals("v", MemcacheProxy.get("init.k"));
	}

	@Test
	public void putStoresAndListsOnce() {
		MemcacheProxy.put("put.k", "v1");
		MemcacheProxy.put("put.k", "v2");
		assertEquals("v2", MemcacheProxy.get("put.k"));
		// Two puts under one key must leave one list entry holding the later value.
		assertEquals(1, listed("put.k", "put.k"));
	}

	@Test
	public void putWithDescListsDesc() {
		MemcacheProxy.put("desc.k", "v", "a description");
		assertEquals("v", MemcacheProxy.get("desc.k"));
		assertEquals(1, listed("desc.k", "a description"));
	}

	@Test
	public void putWithOutDateExpires() throws Exception {
		MemcacheProxy.put("out.k", "v", "short", 1);
		assertEquals("v", MemcacheProxy.get("out.k"));
		assertEquals(1, listed("out.k", "short"));
		// Waits 2.5 seconds past an expiry argument of 1, leaving a margin before the entry must
		// read as null.
		Thread.sleep(2500);
		assertNull(MemcacheProxy.get("out.k"));
	}

	@Test
	public void getReturnsObjectsAndNullForMissing() {
		List<Integer> value = Arrays.asList(1, 2, 3);
		MemcacheProxy.put("get.k", value);
		assertEquals(value, MemcacheProxy.get("get.k"));
		// The nanoTime suffix gives a key that was never stored.
		assertNull(MemcacheProxy.get("get.never." + System.nanoTime()));
	}

	@Test
	public void removeDeletesAndUnlists() {
		MemcacheProxy.put("rm.k", "v");
		MemcacheProxy.remove("rm.k");
		assertNull(MemcacheProxy.get("rm.k"));
		assertEquals(0, listed("rm.k", "rm.k"));
	}

	@Test
	public void putAndRemoveFromTwoThreadsKeepTheList() throws Exception {
		Thread other = new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i < 2000; i++) {
					MemcacheProxy.put("tt.b." + i, "v");
					MemcacheProxy.remove("tt.b." + i);
				}
			}
		});
		other.start();
		for (int i = 0; i < 2000; i++) {
			MemcacheProxy.put("tt.a." + i, "v");
		}
		// Joining before counting makes sure all of the other thread's puts and removes are done;
		// the list must then hold all 2000 main-thread keys and none of the other thread's.
		other.join();
		int a = 0, b = 0;
		for (Map<String, String> e : MemcacheProxy.getListCache()) {
			a += e.get("key").startsWith("tt.a.") ? 1 : 0;
			b += e.get("key").startsWith("tt.b.") ? 1 : 0;
		}
		assertEquals(2000, a);
		assertEquals(0, b);
	}

	@Test
	public void removeContainsDeletesOnlyMatches() {
		MemcacheProxy.put("rc.user.1", "a");
		MemcacheProxy.put("rc.user.2", "b");
		MemcacheProxy.put("rc.item.1", "c");
		MemcacheProxy.removeContains("rc.user");
		assertNull(MemcacheProxy.get("rc.user.1"));
		assertNull(MemcacheProxy.get("rc.user.2"));
		assertEquals(0, listed("rc.user.1", "rc.user.1") + listed("rc.user.2", "rc.user.2"));
		assertEquals("c", MemcacheProxy.get("rc.item.1"));
		assertEquals(1, listed("rc.item.1", "rc.item.1"));
	}

	@Test
	public void destroyThenInitConnectsAgain() {
		MemcacheProxy.put("ds.k", "v");
		MemcacheProxy.destroy();
		// After destroy, get is expected to yield null; after init runs again, the value stored
		// before destroy is expected to read back.
		assertNull(MemcacheProxy.get("ds.k"));
		MemcacheProxy.put("ds.k2", "v");
		MemcacheProxy.init();
		assertEquals("v", MemcacheProxy.get("ds.k"));
	}
}
