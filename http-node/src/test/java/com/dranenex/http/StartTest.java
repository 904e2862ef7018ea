/*
 * Starts a node as a separate process with both listeners off and expects it to quit, and checks
 * that a settings file that cannot be found leaves the default port.
 */
package com.dranenex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranenex.http.common.HTTPParam;
import com.dranenex.http.start.HttpNode;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StartTest {

	@Test
	public void refusesToStartWithHttpAndHttpsOff() throws Exception {
		File dir = new File(new File("").getAbsoluteFile().getParentFile(), "node-off");
		TestNode.writeConfig(dir, 16671, "isHttpStart=false", "isHttpsStart=false");
		Process process = TestNode.startNode(dir, HttpNode.class.getName());
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		// Waits up to 60 s for the process to end, then expects exit value 255 and a log that
		// mentions isHttpStart=true.
		assertEquals(255, process.exitValue());
		assertTrue(new String(Files.readAllBytes(new File(dir, "node.log").toPath()), "UTF-8").contains("isHttpStart=true"));
	}

	@Test
	public void missingSettingsFileLeavesTheDefaults() {
		try {
			HTTPParam.initParam("no-such-http-config.properties");
			assertEquals(6668, HTTPParam.getHttpPort());
		} finally {
			HTTPParam.initParam(null);
		}
	}
}
