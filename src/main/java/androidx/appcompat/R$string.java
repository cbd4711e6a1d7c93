/*
 * Holds the integer identifiers of the string resources that appcompat views look up, such as
 * action bar, menu shortcut, search view and share labels. Every member is a static final int, so
 * the class carries values only and has no behavior.
 */
package androidx.appcompat;

public final class R$string {
    public static final int abc_action_bar_home_description = 2131689472;
    /**
     * This blank final gets its value in the static block below, so it is not a compile-time
     * constant. Code that reads it takes the value at run time, after this class is initialized,
     * while the fields given inline values are copied into callers when they are compiled.
     */
    public static final int abc_action_bar_up_description;
    public static final int abc_action_menu_overflow_description = 2131689474;
    public static final int abc_action_mode_done = 2131689475;
    public static final int abc_activity_chooser_view_see_all;
    public static final int abc_activitychooserview_choose_application = 2131689477;
    public static final int abc_capital_off;
    public static final int abc_capital_on;
    public static final int abc_menu_alt_shortcut_label;
    public static final int abc_menu_ctrl_shortcut_label;
    public static final int abc_menu_delete_shortcut_label;
    public static final int abc_menu_enter_shortcut_label;
    public static final int abc_menu_function_shortcut_label;
    public static final int abc_menu_meta_shortcut_label;
    public static final int abc_menu_shift_shortcut_label;
    public static final int abc_menu_space_shortcut_label;
    public static final int abc_menu_sym_shortcut_label;
    public static final int abc_prepend_shortcut_label;
    public static final int abc_search_hint = 2131689490;
    public static final int abc_searchview_description_clear = 2131689491;
    public static final int abc_searchview_description_query = 2131689492;
    public static final int abc_searchview_description_search;
    public static final int abc_searchview_description_submit = 2131689494;
    public static final int abc_searchview_description_voice = 2131689495;
    public static final int abc_shareactionprovider_share_with = 2131689496;
    public static final int abc_shareactionprovider_share_with_application = 2131689497;
    public static final int abc_toolbar_collapse_description = 2131689498;
    /**
     * This value stands apart from the unbroken run 2131689472 to 2131689498 that all the other
     * fields share.
     */
    public static final int search_menu_title = 2131689621;
    
    /**
     * The private constructor keeps the class from being instantiated, since it only holds
     * constants.
     */
    private R$string() {
    }
    
    static {
        // Each blank final is assigned exactly once here, and these values fill the gaps left by
        // the inline ones. For example, 2131689473 sits between 2131689472 and 2131689474, and
        // 2131689478 through 2131689489 fill the span from 2131689477 to 2131689490.
        abc_action_bar_up_description = 2131689473;
        abc_activity_chooser_view_see_all = 2131689476;
        abc_capital_off = 2131689478;
        abc_capital_on = 2131689479;
        abc_menu_alt_shortcut_label = 2131689480;
        abc_menu_ctrl_shortcut_label = 2131689481;
        abc_menu_delete_shortcut_label = 2131689482;
        abc_menu_enter_shortcut_label = 2131689483;
        abc_menu_function_shortcut_label = 2131689484;
        abc_menu_meta_shortcut_label = 2131689485;
        abc_menu_shift_shortcut_label = 2131689486;
        abc_menu_space_shortcut_label = 2131689487;
        abc_menu_sym_shortcut_label = 2131689488;
        abc_prepend_shortcut_label = 2131689489;
        abc_searchview_description_search = 2131689493;
    }
}
