/*
 * Holds one process-wide AuthenticationInterfaceImpl, starting as a
 * DefaultAuthenticationInterfaceImpl, which getInstance returns.
 */
package ipc;

public abstract class InterfaceHolder {
    private static final AuthenticationInterfaceImpl defaultImpl = new DefaultAuthenticationInterfaceImpl();
    private static volatile AuthenticationInterfaceImpl instance = defaultImpl;

    public static AuthenticationInterfaceImpl getInstance() {
        return instance;
    }
}
