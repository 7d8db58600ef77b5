/*
 * Checks the basebase helpers: staticparameter reading a properties file with a default for
 * missing keys, loglog choosing its log4j file from the process name, and test.main printing
 * settings that redisserver.settings placed in staticparameter.prop.
 */
package com.dratatix.cloud.basebase;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import com.dratatix.cloud.db.redisserver;

public class basebaseTest {
	@Test
	public void staticparameterReadsTheSettingsFile() throws Exception {
		File f = File.createTempFile("config", "");
		Files.write(f.toPath(), Arrays.asList("processname=后端", "memorydbport=6390"), StandardCharsets.UTF_8);
		staticparameter.getProp(f.getPath());
		// The file is deleted before the reads, so the assertions expect getProp to keep the
		// values it loaded rather than rereading the file.
		f.delete();
		assertEquals("后端", staticparameter.getValue("processname", "1"));
		assertEquals("1", staticparameter.getValue("process", "1"));
		assertEquals(6390, staticparameter.getIntValue("memorydbport", 6379));
		assertEquals(7, staticparameter.getIntValue("memorydbid", 7));
	}

	@Test
	public void logConfigFileFollowsTheProcessName() {
		loglog.setProcessname("");
		assertEquals("/app/by/conf/log4j.properties", loglog.getLogConfigFile());
		loglog.setProcessname("backend");
		assertEquals("/app/by/conf/log4j.properties.backend", loglog.getLogConfigFile());
		// Reset to the empty name so later tests see the plain log4j.properties path.
		loglog.setProcessname("");
	}

	@Test
	public void mainPrintsProcessnameAndTheDefaultOfAMissingKey() {
		redisserver.settings("processname", "backend");
		String ls = System.lineSeparator();
		// Expected lines are the processname value, then "1" as the default for a key absent from
		// the settings, then the start line.
		assertEquals("backend" + ls + "1" + ls + "start testlog" + ls, redisserver.out(() -> test.main(new String[0])));
	}
}
