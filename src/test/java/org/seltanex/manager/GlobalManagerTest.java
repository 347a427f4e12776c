package org.seltanex.manager;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * グローバルマネージャのテスト.
 */
public class GlobalManagerTest {

	@Test
	public void registry() {
		Object o = new Object();
		GlobalManager.getInstance().put("TEST_MANAGER", o);
		assertSame(o, GlobalManager.getValue("TEST_MANAGER"));
		assertNull(GlobalManager.getInstance().get("NONE_MANAGER"));
	}
}
