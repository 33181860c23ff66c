/*
 * Exercises the cache proxy end to end: configure, initialize, store with and without a
 * description and expiry, read back, list, remove by substring and by key, then shut down.
 */
package example;

import vg.core.memcacheproxy.MemcacheProxy;

public class Example {
	public static void main(String[] args) {
		// The path comes from the first argument or defaults to the current directory, and it is
		// set before init runs.
		MemcacheProxy.setAppPath(args.length > 0 ? args[0] : ".");
		MemcacheProxy.init();
		MemcacheProxy.put("user.1", "Alice");
		MemcacheProxy.put("user.2", "Bob", "second user");
		MemcacheProxy.put("news.1", "Hello", "news for a minute", 60);
		MemcacheProxy.put("page.home", "<h1>Home</h1>");
		System.out.println("get user.1 = " + MemcacheProxy.get("user.1"));
		System.out.println("get user.2 = " + MemcacheProxy.get("user.2"));
		System.out.println("get news.1 = " + MemcacheProxy.get("news.1"));
		System.out.println("list = " + MemcacheProxy.getListCache());
		MemcacheProxy.removeContains("user.");
		MemcacheProxy.remove("news.1");
		System.out.println("list = " + MemcacheProxy.getListCache());
		System.out.println("get user.1 = " + MemcacheProxy.get("user.1"));
		MemcacheProxy.destroy();
	}
}
