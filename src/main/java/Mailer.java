/*
 * Sends one email whose body comes from a file, either over SMTP through JavaMail or as a JSON
 * request to the Graph sendMail endpoint. main has testArguments parse the options into static
 * fields and checks that the body file exists. It then creates a Mailer for each attempt and calls
 * sendMail up to retry times, exiting 0 on the first success and 2 otherwise. For XOAUTH2 and
 * MSGRAPH with a user set, sendMail first fetches a client-credentials token through getAuthToken
 * and stores it in the static password. The static fields are shared state that testArguments must
 * fill before any Mailer is used; only the attempt number belongs to an instance.
 */
import ch.infogrips.util.ArgumentUtil;
import ch.infogrips.util.FileUtil;

import com.google.gson.Gson;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

class Mailer {

   /**
    * Holds only the host part once the user, password and port have been cut off in testArguments.
    */
   private static String  server;
   /**
    * Either taken from the server option or defaulted from the encryption mode, and kept as a
    * string because it goes straight into JavaMail properties.
    */
   private static String  port;
   /**
    * Compared case-insensitively with the constants below and set to "none" when absent; any value
    * matching none of them gets plain SMTP with no TLS properties.
    */
   private static String  encryption;
   private static final String encryptionXOAUTH2         = "XOAUTH2";
   private static final String encryptionSSLTLS          = "SSLTLS";
   private static final String encryptionSTARTTLS        = "STARTTLS";
   private static final String encryptionMSGRAPH         = "MSGRAPH";
   private static String  from;
   private static String  to;
   private static String  subject;
   private static String  body;
   private static String  hostname;
   private static String  user;
   /**
    * Holds the configured password, or after getAuthToken the access token, which both the
    * Authenticator and the Graph request read.
    */
   private static String  password;
   private static String  clientid;
   private static String  clientsecret;
   private static String  authUrl;
   private static String  authScopes;
   private static String  cc;
   private static String  bcc;
   private static String  mailtype;
   private static String  charset;
   private static String  attach;
   private static boolean silent              = false;
   /**
    * Total number of attempts main makes; 1 when -try is absent.
    */
   private static int     retry;
   /**
    * Seconds; -1 when -timeout is absent, and any value of 0 or below leaves every request without
    * a timeout because the checks test timeout > 0.
    */
   private static int     timeout;
   /**
    * Seconds slept before each attempt after the first.
    */
   private static int     wait;

   /**
    * One-based attempt number, used only as the log prefix.
    */
   private int            run;

   /**
    * A run above 0 prefixes the attempt, so run 3 prints "3: message"; run 0 is for messages not
    * tied to an attempt.
    */
   private static void log(int run, String message) {
      if (!silent) {
         if (run > 0) {
            System.out.println(run + ": " + message);
         } else {
            System.out.println(message);
         }
      }
   }

   private static void error(int run, String message) {
      log(run, "*** ERROR *** " + message);
   }

   private static void warning(int run, String message) {
      log(run, "*** WARNING *** " + message);
   }

   private static void showUsage() {
      log(0, "Mailer Version 2025.0, (c) Example Corp");
      log(0, "");
      log(0, "usage: java -jar mailer.jar <options>");
      log(0, "");
      log(0, "required <options>:");
      log(0, "  -server       Specify SMTP server to be used (e.g. username/password@mailserver:port)");
      log(0, "  -from         sender address (must be known to server)");
      log(0, "  -to           recipient list (comma separated)");
      log(0, "  -subject      subject line");
      log(0, "  -body         file with the message body");
      log(0, "");
      log(0, "optional <options>:");
      log(0, "  -encryption   XOAUTH2 | SSLTLS | STARTTLS | MSGRAPH | NONE (default: NONE)");     
      log(0, "  -hostname     hostname used to send the message");
      log(0, "  -user         username for SMTP server (if not defined in option server)");
      log(0, "  -password     password for SMTP server (if not defined in option server)");
      log(0, "  -clientid     clientid");
      log(0, "  -clientsecret clientsecret");
      log(0, "  -authurl      authorization url (eg. https://login.microsoftonline.com/<tenant-id>/oauth2/v2.0/token)");
      log(0, "  -authscopes   scopes (eg. https://outlook.office365.com/.default)");
      log(0, "");
      log(0, "  -cc           carbon copy recipient list (comma separated)");
      log(0, "  -bcc          blind carbon copy recipient list (comma separated)");
      log(0, "  -mailtype     html | mime (default: mime)");
      log(0, "  -charset      charset (default: ISO-8859-1)");
      log(0, "  -attach       attachment files list (comma separated)");
      log(0, "");
      log(0, "  -try          number of retries (default: 0)");
      log(0, "  -timeout      timeout for each retry in seconds (default: infinite)");
   }

