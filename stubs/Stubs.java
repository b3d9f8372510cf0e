/*
 * Starts the stand-ins for the hosts that Mailer sends through and this machine lacks: SmtpStub,
 * an SMTP server, and HttpStub, an OAuth2 token endpoint with Microsoft Graph's sendMail. It also
 * holds what they share: the credentials they accept and the password of stubs/localhost.p12, the
 * self-signed certificate for localhost that they serve and that Mailer is told to trust.
 */
public class Stubs {

   public static final String USER          = "alice";
   public static final String PASSWORD      = "secret";
   public static final String CLIENT_ID     = "mailer";
   public static final String CLIENT_SECRET = "client-secret";
   static final char[]        STORE_PASSWORD = "changeit".toCharArray();

   /**
    * The servers' own threads keep running after main returns, until the process is stopped.
    */
   public static void main(String[] args) throws Exception {
      SmtpStub.start(2525, 2465);
      HttpStub.start(8025);
      System.out.println("stand-ins up: SMTP localhost:2525 (plain, offers STARTTLS) and localhost:2465 (TLS),"
            + " token endpoint http://localhost:8025/token, Graph http://localhost:8025/v1.0");
   }
}
