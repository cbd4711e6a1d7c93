/*
 * Plain holder for preview layout and text settings. Every field except enabled has a getter, and
 * only eight have setters: padding, previewWidth, offset, previewHeight, itemSpacing, rowCount,
 * radius and alpha.
 */
package app.options;

public class PreviewOptions {
    // 封装属性并添加 getter 方法
    private int minWidth;
    private int minHeight;
    private int padding;
    /**
     * No method in this class changes enabled, so isEnabled returns true for every instance built
     * with new.
     */
    private boolean enabled = true;  // 默认启用
    private int alpha;
    private int previewWidth;
    private int previewHeight;
    private int delay;
    /**
     * label, hint, title and subtitle have no setter, so their getters return null unless
     * something outside the class assigns the fields.
     */
    private String label;
    private int rowCount;
    private int columnCount;
    private int itemSpacing;
    private String hint;
    private int iconRes;
    private int maxCount;
    private int radius;
    private String title;
    private int animDuration;
    private String subtitle;
    private int fileSize;
    private int offset;
    private int elevation;
    private int spanCount;

    // 获取标签
    public String getLabel() {
        return label;
    }

    // 获取内边距
    public int getPadding() {
        return padding;
    }

    // 获取最小宽度
    public int getMinWidth() {
        return minWidth;
    }

    // 获取最小高度
    public int getMinHeight() {
        return minHeight;
    }

    // 获取预览宽度
    public int getPreviewWidth() {
        return previewWidth;
    }

    // 获取最大数量
    public int getMaxCount() {
        return maxCount;
    }

    // 获取图标资源
    public int getIconRes() {
        return iconRes;
    }

    // 获取提示信息
    public String getHint() {
        return hint;
    }

    /**
     * Like every setter here, this stores the value without a range check.
     */
    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setPreviewWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    // 获取偏移量
    public int getOffset() {
        return offset;
    }

    // 获取动画时长
    public int getAnimDuration() {
        return animDuration;
    }

    // 获取延迟
    public int getDelay() {
        return delay;
    }

    // 获取预览高度
    public int getPreviewHeight() {
        return previewHeight;
    }

    // 获取标题
    public String getTitle() {
        return title;
    }

    // 获取项间距
    public int getItemSpacing() {
        return itemSpacing;
    }

    // 获取列数
    public int getColumnCount() {
        return columnCount;
    }

    // 获取跨度数量
    public int getSpanCount() {
        return spanCount;
    }

    // 获取副标题
    public String getSubtitle() {
        return subtitle;
    }

    // 获取行数
    public int getRowCount() {
        return rowCount;
    }

    // 获取文件大小
    public int getFileSize() {
        return fileSize;
    }

    // 获取半径
    public int getRadius() {
        return radius;
    }

    // 获取透明度
    public int getAlpha() {
        return alpha;
    }

    // 获取阴影高度
    public int getElevation() {
        return elevation;
    }

    // 设置预览高度
    public void setPreviewHeight(int previewHeight) {
        this.previewHeight = previewHeight;
    }

    // 设置项间距
    public void setItemSpacing(int itemSpacing) {
        this.itemSpacing = itemSpacing;
    }

    // 设置行数
    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    // 设置半径
    public void setRadius(int radius) {
        this.radius = radius;
    }

    // 设置透明度
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    // 是否启用
    public boolean isEnabled() {
        return enabled;
    }
}
