/*
 * Sends e-mail through BaseNotificationCenter and SMTPConf to a GreenMail SMTP server that the
 * rule starts for each test on a free loopback port, then inspects what arrived. center writes an
 * smtp.properties into a new temporary folder and returns a center whose getConfPath points there,
 * so init("smtp.properties") reads it. command runs BaseNotificationCenter's main in a child JVM
 * on this class path and returns its exit code. Each send to the two configured recipients adds
 * two received messages, as the counts show.
 */
package com.obtaren.babysitter;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;
import com.obtaren.smtp.SMTPConf;
import com.obtaren.utils.HostInfo;

public class NotificationTest {
	/**
	 * Port 0 with dynamicPort lets GreenMail pick a free port, which port() reads back.
	 */
	@Rule
	public GreenMailRule mail = new GreenMailRule(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private int port() {
		return mail.getSmtp().getPort();
	}

	/**
	 * The sender argument is a whole property line, so an empty string leaves smtp_sender out of
	 * the file.
	 */
	private BaseNotificationCenter center(String enabled, String sender) throws Exception {
		File dir = tmp.newFolder();
		String conf = "smtp_enable=" + enabled + "\nsmtp_server=127.0.0.1\nsmtp_port=" + port()
				+ "\nsmtp_destinations=a@example.com,b@example.com\n" + sender;
		Files.write(new File(dir, "smtp.properties").toPath(), conf.getBytes());
		return new BaseNotificationCenter() {
			protected String getConfPath() {
				// The path ends in a separator because the file name given to init is appended to
				// it.
				return dir.getPath() + File.separator;
			}
		};
	}

	private int command(String... args) throws Exception {
		// Four fixed slots hold the java binary, -cp, the class path and the main class; the
		// arguments follow.
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = BaseNotificationCenter.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The merged output is read to its end before waitFor, so the child cannot stall on a full
		// pipe.
		String out = new String(p.getInputStream().readAllBytes());
		int rc = p.waitFor();
		// A failing run must print the usage text when fewer than four arguments are given, else
		// the connection error.
		if (rc != 0)
			assertTrue(out, out.contains(args.length < 4 ? "Not enough params <ip port sender recipient>" : "Couldn't connect"));
		return rc;
	}

	@Test
	public void testMailCommand() throws Exception {
		// Recipients are separated by ';', so two messages arrive; From is the default MIME
		// sender, not the address given as third argument.
		assertEquals(0, command("127.0.0.1", String.valueOf(port()), "sender@example.com", "a@example.com;b@example.com"));
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(2, received.length);
		assertEquals("SMTP Configuration Test e-mail", received[0].getSubject());
		assertEquals(BaseNotificationCenter.getDefaultMimeFrom(), received[0].getHeader("From", null));

		String port = String.valueOf(port());
		assertEquals(1, command("127.0.0.1", port, "sender@example.com"));
		// With the server stopped nothing listens on the port, so the run fails with the
		// connection error.
		mail.stop();
		assertEquals(1, command("127.0.0.1", port, "sender@example.com", "a@example.com"));
	}

	@Test
	public void notificationCenterSendsToEveryRecipient() throws Exception {
		BaseNotificationCenter center = center("true", "smtp_sender=sender@example.com");
		assertTrue(center.init("smtp.properties"));
		assertTrue(center.send("Disk full", "Pool p1 is full"));
		// The three-argument send takes the From header as its first argument.
		assertTrue(center.send("Caller <caller@example.com>", "Second", "body"));
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(4, received.length);
		for (MimeMessage m : received) {
			boolean first = m.getSubject().equals("Disk full");
			// The two-argument send builds From from a fixed display name and the local host name.
			assertEquals(first ? "IBM Hyper-Scale Manager - " + HostInfo.getInstance().getHostName() + " <norply@hyper-scale-manager>"
					: "Caller <caller@example.com>", m.getHeader("From", null));
			// Return-Path carries the configured smtp_sender.
			assertEquals("<sender@example.com>", m.getHeader("Return-Path", null));
			// trim drops a line break that may end the body.
			assertEquals(first ? "Pool p1 is full" : "body", ((String) m.getContent()).trim());
			assertEquals("b@example.com", m.getRecipients(Message.RecipientType.TO)[1].toString());
		}

		// The static send uses the configuration that init left in SMTPConf, adding two more
		// messages.
		BaseNotificationCenter.send(SMTPConf.getInstance(), "Static", "body");
		assertEquals(6, mail.getReceivedMessages().length);
	}

	@Test
	public void disabledOrIncompleteConfSendsNothing() throws Exception {
		BaseNotificationCenter disabled = center("false", "smtp_sender=sender@example.com");
		disabled.init("smtp.properties");
		// smtp_enable=false makes send return false.
		assertFalse(disabled.send("s", "b"));
		BaseNotificationCenter incomplete = center("true", "");
		incomplete.init("smtp.properties");
		// Without smtp_sender send returns false too, and neither center reaches the server.
		assertFalse(incomplete.send("s", "b"));
		assertEquals(0, mail.getReceivedMessages().length);
	}

	@Test
	public void confStoresChangesToItsFileOnly() throws Exception {
		File dir = tmp.newFolder();
		File file = new File(dir, "smtp.properties");
		Files.write(file.toPath(), "smtp_server=127.0.0.1\nsmtp_destinations=a@example.com\nsmtp_sender=s@example.com\nreminder_time=2\npoll_queue_time=30\n".getBytes());
		SMTPConf conf = SMTPConf.getInstance();
		assertTrue(conf.init(file.getPath()));
		// smtp_port is absent, so the port falls back to 25.
		assertEquals(25, conf.getPort());
		// reminder_time is read in hours, 2 giving 7,200,000 ms; poll_queue_time in seconds, 30
		// giving 30,000 ms.
		assertEquals(2 * 3600 * 1000, conf.getReminderTime());
		assertEquals(30 * 1000, conf.getPollMailQueueTime());
		conf.setSender("new@example.com");
		conf.setPort(2525);
		// store writes the setters' values back to the file that init read.
		assertTrue(conf.store());
		Properties stored = new Properties();
		stored.load(Files.newInputStream(file.toPath()));
		assertEquals("new@example.com", stored.getProperty(SMTPConf.CONF_SENDER));
		assertEquals("2525", stored.getProperty(SMTPConf.CONF_PORT));

		// With true as second argument the name is loaded as a classpath resource, which gives 24
		// hours and 60 seconds.
		assertTrue(conf.init("/smtp.properties", true));
		assertEquals(24 * 3600 * 1000, conf.getReminderTime());
		assertEquals(60 * 1000, conf.getPollMailQueueTime());
		conf.setSender("other@example.com");
		// After a resource load store still returns true, yet reloading gives the resource's
		// original sender.
		assertTrue(conf.store());
		assertTrue(conf.init("/smtp.properties", true));
		assertEquals("sender@example.com", conf.getSender());
		// A missing file gives false.
		assertFalse(conf.init(file.getPath() + ".missing"));
	}
}
