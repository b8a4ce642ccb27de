/*
 * Shows the items of a given Spinner as a tappable list in a dialog and writes the tapped position
 * back to that Spinner. The caller must hand over the Spinner with setSpinner before the dialog is
 * created. onCreate reads the dialog text from the fragment arguments under "title".
 * onCreateDialog gives the Spinner's own adapter to a ListView, so the list and the Spinner show
 * the same rows. onDetach drops the Spinner and Resources references the fragment holds.
 */
package navigation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.fragment.PageMarker;

public class SettingsDialog extends DialogFragment {
	 
	  private Spinner spinner; 
	  private String tag = "SpinnerDialogFragment"; 
      Resources resources; 
	  private PageMarker cachedFragment = null; 
	  private String title = null;
	  public SettingsDialog() {
 
	  }
	
	  /**
	   * The spinner's adapter supplies the dialog's rows, and its selection receives the result.
	   */
	  public void setSpinner(Spinner spinner) { 
    	this.spinner = spinner; 
	  }
	
	  /**
	   * A value set here before onCreate runs is replaced there by the "title" argument.
	   */
	  public void setDialogTitle(String title) {
		  this.title = title;
	  }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getActivity().getResources();
		// getArguments() must return a Bundle here. Its "title" entry becomes the dialog's message
		// text.
		title = getArguments().getString( "title" );
	}
	
	  @Override 
	  public Dialog onCreateDialog(Bundle savedInstanceState) { 

	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    // A dialog re-created by the system has no spinner (only SettingsSpinner calls
	    // setSpinner), so it closes.
	    if (this.spinner == null) {
	        dismiss();
	        return builder.create();
	    }

	    // get layout inflater 
	    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View dialogView = inflater.inflate(R.layout.fragment_custom_spinner_dialog, null); 
	    ListView listView = dialogView.findViewById(R.id.listView1);
	    // The cast requires the Spinner's adapter to also implement ListAdapter; otherwise a
	    // ClassCastException is thrown.
	    listView.setAdapter((ListAdapter) this.spinner.getAdapter());
	    listView.setOnItemClickListener(new OnItemClickListener() 
	    { 
	 
            // A list position maps one-to-one to a Spinner position because both views read the
            // same adapter.
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) 
            { 
                // Selected spinner and dismiss dialog 
                // 選択時 
                spinner.setSelection(position); 
                SettingsDialog.this.dismiss(); 
            } 
	    });

	    // Inflate and set the layout for the dialog 
	    builder.setView(dialogView);
	    
	    // The title is shown as the message text, above the custom list view.
	    builder.setMessage(title);
	        
	    return builder.create(); 
	  }

		@Override
		public void onDetach() {
			super.onDetach();
			cachedFragment = null;
			resources = null;
			// With the spinner cleared, a later onCreateDialog on this instance takes the
			// early-dismiss branch.
			spinner=null;
		}

}
