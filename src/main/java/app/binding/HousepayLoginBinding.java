/*
 * Binds the Housepay login screen layout, fragment_housepay_login, whose root is a
 * NestedScrollView, to typed fields for its buttons, input fields, containers and text views.
 * inflate creates the tree and delegates to bind. bind checks fourteen required children in a
 * fixed order and builds the binding only when every one is present. Otherwise it throws a
 * NullPointerException naming the first missing resource. Callers must pass a parent (or null) and
 * the attach flag explicitly.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import jp.gartador.rakuen.R;

public final class HousepayLoginBinding implements ViewBinding {
    @NonNull
    public final MaterialButton biometricLoginButton;
    @NonNull
    public final EditText emailInput;
    @NonNull
    public final LinearLayout emailInputLayout;
    @NonNull
    public final LinearLayout errorLayout;
    @NonNull
    public final TextView errorText;
    @NonNull
    public final MaterialButton eventListButton;
    @NonNull
    public final TextView firstTimeUserInfoText;
    @NonNull
    public final TextView firstTimeUserText;
    @NonNull
    public final TextView forgotPasswordLinkText;
    @NonNull
    public final MaterialButton loginButton;
    @NonNull
    public final LinearLayout loginLayout;
    @NonNull
    public final TextView loginTitleText;
    @NonNull
    public final EditText passwordInput;
    @NonNull
    public final LinearLayout passwordInputLayout;
    /**
     * Exposed through getRoot typed as NestedScrollView, so callers can use its scrolling API
     * without a cast.
     */
    @NonNull
    private final NestedScrollView root;

    /**
     * All fourteen views are matched by position. The three MaterialButtons, five TextViews, four
     * LinearLayouts and two EditTexts each share a type. Swapping two same-typed arguments here or
     * in bind compiles without complaint and binds the wrong views, for example passwordInput with
     * emailInput.
     */
    private HousepayLoginBinding(@NonNull NestedScrollView root, @NonNull MaterialButton biometricLoginButton, @NonNull EditText emailInput, @NonNull LinearLayout emailInputLayout, @NonNull LinearLayout errorLayout, @NonNull TextView errorText, @NonNull MaterialButton eventListButton, @NonNull TextView firstTimeUserInfoText, @NonNull TextView firstTimeUserText, @NonNull TextView forgotPasswordLinkText, @NonNull MaterialButton loginButton, @NonNull LinearLayout loginLayout, @NonNull TextView loginTitleText, @NonNull EditText passwordInput, @NonNull LinearLayout passwordInputLayout) {
        this.root = root;
        this.biometricLoginButton = biometricLoginButton;
        this.emailInput = emailInput;
        this.emailInputLayout = emailInputLayout;
        this.errorLayout = errorLayout;
        this.errorText = errorText;
        this.eventListButton = eventListButton;
        this.firstTimeUserInfoText = firstTimeUserInfoText;
        this.firstTimeUserText = firstTimeUserText;
        this.forgotPasswordLinkText = forgotPasswordLinkText;
        this.loginButton = loginButton;
        this.loginLayout = loginLayout;
        this.loginTitleText = loginTitleText;
        this.passwordInput = passwordInput;
        this.passwordInputLayout = passwordInputLayout;
    }

    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return this.root;
    }

    @NonNull
    public static HousepayLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false makes the inflater return the layout root while still using parent for
        // layout params. When attachToParent is true, parent must be non-null for the manual
        // addView.
        View root = inflater.inflate(R.layout.fragment_housepay_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HousepayLoginBinding bind(@NonNull View rootView) {
        // Before each lookup id is set to the ID being searched, so whichever check fails first
        // leaves its ID for the message. For example, if every view through
        // forgot_password_link_text is found but login_button is not, id holds login_button and
        // the exception names it.
        int id = R.id.biometric_login_button;
        MaterialButton biometricLoginButton = ViewBindings.findChildViewById(rootView, R.id.biometric_login_button);
        if (biometricLoginButton != null) {
            id = R.id.email_input_editText;
            // findChildViewById returns the generic type inferred from this local, so a view under
            // email_input_editText that is not an EditText throws ClassCastException here instead
            // of reaching the missing-view path.
            EditText emailInput = ViewBindings.findChildViewById(rootView, R.id.email_input_editText);
            if (emailInput != null) {
                id = R.id.email_input_linearLayout;
                LinearLayout emailInputLayout = ViewBindings.findChildViewById(rootView, R.id.email_input_linearLayout);
                if (emailInputLayout != null) {
                    id = R.id.error_linearLayout;
                    LinearLayout errorLayout = ViewBindings.findChildViewById(rootView, R.id.error_linearLayout);
                    if (errorLayout != null) {
                        id = R.id.error_textView;
                        TextView errorText = ViewBindings.findChildViewById(rootView, R.id.error_textView);
                        if (errorText != null) {
                            id = R.id.event_list_button;
                            MaterialButton eventListButton = ViewBindings.findChildViewById(rootView, R.id.event_list_button);
                            if (eventListButton != null) {
                                id = R.id.first_time_user_info_textView;
                                TextView firstTimeUserInfoText = ViewBindings.findChildViewById(rootView, R.id.first_time_user_info_textView);
                                if (firstTimeUserInfoText != null) {
                                    id = R.id.first_time_user_textView;
                                    TextView firstTimeUserText = ViewBindings.findChildViewById(rootView, R.id.first_time_user_textView);
                                    if (firstTimeUserText != null) {
                                        id = R.id.forgot_password_link_text;
                                        TextView forgotPasswordLinkText = ViewBindings.findChildViewById(rootView, R.id.forgot_password_link_text);
                                        if (forgotPasswordLinkText != null) {
                                            id = R.id.login_button;
                                            MaterialButton loginButton = ViewBindings.findChildViewById(rootView, R.id.login_button);
                                            if (loginButton != null) {
                                                id = R.id.login_LinearLayout;
                                                LinearLayout loginLayout = ViewBindings.findChildViewById(rootView, R.id.login_LinearLayout);
                                                if (loginLayout != null) {
                                                    id = R.id.login_title_text;
                                                    TextView loginTitleText = ViewBindings.findChildViewById(rootView, R.id.login_title_text);
                                                    if (loginTitleText != null) {
                                                        id = R.id.password_input_editText;
                                                        EditText passwordInput = ViewBindings.findChildViewById(rootView, R.id.password_input_editText);
                                                        if (passwordInput != null) {
                                                            id = R.id.password_input_linearLayout;
                                                            LinearLayout passwordInputLayout = ViewBindings.findChildViewById(rootView, R.id.password_input_linearLayout);
                                                            if (passwordInputLayout != null) {
                                                                // Runs only after all fourteen lookups succeed. The
                                                                // cast then requires the root to be a
                                                                // NestedScrollView, or ClassCastException is thrown.
                                                                return new HousepayLoginBinding((NestedScrollView) rootView, biometricLoginButton, emailInput, emailInputLayout, errorLayout, errorText, eventListButton, firstTimeUserInfoText, firstTimeUserText, forgotPasswordLinkText, loginButton, loginLayout, loginTitleText, passwordInput, passwordInputLayout);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only a null lookup reaches here. getResourceName turns the int ID into a readable
        // package:id/entry name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
