package com.fenrevia.utils.functions;

import java.io.File;
import java.util.Date;
import java.util.Properties;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import org.jpedal.utils.LogWriter;

/**
 * Mails the program's notices to the address list of their level, set from the configuration:
 * 0 user, 1 admin, 2 error, 3 debug messages; entry 4 is the prefix of every subject.
 */
public class SendEmail {

    /** comma or space separated addresses for each level, and the subject prefix */
    public static String[] email_address = new String[5];

    /** the SMTP server */
    public static String email_host = "localhost";

    /** added after every subject, naming the group and version */
    public static String email_prefix = "";

    /**
     * mails message about file to the list of level, with the named file attached if it exists;
     * an empty list sends nothing
     */
    public static void post(String file, String message, String attachment, String subject, int level) {
        // The level indexes the array directly, so a level outside 0 to 4 throws before the try.
        String list = email_address[level];
        if (list == null || list.trim().length() == 0) {
            return;
        }
        // Failures are only logged, never thrown, so the caller cannot tell whether the mail was
        // sent.
        try {
            Properties props = new Properties();
            props.put("mail.smtp.host", email_host);
            Session session = Session.getInstance(props);
            MimeMessage mail = new MimeMessage(session);
            // The sender is the session's local address; no from address is set here.
            mail.setFrom(InternetAddress.getLocalAddress(session));
            // Spaces and semicolons become commas: "a@x b@y;c@z" gives "a@x,b@y,c@z". The parse is
            // not strict.
            mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(list.trim().replaceAll("[\\s;]+", ","), false));
            String prefix = email_address[4] == null ? "" : email_address[4];
            // The subject is the list prefix, then the subject, then email_prefix, with no
            // separators added.
            mail.setSubject(prefix + subject + email_prefix);
            mail.setSentDate(new Date());
            MimeMultipart parts = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            // The body always ends by naming the file, even when file is null.
            text.setText(message + "\n\nFile: " + file);
            parts.addBodyPart(text);
            // A missing attachment file is left out, and the mail is still sent without it.
            if (attachment != null && new File(attachment).isFile()) {
                MimeBodyPart attached = new MimeBodyPart();
                attached.setDataHandler(new DataHandler(new FileDataSource(attachment)));
                attached.setFileName(new File(attachment).getName());
                parts.addBodyPart(attached);
            }
            mail.setContent(parts);
            Transport.send(mail);
            LogWriter.writeLog("Mail sent to " + list + ": " + subject);
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " sending mail " + subject + " to " + list);
        }
    }
}
