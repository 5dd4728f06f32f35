/*
 * Mails an import report's text as a plain-text message, using the addresses in mail.report.from
 * and mail.report.to, over Spring's JavaMailSender.
 */
package de.beldefen.sp.mail;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Component;

@Component
public class MailReportSender {

    private static final Logger LOG = LoggerFactory.getLogger(MailReportSender.class);

    @Autowired
    private JavaMailSender mailSender;

    /**
     * No default is given, so a missing property stops the context from starting.
     */
    @Value("${mail.report.from}")
    private String from;

    @Value("${mail.report.to}")
    private String to;

    /**
     * Mails the report's text to the configured recipient.
     */
    public void send(ImportToPerviewReport report) {
        SimpleMailMessage message = new SimpleMailMessage();
        message.setFrom(from);
        message.setTo(to);
        message.setSubject("Import from SP-Data to perview");
        message.setText(report.getText());
        // A failure to send is thrown from here, and the log line below is then not written.
        mailSender.send(message);
        LOG.info("Sent import report to {}", to);
    }
}
