/*
 * Binds SimpleWarningActivity's warning label from its layout by id and checks its type. unbind
 * clears the field and throws if called a second time.
 */
package com.norvolin.haccp.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norvolin.haccp.R;

public class SimpleWarningActivity_ViewBinding implements Unbinder {

    private SimpleWarningActivity target;


    /**
     * Looks up the label in the decor view, so the activity must set its content view before
     * binding, as its onCreate does.
     */
    public SimpleWarningActivity_ViewBinding(SimpleWarningActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public SimpleWarningActivity_ViewBinding(SimpleWarningActivity target, View source) {
        this.target = target;

        target.labelWarningText = Utils.findRequiredViewAsType(source, R.id.label_warning_text, "field 'labelWarningText'", TextView.class);
    }

    /**
     * Setting the target to null on the first call makes any later call throw instead of clearing
     * twice.
     */
    @Override
    public void unbind() {
        SimpleWarningActivity target = this.target;

        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.labelWarningText = null;
        }
    }

}
