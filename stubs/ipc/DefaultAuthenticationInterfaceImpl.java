package ipc;

/**
 * Stand-in for the default AuthenticationInterfaceImpl that InterfaceHolder starts with (a Play
 * services internal, not served).
 */
public final class DefaultAuthenticationInterfaceImpl extends AuthenticationInterfaceImpl {
}
