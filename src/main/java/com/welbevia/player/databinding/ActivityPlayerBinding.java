/*
 * Gives typed access to every required child view of the activity_player layout, so callers use
 * final fields instead of looking views up by id. Both inflate methods create the layout view and
 * pass its root to bind. bind searches under that root for each child in a fixed order and builds
 * the object only when all of them are found. Otherwise it throws an exception that names the
 * first id it could not find. Apart from the root and the views found, the object keeps no state.
 */
package com.welbevia.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welbevia.player.R;
import com.welbevia.player.banner.BannerView;
import com.welbevia.player.display.TestFrameView;

/**
 * Fields are final and set once by the private constructor, so an instance exists only after bind
 * has found every view.
 */
public final class ActivityPlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final BannerView bannerView;

  @NonNull
  public final View blackCover;

  @NonNull
  public final TextView codeNotice;

  @NonNull
  public final LinearLayout overlayHint;

  @NonNull
  public final Button overlayLater;

  @NonNull
  public final Button overlayOpen;

  @NonNull
  public final TextView overlayText;

  @NonNull
  public final TextView overlayTitle;

  @NonNull
  public final TextView pairingCorner;

  @NonNull
  public final TextView pairingText;

  /**
   * Both this field and playerViewTexture are required, so bind fails if the layout lacks either
   * of them.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final PlayerView playerViewTexture;

  @NonNull
  public final FrameLayout stage;

  @NonNull
  public final FrameLayout stageTop;

  @NonNull
  public final TestFrameView testFrame;

  @NonNull
  public final Button updateLater;

  @NonNull
  public final Button updateNow;

  @NonNull
  public final LinearLayout updateOverlay;

  @NonNull
  public final TextView updateText;

  @NonNull
  public final TextView usbNotice;

  @NonNull
  public final TextView waitingText;

  /**
   * Arguments are stored as given. Their order must match the call in bind: many share a type,
   * such as TextView or Button, so a swapped pair would still compile but bind the wrong view.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull BannerView bannerView,
      @NonNull View blackCover, @NonNull TextView codeNotice, @NonNull LinearLayout overlayHint,
      @NonNull Button overlayLater, @NonNull Button overlayOpen, @NonNull TextView overlayText,
      @NonNull TextView overlayTitle, @NonNull TextView pairingCorner,
      @NonNull TextView pairingText, @NonNull PlayerView playerView,
      @NonNull PlayerView playerViewTexture, @NonNull FrameLayout stage,
      @NonNull FrameLayout stageTop, @NonNull TestFrameView testFrame, @NonNull Button updateLater,
      @NonNull Button updateNow, @NonNull LinearLayout updateOverlay, @NonNull TextView updateText,
      @NonNull TextView usbNotice, @NonNull TextView waitingText) {
    this.rootView = rootView;
    this.bannerView = bannerView;
    this.blackCover = blackCover;
    this.codeNotice = codeNotice;
    this.overlayHint = overlayHint;
    this.overlayLater = overlayLater;
    this.overlayOpen = overlayOpen;
    this.overlayText = overlayText;
    this.overlayTitle = overlayTitle;
    this.pairingCorner = pairingCorner;
    this.pairingText = pairingText;
    this.playerView = playerView;
    this.playerViewTexture = playerViewTexture;
    this.stage = stage;
    this.stageTop = stageTop;
    this.testFrame = testFrame;
    this.updateLater = updateLater;
    this.updateNow = updateNow;
    this.updateOverlay = updateOverlay;
    this.updateText = updateText;
    this.usbNotice = usbNotice;
    this.waitingText = waitingText;
  }

  /**
   * Returns the same view that bind received, already cast to FrameLayout.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent and no attach, so the returned root is detached and the caller must place it,
   * for example as the activity's content view.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null, because the root is added to it directly.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left false here so that inflate returns the layout's own root rather than the
    // parent. The root is added below only when asked, and bind always receives the layout root.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the top FrameLayout of activity_player. The lookups search below it, so the
   * root itself is never matched against a child id. The root is cast only after every lookup
   * succeeds.
   */
  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block
    // with its id, which is then reported in the exception below.
    int id;
    missingId: {
      id = R.id.bannerView;
      // findChildViewById is generic, so its result is cast to the local's declared type. A view
      // with the right id but the wrong class fails here with ClassCastException instead of taking
      // the missing-id path.
      BannerView bannerView = ViewBindings.findChildViewById(rootView, id);
      if (bannerView == null) {
        break missingId;
      }

      id = R.id.blackCover;
      View blackCover = ViewBindings.findChildViewById(rootView, id);
      if (blackCover == null) {
        break missingId;
      }

      id = R.id.codeNotice;
      TextView codeNotice = ViewBindings.findChildViewById(rootView, id);
      if (codeNotice == null) {
        break missingId;
      }

      id = R.id.overlayHint;
      LinearLayout overlayHint = ViewBindings.findChildViewById(rootView, id);
      if (overlayHint == null) {
        break missingId;
      }

      id = R.id.overlayLater;
      Button overlayLater = ViewBindings.findChildViewById(rootView, id);
      if (overlayLater == null) {
        break missingId;
      }

      id = R.id.overlayOpen;
      Button overlayOpen = ViewBindings.findChildViewById(rootView, id);
      if (overlayOpen == null) {
        break missingId;
      }

      id = R.id.overlayText;
      TextView overlayText = ViewBindings.findChildViewById(rootView, id);
      if (overlayText == null) {
        break missingId;
      }

      id = R.id.overlayTitle;
      TextView overlayTitle = ViewBindings.findChildViewById(rootView, id);
      if (overlayTitle == null) {
        break missingId;
      }

      id = R.id.pairingCorner;
      TextView pairingCorner = ViewBindings.findChildViewById(rootView, id);
      if (pairingCorner == null) {
        break missingId;
      }

      id = R.id.pairingText;
      TextView pairingText = ViewBindings.findChildViewById(rootView, id);
      if (pairingText == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.playerViewTexture;
      PlayerView playerViewTexture = ViewBindings.findChildViewById(rootView, id);
      if (playerViewTexture == null) {
        break missingId;
      }

      id = R.id.stage;
      FrameLayout stage = ViewBindings.findChildViewById(rootView, id);
      if (stage == null) {
        break missingId;
      }

      id = R.id.stageTop;
      FrameLayout stageTop = ViewBindings.findChildViewById(rootView, id);
      if (stageTop == null) {
        break missingId;
      }

      id = R.id.testFrame;
      TestFrameView testFrame = ViewBindings.findChildViewById(rootView, id);
      if (testFrame == null) {
        break missingId;
      }

      id = R.id.updateLater;
      Button updateLater = ViewBindings.findChildViewById(rootView, id);
      if (updateLater == null) {
        break missingId;
      }

      id = R.id.updateNow;
      Button updateNow = ViewBindings.findChildViewById(rootView, id);
      if (updateNow == null) {
        break missingId;
      }

      id = R.id.updateOverlay;
      LinearLayout updateOverlay = ViewBindings.findChildViewById(rootView, id);
      if (updateOverlay == null) {
        break missingId;
      }

      id = R.id.updateText;
      TextView updateText = ViewBindings.findChildViewById(rootView, id);
      if (updateText == null) {
        break missingId;
      }

      id = R.id.usbNotice;
      TextView usbNotice = ViewBindings.findChildViewById(rootView, id);
      if (usbNotice == null) {
        break missingId;
      }

      id = R.id.waitingText;
      TextView waitingText = ViewBindings.findChildViewById(rootView, id);
      if (waitingText == null) {
        break missingId;
      }

      // Reached only when all required lookups found a view; this is where a root that is not a
      // FrameLayout would fail its cast.
      return new ActivityPlayerBinding((FrameLayout) rootView, bannerView, blackCover, codeNotice,
          overlayHint, overlayLater, overlayOpen, overlayText, overlayTitle, pairingCorner,
          pairingText, playerView, playerViewTexture, stage, stageTop, testFrame, updateLater,
          updateNow, updateOverlay, updateText, usbNotice, waitingText);
    }
    // getResourceName turns the numeric id into its package:type/entry name. If only the last
    // lookup failed, for example, the name ends in id/waitingText, which is more useful to read
    // than the raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries that resource name. The exception signals that the layout and this class
    // no longer agree on a required view, and it is not caught here.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
