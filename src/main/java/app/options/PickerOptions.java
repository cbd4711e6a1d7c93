/*
 * Plain holder for picker layout, selection, crop and theme settings, read through getters. Only
 * eight fields (sortOrder, cropHeight, isShowCamera, bottomMargin, rightMargin, isFreeCrop,
 * themeRes and outputType) have setters.
 */
package app.options;

public class PickerOptions {

    /**
     * No constructor assigns these fields, so on a new instance the ints are 0, the booleans
     * false, and the strings and arrays null.
     */
    private int marginTop;
    private int deselectedBg;
    private boolean isSingleMode;
    private int maxCount;
    private int bgColor;
    private int sortOrder;
    /**
     * pageIds, selectedIds, hiddenIds and excludedIds are never set inside this class, so their
     * getters return null unless something outside it fills the fields.
     */
    private int[] pageIds;
    private int padding;
    private int sortType;
    private int gravity;
    private int[] selectedIds;
    private int orientation;
    private int selectedIndex;
    private int pageCount;
    private String displayName;
    private int dividerHeight;
    private int spacing;
    private int elevation;
    private int quality;
    private int primaryColor;
    private int fontSize;
    private int[] hiddenIds;
    private int rotation;
    private int[] excludedIds;
    private int textColor;
    private int scrollPosition;
    private int outputType;
    private int cropPageSize;
    private int cropWidth;
    private boolean isPreviewEnabled;
    private boolean isCompressEnabled;
    private boolean isAllowRotate;
    private int maxSelect;
    private int cropHeight;
    private String folderName;
    private int iconRes;
    private int pageSize;
    private int maxDuration;
    private int bottomMargin;
    private int animDuration;
    private boolean isFreeCrop;
    private boolean isShowCamera;
    private int accentColor;
    private String mimeType;
    private int topOffset;
    private int minCount;
    private int rightMargin;
    private int columnCount;
    private String sourceTag;
    private int thumbnailSize;
    private int fileLimit;
    private int themeRes;
    /**
     * The explicit false is the same as the default, so isShowGrid starts false, and no method
     * here changes it.
     */
    private boolean isShowGrid = false;

    public int getCropWidth() {
        return this.cropWidth;
    }

    public int getCropHeight() {
        return this.cropHeight;
    }

    public int getAnimDuration() {
        return this.animDuration;
    }

    public int getMaxSelect() {
        return this.maxSelect;
    }

    public String getFolderName() {
        return this.folderName;
    }

    public int getMaxDuration() {
        return this.maxDuration;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    public int getPageSize() {
        return this.pageSize;
    }

    public int getBottomMargin() {
        return this.bottomMargin;
    }

    public int getMarginTop() {
        return this.marginTop;
    }

    public int getColumnCount() {
        return this.columnCount;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public int getRightMargin() {
        return this.rightMargin;
    }

    public int getTopOffset() {
        return this.topOffset;
    }

    public int getMinCount() {
        return this.minCount;
    }

    public String getSourceTag() {
        return this.sourceTag;
    }

    public int getThemeRes() {
        return this.themeRes;
    }

    public int getThumbnailSize() {
        return this.thumbnailSize;
    }

    public int getFileLimit() {
        return this.fileLimit;
    }

    public int getOutputType() {
        return this.outputType;
    }

    public boolean isSingleMode() {
        return this.isSingleMode;
    }

    public boolean isPreviewEnabled() {
        return this.isPreviewEnabled;
    }

    public boolean isShowGrid() {
        return this.isShowGrid;
    }

    public boolean isAllowRotate() {
        return this.isAllowRotate;
    }

    public boolean isShowCamera() {
        return this.isShowCamera;
    }

    public boolean isCompressEnabled() {
        return this.isCompressEnabled;
    }

    /**
     * Returns the selectedIndex field. Only the method name differs from the pattern of the other
     * getters.
     */
    public int getSelectedIndexValue() {
        return this.selectedIndex;
    }

    public boolean isFreeCrop() {
        return this.isFreeCrop;
    }

    public int getPageCount() {
        return this.pageCount;
    }

    /**
     * None of the setters validate their input, so a negative sortOrder or cropHeight is stored as
     * given.
     */
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setCropHeight(int cropHeight) {
        this.cropHeight = cropHeight;
    }

    public int getSpacing() {
        return this.spacing;
    }

    /**
     * This is one of the few boolean switches that can be changed after construction.
     * isSingleMode, isPreviewEnabled, isAllowRotate and isCompressEnabled have no setter.
     */
    public void setShowCamera(boolean showCamera) {
        this.isShowCamera = showCamera;
    }

    public int getDividerHeight() {
        return this.dividerHeight;
    }

    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    public int getElevation() {
        return this.elevation;
    }

    public void setRightMargin(int rightMargin) {
        this.rightMargin = rightMargin;
    }

    public int getOrientation() {
        return this.orientation;
    }

    public void setFreeCrop(boolean freeCrop) {
        this.isFreeCrop = freeCrop;
    }

    public int getPadding() {
        return this.padding;
    }

    public void setThemeRes(int themeRes) {
        this.themeRes = themeRes;
    }

    /**
     * The stored array itself is returned, not a copy, so a caller that writes into it changes
     * this object's state.
     */
    public int[] getSelectedIds() {
        return this.selectedIds;
    }

    /**
     * outputType and themeRes can both be set here and are read back unchanged by their getters.
     */
    public void setOutputType(int outputType) {
        this.outputType = outputType;
    }

    public int getGravity() {
        return this.gravity;
    }

    public int getSortType() {
        return this.sortType;
    }

    public int[] getExcludedIds() {
        return this.excludedIds;
    }

    public int getRotation() {
        return this.rotation;
    }

    public int getDeselectedBg() {
        return this.deselectedBg;
    }

    public int getScrollPosition() {
        return this.scrollPosition;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public int getCropPageSize() {
        return this.cropPageSize;
    }

    public int getBgColor() {
        return this.bgColor;
    }

    public int[] getPageIds() {
        return this.pageIds;
    }

    public int getSortOrder() {
        return this.sortOrder;
    }

    public int getMaxCount() {
        return this.maxCount;
    }

    public int getQuality() {
        return this.quality;
    }

    public int[] getHiddenIds() {
        return this.hiddenIds;
    }

    public int getFontSize() {
        return this.fontSize;
    }

    public int getPrimaryColor() {
        return this.primaryColor;
    }

    public int getAccentColor() {
        return this.accentColor;
    }
}
