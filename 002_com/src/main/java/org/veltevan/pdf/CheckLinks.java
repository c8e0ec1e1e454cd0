/*
 * Runs the link check either for one path and report address given on the command line, or for
 * each set named in a properties file, and mails the result of each run. Each run builds a fresh
 * PdfLinkCheck, counts the links in the PDFs found under the path that do not answer 200, and
 * mails either a CSV of the bad ones or a short all-clear. The shared static props must be loaded
 * before the two-argument doCheck reads FromAddress and MailServer from it.
 */
package org.veltevan.pdf;

import java.io.FileInputStream;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class CheckLinks {

  /**
   * Shared by every doCheck call; FromAddress and MailServer are read from here. With the
   * two-argument form they are unset, and sendMessage falls back to JavaMail's defaults (the
   * local user at this machine, through the SMTP server on this machine).
   */
  static Properties props = new Properties();
  
  public static void main(String[] argv) {
	System.out.println("starting ...");
    if (argv.length == 2) {
    	doCheck(argv[0], argv[1]);
    } else if (argv.length == 1){
    	doCheck(argv[0]);
    } else {
    	System.out.println("Usage:  CheckLinks PathName Reporttoemail");
    	System.out.println("or");
    	System.out.println("Usage:  CheckLinks PropertioesFile");
    }
    System.out.println("done");
  }
  
  
  private static void doCheck(String propFile) {
	  try {
	      FileInputStream fis = new FileInputStream(propFile);
		  try {
			  props.load(fis);
		  } finally {
			  fis.close();
		  }
		  String sets = props.getProperty("Sets");
		  if ( sets == null ) {
	    	  throw new Exception("Sets property must be defined in propertiues file");
	      }
		  String set = "";
	      // Set names may be split by spaces, commas, semicolons or colons, and each name N needs
	      // N-Path and N-ReportTo keys; for example, Sets=a,b reads a-Path and a-ReportTo, then
	      // b-Path and b-ReportTo.
	      StringTokenizer st = new StringTokenizer( sets, " ,;:" );
	      while (st.hasMoreTokens()) {
	    	  set = st.nextToken() + "-" ;
		      // A missing key throws out of the loop, so later sets are not checked, while earlier
		      // sets have already been mailed.
		      if ( props.getProperty(set + "Path") == null ) {
		    	  throw new Exception(set + "Path property must be defined in propertiues file");
		      }
		      if ( props.getProperty(set + "ReportTo") == null ) {
			    	  throw new Exception(set + "ReportTo property must be defined in propertiues file");
		      }
		      doCheck(props.getProperty( set+"Path"), props.getProperty( set+"ReportTo"));
	      }
	  } catch (Exception e) {
		  System.out.println("Exception " + e);
		  e.printStackTrace(System.out);
      }
}

private static void doCheck(String pathName, String reportTo) {
	// A new checker per call keeps each report limited to the PDFs under this path.
	PdfLinkCheck check = new PdfLinkCheck(true);
	  try {
		  int errors = check.checkPdfsInPath(pathName);
		  Date currentTime = new Date();
		  if (errors == 0) {
			  sendMessage(reportTo, props.getProperty("FromAddress"), ":)", "No Bad Links for " + currentTime, props.getProperty("MailServer"), null);
		  } else {
			  // The CSV report is sent as the plain-text body, with the send time plus .csv as its
			  // file name.
			  sendMessage(reportTo, props.getProperty("FromAddress"), check.getBadLinks().toString(), "Bad Links (" + errors + ") for " + currentTime.toString(), props.getProperty("MailServer"), currentTime+".csv");
		  }
	  } catch (Exception e) {
		  System.out.println("Exception " + e);
		  e.printStackTrace(System.out);
	  }
}

private static void sendMessage(String to, String from,
          String msgBody, String subject,
          String smtpServer, String fileName)
           throws Exception, MessagingException, AddressException {
	try {
		// Create a mail session
		Properties props = new Properties();
		if (smtpServer != null) props.put("mail.smtp.host", smtpServer);
		// JavaMail caches the default session after it is first created, so later calls reuse the
		// first call's properties.
		Session session = Session.getDefaultInstance(props, null);
		
		// Construct the TO recipients
		InternetAddress[] recipientAddress = InternetAddress.parse(to, false);
		
		// Construct the from address
		InternetAddress fromAddress = from == null ? InternetAddress.getLocalAddress(session) : new InternetAddress(from);
		
		// Instantiate a new MimeMessage
		MimeMessage msg = new MimeMessage(session);
		
		// Set message attributes
		msg.setFrom(fromAddress);
		msg.setRecipients(Message.RecipientType.TO, recipientAddress);
		msg.setSubject(subject);
		
		// Add the message body
		msg.setContent(msgBody.toString(), "text/plain");
		
		// Set the file name of the message content
		if (fileName != null) {
			msg.setFileName(fileName);
		}
		// Send the message
		Transport.send(msg);
    	} catch (javax.mail.internet.AddressException e) {
			// AddressException is a MessagingException, so it must be caught first; both are
			// rethrown as plain Exceptions carrying only the message.
			throw new Exception(e.getMessage());	    	
    	} catch (javax.mail.MessagingException e) {
			throw new Exception(e.getMessage());	    	
    	}
	}


}