   /**
    * Returns false when server, from, to, subject or body is missing, or when try or timeout is
    * not an integer; every optional field gets a non-null default, so later code can call isEmpty
    * and equalsIgnoreCase without null checks.
    */
   private static boolean testArguments(Hashtable args) {
      server = (String) args.get("server");
      if (server == null)
         return false;
      int p = server.lastIndexOf("@");
      if (p >= 0) {
         String user_password = server.substring(0, p);
         server = server.substring(p + 1);
         // The first slash splits user from password, so the password may itself contain slashes.
         p = user_password.indexOf("/");
         if (p >= 0) {
            user = user_password.substring(0, p);
            password = user_password.substring(p + 1);
         } else {
            user = user_password;
         }
      }
      // Read before the port is worked out, since the default port depends on it.
      encryption = (String) args.get("encryption");
      if (encryption == null)
         encryption = "none";
      // "smtp.host:587" splits into two parts; a host with no colon, or with several such as an
      // IPv6 literal, keeps the whole string as server and takes the default port, e.g. 465 for
      // SSLTLS.
      String[] serverArray = server.split(":");
      if (serverArray.length == 2) // Assume there is no colon in the server address except between the address
                                   // and the port
      {
         server = serverArray[0];
         port = serverArray[1];
      } else {
         if (encryption.equalsIgnoreCase(encryptionSSLTLS)) {
            port = "465"; // default for SSL/TLS
         } else if (encryption.equalsIgnoreCase(encryptionSTARTTLS)) {
            port = "587"; // default for STARTTLS
         } else {
            port = "25"; // default for UNSECURE
         }
      }
      from = (String) args.get("from");
      if (from == null)
         return false;
      to = (String) args.get("to");
      if (to == null)
         return false;
      subject = (String) args.get("subject");
      if (subject == null)
         return false;
      body = (String) args.get("body");
      if (body == null)
         return false;
      hostname = (String) args.get("hostname");
      if (hostname == null)
         hostname = "";
      // A user or password given inside -server wins over -user and -password.
      if (user == null) {
         user = (String) args.get("user");
         if (user == null)
            user = "";
      }
      if (password == null) {
         password = (String) args.get("password");
         if (password == null)
            password = "";
      }
      clientid = (String) args.get("clientid");
      if (clientid == null)
         clientid = "";
      clientsecret = (String) args.get("clientsecret");
      if (clientsecret == null)
         clientsecret = "";
      authUrl = (String) args.get("authurl");
      if (authUrl == null)
         authUrl = "";
      authScopes = (String) args.get("authscopes");
      if (authScopes == null)
         authScopes = "";
      cc = (String) args.get("cc");
      if (cc == null)
         cc = "";
      bcc = (String) args.get("bcc");
      if (bcc == null)
         bcc = "";
      mailtype = (String) args.get("mailtype");
      if (mailtype == null)
         mailtype = "mime";
      charset = (String) args.get("charset");
      if (charset == null)
         charset = "ISO-8859-1";
      attach = (String) args.get("attach");
      if (attach == null)
         attach = "";
      String trys = (String) args.get("try");
      if (trys == null)
         retry = 1;
      else {
         try {
            retry = Integer.parseInt(trys);
         } catch (Exception e) {
            error(0, "invalid retry number " + trys);
            return false;
         }
      }
      String timeouts = (String) args.get("timeout");
      // -1 marks that no timeout was given.
      if (timeouts == null)
         timeout = -1;
      else {
         try {
            timeout = Integer.parseInt(timeouts);
         } catch (Exception e) {
            error(0, "invalid timeout number " + timeouts);
            return false;
         }
      }
      return true;
   }

   public Mailer(int run) {
      this.run = run;
   }

