/*
 * Serializes android.util.Size values only through Bundle coders, writing with putSize and reading
 * with getSize under the coder's key. Any other kind of coder raises an encoding or decoding error
 * that names the descriptor's serial name.
 */
package unnamed;

import android.util.Size;

public final class SizeSerializer implements ValueSerializer {
    public static final SizeSerializer INSTANCE = new SizeSerializer();
    /**
     * Built once, with no type parameters, and shared by every call.
     */
    public static final NamedTypeDescriptor descriptor = ViewHelpers.createDescriptor("android.util.Size", new TypeDescriptor[0]);

    @Override
    public final void serialize(BundleEncoder encoder, Object obj) {
        Size size = (Size) obj;
        if (encoder instanceof BundleEncoder) {
            encoder.bundle.putSize(encoder.key, size);
            return;
        }
        Errors.throwError(Equality.encodingError(descriptor.serialName, encoder));
    }

    @Override
    public final Object deserialize(ValueDecoder decoder) {
        if (decoder instanceof BundleDecoder) {
            BundleDecoder bundleDecoder = (BundleDecoder) decoder;
            Size size = bundleDecoder.bundle.getSize(bundleDecoder.key);
            // A missing size is reported by key; if reporting returns, throw null raises a
            // NullPointerException.
            if (size != null) {
                return size;
            }
            ErrorHandler.reportMissing(bundleDecoder.key);
            throw null;
        }
        Errors.throwError(Equality.decodingError(descriptor.serialName, decoder));
        return null;
    }

    @Override
    public final TypeDescriptor getDescriptor() {
        return descriptor;
    }
}
