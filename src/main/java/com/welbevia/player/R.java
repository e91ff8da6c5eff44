package com.welbevia.player;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f06003d;
  }

  public static final class drawable {
    private drawable() {}

    public static int screenikum_znak = 0x7f0800b9;

    public static int tv_banner = 0x7f0800bd;
  }

  public static final class id {
    private id() {}

    public static int bannerView = 0x7f0a0053;

    public static int blackCover = 0x7f0a0059;

    public static int codeNotice = 0x7f0a006f;

    public static int overlayHint = 0x7f0a0109;

    public static int overlayLater = 0x7f0a010a;

    public static int overlayOpen = 0x7f0a010b;

    public static int overlayText = 0x7f0a010c;

    public static int overlayTitle = 0x7f0a010d;

    public static int pairingCorner = 0x7f0a0110;

    public static int pairingText = 0x7f0a0111;

    public static int playerView = 0x7f0a0118;

    public static int playerViewTexture = 0x7f0a0119;

    public static int stage = 0x7f0a014b;

    public static int stageTop = 0x7f0a014c;

    public static int testFrame = 0x7f0a0167;

    public static int updateLater = 0x7f0a017a;

    public static int updateNow = 0x7f0a017b;

    public static int updateOverlay = 0x7f0a017c;

    public static int updateText = 0x7f0a017d;

    public static int usbNotice = 0x7f0a017e;

    public static int waitingText = 0x7f0a0189;
  }

  public static final class layout {
    private layout() {}

    public static int activity_player = 0x7f0d001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_foreground = 0x7f0e0001;

    public static int ic_launcher_round = 0x7f0e0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001c;

    public static int corner_code_label = 0x7f100024;

    public static int no_server = 0x7f10005a;

    public static int no_videos_for_time = 0x7f10005b;

    public static int overlay_later = 0x7f10005c;

    public static int overlay_manual = 0x7f10005d;

    public static int overlay_open = 0x7f10005e;

    public static int overlay_text = 0x7f10005f;

    public static int overlay_title = 0x7f100060;

    public static int pairing_code_label = 0x7f100061;

    public static int update_available = 0x7f100064;

    public static int update_later = 0x7f100065;

    public static int update_now = 0x7f100066;

    public static int video_broken = 0x7f100067;

    public static int waiting_for_videos = 0x7f100068;
  }

  public static final class style {
    private style() {}

    public static int Theme_WelbeviaPlayer = 0x7f11012f;
  }

  public static final class xml {
    private xml() {}

    public static int device_admin = 0x7f130000;

    public static int update_paths = 0x7f130001;
  }
}
