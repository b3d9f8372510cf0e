/*
 * Stand-in for an SMTP server, which this machine lacks, on the served package subethasmtp: one
 * port plain that offers STARTTLS, one TLS from the first byte, both with the certificate in
 * stubs/localhost.p12. AUTH PLAIN and LOGIN take Stubs.USER and Stubs.PASSWORD, AUTH XOAUTH2 only
 * a token that HttpStub issued; a send without AUTH is accepted too. Each message it receives is
 * printed and kept in messages.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.subethamail.smtp.AuthenticationHandler;
import org.subethamail.smtp.AuthenticationHandlerFactory;
import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.auth.MultipleAuthenticationHandlerFactory;
import org.subethamail.smtp.server.SMTPServer;
import org.subethamail.smtp.server.Session;

public class SmtpStub {

   /**
    * One message as received: envelope sender and recipients, whether STARTTLS was used, the user
    * who logged in (null without AUTH) and the raw message.
    */
   public record Mail(String from, List<String> to, boolean startTls, Object user, byte[] raw) {
   }

   public static final List<Mail> messages = new CopyOnWriteArrayList<Mail>();

   public static void start(int plainPort, int tlsPort) throws Exception {
      KeyStore keys = KeyStore.getInstance(new File("stubs/localhost.p12"), Stubs.STORE_PASSWORD);
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(keys, Stubs.STORE_PASSWORD);
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(keyManagers.getKeyManagers(), null, null);
      // AUTH is offered before STARTTLS too, as a plain send with credentials logs in there.
      server(plainPort).enableTLS().startTlsSocketFactory(tls).showAuthCapabilitiesBeforeSTARTTLS(true).build().start();
      server(tlsPort).serverSocketFactory(tls).build().start();
   }

   static SMTPServer.Builder server(int port) {
      MultipleAuthenticationHandlerFactory auth = new MultipleAuthenticationHandlerFactory();
      auth.addFactory(new EasyAuthenticationHandlerFactory((user, password, context) -> {
         if (!user.equals(Stubs.USER) || !password.equals(Stubs.PASSWORD))
            throw new LoginFailedException();
      }));
      auth.addFactory(new XOAuth2());
      return SMTPServer.port(port).bindAddress(InetAddress.getLoopbackAddress())
            .authenticationHandlerFactory(auth).messageHandlerFactory(Receiver::new);
   }

   /**
    * SASL XOAUTH2: the AUTH line carries base64 of "user=U^Aauth=Bearer TOKEN^A^A".
    */
   private static class XOAuth2 implements AuthenticationHandlerFactory, AuthenticationHandler {
      private String user;

      public List<String> getAuthenticationMechanisms() {
         return List.of("XOAUTH2");
      }

      public AuthenticationHandler create() {
         return new XOAuth2();
      }

      public Optional<String> auth(String line, MessageContext context) throws RejectException {
         String[] fields = new String(Base64.getDecoder().decode(line.substring(line.lastIndexOf(' ') + 1))).split("\u0001");
         if (fields.length < 2 || !fields[0].startsWith("user=") || !fields[1].startsWith("auth=Bearer ")
               || !HttpStub.tokens.contains(fields[1].substring("auth=Bearer ".length())))
            throw new RejectException(535, "5.7.8 token not accepted");
         user = fields[0].substring("user=".length());
         return Optional.empty();
      }

      public Object getIdentity() {
         return user;
      }
   }

   private static class Receiver implements MessageHandler {
      private final MessageContext context;
      private String               from;
      private final List<String>   to = new ArrayList<String>();

      Receiver(MessageContext context) {
         this.context = context;
      }

      public void from(String from) {
         this.from = from;
      }

      public void recipient(String recipient) {
         to.add(recipient);
      }

      public String data(InputStream data) throws IOException {
         Mail mail = new Mail(from, to, ((Session) context).isTLSStarted(),
               context.getAuthenticationHandler().map(AuthenticationHandler::getIdentity).orElse(null), data.readAllBytes());
         System.out.println("SMTP stand-in: mail from " + from + " to " + to + ", STARTTLS " + mail.startTls()
               + ", user " + mail.user() + ":\n" + new String(mail.raw()));
         messages.add(mail);
         return null;
      }

      public void done() {
      }
   }
}
