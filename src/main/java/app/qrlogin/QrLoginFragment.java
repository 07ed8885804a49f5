/*
 * Screen for logging in on the web by scanning a QR code. onViewCreated binds the scan and log-out
 * buttons to this fragment's onClick. The scan button starts a QR-only barcode scanner through
 * BarcodeHelper, whose result arrives in onActivityResult. A scanned value is handed to a new
 * thread running QrSendTask, and nothing from that request is shown back on this screen.
 */
package app.qrlogin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.samples.vision.barcodereader.BarcodeHelper;
import com.netlive.pbx.R;

import app.ui.VippieFragment;

@SuppressWarnings("unused")
public class QrLoginFragment extends VippieFragment implements View.OnClickListener {

  public View        scanButton;
  public View        logOutButton;
  public TextView    connectText;

  // =================================================================================================

  public QrLoginFragment() {}

  // =================================================================================================

  @Override
  public String getTitle(final Context context) {
    return context.getString(R.string.web_title);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // BarcodeHelper decides whether the result belongs to its scanner; results it does not handle
    // go to the superclass. A handled result without a barcode is dropped.
    final BarcodeHelper.BarcodeWrapper wrap = BarcodeHelper.handleResult(requestCode, resultCode, data);

    if (wrap.isHandled()) {
      if (wrap.hasBarcode()) {
        final String qrRawValue = wrap.getBarcode().displayValue;

         // The network request runs on its own thread rather than the one delivering this result,
         // and its outcome is only logged.
         final QrConnector connector = new QrConnector();
         new Thread(new QrSendTask(connector, qrRawValue)).start();
      }
    }
    else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  // =================================================================================================

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.web_log_out:
        break;

      // The scanner is limited to QR codes with autofocus on. Its info text is HTML built from two
      // strings around a web address in bold.
      case R.id.web_scan_qr:
        final BarcodeHelper.Builder builder = new BarcodeHelper.Builder(this);
        builder
            .withAutoFocus(true)
            .withQROnly(true)
            .withInfo(getString(R.string.web_qr_msg_start) + " <b>https://webconnect.example/ </b> " + getString(R.string.web_qr_msg_end));

          builder.build().startBarCodeForResult();

        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.login_via_qr_code_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

      scanButton      = view.findViewById(R.id.web_scan_qr);
      logOutButton    = view.findViewById(R.id.web_log_out);
      connectText     = (TextView) view.findViewById(R.id.web_connect_text);
      // Html.fromHtml renders the bold markup around the address.
      connectText.setText(Html.fromHtml(getString(R.string.web_connect) + " <b>https://webconnect.example/ </b>"));

      scanButton.setOnClickListener(this);
      logOutButton.setOnClickListener(this);
  }
}
