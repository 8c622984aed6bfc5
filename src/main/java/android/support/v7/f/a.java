/*
 * Re-exposes the app's resource ids through nested holders so code in this package can read them
 * without reaching the app's R class directly. Class c pairs int arrays of attribute ids with
 * index constants that point into those arrays, for reading values out of a TypedArray filled by
 * obtainStyledAttributes. Class b mirrors view ids and class a_2 mirrors dimension ids, each field
 * copying the matching R value when the class initializes.
 */
package android.support.v7.f;

public final class a {

    /**
     * Each int[] here lists attribute ids in the order a TypedArray built from it will index them,
     * and each int constant named after an array plus an attribute is that attribute's position in
     * the array. The two must stay in step: reordering or inserting an array entry without
     * renumbering its constants makes every later lookup read the wrong attribute.
     */
    public static final class c {
        /**
         * Two app attributes, so the valid indexes are 0 and 1, given by
         * CoordinatorLayout_keylines and CoordinatorLayout_statusBarBackground further down.
         */
        public static final int[] CoordinatorLayout = new int[] {com.mivorio.dev278432.app601131.R.attr.keylines, com.mivorio.dev278432.app601131.R.attr.statusBarBackground};
        /**
         * Seven entries with the framework layout_gravity first, so indexes run 0 through 6; for
         * example, a TypedArray read with this array returns layout_keyline at index 6, the
         * seventh slot.
         */
        public static final int[] CoordinatorLayout_Layout = new int[] {android.R.attr.layout_gravity, com.mivorio.dev278432.app601131.R.attr.layout_anchor, com.mivorio.dev278432.app601131.R.attr.layout_anchorGravity, com.mivorio.dev278432.app601131.R.attr.layout_behavior, com.mivorio.dev278432.app601131.R.attr.layout_dodgeInsetEdges, com.mivorio.dev278432.app601131.R.attr.layout_insetEdge, com.mivorio.dev278432.app601131.R.attr.layout_keyline};
        /**
         * Constants are declared in name order, so those for the Layout array come before the ones
         * for CoordinatorLayout itself even though that array is declared first.
         */
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        /**
         * These two index CoordinatorLayout, not CoordinatorLayout_Layout, despite following the
         * Layout constants.
         */
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        /**
         * Six app attributes describing a font provider, indexed 0 to 5 by the FontFamily_
         * constants below.
         */
        public static final int[] FontFamily = new int[] {com.mivorio.dev278432.app601131.R.attr.fontProviderAuthority, com.mivorio.dev278432.app601131.R.attr.fontProviderCerts, com.mivorio.dev278432.app601131.R.attr.fontProviderFetchStrategy, com.mivorio.dev278432.app601131.R.attr.fontProviderFetchTimeout, com.mivorio.dev278432.app601131.R.attr.fontProviderPackage, com.mivorio.dev278432.app601131.R.attr.fontProviderQuery};
        /**
         * Holds both framework and app copies of font, fontWeight and fontStyle, so either copy
         * can be read; framework entries take indexes 0 to 2 and app entries 3 to 5.
         */
        public static final int[] FontFamilyFont = new int[] {android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, com.mivorio.dev278432.app601131.R.attr.font, com.mivorio.dev278432.app601131.R.attr.fontStyle, com.mivorio.dev278432.app601131.R.attr.fontWeight};
        /**
         * Values follow the array, not the order written: android_fontStyle is 2 and
         * android_fontWeight is 1 because the array lists fontWeight second and fontStyle third,
         * while the app half lists fontStyle (4) before fontWeight (5).
         */
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        /**
         * These index FontFamily; they are declared after the FontFamilyFont constants although
         * that array comes second.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        /**
         * Eleven attribute ids with two framework ones first, so the valid indexes are 0 to 10 and
         * stackFromEnd, the last entry, is 10.
         */
        public static final int[] RecyclerView = new int[] {android.R.attr.orientation, android.R.attr.descendantFocusability, com.mivorio.dev278432.app601131.R.attr.fastScrollEnabled, com.mivorio.dev278432.app601131.R.attr.fastScrollHorizontalThumbDrawable, com.mivorio.dev278432.app601131.R.attr.fastScrollHorizontalTrackDrawable, com.mivorio.dev278432.app601131.R.attr.fastScrollVerticalThumbDrawable, com.mivorio.dev278432.app601131.R.attr.fastScrollVerticalTrackDrawable, com.mivorio.dev278432.app601131.R.attr.layoutManager, com.mivorio.dev278432.app601131.R.attr.reverseLayout, com.mivorio.dev278432.app601131.R.attr.spanCount, com.mivorio.dev278432.app601131.R.attr.stackFromEnd};
        /**
         * descendantFocusability is 1 and orientation 0 because the array lists orientation first;
         * the declaration order here is alphabetical, not positional.
         */
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;

    }

