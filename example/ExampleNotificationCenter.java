import com.obtaren.babysitter.BaseNotificationCenter;

import org.apache.log4j.BasicConfigurator;

/**
 * Example: a notification center whose SMTP conf file is example/smtp.properties.
 * Run from the project's folder, with an SMTP server on 127.0.0.1:3025.
 */
public class ExampleNotificationCenter extends BaseNotificationCenter {

	@Override
	protected String getConfPath() {
		return "example/";
	}

	public static void main(String[] args) {
		BasicConfigurator.configure();
		ExampleNotificationCenter center = new ExampleNotificationCenter();
		center.init("smtp.properties");
		boolean sent = center.send("Example notification", "This e-mail was sent by the example notification center.");
		System.out.println(sent ? "The e-mail was sent." : "The e-mail was not sent.");
		// init leaves the reload timer running
		System.exit(sent ? 0 : 1);
	}
}
