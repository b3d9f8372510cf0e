/*
 * Runs the mailer end to end. Once per class it starts the SMTP and HTTP servers from stubs/ on
 * free ports and writes a UTF-8 body. Each test then launches the jar as a child process and
 * checks its exit code, its printed output and what the servers received: 0 for a sent mail, 1 for
 * a usage error, 2 for a failed send. Static fields carry the ports, the body, the latest output
 * and the servers' message lists, which are cleared before every test.
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Each test runs target/mailer.jar as its own process, as a user does, against the stand-ins in
 * stubs/, which trust and serve stubs/localhost.p12.
 */
public class MailerIT {

   /**
    * The plain SMTP port, which offers STARTTLS; tlsPort speaks TLS from the first byte and
    * noStartTlsPort never offers STARTTLS.
    */
   private static int    smtpPort;
   private static int    tlsPort;
   private static int    noStartTlsPort;
   private static int    httpPort;
   private static Path   body;
   /**
    * What the most recent mailer run printed; each run replaces it, so checks on it must come
    * right after the run they are about.
    */
   private static String output;

   @BeforeClass
   public static void startStandIns() throws Exception {
      smtpPort = freePort();
      tlsPort = freePort();
      httpPort = freePort();
      SmtpStub.start(smtpPort, tlsPort);
      noStartTlsPort = freePort();
      // Built without enableTLS, so this server never offers STARTTLS; tests use it to see sends
      // that need TLS refused.
      SmtpStub.server(noStartTlsPort).build().start();
      HttpStub.start(httpPort);
      body = Files.writeString(Files.createTempFile("body", ".txt"), "Grüße aus Zürich", UTF_8);
   }

   @Before
   public void forgetMessages() {
      // The lists are static and live for the whole class, so without this a test would see mail
      // from earlier tests and onlyMail's count of one would fail.
      SmtpStub.messages.clear();
      HttpStub.messages.clear();
   }

   private static int freePort() throws IOException {
      try (ServerSocket socket = new ServerSocket(0)) {
         return socket.getLocalPort();
      }
   }

