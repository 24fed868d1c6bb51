package com.belsania.android;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f020004;

    private color() {}
  }

  public static final class drawable {
    public static int grain_horizontal = 0x7f040000;
    public static int grain_none = 0x7f040001;
    public static int grain_vertical = 0x7f040002;
    public static int ic_checklist = 0x7f040009;
    public static int ic_import_stock = 0x7f04000a;
    public static int ic_launcher_artwork = 0x7f04000b;
    public static int ic_launcher_foreground = 0x7f04000c;
    public static int ic_parts_table = 0x7f04000d;
    public static int ic_project_options = 0x7f04000e;
    public static int ic_stock_sheet = 0x7f04000f;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_BelsaNia = 0x7f0a000a;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0c0000;
    public static int file_paths = 0x7f0c0001;

    private xml() {}
  }
}
