package cn.jaltezo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.jaltezo.app.R;

/**
 * Holds the image and two labels of one R.layout.item_frame cell. All three fields are non-null
 * once bind returns.
 */
public final class ItemFrameBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView frameImage;

  @NonNull
  public final TextView frameTime;

  @NonNull
  public final TextView frameTitle;

  private ItemFrameBinding(@NonNull LinearLayout rootView, @NonNull ImageView frameImage,
      @NonNull TextView frameTime, @NonNull TextView frameTitle) {
    this.rootView = rootView;
    this.frameImage = frameImage;
    this.frameTime = frameTime;
    this.frameTitle = frameTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFrameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFrameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so the cell root, not the parent, reaches bind. A grid adapter passing its
    // parent with attachToParent false gets the parent's layout params without adding the view.
    View root = inflater.inflate(R.layout.item_frame, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFrameBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.frameImage;
      ImageView frameImage = ViewBindings.findChildViewById(rootView, id);
      if (frameImage == null) {
        break missingId;
      }

      id = R.id.frameTime;
      TextView frameTime = ViewBindings.findChildViewById(rootView, id);
      if (frameTime == null) {
        break missingId;
      }

      id = R.id.frameTitle;
      TextView frameTitle = ViewBindings.findChildViewById(rootView, id);
      if (frameTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the cell's root is not a LinearLayout.
      return new ItemFrameBinding((LinearLayout) rootView, frameImage, frameTime, frameTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
