/*
 * A single watcher instance is registered as the text listener of each field. Every edit in any
 * field triggers a full recheck of all fields, which sets the target's enabled state. Fields added
 * across several watchFields calls accumulate and are never removed.
 */
package com.draritia.pppbase;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * Enables the target view only while every watched field is non-empty.
 */
public class RequiredFieldsWatcher implements TextWatcher {

    ArrayList<EditText> fields = new ArrayList<>();
    View target;

    public RequiredFieldsWatcher( View target ) {
        this.target = target;
    }

    /**
     * Ends with one check so the target's state is right before any edit; with no fields at all,
     * the target is enabled.
     */
    public void watchFields( EditText... fields  ) {
        for ( EditText field : fields ) {
            this.fields.add( field );
            field.addTextChangedListener( this );
        }
        // The argument is ignored, so passing null is fine.
        afterTextChanged(null);
    }

    @Override
    public void beforeTextChanged( CharSequence charSequence, int i, int i1, int i2 ) {}

    @Override
    public void onTextChanged( CharSequence charSequence, int i, int i1, int i2) {}

    @Override
    public void afterTextChanged( Editable editable) {
        boolean complete = true;
        for ( EditText field : this.fields ) {
            // isEmpty is true for null or zero-length text, so a field holding only spaces counts
            // as filled.
            if ( TextUtils.isEmpty( field.getEditableText() ) ) {
                complete = false;
            }
        }
        this.target.setEnabled( complete );
    }
}
