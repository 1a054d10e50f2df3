package ipc;

/**
 * Stand-in for the Google Play services authentication interface implementation that
 * InterfaceHolder hands out (a Play services internal, not served). Nothing calls a member of it.
 */
public abstract class AuthenticationInterfaceImpl {
}
