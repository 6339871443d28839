package cn.jaltezo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.jaltezo.app.R;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Holds the six views of R.layout.activity_settings. The three inputs are Material
 * TextInputEditText fields, not plain EditText.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnPair;

  @NonNull
  public final Button btnUnpair;

  @NonNull
  public final TextInputEditText inputCode;

  @NonNull
  public final TextInputEditText inputName;

  @NonNull
  public final TextInputEditText inputServer;

  @NonNull
  public final TextView settingsStatus;

  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull Button btnPair,
      @NonNull Button btnUnpair, @NonNull TextInputEditText inputCode,
      @NonNull TextInputEditText inputName, @NonNull TextInputEditText inputServer,
      @NonNull TextView settingsStatus) {
    this.rootView = rootView;
    this.btnPair = btnPair;
    this.btnUnpair = btnUnpair;
    this.inputCode = inputCode;
    this.inputName = inputName;
    this.inputServer = inputServer;
    this.settingsStatus = settingsStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so bind sees the layout root. When attachToParent is true, parent must be
    // non-null.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnPair;
      Button btnPair = ViewBindings.findChildViewById(rootView, id);
      if (btnPair == null) {
        break missingId;
      }

      id = R.id.btnUnpair;
      Button btnUnpair = ViewBindings.findChildViewById(rootView, id);
      if (btnUnpair == null) {
        break missingId;
      }

      id = R.id.inputCode;
      // Typed as TextInputEditText: a plain EditText under this id in the layout throws
      // ClassCastException at this assignment instead of being reported as missing.
      TextInputEditText inputCode = ViewBindings.findChildViewById(rootView, id);
      if (inputCode == null) {
        break missingId;
      }

      id = R.id.inputName;
      TextInputEditText inputName = ViewBindings.findChildViewById(rootView, id);
      if (inputName == null) {
        break missingId;
      }

      id = R.id.inputServer;
      TextInputEditText inputServer = ViewBindings.findChildViewById(rootView, id);
      if (inputServer == null) {
        break missingId;
      }

      id = R.id.settingsStatus;
      TextView settingsStatus = ViewBindings.findChildViewById(rootView, id);
      if (settingsStatus == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the layout root is a ScrollView.
      return new ActivitySettingsBinding((ScrollView) rootView, btnPair, btnUnpair, inputCode,
          inputName, inputServer, settingsStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