    /**
     * View id aliases, each equal to the R.id field of the same name, so findViewById with either
     * value finds the same view.
     */
    public static final class b {
        public static final int action_container = com.mivorio.dev278432.app601131.R.id.action_container;
        public static final int action_divider = com.mivorio.dev278432.app601131.R.id.action_divider;
        public static final int action_image = com.mivorio.dev278432.app601131.R.id.action_image;
        public static final int action_text = com.mivorio.dev278432.app601131.R.id.action_text;
        public static final int actions = com.mivorio.dev278432.app601131.R.id.actions;
        public static final int async = com.mivorio.dev278432.app601131.R.id.async;
        public static final int blocking = com.mivorio.dev278432.app601131.R.id.blocking;
        public static final int bottom = com.mivorio.dev278432.app601131.R.id.bottom;
        public static final int chronometer = com.mivorio.dev278432.app601131.R.id.chronometer;
        public static final int end = com.mivorio.dev278432.app601131.R.id.end;
        public static final int forever = com.mivorio.dev278432.app601131.R.id.forever;
        public static final int icon = com.mivorio.dev278432.app601131.R.id.icon;
        public static final int icon_group = com.mivorio.dev278432.app601131.R.id.icon_group;
        public static final int info = com.mivorio.dev278432.app601131.R.id.info;
        public static final int italic = com.mivorio.dev278432.app601131.R.id.italic;
        public static final int item_touch_helper_previous_elevation = com.mivorio.dev278432.app601131.R.id.item_touch_helper_previous_elevation;
        public static final int left = com.mivorio.dev278432.app601131.R.id.left;
        public static final int line1 = com.mivorio.dev278432.app601131.R.id.line1;
        public static final int line3 = com.mivorio.dev278432.app601131.R.id.line3;
        public static final int none = com.mivorio.dev278432.app601131.R.id.none;
        public static final int normal = com.mivorio.dev278432.app601131.R.id.normal;
        public static final int notification_background = com.mivorio.dev278432.app601131.R.id.notification_background;
        public static final int notification_main_column = com.mivorio.dev278432.app601131.R.id.notification_main_column;
        public static final int notification_main_column_container = com.mivorio.dev278432.app601131.R.id.notification_main_column_container;
        public static final int right = com.mivorio.dev278432.app601131.R.id.right;
        public static final int right_icon = com.mivorio.dev278432.app601131.R.id.right_icon;
        public static final int right_side = com.mivorio.dev278432.app601131.R.id.right_side;
        public static final int start = com.mivorio.dev278432.app601131.R.id.start;
        public static final int tag_transition_group = com.mivorio.dev278432.app601131.R.id.tag_transition_group;
        public static final int text = com.mivorio.dev278432.app601131.R.id.text;
        public static final int text2 = com.mivorio.dev278432.app601131.R.id.text2;
        public static final int time = com.mivorio.dev278432.app601131.R.id.time;
        public static final int title = com.mivorio.dev278432.app601131.R.id.title;
        public static final int top = com.mivorio.dev278432.app601131.R.id.top;

    }

    /**
     * Dimension id aliases, each equal to the R.dimen field of the same name; they are ids to
     * resolve through Resources, not pixel sizes themselves.
     */
    public static final class a_2 {
        public static final int compat_button_inset_horizontal_material = com.mivorio.dev278432.app601131.R.dimen.compat_button_inset_horizontal_material;
        public static final int compat_button_inset_vertical_material = com.mivorio.dev278432.app601131.R.dimen.compat_button_inset_vertical_material;
        public static final int compat_button_padding_horizontal_material = com.mivorio.dev278432.app601131.R.dimen.compat_button_padding_horizontal_material;
        public static final int compat_button_padding_vertical_material = com.mivorio.dev278432.app601131.R.dimen.compat_button_padding_vertical_material;
        public static final int compat_control_corner_material = com.mivorio.dev278432.app601131.R.dimen.compat_control_corner_material;
        public static final int fastscroll_default_thickness = com.mivorio.dev278432.app601131.R.dimen.fastscroll_default_thickness;
        public static final int fastscroll_margin = com.mivorio.dev278432.app601131.R.dimen.fastscroll_margin;
        public static final int fastscroll_minimum_range = com.mivorio.dev278432.app601131.R.dimen.fastscroll_minimum_range;
        public static final int item_touch_helper_max_drag_scroll_per_frame = com.mivorio.dev278432.app601131.R.dimen.item_touch_helper_max_drag_scroll_per_frame;
        public static final int item_touch_helper_swipe_escape_max_velocity = com.mivorio.dev278432.app601131.R.dimen.item_touch_helper_swipe_escape_max_velocity;
        public static final int item_touch_helper_swipe_escape_velocity = com.mivorio.dev278432.app601131.R.dimen.item_touch_helper_swipe_escape_velocity;
        public static final int notification_action_icon_size = com.mivorio.dev278432.app601131.R.dimen.notification_action_icon_size;
        public static final int notification_action_text_size = com.mivorio.dev278432.app601131.R.dimen.notification_action_text_size;
        public static final int notification_big_circle_margin = com.mivorio.dev278432.app601131.R.dimen.notification_big_circle_margin;
        public static final int notification_content_margin_start = com.mivorio.dev278432.app601131.R.dimen.notification_content_margin_start;
        public static final int notification_large_icon_height = com.mivorio.dev278432.app601131.R.dimen.notification_large_icon_height;
        public static final int notification_large_icon_width = com.mivorio.dev278432.app601131.R.dimen.notification_large_icon_width;
        public static final int notification_main_column_padding_top = com.mivorio.dev278432.app601131.R.dimen.notification_main_column_padding_top;
        public static final int notification_media_narrow_margin = com.mivorio.dev278432.app601131.R.dimen.notification_media_narrow_margin;
        public static final int notification_right_icon_size = com.mivorio.dev278432.app601131.R.dimen.notification_right_icon_size;
        public static final int notification_right_side_padding_top = com.mivorio.dev278432.app601131.R.dimen.notification_right_side_padding_top;
        public static final int notification_small_icon_background_padding = com.mivorio.dev278432.app601131.R.dimen.notification_small_icon_background_padding;
        public static final int notification_small_icon_size_as_large = com.mivorio.dev278432.app601131.R.dimen.notification_small_icon_size_as_large;
        public static final int notification_subtext_size = com.mivorio.dev278432.app601131.R.dimen.notification_subtext_size;
        public static final int notification_top_pad = com.mivorio.dev278432.app601131.R.dimen.notification_top_pad;
        public static final int notification_top_pad_large_text = com.mivorio.dev278432.app601131.R.dimen.notification_top_pad_large_text;

    }

}
