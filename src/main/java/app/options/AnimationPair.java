/*
 * Holds enter and exit animation resource ids, and a second active pair that starts equal to them.
 * The default pair uses the picture library's ps_anim resources.
 */
package app.options;

import com.luck.picture.lib.R;

public class AnimationPair {

    public int enterAnim;
    public int exitAnim;
    public int activeEnterAnim;
    public int activeExitAnim;

    public AnimationPair(int enterAnim, int exitAnim) {
        this.enterAnim = enterAnim;
        this.exitAnim = exitAnim;
        // The active ids start as copies, and because the fields are public they can be changed on
        // their own afterwards.
        this.activeEnterAnim = enterAnim;
        this.activeExitAnim = exitAnim;
    }

    public static AnimationPair createDefault() {
        return new AnimationPair(R.anim.ps_anim_enter, R.anim.ps_anim_exit);
    }
}
