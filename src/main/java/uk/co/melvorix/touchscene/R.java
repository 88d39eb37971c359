package uk.co.melvorix.touchscene;

/** Application resources reference */
public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int bundled_libs = 0x7F010000;
    public static int load_local_libs = 0x7F010001;
    public static int qt_libs = 0x7F010002;
  }

  public static final class color {
    private color() {}

    public static int barbackground = 0x7F030002;
    public static int magicqblue = 0x7F030005;
    public static int tab_highlight = 0x7F030008;
    public static int transparent = 0x7F030009;
  }

  public static final class drawable {
    private drawable() {}

    public static int ab_background_textured_magicq = 0x7F050000;
    public static int ab_bottom_solid_magicq = 0x7F050001;
    public static int ab_solid_magicq = 0x7F050002;
    public static int ab_stacked_solid_magicq = 0x7F050003;
    public static int ab_texture_tile_magicq = 0x7F050004;
    public static int ab_transparent_magicq = 0x7F050005;
    public static int actionbar_background = 0x7F050006;
    public static int blank = 0x7F050007;
    public static int btn_cab_done_default_magicq = 0x7F050008;
    public static int btn_cab_done_focused_magicq = 0x7F050009;
    public static int btn_cab_done_magicq = 0x7F05000A;
    public static int btn_cab_done_pressed_magicq = 0x7F05000B;
    public static int cab_background_bottom_magicq = 0x7F05000C;
    public static int cab_background_top_magicq = 0x7F05000D;
    public static int empty_anim = 0x7F05000E;
    public static int list_focused_magicq = 0x7F050015;
    public static int list_pressed_magicq = 0x7F050016;
    public static int magicq = 0x7F050017;
    public static int menu_dropdown_panel_magicq = 0x7F050018;
    public static int progress_bg_magicq = 0x7F050026;
    public static int progress_horizontal_magicq = 0x7F050027;
    public static int progress_primary_magicq = 0x7F050028;
    public static int progress_secondary_magicq = 0x7F050029;
    public static int selectable_background_magicq = 0x7F05002A;
    public static int spinner_ab_default_magicq = 0x7F05002B;
    public static int spinner_ab_disabled_magicq = 0x7F05002C;
    public static int spinner_ab_focused_magicq = 0x7F05002D;
    public static int spinner_ab_pressed_magicq = 0x7F05002E;
    public static int spinner_background_ab_magicq = 0x7F05002F;
    public static int tab_bar_background_selected = 0x7F050030;
    public static int tab_bar_background_selected_pressed = 0x7F050031;
    public static int tab_indicator_ab_magicq = 0x7F050032;
    public static int tab_selected_focused_magicq = 0x7F050033;
    public static int tab_selected_magicq = 0x7F050034;
    public static int tab_selected_pressed_magicq = 0x7F050035;
    public static int tab_unselected_focused_magicq = 0x7F050036;
    public static int tab_unselected_magicq = 0x7F050037;
    public static int tab_unselected_pressed_magicq = 0x7F050038;
    public static int touchscene = 0x7F050039;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7F090001;
    public static int bundle_local_qt_libs = 0x7F090002;
    public static int device_owner = 0x7F09000A;
    public static int fatal_error_msg = 0x7F09000B;
    public static int not_device_owner = 0x7F09000C;
    public static int system_libs_prefix = 0x7F09000E;
    public static int use_local_qt_libs = 0x7F09000F;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7F0A0000;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7F0C0000;
    public static int data_extraction_rules = 0x7F0C0001;
    public static int file_provider_paths = 0x7F0C0002;
    public static int network_security_config = 0x7F0C0003;
    public static int qtprovider_paths = 0x7F0C0004;
  }
}
