package com.google.android.gms.tagmanager.impl;

public final class R {
  public static final class string {
    public static final int tagmanager_preview_dialog_button;
    public static final int tagmanager_preview_dialog_message;
    public static final int tagmanager_preview_dialog_title;
    static {
      tagmanager_preview_dialog_button= 0x7f080047;
      tagmanager_preview_dialog_message= 0x7f080048;
      tagmanager_preview_dialog_title= 0x7f080049;
    }
  }
}
