/*
 * Sends one HTML-bodied report message over authenticated SMTP and returns true only if
 * Transport.send completes. Any exception is printed and turned into false. The call blocks on the
 * network, so on Android it must run off the main thread.
 */
package cr.co.trackit.navigar.custom;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Helper to send email from the app to report a problem on the place data
 */
public class EmailSender {

    public static boolean sendEmail(String mensaje) {
        boolean sent;
        Properties props = new Properties();
        props.put("mail.smtp.host", "mail.example");
        props.put("mail.smtp.auth", "true");

        // getDefaultInstance returns the process-wide default session, so the properties and
        // authenticator from the first call are reused on later calls.
        Session session = Session.getDefaultInstance(props, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("YOUR_SMTP_USER", "YOUR_SMTP_PASSWORD");
            }
        });

        try {
            Message msg = new MimeMessage(session);
            msg.setSubject("Navigar NICARAGUA place problem report");
            // The text/html content type means markup in mensaje is rendered by the mail reader.
            msg.setContent(mensaje, "text/html");
            msg.setFrom(new InternetAddress("reports@mail.example", "Navigar"));
            msg.addRecipient(Message.RecipientType.TO, new InternetAddress("reports@mail.example", "Navigar"));
            Transport.send(msg);
            sent = true;
        } catch (Exception e) {
            e.printStackTrace();
            sent = false;
        }

        return sent;
    }
}
