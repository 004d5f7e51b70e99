/*
 * Runs the session's login with its stored username and password on a separate thread, storing the
 * result in success; connecting reads false during the call and true once it returns.
 */
package unnamed;

final class LoginThread extends Thread {
   private final Session session;

   private LoginThread(Session session, byte tag) {
      this.session = session;
   }

   public final void run() {
      this.session.connecting = false;
      this.session.success = this.session.login(this.session.username, this.session.password);
      this.session.connecting = true;
   }

   LoginThread(Session session) {
      this(session, (byte) 0);
   }
}