   /**
    * Performs an OAuth2 client-credentials request: posts a form to authUrl, parses the JSON
    * answer with Gson and returns its access_token; any failure, including an answer without
    * access_token, prints the stack trace and returns null.
    */
   public String getAuthToken() {
      try {

         HttpClient client = HttpClient.newHttpClient();
         String requestbody = "client_id=" + URLEncoder.encode(clientid, StandardCharsets.UTF_8)
               + "&scope=" + URLEncoder.encode(authScopes, StandardCharsets.UTF_8)
               + "&client_secret=" + URLEncoder.encode(clientsecret, StandardCharsets.UTF_8)
               + "&grant_type=client_credentials";

         // Without -timeout the request waits for its answer as long as it takes.
         HttpRequest tokenRequest = (timeout > 0 ? HttpRequest.newBuilder().timeout(Duration.ofSeconds(timeout)) : HttpRequest.newBuilder())
               .uri(new URI(authUrl))
               .POST(HttpRequest.BodyPublishers.ofString(requestbody))
               .setHeader("Accept", "application/json")
               .setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
               .build();

         HttpResponse<String> tokenResponse = client.send(tokenRequest, HttpResponse.BodyHandlers.ofString());
         // An answer that is not JSON makes Gson throw, which ends in the catch below.
         Map<String, Object> tokenResponseMap = new Gson().fromJson(tokenResponse.body(), Map.class);
         return tokenResponseMap.get("access_token").toString();
      } catch (Exception e) {
         e.printStackTrace();
      }
      return null;

   }

   /**
    * Escapes text for use inside a JSON string literal; backslashes are replaced first so that the
    * backslashes added by later steps are not doubled again, e.g. a"b plus a newline becomes
    * a\"b\n.
    */
   private String escape(String raw) {
      String escaped = raw;
      escaped = escaped.replace("\\", "\\\\");
      escaped = escaped.replace("\"", "\\\"");
      escaped = escaped.replace("\b", "\\b");
      escaped = escaped.replace("\f", "\\f");
      escaped = escaped.replace("\n", "\\n");
      escaped = escaped.replace("\r", "\\r");
      escaped = escaped.replace("\t", "\\t");
      return escaped;
   }

   /**
    * Builds one JSON property such as "toRecipients": [ ... ] with an emailAddress object for each
    * comma-separated address; a null or blank list returns "", which tells the caller to leave out
    * the property and its comma.
    */
   private String setMSGraphRecipients(String name, String value) {
      String result = "";
      if (value != null && !value.trim().isEmpty()) {
         String[] values = value.split(",");
         // A value made only of commas, such as ",", splits into an empty array, so the result
         // stays "" even though the value is not blank.
         if (values.length > 0) {
            result = result + "        \"" + name + "\": [\n";
         }
         for (int i = 0; i < values.length; i++) {
            if (i > 0) {
               result = result + ",";
            }
            result = result + "            {\n                \"emailAddress\": {\n                  \"address\": \"" + escape(values[i]) + "\"\n               }\n            }\n";
         }
         if (values.length > 0) {
            result = result + "        ]\n";
         }
      }
      return result;
   }

