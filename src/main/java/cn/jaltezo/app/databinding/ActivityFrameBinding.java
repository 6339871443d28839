package cn.jaltezo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.jaltezo.app.R;

/**
 * Holds the three views of R.layout.activity_frame. Every field is non-null once bind returns,
 * because bind throws rather than building a partial binding.
 */
public final class ActivityFrameBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnFrameSync;

  @NonNull
  public final TextView frameEmpty;

  @NonNull
  public final GridView frameGrid;

  private ActivityFrameBinding(@NonNull LinearLayout rootView, @NonNull Button btnFrameSync,
      @NonNull TextView frameEmpty, @NonNull GridView frameGrid) {
    this.rootView = rootView;
    this.btnFrameSync = btnFrameSync;
    this.frameEmpty = frameEmpty;
    this.frameGrid = frameGrid;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFrameBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's XML layout params are not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFrameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so bind receives the layout root itself rather than the parent. When
    // attachToParent is true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_frame, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFrameBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnFrameSync;
      Button btnFrameSync = ViewBindings.findChildViewById(rootView, id);
      if (btnFrameSync == null) {
        break missingId;
      }

      id = R.id.frameEmpty;
      TextView frameEmpty = ViewBindings.findChildViewById(rootView, id);
      if (frameEmpty == null) {
        break missingId;
      }

      id = R.id.frameGrid;
      GridView frameGrid = ViewBindings.findChildViewById(rootView, id);
      if (frameGrid == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      return new ActivityFrameBinding((LinearLayout) rootView, btnFrameSync, frameEmpty, frameGrid);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
