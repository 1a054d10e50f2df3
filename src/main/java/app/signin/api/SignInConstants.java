/*
 * Static Api wiring for sign-in. API pairs the name SignIn.API with SignInClientFactory and its
 * own key, while INTERNAL_API pairs a separate key with UnsupportedClientFactory, so building that
 * client throws.
 */
package app.signin.api;

import com.google.android.gms.common.api.Scope;

import com.google.android.gms.common.api.Api;

public abstract class SignInConstants {
    private static final Api.ClientKey CLIENT_KEY = new Api.ClientKey();
    private static final Api.ClientKey INTERNAL_CLIENT_KEY = new Api.ClientKey();
    public static final Api.AbstractClientBuilder SIGN_IN_CLIENT_BUILDER = new SignInClientFactory();
    private static final Api.AbstractClientBuilder INTERNAL_CLIENT_BUILDER = new UnsupportedClientFactory();
    private static final Scope PROFILE_SCOPE = new Scope("profile");
    private static final Scope EMAIL_SCOPE = new Scope("email");
    /**
     * Declared after the builder and key it reads, because static fields are initialised in
     * textual order and an earlier position would pass null.
     */
    public static final Api API = new Api("SignIn.API", SignInConstants.SIGN_IN_CLIENT_BUILDER, SignInConstants.CLIENT_KEY);
    private static final Api INTERNAL_API = new Api("SignIn.INTERNAL_API", SignInConstants.INTERNAL_CLIENT_BUILDER, SignInConstants.INTERNAL_CLIENT_KEY);

}