   /**
    * Builds the sendMail JSON by string concatenation, posts it with the token, and throws an
    * exception carrying the response body for any non-2xx status, which sendMail then logs.
    */
   private void sendMSGraphEmail(String accessToken, String bodyContent) throws Exception {
      HttpClient client = HttpClient.newHttpClient();
      String contentType = "Text";
      if (mailtype.equalsIgnoreCase("html")) {
         contentType = "HTML";
      }
      // The message object is left open here; the recipient properties are appended after it, and
      // the closing braces come at the end.
      String requestBody = "{\n" +
            "    \"message\": {\n" +
            "        \"subject\": \"" + escape(subject)  + "\",\n" +
            "        \"body\": {\n" +
            "            \"contentType\": \"" + contentType + "\",\n" +
            "            \"content\": \"" + escape(bodyContent) + "\"\n" +
            "        }\n";

      String toRecipients = setMSGraphRecipients("toRecipients", to);
      if (toRecipients.length() > 0) {
         // The comma separates the new property from the body object or from the previous
         // recipient list.
         requestBody = requestBody + ",";
         requestBody = requestBody + toRecipients;
      }
      String ccRecipients = setMSGraphRecipients("ccRecipients", cc);
      if (ccRecipients.length() > 0) {
         requestBody = requestBody + ",";
         requestBody = requestBody + ccRecipients;
      }
      String bccRecipients = setMSGraphRecipients("bccRecipients", bcc);
      if (bccRecipients.length() > 0) {
         requestBody = requestBody + ",";
         requestBody = requestBody + bccRecipients;
      }

      requestBody = requestBody + "    }\n" +
            "}";

      // The user is put into the request path as the mailbox, and accessToken is sent as the
      // bearer token. The system property mailer.graphurl points the request at another Graph
      // address, such as a stand-in. As for the token, -timeout bounds the wait for the answer.
      HttpRequest sendMailRequest = (timeout > 0 ? HttpRequest.newBuilder().timeout(Duration.ofSeconds(timeout)) : HttpRequest.newBuilder())
            .uri(new URI(System.getProperty("mailer.graphurl", "https://graph.microsoft.com/v1.0") + "/users/" + user + "/sendMail"))
            .POST(HttpRequest.BodyPublishers.ofString(requestBody))
            .setHeader("Content-Type", "application/json")
            .setHeader("Authorization", "Bearer " + accessToken)
            .build();

      HttpResponse<String> sendMailResponse = client.send(sendMailRequest, HttpResponse.BodyHandlers.ofString());

      // any 2xx status means success, otherwise the response body is reported
      if (sendMailResponse.statusCode() >= 200 && sendMailResponse.statusCode() <= 299) {
         return;
      }
      throw new Exception(sendMailResponse.body());
   }

