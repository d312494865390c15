/*
 * Collects a free-text comment and returns it to the hosting activity when the accept menu action
 * is chosen. If the handler holds a current corrective operation, the box is prefilled with its
 * text, the label is shown and the activity title is changed. The operation is then cleared from
 * the handler, so the next comment screen starts empty. The keyboard is requested shortly after
 * the view is bound.
 */
package com.norvolin.haccp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norvolin.haccp.R;
import com.norvolin.haccp.application.handlers.InHouseAppHandler;
import com.norvolin.haccp.models.InHouseControlCorrectiveOperation;

public class CommentFragment extends BaseFragment {

    private FragmentResult.Listener listener;

    private InHouseAppHandler inHouseAppHandler;

	@BindView(R.id.comment_editbox)
	EditText commentBox;

    @BindView(R.id.comment_corrop_title_label)
    TextView corrOpTitleLbl;

	private void prefill() {
		InHouseControlCorrectiveOperation corrOp = inHouseAppHandler.getCurrentOperation();

		if (corrOp != null) {
            corrOpTitleLbl.setVisibility(View.VISIBLE);
            commentBox.setText(corrOp.getText());

			// Puts the cursor after the prefilled text so that typing appends to it.
			commentBox.setSelection(commentBox.getText().length());
			// Reset afterwards, or it will be reused, in case of another event
            inHouseAppHandler.setCurrentOperation(null);
            requireActivity().setTitle(R.string.common_corrective_operation_title);
		}
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.send_menu, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other menu item is ignored but is still reported as handled by the true below.
        if( item.getItemId() == R.id.action_accept ){
            // Reads the box through the activity's views by the same id as the bound field; an
            // empty box still passes back an empty string.
            EditText commentEditText = requireActivity()
                    .findViewById(R.id.comment_editbox);
            String commentEditTextStr = commentEditText.getText().toString();
            listener.onFragmentFinished(
                    FragmentResult.buildByComment(commentEditTextStr) // PASS BACK THE COMMENT
            );
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without this, onCreateOptionsMenu is not called and the send menu is never added.
        setHasOptionsMenu(true);

        listener = (FragmentResult.Listener) getActivity();

        inHouseAppHandler = InHouseAppHandler.getInstance();

        View rootView = inflater.inflate(R.layout.fragment_comment, container, false);
        ButterKnife.bind(this, rootView);

        showKeyboardDelayed(commentBox);
        // prefill runs after binding because it writes to commentBox and corrOpTitleLbl.
        prefill();

        return rootView;
    }

}
