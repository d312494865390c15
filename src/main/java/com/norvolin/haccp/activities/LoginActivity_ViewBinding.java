/*
 * Connects LoginActivity to its layout. It looks up the PIN field and version label, checks their
 * types and assigns them to the activity's fields. It also attaches a debounced click listener on
 * the login button that calls onLoginButtonClick, and unbind reverses all of this.
 */
package com.norvolin.haccp.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norvolin.haccp.R;

public class LoginActivity_ViewBinding implements Unbinder {

    private LoginActivity target;

    /**
     * Kept so unbind can remove the click listener it added.
     */
    private View loginLoginButton;


    /**
     * Looks up views from the window's decor view, so the layout must already be set, as
     * LoginActivity.onCreate does before binding.
     */
    public LoginActivity_ViewBinding(LoginActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public LoginActivity_ViewBinding(final LoginActivity target, View source) {
        this.target = target;

        View view;
        target.inputPinCode = Utils.findRequiredViewAsType(source, R.id.input_pin_code, "field 'inputPinCode'", EditText.class);
        target.labelVersion = Utils.findRequiredViewAsType(source, R.id.label_version, "field 'labelVersion'", TextView.class);

        view = Utils.findRequiredView(source, R.id.login_login_button, "method 'onLoginButtonClick'");
        loginLoginButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View view) {
                target.onLoginButtonClick();
            }

        });
    }

    /**
     * Clears the activity fields and the button listener. A second call throws, because the target
     * is set to null on the first call.
     */
    @Override
    public void unbind() {
        LoginActivity target = this.target;

        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.inputPinCode = null;
            target.labelVersion = null;

            loginLoginButton.setOnClickListener(null);
            loginLoginButton = null;
        }
    }

}