   /**
    * Makes one attempt and reports it through the boolean result; every exception is logged and
    * turned into false so that main can try again.
    */
   private boolean sendMail() {
      try {
         MimeMessage msg;
         Properties props;
         Session session;

         log(0, "");
         // The body is read again on each attempt with the configured charset, ISO-8859-1 by
         // default; an unknown charset name throws and counts as a failed attempt.
         String bodyContent = Files.readString(Path.of(body),
                                               Charset.forName(charset));
         log(run, "smtp server: " + server + " user: " + user);
         log(run, "sending email to: " + to + " from: " + from + " with subject: " + subject);

         props = new Properties();
         props.put("mail.smtp.host", server);
         props.put("mail.smtp.port", port);
         // Without -timeout the session's own default, no timeout at all, stays; the token and
         // Graph requests take the same timeout.
         if (timeout > 0) {
            // JavaMail expects milliseconds, so -timeout 30 becomes "30000".
            props.put("mail.smtp.connectiontimeout", String.valueOf(timeout * 1000));
            props.put("mail.smtp.timeout", String.valueOf(timeout * 1000));
         }
         if (!hostname.isEmpty())
            props.setProperty("mail.host", hostname);
         Authenticator auth = null;
         // Without a user no SMTP auth is set and no token is fetched, so the MSGRAPH branch then
         // passes the configured password as the token.
         if (!user.isEmpty()) {
            props.put("mail.smtp.auth", "true");
            if (encryption.equalsIgnoreCase(encryptionXOAUTH2) || encryption.equalsIgnoreCase(encryptionMSGRAPH)) {
               // Overwrites the static password with the token; each attempt fetches a fresh one.
               password = getAuthToken();
               // The anonymous Authenticator reads user and password when JavaMail asks for them,
               // so it sees the token stored just above.
               auth = new Authenticator() {
                  protected PasswordAuthentication getPasswordAuthentication() {
                     return new PasswordAuthentication(user, password);
                  }
               };
            } else {
               auth = new Authenticator() {
                  protected PasswordAuthentication getPasswordAuthentication() {
                     return new PasswordAuthentication(user, password);
                  }
               };
            }
         }
         // MS Graph API
         if (encryption.equalsIgnoreCase(encryptionMSGRAPH)) {
            try {
               // password holds the access token here.
               sendMSGraphEmail(password, bodyContent);
               log(run, "email sent successfully");
               return true;
            } catch (Exception ex) {
               error(run, ex.getMessage());
               ex.printStackTrace();
               return false;
            }
         } else {
            if (encryption.equalsIgnoreCase(encryptionXOAUTH2)) {
               // mail.debug makes JavaMail trace the SMTP dialogue to standard output whatever
               // silent is; mail.debug.auth false keeps the auth exchange out of that trace.
               props.put("mail.debug", "true");
               props.put("mail.debug.auth", "false");
               props.put("mail.smtp.starttls.enable", "true");
               props.put("mail.smtp.starttls.required", "true");
               // Offers only the XOAUTH2 mechanism and disables LOGIN and PLAIN, so the token is
               // never sent through another mechanism.
               props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
               props.put("mail.smtp.auth.login.disable", "true");
               props.put("mail.smtp.auth.plain.disable", "true");
            } else // SSL/TLS or STARTTLS
            {
               if (encryption.equalsIgnoreCase(encryptionSTARTTLS)) {
                  props.put("mail.smtp.starttls.enable", "true");
                  // Without the upgrade the password would go in clear text, so the send fails.
                  props.put("mail.smtp.starttls.required", "true");
               } else if (encryption.equalsIgnoreCase(encryptionSSLTLS)) {
                  // Wraps the socket in TLS from the moment it connects, on the same port as the
                  // SMTP connection.
                  props.put("mail.smtp.socketFactory.port", port);
                  props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
               }
            }
            // A new Session is built on every attempt from this attempt's properties and
            // authenticator.
            session = Session.getInstance(props, auth);
            msg = new MimeMessage(session);

            if (mailtype.equalsIgnoreCase("html"))
               msg.addHeader("Content-type", "text/html; charset=" + charset);
            msg.setFrom(new InternetAddress(from));
            msg.setSubject(subject, charset);
            msg.setSentDate(new Date());
            // With strict set to false, parse accepts a comma-separated list and is lenient about
            // address syntax.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
            if (!cc.isEmpty())
               msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false));
            if (!bcc.isEmpty())
               msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));

            // With attachments the body becomes the first part of a multipart message, and each
            // file is added as a further part.
            if (!attach.isEmpty()) {
               Multipart multipart = new MimeMultipart();
               MimeBodyPart messageBodyPart = new MimeBodyPart();
               if (mailtype.equalsIgnoreCase("html"))
                  messageBodyPart.setContent(bodyContent, "text/html; charset=" + charset);
               else
                  messageBodyPart.setText(bodyContent, charset);
               multipart.addBodyPart(messageBodyPart);
               // Names are split on commas without trimming; a file that does not exist only gives
               // a warning, and the message is still sent without it.
               String[] attachments = attach.split(",");
               for (String attachment : attachments) {
                  if (!FileUtil.fileExists(attachment))
                     warning(run, "attachment: " + attachment + " skipped / does not exist");
                  else {
                     MimeBodyPart attachmentPart = new MimeBodyPart();
                     attachmentPart.attachFile(new File(attachment));
                     multipart.addBodyPart(attachmentPart);
                  }
               }
               msg.setContent(multipart);
            } else {
               if (mailtype.equalsIgnoreCase("html"))
                  msg.setContent(bodyContent, "text/html; charset=" + charset);
               else
                  msg.setText(bodyContent, charset);
            }
            // Transport.send connects with the session's properties and authenticator, sends the
            // message and closes the connection.
            Transport.send(msg);
            log(run, "email sent successfully");
            return true;
         }
      } catch (Exception e) {
         error(run, e.getMessage());
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Exit codes: 1 for invalid or missing options after printing usage, 2 for a missing body file
    * or for all attempts failing, 0 as soon as one attempt succeeds.
    */
   public static void main(String[] argv) {
      if (!testArguments(ArgumentUtil.getArguments(argv))) {
         showUsage();
         System.exit(1);
      }
      // Checked once before any attempt, so a missing body file fails at once instead of once per
      // retry.
      if (!FileUtil.fileExists(body)) {
         error(0, "file " + body + " does not exist");
         System.exit(2);
      }
      // With retry 3 the runs are numbered 1, 2 and 3, and the process sleeps wait seconds before
      // runs 2 and 3.
      for (int i = 0; i < retry; i++) {
         final int run = i + 1;
         try {
            if (i > 0)
               Thread.sleep(wait * 1000);
         } catch (InterruptedException ie) {
            // An interrupted sleep is only logged, and the attempt still goes ahead.
            error(run, "can not wait for " + wait + "s");
         }
         try {
            // System.exit(0) ends the process on the first success, so the loop only goes on after
            // a failure.
            if (new Mailer(run).sendMail())
               System.exit(0);
         } catch (Exception e) {
            error(run, e.getMessage());
         }
      }

      // Reached only when every attempt has failed.
      System.exit(2);
   }
}
