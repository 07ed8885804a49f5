/*
 * Lets the user edit two PEM text fields, a private key and a public key, and saves them into the
 * app's private files. onCreateView fills each field from its stored file and wires the save
 * button to write both files and finish the host activity; onViewCreated then registers the fields
 * for a context menu. The menu's group id is the field's view id, so onContextItemSelected knows
 * which field to paste into, clear, or fill from a file. A file pick uses request code 1 for the
 * private key and 0 for the public key, and onActivityResult routes the read text back by that
 * code.
 */
package app.preferences.cert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import common.util.log.Logger;

import com.netlive.pbx.R;

import app.ui.VippieFragment;

public class CertChooserFragment extends VippieFragment {

  public EditText privateKeyView;
  public EditText publicKeyView;
  
  public FileStorage fileStorage = new FileStorage();


  @Override
  public String getTitle(Context context) {
    return context.getString(R.string.settings_dtls_key_store);
  }
  
  /**
   * Opens a chooser for any openable content type; if no app can handle it, a short toast is shown
   * instead.
   */
  public final void pickFile(int pick) {
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("*/*");
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    try {
      startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"),pick);
    } 
    catch (android.content.ActivityNotFoundException ex) {
      Toast.makeText(getActivity(),"Please install a File Manager.", 
              Toast.LENGTH_SHORT).show();
    }  
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled picks skip this block and may carry null data.
    if (resultCode == Activity.RESULT_OK) {
        Uri uri = data.getData();
        Logger.ErrorLogger.debug("File Uri: " + uri.toString());
        // The picked file's text goes into the field the request code names.
        try {
          String text = fileStorage.readStream(getActivity().getContentResolver().openInputStream(uri));
          (requestCode == 1 ? privateKeyView : publicKeyView).setText(text);
        } catch (java.io.FileNotFoundException e) {
          Logger.ErrorLogger.error("Cannot read the picked file " + uri, e);
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    
    // Item ids match those added in onCreateContextMenu: 0 pastes, 1 reads from a file and 2
    // clears; other ids just return the superclass result.
    switch (item.getItemId()) {
    case 0:// PASTE
      ClipboardManager clipboardManager = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
      if (item.getGroupId() == R.id.private_key_pem)
      {
        privateKeyView.setText(clipboardManager.getText());
      }
      else if (item.getGroupId() == R.id.public_key_pem)
      {
        publicKeyView.setText(clipboardManager.getText());
      }
      break;
    case 1:// Read from FILE
      
      if (item.getGroupId() == R.id.private_key_pem)
      {
        // Request code 1 marks the private key field, matching the routing in onActivityResult.
        pickFile(1);
      }
      else if (item.getGroupId() == R.id.public_key_pem)
      {
        pickFile(0);
      }
      break;
    case 2:// Clear
      if (item.getGroupId() == R.id.private_key_pem)
      {
        privateKeyView.setText("");
      }
      else if (item.getGroupId() == R.id.public_key_pem)
      {
        publicKeyView.setText("");
      }
      break;
    }
    
    return super.onContextItemSelected(item);
}
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
  
    // The clicked view's id becomes the group id, which tells onContextItemSelected which field
    // the menu belongs to.
    menu.add(v.getId(), 0, 0, R.string.menu_paste);  
    menu.add(v.getId(), 1, 0, R.string.menu_from_file);
    menu.add(v.getId(), 2, 0, R.string.menu_clear);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.cert_chooser_activity, container,
        false);

    privateKeyView = (EditText) view.findViewById(R.id.private_key_pem);
    publicKeyView  = (EditText) view.findViewById(R.id.public_key_pem);
    
    // Missing files read as empty strings, so the fields start blank on first use.
    privateKeyView.setText(fileStorage.readFile(getActivity(), "private_pem.data"));
    publicKeyView.setText(fileStorage.readFile(getActivity(), "public_pem.data"));
    
    
    ((Button)view.findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        
        // Both fields are written on every save, and empty fields are written too, replacing
        // earlier stored text.
        fileStorage.writeFile(getActivity(), privateKeyView.getText().toString(), "private_pem.data");
        fileStorage.writeFile(getActivity(), publicKeyView.getText().toString(), "public_pem.data");
        
        getActivity().finish();
      }
    });
    

    return view;
  }


  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Relies on onCreateView having already assigned both fields.
    registerForContextMenu(privateKeyView);
    registerForContextMenu(publicKeyView);
  }


}
