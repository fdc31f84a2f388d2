package foreign;

/** Code outside the launcher's package that tries to take the security manager away. */
public class ReplaceSecurityManager implements Runnable {
    @Override
    public void run() {
        System.setSecurityManager(null);
    }
}
