package cn.jaltezo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.jaltezo.app.R;

/**
 * Holds the twenty views of R.layout.activity_main plus the ScrollView root. Every field is
 * non-null once bind returns, since a missing view makes bind throw instead of returning a partial
 * binding.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView accessText;

  @NonNull
  public final TextView brand;

  @NonNull
  public final Button btnFrame;

  @NonNull
  public final Button btnOnboarding;

  @NonNull
  public final Button btnOverlay;

  @NonNull
  public final Button btnPause;

  @NonNull
  public final Button btnProjection;

  @NonNull
  public final Button btnSettings;

  @NonNull
  public final Button btnStart;

  @NonNull
  public final Button btnStop;

  @NonNull
  public final Button btnSync;

  @NonNull
  public final Button btnUpdate;

  @NonNull
  public final TextView connectionText;

  @NonNull
  public final TextView disclaimer;

  @NonNull
  public final TextView flowText;

  @NonNull
  public final TextView overlayText;

  @NonNull
  public final TextView runnerText;

  @NonNull
  public final LinearLayout statusCard;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView syncText;

  /**
   * Arguments are positional and many share a type. Swapping two Buttons or two TextViews in the
   * call inside bind still compiles, so keep that call's order matching this parameter list.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull TextView accessText,
      @NonNull TextView brand, @NonNull Button btnFrame, @NonNull Button btnOnboarding,
      @NonNull Button btnOverlay, @NonNull Button btnPause, @NonNull Button btnProjection,
      @NonNull Button btnSettings, @NonNull Button btnStart, @NonNull Button btnStop,
      @NonNull Button btnSync, @NonNull Button btnUpdate, @NonNull TextView connectionText,
      @NonNull TextView disclaimer, @NonNull TextView flowText, @NonNull TextView overlayText,
      @NonNull TextView runnerText, @NonNull LinearLayout statusCard, @NonNull TextView subtitle,
      @NonNull TextView syncText) {
    this.rootView = rootView;
    this.accessText = accessText;
    this.brand = brand;
    this.btnFrame = btnFrame;
    this.btnOnboarding = btnOnboarding;
    this.btnOverlay = btnOverlay;
    this.btnPause = btnPause;
    this.btnProjection = btnProjection;
    this.btnSettings = btnSettings;
    this.btnStart = btnStart;
    this.btnStop = btnStop;
    this.btnSync = btnSync;
    this.btnUpdate = btnUpdate;
    this.connectionText = connectionText;
    this.disclaimer = disclaimer;
    this.flowText = flowText;
    this.overlayText = overlayText;
    this.runnerText = runnerText;
    this.statusCard = statusCard;
    this.subtitle = subtitle;
    this.syncText = syncText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's XML layout params are not resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so bind gets the layout root, not the parent, and then attaches by hand.
    // When attachToParent is true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Views are checked in field order. With several missing, only the first in this order is
    // named in the exception, so fixing it may reveal the next.
    missingId: {
      id = R.id.accessText;
      TextView accessText = ViewBindings.findChildViewById(rootView, id);
      if (accessText == null) {
        break missingId;
      }

      id = R.id.brand;
      TextView brand = ViewBindings.findChildViewById(rootView, id);
      if (brand == null) {
        break missingId;
      }

      id = R.id.btnFrame;
      Button btnFrame = ViewBindings.findChildViewById(rootView, id);
      if (btnFrame == null) {
        break missingId;
      }

      id = R.id.btnOnboarding;
      Button btnOnboarding = ViewBindings.findChildViewById(rootView, id);
      if (btnOnboarding == null) {
        break missingId;
      }

      id = R.id.btnOverlay;
      Button btnOverlay = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlay == null) {
        break missingId;
      }

      id = R.id.btnPause;
      Button btnPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPause == null) {
        break missingId;
      }

      id = R.id.btnProjection;
      Button btnProjection = ViewBindings.findChildViewById(rootView, id);
      if (btnProjection == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      Button btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnStart;
      Button btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.btnStop;
      Button btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.btnSync;
      Button btnSync = ViewBindings.findChildViewById(rootView, id);
      if (btnSync == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      Button btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.connectionText;
      TextView connectionText = ViewBindings.findChildViewById(rootView, id);
      if (connectionText == null) {
        break missingId;
      }

      id = R.id.disclaimer;
      TextView disclaimer = ViewBindings.findChildViewById(rootView, id);
      if (disclaimer == null) {
        break missingId;
      }

      id = R.id.flowText;
      TextView flowText = ViewBindings.findChildViewById(rootView, id);
      if (flowText == null) {
        break missingId;
      }

      id = R.id.overlayText;
      TextView overlayText = ViewBindings.findChildViewById(rootView, id);
      if (overlayText == null) {
        break missingId;
      }

      id = R.id.runnerText;
      TextView runnerText = ViewBindings.findChildViewById(rootView, id);
      if (runnerText == null) {
        break missingId;
      }

      id = R.id.statusCard;
      // The lookup is typed as LinearLayout. If the layout declares another type under this id,
      // the assignment throws ClassCastException rather than reporting the view as missing.
      LinearLayout statusCard = ViewBindings.findChildViewById(rootView, id);
      if (statusCard == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.syncText;
      TextView syncText = ViewBindings.findChildViewById(rootView, id);
      if (syncText == null) {
        break missingId;
      }

      // The root cast throws ClassCastException unless the layout root is a ScrollView.
      return new ActivityMainBinding((ScrollView) rootView, accessText, brand, btnFrame,
          btnOnboarding, btnOverlay, btnPause, btnProjection, btnSettings, btnStart, btnStop,
          btnSync, btnUpdate, connectionText, disclaimer, flowText, overlayText, runnerText,
          statusCard, subtitle, syncText);
    }
    // getResourceName returns the full "package:type/entry" form, for example
    // "cn.jaltezo.app:id/syncText", so the message names the layout id directly.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