   /**
    * This returns Mailer's exit code and leaves what it printed in output; a run that does not end
    * by itself within a minute fails the test.
    */
   private static int mailer(List<String> options) throws Exception {
      // The Java that runs the tests also starts the jar; the trust store property makes the
      // servers' self-signed certificate acceptable, and mailer.graphurl is given the HTTP
      // server's /v1.0 base.
      List<String> command = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Djavax.net.ssl.trustStore=stubs/localhost.p12", "-Djavax.net.ssl.trustStorePassword=changeit",
            "-Dmailer.graphurl=http://localhost:" + httpPort + "/v1.0", "-jar", "target/mailer.jar"));
      command.addAll(options);
      File log = File.createTempFile("mailer", ".log");
      // Output goes to a file rather than a pipe, so the child never waits on a reader while the
      // test waits on the child.
      Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
      boolean ended = process.waitFor(60, TimeUnit.SECONDS);
      // Kills a hung run and is harmless for one that ended; a hung run fails the assert below
      // first, so exitValue, which throws for a live process, is never reached.
      process.destroyForcibly();
      // ISO-8859-1 maps every byte to a character, so reading never fails whatever encoding the
      // mailer printed in.
      output = Files.readString(log.toPath(), ISO_8859_1);
      assertTrue("Mailer did not end:\n" + output, ended);
      return process.exitValue();
   }

   /**
    * A send with the required options but -server; the options given after them override them.
    */
   private static int send(String... options) throws Exception {
      List<String> all = new ArrayList<String>(List.of("-from", "sender@example.com", "-to", "to@example.com",
            "-subject", "Hello", "-body", body.toString()));
      all.addAll(List.of(options));
      return mailer(all);
   }

   private static int sendWithToken(String encryption, String clientSecret, String... options) throws Exception {
      // The caller's options go after these, and send appends everything after its defaults, so a
      // later -server, -authurl or -timeout replaces the one here.
      List<String> all = new ArrayList<String>(List.of("-encryption", encryption, "-server", "localhost:" + smtpPort,
            "-user", Stubs.USER, "-clientid", Stubs.CLIENT_ID, "-clientsecret", clientSecret,
            "-authurl", "http://localhost:" + httpPort + "/token", "-authscopes", "https://outlook.office365.com/.default"));
      all.addAll(List.of(options));
      return send(all.toArray(new String[0]));
   }

   private static SmtpStub.Mail onlyMail() {
      // Exactly one message must have arrived, so a test using this also catches a duplicate send.
      assertEquals(1, SmtpStub.messages.size());
      return SmtpStub.messages.get(0);
   }

   private static MimeMessage onlyMessage() throws Exception {
      return new MimeMessage(null, new ByteArrayInputStream(onlyMail().raw()));
   }

   private static List<String> addresses(JsonObject message, String name) {
      List<String> addresses = new ArrayList<String>();
      // Each Graph recipient is an object {emailAddress: {address}}; a missing array makes the
      // loop throw and the test fail.
      for (JsonElement recipient : message.getAsJsonArray(name))
         addresses.add(recipient.getAsJsonObject().getAsJsonObject("emailAddress").get("address").getAsString());
      return addresses;
   }

   @Test
   public void missingOrInvalidOptionsPrintTheUsage() throws Exception {
      List<String> required = List.of("-server", "localhost:" + smtpPort, "-from", "a@example.com", "-to", "b@example.com",
            "-subject", "s", "-body", body.toString());
      // Drops one name-value pair per round and expects exit 1 with the usage; for example, i = 0
      // removes -server and its value. The assert message names the missing option.
      for (int i = 0; i < required.size(); i += 2) {
         List<String> options = new ArrayList<String>(required);
         options.subList(i, i + 2).clear();
         assertEquals(required.get(i), 1, mailer(options));
         assertTrue(output.contains("usage: java -jar mailer.jar <options>"));
      }
      // Bad numbers for -try and -timeout also give exit 1, and the error must be the first thing
      // printed.
      assertEquals(1, send("-server", "localhost", "-try", "abc"));
      assertTrue(output.startsWith("*** ERROR *** invalid retry number abc") && output.contains("usage:"));
      assertEquals(1, send("-server", "localhost", "-timeout", "soon"));
      assertTrue(output.startsWith("*** ERROR *** invalid timeout number soon") && output.contains("usage:"));
      assertTrue(SmtpStub.messages.isEmpty());
   }

   @Test
   public void aMissingBodyFileIsAnError() throws Exception {
      // A missing body file is not a usage error: it gives exit 2, with the file name in the
      // message.
      assertEquals(2, send("-server", "localhost:" + smtpPort, "-body", "no-such-body.txt"));
      assertTrue(output.contains("*** ERROR *** file no-such-body.txt does not exist"));
      assertTrue(SmtpStub.messages.isEmpty());
   }

   @Test
   public void aPlainSendReachesEveryRecipientOnceAndIntact() throws Exception {
      // Credentials ride in -server as user/password@host:port; the envelope must list the to, cc
      // and bcc addresses once each, in that order.
      assertEquals(0, send("-server", Stubs.USER + "/" + Stubs.PASSWORD + "@localhost:" + smtpPort,
            "-to", "a@example.com,b@example.com", "-cc", "c@example.com", "-bcc", "d@example.com",
            "-hostname", "mailer.example.com", "-charset", "UTF-8", "-try", "3"));
      assertEquals(List.of("a@example.com", "b@example.com", "c@example.com", "d@example.com"), onlyMail().to());
      assertEquals(Stubs.USER, onlyMail().user());
      MimeMessage message = onlyMessage();
      assertEquals("Hello", message.getSubject());
      // trim drops trailing line breaks; the umlauts survive only if the charset was carried
      // through.
      assertEquals("Grüße aus Zürich", ((String) message.getContent()).trim());
      assertTrue(message.getMessageID(), message.getMessageID().endsWith("@mailer.example.com>"));
   }

   @Test
   public void aWrongPasswordFailsEvenWhenThePasswordOptionIsRight() throws Exception {
      // The credentials inside -server win over -password, so the wrong one is used and attempt 1
      // reports an error.
      assertEquals(2, send("-server", Stubs.USER + "/wrong@localhost:" + smtpPort, "-password", Stubs.PASSWORD));
      assertTrue(output.contains("1: *** ERROR ***"));
      assertTrue(SmtpStub.messages.isEmpty());
   }

   @Test
   public void ssltlsSendsHtmlInTheCharsetOverTls() throws Exception {
      assertEquals(0, send("-encryption", "SSLTLS", "-server", "localhost:" + tlsPort, "-mailtype", "html", "-charset", "UTF-8"));
      MimeMessage message = onlyMessage();
      assertTrue(message.getContentType(), message.isMimeType("text/html") && message.getContentType().contains("charset=UTF-8"));
   }

   @Test
   public void starttlsUpgradesAndLogsInWithUserAndPasswordOptions() throws Exception {
      assertEquals(0, send("-encryption", "STARTTLS", "-server", "localhost:" + smtpPort, "-user", Stubs.USER, "-password", Stubs.PASSWORD));
      assertTrue(onlyMail().startTls());
      assertEquals(Stubs.USER, onlyMail().user());
      // A server that offers no STARTTLS gets neither the password nor the mail.
      assertEquals(2, send("-encryption", "STARTTLS", "-server", "localhost:" + noStartTlsPort, "-user", Stubs.USER, "-password", Stubs.PASSWORD));
      assertEquals(1, SmtpStub.messages.size());
   }

   @Test
   public void xoauth2LogsInOnlyWithAnIssuedToken() throws Exception {
      // The right secret gets a token; the wrong secret gets none from the token endpoint; and the
      // right secret still fails against the server without STARTTLS.
      assertEquals(0, sendWithToken("XOAUTH2", Stubs.CLIENT_SECRET));
      assertEquals(Stubs.USER, onlyMail().user());
      assertEquals(2, sendWithToken("XOAUTH2", "wrong"));
      assertEquals(2, sendWithToken("XOAUTH2", Stubs.CLIENT_SECRET, "-server", "localhost:" + noStartTlsPort));
      assertEquals(1, SmtpStub.messages.size());
   }

   @Test
   public void msgraphGetsValidJsonAndReportsARefusal() throws Exception {
      // Quote, backslash, newline and, in the body, a tab must all be escaped, since HttpStub
      // parses strictly and answers 400 otherwise.
      String text = "a \"quote\", a \\ and\na newline";
      Path graphBody = Files.writeString(Files.createTempFile("graph", ".txt"), text + "\tand a tab");
      assertEquals(0, sendWithToken("MSGRAPH", Stubs.CLIENT_SECRET, "-subject", text, "-body", graphBody.toString(),
            "-to", "a@example.com,b@example.com", "-cc", "c@example.com", "-bcc", "d@example.com"));
      assertEquals(1, HttpStub.messages.size());
      assertEquals(Stubs.USER, HttpStub.messages.get(0).mailbox());
      JsonObject message = HttpStub.messages.get(0).message();
      assertEquals(text, message.get("subject").getAsString());
      assertEquals("Text", message.getAsJsonObject("body").get("contentType").getAsString());
      assertEquals(text + "\tand a tab", message.getAsJsonObject("body").get("content").getAsString());
      assertEquals(List.of("a@example.com", "b@example.com"), addresses(message, "toRecipients"));
      assertEquals(List.of("c@example.com"), addresses(message, "ccRecipients"));
      assertEquals(List.of("d@example.com"), addresses(message, "bccRecipients"));
      // The wrong secret gets a 401 from /token, yet the expected output is sendMail's refusal, so
      // the mailer still calls Graph and prints its answer after the attempt number.
      assertEquals(2, sendWithToken("MSGRAPH", "wrong"));
      assertTrue(output.contains("1: *** ERROR *** {\"error\": {\"code\": \"InvalidAuthenticationToken\"}}"));
      assertEquals(1, HttpStub.messages.size());
   }

   @Test
   public void attachmentsFollowTheHtmlBodyAndMissingOnesAreSkipped() throws Exception {
      Path page = Files.writeString(Files.createTempFile("page", ".html"), "<p>hi</p>");
      Path attachment = Files.writeString(Files.createTempFile("attachment", ".txt"), "attached");
      assertEquals(0, send("-server", "localhost:" + smtpPort, "-mailtype", "html", "-body", page.toString(),
            "-attach", attachment + ",missing.txt"));
      assertTrue(output.contains("1: *** WARNING *** attachment: missing.txt skipped / does not exist"));
      MimeMultipart parts = (MimeMultipart) onlyMessage().getContent();
      assertEquals(2, parts.getCount());
      assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
      assertEquals("<p>hi</p>", parts.getBodyPart(0).getContent());
      assertEquals(attachment.getFileName().toString(), parts.getBodyPart(1).getFileName());
      assertEquals("attached", parts.getBodyPart(1).getContent());
   }

   @Test
   public void everyFailedAttemptIsNumberedAndAllFailedExitTwo() throws Exception {
      // A port just freed has nothing listening, so each connection is refused; with -try 2 both
      // attempts are printed with their numbers.
      assertEquals(2, send("-server", "localhost:" + freePort(), "-try", "2"));
      assertTrue(output.contains("1: *** ERROR ***") && output.contains("2: *** ERROR ***"));
   }

   @Test
   public void timeoutEndsAttemptsThatGetNoAnswer() throws Exception {
      // This socket listens but never accepts or answers, so a connection opens and then hears
      // nothing until -timeout ends it.
      try (ServerSocket silent = new ServerSocket(0)) {
         assertEquals(2, send("-server", "localhost:" + silent.getLocalPort(), "-timeout", "1", "-try", "2"));
         assertTrue(output.contains("1: *** ERROR ***") && output.contains("2: *** ERROR ***"));
         assertEquals(2, sendWithToken("MSGRAPH", Stubs.CLIENT_SECRET, "-authurl", "http://localhost:" + silent.getLocalPort() + "/token", "-timeout", "1"));
      }
   }
}
