/*
 * Groups the toolbar, preview, picker, media and animation settings. The getters never return
 * null.
 */
package app.options;

public class StyleConfig {

    // ========== 主要配置区 ==========
    private ToolbarOptions toolbarOptions;
    private PreviewOptions previewOptions;
    private PickerOptions pickerOptions;
    private MediaOptions mediaOptions;
    private AnimationPair animation;

    // ========== Getter ==========
    public ToolbarOptions getToolbarOptions() {
        // When the field is unset, a fresh default object is returned each time and is not stored.
        // Changes made to it are lost, so install options through the setter.
        return toolbarOptions != null ? toolbarOptions : new ToolbarOptions();
    }

    public PreviewOptions getPreviewOptions() {
        return previewOptions != null ? previewOptions : new PreviewOptions();
    }

    public PickerOptions getPickerOptions() {
        return pickerOptions != null ? pickerOptions : new PickerOptions();
    }

    public MediaOptions getMediaOptions() {
        return mediaOptions != null ? mediaOptions : new MediaOptions();
    }

    /**
     * Unlike the other getters, this creates the default once and keeps it, so repeated calls
     * return the same instance. There is no setter for animation.
     */
    public AnimationPair getAnimation() {
        if (animation == null)
            animation = AnimationPair.createDefault();
        return animation;
    }

    // ========== Setter ==========
    public void setToolbarOptions(ToolbarOptions toolbarOptions) {
        this.toolbarOptions = toolbarOptions;
    }

    public void setPreviewOptions(PreviewOptions previewOptions) {
        this.previewOptions = previewOptions;
    }

    public void setPickerOptions(PickerOptions pickerOptions) {
        this.pickerOptions = pickerOptions;
    }

    public void setMediaOptions(MediaOptions mediaOptions) {
        this.mediaOptions = mediaOptions;
    }
}
