/*
 * Asks for one free value for the current target and returns it as an input-value result. When the
 * target group's type has a non-empty unit, the unit becomes the hint and the field switches to
 * decimal numbers; otherwise the layout's settings stay. The OK button and the keyboard's Done
 * action both go through onInputOkButtonClicked. That method reports non-empty text and otherwise
 * shows an error on the surrounding layout.
 */
package com.norvolin.haccp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.norvolin.haccp.R;
import com.norvolin.haccp.application.handlers.InHouseAppHandler;

public class InputFragment extends BaseFragment {

	private FragmentResult.Listener listener;

	/**
	 * Records whether the last tap on the field asked for the keyboard, so the next tap hides it
	 * instead.
	 */
	private boolean focused = false;

	@BindView(R.id.input_value)
	TextInputEditText inputValue;

	@BindView(R.id.comment_title_label)
	TextView textView;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listener = (FragmentResult.Listener) getActivity();

		InHouseAppHandler inHouseAppHandler = InHouseAppHandler.getInstance();

		View rootView = inflater.inflate(R.layout.fragment_input, container, false);
		ButterKnife.bind(this, rootView);

		String unit = inHouseAppHandler.getCurrentTargetGroup().getType().getUnit();
		// Example: a unit "kg" becomes the hint and sets a decimal number input; a null or empty
		// unit leaves the layout's input type and hint.
		if (unit != null && unit.length() > 0) {
			this.inputValue.setHint(unit);
			this.inputValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}

        this.inputValue.setOnClickListener(v -> {
            final InputMethodManager imm = (InputMethodManager)
                    requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (null != imm) {
                if( focused ){
                    this.focused = false;
                    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                } else{
                    this.focused = true;
                    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        // Returning true for Done stops the default Done handling; other actions return false and
        // keep it.
        this.inputValue.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onInputOkButtonClicked();
                handled = true;
            }
            return handled;
        });

        showKeyboardDelayed(this.inputValue);

        requireActivity().setTitle(inHouseAppHandler.getCurrentTargetGroup().getName());
		this.textView.setText( inHouseAppHandler.getCurrentTarget().getName());

		return rootView;
	}

	@OnClick(R.id.input_ok)
	void onInputOkButtonClicked() {
		String inputValueStr = "";
		// Falls back to an empty string when getText returns null, which then takes the error
		// branch.
		if (inputValue.getText() != null) {
			inputValueStr = inputValue.getText().toString();
		}

		// Only the length is checked, so whitespace counts as input: "  " has length 2 and is
		// passed back.
		if (inputValueStr.length() > 0) {
            listener.onFragmentFinished(
                    FragmentResult.buildByInputValue(inputValueStr) // PASS BACK THE FRAGMENT INPUT VALUE
            );
		} else {
			// The error is shown on the enclosing TextInputLayout, which is found by id among the
			// activity's views.
			TextInputLayout inputLayout = requireActivity()
					.findViewById(R.id.input_value_layout);
			inputLayout.setError(getString(R.string.common_input_error));
		}
	}

}
