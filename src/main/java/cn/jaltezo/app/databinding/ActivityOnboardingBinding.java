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

/**
 * Holds the nine views of R.layout.activity_onboarding plus its ScrollView root. A binding is only
 * ever created with all of them present.
 */
public final class ActivityOnboardingBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView accessState;

  @NonNull
  public final Button btnAccess;

  @NonNull
  public final Button btnContinue;

  @NonNull
  public final Button btnInstall;

  @NonNull
  public final Button btnNotify;

  @NonNull
  public final Button btnOverlay;

  @NonNull
  public final TextView installState;

  @NonNull
  public final TextView notifyState;

  @NonNull
  public final TextView overlayState;

  /**
   * Positional arguments with repeated types: five Buttons and four TextViews. A reordering here
   * still compiles, so the call in bind must follow the same order.
   */
  private ActivityOnboardingBinding(@NonNull ScrollView rootView, @NonNull TextView accessState,
      @NonNull Button btnAccess, @NonNull Button btnContinue, @NonNull Button btnInstall,
      @NonNull Button btnNotify, @NonNull Button btnOverlay, @NonNull TextView installState,
      @NonNull TextView notifyState, @NonNull TextView overlayState) {
    this.rootView = rootView;
    this.accessState = accessState;
    this.btnAccess = btnAccess;
    this.btnContinue = btnContinue;
    this.btnInstall = btnInstall;
    this.btnNotify = btnNotify;
    this.btnOverlay = btnOverlay;
    this.installState = installState;
    this.notifyState = notifyState;
    this.overlayState = overlayState;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, so the view handed to bind is the layout root. Attaching follows only
    // when asked, and then parent must be non-null.
    View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOnboardingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run in field order and stop at the first null, so the exception names only that id
    // even if later ones are missing too.
    missingId: {
      id = R.id.accessState;
      TextView accessState = ViewBindings.findChildViewById(rootView, id);
      if (accessState == null) {
        break missingId;
      }

      id = R.id.btnAccess;
      Button btnAccess = ViewBindings.findChildViewById(rootView, id);
      if (btnAccess == null) {
        break missingId;
      }

      id = R.id.btnContinue;
      Button btnContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      id = R.id.btnInstall;
      Button btnInstall = ViewBindings.findChildViewById(rootView, id);
      if (btnInstall == null) {
        break missingId;
      }

      id = R.id.btnNotify;
      Button btnNotify = ViewBindings.findChildViewById(rootView, id);
      if (btnNotify == null) {
        break missingId;
      }

      id = R.id.btnOverlay;
      Button btnOverlay = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlay == null) {
        break missingId;
      }

      id = R.id.installState;
      TextView installState = ViewBindings.findChildViewById(rootView, id);
      if (installState == null) {
        break missingId;
      }

      id = R.id.notifyState;
      TextView notifyState = ViewBindings.findChildViewById(rootView, id);
      if (notifyState == null) {
        break missingId;
      }

      id = R.id.overlayState;
      TextView overlayState = ViewBindings.findChildViewById(rootView, id);
      if (overlayState == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a ScrollView.
      return new ActivityOnboardingBinding((ScrollView) rootView, accessState, btnAccess,
          btnContinue, btnInstall, btnNotify, btnOverlay, installState, notifyState, overlayState);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
