/*
 * Runs the registration flow in update mode to replace the account's phone number, shown inside a
 * dimmed dialog container. The parent RegistrationFragment drives the flow, and this subclass
 * supplies the layout, the texts and the update flag. It forces state 1 each time its view is
 * created. When the parent calls saveUserData, it writes the new credentials to the settings
 * store, restarts the SIP service, reports the prepared number to the host activity and removes
 * itself. onAttach requires the host to implement OnChangeNumberResult, so resultListener is set
 * before saveUserData can use it.
 */
package app.registration;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netlive.pbx.R;

import app.preferences.SettingsStore;
import registration.callback.CodeListener;
import common.util.log.Logger;
import unique.packagename.VippieApplication;
import unique.packagename.registration.number.RegistrationFragment;
import unique.packagename.registration.number.RegistrationNumber;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.SipManager;

public class ChangeNumberFragment extends RegistrationFragment implements CodeListener {

   /**
    * Set to the host activity in onAttach; saveUserData reports the new number through it.
    */
   public OnChangeNumberResult resultListener;

   public View contentView;
   public View groupView;
   public View dialogContainer;

   @Override
   public View inflateLayout(LayoutInflater inflater, ViewGroup container) {

      // Inflated without a parent, so this view becomes the root returned to the caller.
      dialogContainer = inflater.inflate(R.layout.dimmed_dialog_custom_container, null);
      // With attachToRoot true, inflate returns the parent it attached to, so groupView holds the
      // container LinearLayout rather than the group layout's own root; lookups below still find
      // the new children inside it.
      groupView = inflater.inflate(R.layout.change_number_group_view,
            (LinearLayout) dialogContainer.findViewById(R.id.container), true);
      contentView = groupView.findViewById(R.id.activity_view);

      TextView info = (TextView) contentView.findViewById(R.id.registration_create_info);
      // Replaces the default info text with the new-number activation wording.
      info.setText(getActivity().getResources().getString(R.string.registration_activation_new_number));

      return dialogContainer;
   }

   @Override
   public String getActivatedAccountText() {
      return getText(R.string.registration_set_new_number_set).toString();
   }

   @Override
   public int getLayoutResId() {
      // The same layout that inflateLayout places inside the dialog container.
      return R.layout.change_number_group_view;
   }

   @Override
   public boolean isUpdateMode() {
      return true;  // update mode = true;
   }

   @Override
   public void onAttach(Activity activity) {
   		super.onAttach(activity);
        // Fails at attach time, with a message naming the activity, rather than later at the
        // onNumberChanged call.
        try {
        	resultListener = (OnChangeNumberResult) activity;
        } catch (ClassCastException e) {
        	throw new ClassCastException(activity.toString() + " must implement OnChangeNumberResult");
        }
    }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
       View view = super.onCreateView(inflater, container, savedInstanceState);
       // Applied after the parent has built the view, so every fresh view starts in state 1.
       stateMachine.applyState(1);
       return(view);
   }

   public final void removeFromBackStack()
   {
       // Uses a plain remove transaction; commit schedules it rather than running it at once, and
       // getActivity() is null once the fragment is detached, so this must run while attached.
       androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
       transaction.remove(this);
       transaction.commit();
   }

   @Override
   public void saveUserData(String powerUserName, String powerUserPass, String domain, final RegistrationNumber number, String extension, String displayName)
   {
       // Casts the global settings provider to its concrete type to reach the store's settings map
       // directly.
       SettingsStore store = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).store;
       store.settings.get("settings_key_user_name").value = powerUserName;
       store.settings.get("settings_key_password").value = powerUserPass;
       store.settings.get("settings_key_extensions").value = extension;
       // The registration user name and the display name both take the prepared number.
       store.settings.get("settings_key_registration_username").value = number.preparedNumber;
       store.settings.get("settings_key_display_name").value = number.preparedNumber;

       // Persisting first means the new values are on file by the time restartService runs.
       store.saveToFile();

       Logger.ErrorLogger.debug("ChangeNumberFragment reregistering");
       ((SipManager) SipManager.getInstance()).restartService();

       // The host is told only after the restart call returns; the fragment then removes itself.
       resultListener.onNumberChanged(number.preparedNumber);

       removeFromBackStack();
   }

   @Override
   public void onCode(int status) { }

   public interface OnChangeNumberResult {
      void onNumberChanged(String number);
   }
}
