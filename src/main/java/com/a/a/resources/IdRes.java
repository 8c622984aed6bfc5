/*
 * Aliases a set of the app's view ids in one nested holder, each int copied from the R.id field of
 * the same name when the class initializes.
 */
package com.a.a.resources;

public final class IdRes {
    /**
     * Overlaps class b in android.support.v7.f.a but is not the same set: it adds dataBinding and
     * lacks bottom, end, left, right, none, start, top, tag_transition_group and
     * item_touch_helper_previous_elevation, so code moving between the two must check that the id
     * exists here.
     */
    public static final class ViewIds {
        /**
         * Each alias holds the same int as its R.id source, so findViewById with either value
         * gives the same view.
         */
        public static final int action_container = com.mivorio.dev278432.app601131.R.id.action_container;
        public static final int action_divider = com.mivorio.dev278432.app601131.R.id.action_divider;
        public static final int action_image = com.mivorio.dev278432.app601131.R.id.action_image;
        public static final int action_text = com.mivorio.dev278432.app601131.R.id.action_text;
        public static final int actions = com.mivorio.dev278432.app601131.R.id.actions;
        public static final int async = com.mivorio.dev278432.app601131.R.id.async;
        public static final int blocking = com.mivorio.dev278432.app601131.R.id.blocking;
        public static final int chronometer = com.mivorio.dev278432.app601131.R.id.chronometer;
        /**
         * The only id here with no match in class b of android.support.v7.f.a.
         */
        public static final int dataBinding = com.mivorio.dev278432.app601131.R.id.dataBinding;
        public static final int forever = com.mivorio.dev278432.app601131.R.id.forever;
        public static final int icon = com.mivorio.dev278432.app601131.R.id.icon;
        public static final int icon_group = com.mivorio.dev278432.app601131.R.id.icon_group;
        public static final int info = com.mivorio.dev278432.app601131.R.id.info;
        public static final int italic = com.mivorio.dev278432.app601131.R.id.italic;
        public static final int line1 = com.mivorio.dev278432.app601131.R.id.line1;
        public static final int line3 = com.mivorio.dev278432.app601131.R.id.line3;
        public static final int normal = com.mivorio.dev278432.app601131.R.id.normal;
        public static final int notification_background = com.mivorio.dev278432.app601131.R.id.notification_background;
        public static final int notification_main_column = com.mivorio.dev278432.app601131.R.id.notification_main_column;
        public static final int notification_main_column_container = com.mivorio.dev278432.app601131.R.id.notification_main_column_container;
        public static final int right_icon = com.mivorio.dev278432.app601131.R.id.right_icon;
        public static final int right_side = com.mivorio.dev278432.app601131.R.id.right_side;
        public static final int text = com.mivorio.dev278432.app601131.R.id.text;
        public static final int text2 = com.mivorio.dev278432.app601131.R.id.text2;
        public static final int time = com.mivorio.dev278432.app601131.R.id.time;
        public static final int title = com.mivorio.dev278432.app601131.R.id.title;
    }
}
