/*
 * Checks several small helpers against fixed expected output: loading properties with defaults and
 * JVM overrides, building and escaping XML text, dumping statistics, Tracer log lines and the MDC,
 * null-aware serialization, and two value types. Log text is read through capture, which points
 * one class's log4j logger at a StringWriter; that logger stays redirected for the rest of the
 * JVM.
 */
package com.obtaren;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obtaren.conf.Configuration;
import com.obtaren.msms.RobotUserData;
import com.obtaren.msms.Tracer;
import com.obtaren.serialization.InOutSerializationHelper;
import com.obtaren.statistics.StatisticsManager;
import com.obtaren.utils.HostInfo;
import com.obtaren.xml.XMLBuilder;

public class UtilitiesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Collects what a logger writes at its level and above, "LEVEL message" a line. */
	private static StringWriter capture(Class<?> clazz, Level level) {
		StringWriter out = new StringWriter();
		Logger logger = Logger.getLogger(clazz);
		// Dropping earlier appenders keeps a second capture of the same class from writing each
		// line twice.
		logger.removeAllAppenders();
		// Without this, events would also reach the root logger's appenders, such as those
		// BasicConfigurator adds.
		logger.setAdditivity(false);
		logger.setLevel(level);
		// "%p %m%n" gives the level, one space, the message and a line separator, for example
		// "INFO start".
		logger.addAppender(new WriterAppender(new PatternLayout("%p %m%n"), out));
		return out;
	}

	@Test
	public void configurationFromFileAndResource() throws Exception {
		Configuration conf = new Configuration();
		conf.setProperty("count", "3");
		conf.setProperty("bad", "x");
		conf.setProperty("utilities.test.key", "file");
		File file = new File(tmp.getRoot(), "conf.properties");
		assertTrue(conf.savePropertiesToFile(file.getPath()));

		Configuration loaded = new Configuration();
		assertTrue(loaded.loadPropertiesFromFile(file.getPath()));
		assertEquals(3, loaded.getPropertyAsInt("count", 0));
		// "x" does not parse as a number, so the given default comes back instead of an exception:
		// 7 here and 1.5 below.
		assertEquals(7, loaded.getPropertyAsInt("bad", 7));
		assertEquals(8L, loaded.getPropertyAsLong("missing", 8L));
		assertEquals(1.5, loaded.getPropertyAsDouble("bad", 1.5), 0);
		assertEquals("def", loaded.getProperty("missing", "def"));
		// A JVM system property of the same name wins over the value "file" read from the file; it
		// is cleared at once so no other test sees it.
		System.setProperty("utilities.test.key", "jvm");
		assertEquals("jvm", loaded.getProperty("utilities.test.key"));
		System.clearProperty("utilities.test.key");

		// A missing file gives false rather than an exception.
		assertFalse(loaded.loadPropertiesFromFile(file.getPath() + ".missing"));
		// The test resources' smtp.properties must hold smtp_port=3025 and smtp_enable=true for
		// the next two checks.
		assertTrue(loaded.loadPropertiesAsResource("/smtp.properties"));
		assertEquals(3025, loaded.getPropertyAsInt("smtp_port", 0));
		assertTrue(loaded.getPropertyAsBoolean("smtp_enable", false));
		assertFalse(loaded.loadPropertiesAsResource("/missing.properties"));
	}

	@Test
	public void xmlBuilder() {
		XMLBuilder xml = new XMLBuilder("root");
		// The five special characters in the attribute value become entities, and the CR LF in the
		// text becomes numeric references.
		xml.startElement("a", "k", "<v&'\">").addElementValue("x\r\ny").closeElement("a");
		// Attributes are given as name, value pairs; a pair whose value is null is left out.
		xml.startAndCloseElement("b", "k", null, "n", "1");
		xml.addAsChunk("<raw/>");
		// From here on, text is written as given, so "<i/>" stays markup.
		xml.setNeedEscaping(false);
		xml.startElement("c").addElementValue("<i/>").closeElement("c");
		// Each element closed directly under the root ends with CR LF, while the chunk added as is
		// gets none.
		String expected = "<root><a k=\"&lt;v&amp;&apos;&quot;&gt;\">x&#13;&#10;y</a>\r\n<b  n=\"1\"></b>\r\n<raw/><c><i/></c>\r\n</root>\r\n";
		assertEquals(expected, xml.toString());
		// A second call must return the same text, so closing the root for output does not alter
		// what the builder holds.
		assertEquals(expected, xml.toString());
	}

	@Test
	public void statisticsDumpedToTheLog() {
		StringWriter out = capture(StatisticsManager.class, Level.INFO);
		StatisticsManager stats = StatisticsManager.getInstance();
		stats.setSuccessPollData("A", 1000, "OK");
		stats.setFailedPollData("A", 2000, "Timeout");
		// Transaction 1 succeeds, 2 ends without a result and 3 fails, so the dump counts one
		// success and two failures.
		stats.startNetworkTransaction(1, "A");
		stats.succeededNetworkTransaction(1);
		stats.doneNetworkTransaction(1);
		stats.startNetworkTransaction(2, "A");
		stats.doneNetworkTransaction(2);
		stats.startNetworkTransaction(3, "A");
		stats.failedNetworkTransaction(3);
		// The index drops from 10 to 3, and only the rise from 3 to 8 is counted, giving
		// number-changes:5.
		stats.updateSystemChangeIndex("A", 10);
		stats.updateSystemChangeIndex("A", 3);
		stats.updateSystemChangeIndex("A", 8);
		// From here the statistics of A are reported under B.
		stats.changeSystemId("A", "B");
		stats.dumpStatisticsToLog();
		String log = out.toString();
		assertTrue(log, log.contains("SYSTEM:B "));
		assertTrue(log, log.contains("poll-status:Timeout"));
		assertTrue(log, log.contains("NET: success-calls:1 failed-calls:2 "));
		assertTrue(log, log.contains("CHANGES-GET: number-changes:5 "));

		out.getBuffer().setLength(0);
		stats.dumpStatisticsToLog();
		// The first dump leaves nothing to report, so the second prints no system line.
		assertFalse(out.toString().contains("SYSTEM:"));
	}

	@Test
	public void tracerLogsOneLineAtItsLevel() {
		StringWriter out = capture(UtilitiesTest.class, Level.INFO);
		// Text and key='value' pairs go out as one line at flush; the array prints as [a,b], and
		// numbers and booleans are quoted like strings.
		Tracer.info(UtilitiesTest.class).add("start").add("k", "v").add("arr", new String[] { "a", "b" }).add("n", 5).add("ok", true).flush();
		assertEquals("INFO start k='v' arr='[a,b]' n='5' ok='true'\n", out.toString());
		// DEBUG is below the captured INFO level, so this line never reaches the writer.
		Tracer.debug(UtilitiesTest.class).add("hidden").flush();
		Tracer.error(UtilitiesTest.class).add(new IllegalStateException("boom")).flush();
		// Only the start is compared, as more text may follow the exception's message.
		assertTrue(out.toString(), out.toString().startsWith("INFO start k='v' arr='[a,b]' n='5' ok='true'\nERROR caught an exception: java.lang.IllegalStateException: boom"));
		assertFalse(out.toString().contains("hidden"));

		Tracer.addToMDC(Tracer.MDC_MACHINE_KEY, "m1");
		assertEquals("m1", MDC.get(Tracer.MDC_MACHINE_KEY));
		Tracer.clearMDC();
		assertNull(MDC.get(Tracer.MDC_MACHINE_KEY));
	}

	@Test
	public void serializationKeepsNullAndEmptyApart() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		InOutSerializationHelper.writeString(null, out);
		InOutSerializationHelper.writeString("", out);
		InOutSerializationHelper.writeString("hello world", out);
		InOutSerializationHelper.writeInt(444, out);
		InOutSerializationHelper.writeBoolean(true, out);
		InOutSerializationHelper.writeObject(Arrays.asList("x", "y"), out);
		// Closing flushes what ObjectOutputStream buffers; without it the byte array could be
		// incomplete.
		out.close();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// Reads must follow the order of the writes: null, empty text, text, int, boolean, list.
		assertNull(InOutSerializationHelper.readString(in));
		assertEquals("", InOutSerializationHelper.readString(in));
		assertEquals("hello world", InOutSerializationHelper.readString(in));
		assertEquals(444, InOutSerializationHelper.readInt(in));
		assertTrue(InOutSerializationHelper.readBoolean(in));
		assertEquals(Arrays.asList("x", "y"), (List<?>) InOutSerializationHelper.readObject(in));
	}

	@Test
	public void smallValues() throws Exception {
		// User and domain are joined with '@', and the third argument shows as hasPassword.
		assertEquals("[user=admin@corp,hasPassword=true]", new RobotUserData("admin", "corp", true).toString());
		// With an empty domain the full name is just the user, with no '@'.
		assertEquals("admin", new RobotUserData("admin", "", false).getFullUserName());
		// The expected name is the HOSTNAME environment variable when set, else the local host's
		// name.
		String host = System.getenv("HOSTNAME");
		assertEquals(host != null ? host : InetAddress.getLocalHost().getHostName(), HostInfo.getInstance().getHostName());
	}
}
