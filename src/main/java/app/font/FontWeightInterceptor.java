/*
 * Value object holding one font weight adjustment. equals and hashCode use only that int, so two
 * instances with the same adjustment act as the same map key. toString prints the value under the
 * name AndroidFontResolveInterceptor.
 */
package app.font;

public final class FontWeightInterceptor {
    public final int fontWeightAdjustment;

    public FontWeightInterceptor(int i) {
        this.fontWeightAdjustment = i;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FontWeightInterceptor)) {
            return false;
        }
        return this.fontWeightAdjustment == ((FontWeightInterceptor) obj).fontWeightAdjustment;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.fontWeightAdjustment);
    }

    @Override
    public final String toString() {
        return "AndroidFontResolveInterceptor(fontWeightAdjustment="
            + this.fontWeightAdjustment
            + ")";
    }
}
