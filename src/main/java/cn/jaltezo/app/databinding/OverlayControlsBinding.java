/*
 * Binds the views of the overlay_controls layout to typed fields so callers reach the collapsed
 * label, the expanded panel, the start, pause and stop controls and the status text without doing
 * their own lookups. Both inflate overloads inflate the layout and pass its root to bind, which
 * looks up each child by id and builds the binding. The root view is exposed both through getRoot
 * and as overlayRoot. A missing child makes bind throw instead of returning a partial binding.
 */
package cn.jaltezo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.jaltezo.app.R;

public final class OverlayControlsBinding implements ViewBinding {
  /**
   * Returned by getRoot; the same LinearLayout object is also stored in overlayRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView overlayCollapsed;

  @NonNull
  public final LinearLayout overlayExpanded;

  @NonNull
  public final TextView overlayPause;

  @NonNull
  public final LinearLayout overlayRoot;

  @NonNull
  public final TextView overlayStart;

  @NonNull
  public final TextView overlayStatus;

  @NonNull
  public final TextView overlayStop;

  private OverlayControlsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView overlayCollapsed, @NonNull LinearLayout overlayExpanded,
      @NonNull TextView overlayPause, @NonNull LinearLayout overlayRoot,
      @NonNull TextView overlayStart, @NonNull TextView overlayStatus,
      @NonNull TextView overlayStop) {
    this.rootView = rootView;
    this.overlayCollapsed = overlayCollapsed;
    this.overlayExpanded = overlayExpanded;
    this.overlayPause = overlayPause;
    this.overlayRoot = overlayRoot;
    this.overlayStart = overlayStart;
    this.overlayStatus = overlayStatus;
    this.overlayStop = overlayStop;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the caller must attach the returned root to a window or view
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params and attachment is done below, so bind always
    // receives the layout's own root and never the parent.
    View root = inflater.inflate(R.layout.overlay_controls, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayControlsBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, which is reported when that view is missing.
    int id;
    // Each failed lookup breaks out of this block to the throw below, with id still naming the
    // view that was not found; only a full match returns from inside it.
    missingId: {
      id = R.id.overlayCollapsed;
      TextView overlayCollapsed = ViewBindings.findChildViewById(rootView, id);
      if (overlayCollapsed == null) {
        break missingId;
      }

      id = R.id.overlayExpanded;
      LinearLayout overlayExpanded = ViewBindings.findChildViewById(rootView, id);
      if (overlayExpanded == null) {
        break missingId;
      }

      id = R.id.overlayPause;
      TextView overlayPause = ViewBindings.findChildViewById(rootView, id);
      if (overlayPause == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so passing a view that is not a LinearLayout
      // throws ClassCastException.
      LinearLayout overlayRoot = (LinearLayout) rootView;

      id = R.id.overlayStart;
      TextView overlayStart = ViewBindings.findChildViewById(rootView, id);
      if (overlayStart == null) {
        break missingId;
      }

      id = R.id.overlayStatus;
      TextView overlayStatus = ViewBindings.findChildViewById(rootView, id);
      if (overlayStatus == null) {
        break missingId;
      }

      id = R.id.overlayStop;
      TextView overlayStop = ViewBindings.findChildViewById(rootView, id);
      if (overlayStop == null) {
        break missingId;
      }

      return new OverlayControlsBinding((LinearLayout) rootView, overlayCollapsed, overlayExpanded,
          overlayPause, overlayRoot, overlayStart, overlayStatus, overlayStop);
    }
    // The id is turned into its resource name so the message names the missing view instead of a
    // raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
