package so.plotline.insights;

/**
 * Resource ids of the library, grouped by resource type.
 */
@SuppressWarnings("unused")
public final class R {

    private R() {
    }

    /**
     * Wrapper class for drawables.
     */
    public static final class drawable {
        private drawable() {
        }

        public static int close_icon = 0x7f08009e;
        public static int ic_plotline_camera = 0x7f0800f3;
        public static int ic_plotline_logo = 0x7f0800f4;
        public static int plotline_circle_filled = 0x7f08012e;
        public static int plotline_circle = 0x7f08012d;
        public static int plotline_ratingitemleftbg = 0x7f080137;
        public static int plotline_ratingitembgselected = 0x7f080136;
        public static int plotline_optionbg = 0x7f080132;
        public static int plotline_button_secondary = 0x7f08012b;
        public static int plotline_textbg = 0x7f08013b;
        public static int plotline_ic_close = 0x7f080131;
        public static int plotline_ratingitembg = 0x7f080135;
        public static int plotline_carousel_indicator = 0x7f08012c;
        public static int plotline_ratingitemleftbgselected = 0x7f080138;
        public static int plotline_optionbgselected = 0x7f080133;
        public static int plotline_ratingitemrightbgselected = 0x7f08013a;
        public static int plotline_corner_radius = 0x7f08012f;
        public static int plotline_ratingitemrightbg = 0x7f080139;
        public static int plotline_ic_check = 0x7f080130;
        public static int plotline_button_black = 0x7f080129;
        public static int plotline_button_red = 0x7f08012a;
        public static int plotline_ratingbg = 0x7f080134;
    }


    /**
     * Wrapper class for ids.
     */
    public static final class id {
        private id() {
        }
        public static int finish_button = 0x7f0900fc;
        public static int progressbar = 0x7f090202;
        public static int rating_layout = 0x7f090207;
        public static int plotlinefloatingbutton = 0x7f0901fa;
        public static int options_layout = 0x7f0901e5;
        public static int linearLayout = 0x7f090177;
        public static int low_label = 0x7f090183;
        public static int prompt_layout = 0x7f090203;
        public static int option_text = 0x7f0901e4;
        public static int checkbox = 0x7f09008e;
        public static int open_text = 0x7f0901e1;
        public static int close_button = 0x7f09009c;
        public static int plotline_multi_choice_multi_correct_layout = 0x7f0901f7;
        public static int description_text = 0x7f0900cc;
        public static int question_image = 0x7f090204;
        public static int high_label = 0x7f09012f;
        public static int plotline = 0x7f0901f6;
        public static int thank_you_screen_text = 0x7f09027f;
        public static int plotline_multi_choice_single_correct_layout = 0x7f0901f8;
        public static int outer_circle = 0x7f0901e6;
        public static int ll_option = 0x7f090181;
        public static int option_image = 0x7f0901e3;
        public static int plotline_scrollview = 0x7f0901f9;
        public static int ll_ratings = 0x7f090182;
        public static int question_text = 0x7f090205;
        public static int plotlinefloatingbutton_screen_name = 0x7f0901fb;
        public static int open_text_layout = 0x7f0901e2;
        public static int thank_you_imgv = 0x7f09027d;
        public static int inner_circle = 0x7f09015d;
        public static int ll_dialog_layout = 0x7f09017f;
        public static int ll_label = 0x7f090180;
        public static int thank_you_layout = 0x7f09027e;
    }

    /**
     * Wrapper class for animations
     */
    public static final class anim {
        private anim() {}

        public static int plotline_fade_in = 0x7f010024;
        public static int plotline_fade_out = 0x7f010025;
        public static int plotline_side_in_left_to_right = 0x7f010026;
        public static int plotline_side_in_right_to_left = 0x7f010027;
    }


    /**
     * Wrapper class for styles.
     */
    public static final class style {
        private style() {
        }
        public static int plotline_dialog_animation = 0x7f120458;
        public static int plotline_modal_transparent = 0x7f12045e;
        public static int plotline_pip_transparent = 0x7f12045f;
        public static int plotline_dialog_animation_left_to_right = 0x7f120459;
        public static int plotline_modal = 0x7f12045b;
        public static int plotline_modal_inner = 0x7f12045c;
        public static int plotline_modal_outer = 0x7f12045d;
        public static int plotline_dialog_animation_right_to_left = 0x7f12045a;
        public static int simpletooltip_default = 0x7f120460;
    }

    /**
     * Wrapper class for arrays.
     */
    public static final class array {
        private array() {
        }
        public static int com_google_android_gms_fonts_certs_prod_plotline = 0x7f030005;
        public static int com_google_android_gms_fonts_certs_dev_plotline = 0x7f030003;
        public static int com_google_android_gms_fonts_certs_plotline = 0x7f030004;
    }

    /**
     * Wrapper class for colors.
     */
    public static final class color {
        private color() {
        }
        public static int plotline_button_text = 0x7f060274;
        public static int plotline_flows_background = 0x7f060276;
        public static int plotline_description = 0x7f060275;
        public static int plotline_progress_value = 0x7f06027b;
        public static int plotline_background = 0x7f060272;
        public static int plotline_option_border = 0x7f060278;
        public static int plotline_progress_background = 0x7f06027a;
        public static int colorAccent = 0x7f060049;
        public static int simpletooltip_text = 0x7f06028c;
        public static int plotline_option_background = 0x7f060277;
        public static int plotline_title = 0x7f06027c;
        public static int plotline_option_text = 0x7f060279;
        public static int plotline_button_background = 0x7f060273;

    }

    /**
     * Wrapper class for layouts.
     */
    public static final class layout {
        private layout() {
        }
        public static int activity_plotline = 0x7f0c001c;
        public static int plotline_floating_button_layout = 0x7f0c00ac;
        public static int plotline_multi_choice_multi_correct_layout = 0x7f0c00ae;
        public static int plotline_multi_choice_single_correct_layout = 0x7f0c00af;
        public static int plotline_multi_correct_option_layout = 0x7f0c00b0;
        public static int plotline_open_text_layout = 0x7f0c00b1;
        public static int plotline_part_layout_submit_button = 0x7f0c00b5;
        public static int plotline_part_layout_close = 0x7f0c00b2;
        public static int plotline_prompt_layout = 0x7f0c00b6;
        public static int plotline_single_correct_option_layout = 0x7f0c00b8;
        public static int plotline_thank_you_layout = 0x7f0c00b9;
        public static int plotline_view_pager_item = 0x7f0c00bb;
        public static int plotline_rating_layout = 0x7f0c00b7;
        public static int plotline_part_layout_progress = 0x7f0c00b3;
        public static int plotline_part_layout_question = 0x7f0c00b4;
        public static int plotline_view_layout = 0x7f0c00ba;
        public static int plotline_full_page_dialog = 0x7f0c00ad;
        public static int plotline_dialog_layout = 0x7f0c00ab;
    }

    /**
     * Wrapper class for dimens.
     */
    public static final class dimen {
        private dimen() {
        }
        public static int plotline_arrow_height = 0x7f070254;
        public static int plotline_arrow_width = 0x7f070255;
        public static int plotline_animation_padding = 0x7f070253;
        public static int plotline_flows_margin = 0x7f070256;
        public static int plotline_flows_padding = 0x7f070257;
        public static int plotline_overlay_offset = 0x7f070258;
    }

    /**
     * Wrapper class for integers.
     */
    public static final class integer {
        private integer() {
        }
        public static int plotline_overlay_alpha = 0x7f0a0035;
        public static int plotline_animation_duration = 0x7f0a0034;
    }

}
