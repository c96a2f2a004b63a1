package com.app.dxf;

/**
 * Generated class with references to resources
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f020002;

    public static int purple_200 = 0x7f020007;

    public static int purple_500 = 0x7f020008;

    public static int purple_700 = 0x7f020009;

    public static int teal_200 = 0x7f02000a;

    public static int teal_700 = 0x7f02000b;

    public static int white = 0x7f02000e;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_add_component = 0x7f040001;

    public static int ic_chevron_left = 0x7f040008;

    public static int ic_copy = 0x7f040009;

    public static int ic_delete_component = 0x7f04000a;

    public static int ic_edit_mode = 0x7f04000b;

    public static int ic_home_add = 0x7f04000c;

    public static int ic_home_menu = 0x7f04000d;

    public static int ic_home_more = 0x7f04000e;

    public static int ic_launcher_background = 0x7f04000f;

    public static int ic_launcher_foreground = 0x7f040010;

    public static int ic_lock_done = 0x7f040011;

    public static int ic_menu_lines = 0x7f040012;

    public static int ic_meta_component = 0x7f040013;

    public static int ic_meta_wire = 0x7f040014;

    public static int ic_nav_home = 0x7f040015;

    public static int ic_nav_profile = 0x7f040016;

    public static int ic_redo = 0x7f040017;

    public static int ic_teach = 0x7f040018;

    public static int ic_undo = 0x7f040019;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_foreground = 0x7f080001;

    public static int ic_launcher_round = 0x7f080002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090003;
  }

  public static final class style {
    private style() {}

    public static int Theme_低电仿接 = 0x7f0a0009;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0c0000;

    public static int data_extraction_rules = 0x7f0c0001;

    public static int file_paths = 0x7f0c0002;
  }
}
