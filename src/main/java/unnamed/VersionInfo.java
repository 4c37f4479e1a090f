package unnamed;

/**
 * Product name and index with a variant and an optional label.
 */
public final class VersionInfo {

    public String product;
    public int productId = -1;

    public String variant;
    public int variantId = -1;

    public String label;
    public int labelId = -1;

    private void setVariant(String label, int labelIndex) {
        this.variant = label;
        this.variantId = labelIndex;
    }

    public VersionInfo(String productName, int productIndex, String adName,
            int adIndex, String thumbnailName, int thumbnailIndex) {
        this.product = productName;
        productId = productIndex;
        // With alt labels the thumbnail pair becomes the label and the ad pair the variant, even
        // when the ad name is null; otherwise the variant falls back to the thumbnail pair when
        // there is no ad name.
        if (Config.isLabelMode()) {
            label = thumbnailName;
            labelId = thumbnailIndex;
        }
        if (Config.isLabelMode() || adName != null) {
            setVariant(adName, adIndex);
        } else {
            setVariant(thumbnailName, thumbnailIndex);
        }
    }

    public VersionInfo() {

    }

    public final String toString() {
        return new StringBuffer().append(product).append(" - ").append(label).append(" - ").append(variant).toString();
    }

}
