/*
 * Maps ad request kinds to their protobuf wire numbers and back. The value map turns 0, 1 or 2
 * into a constant, and getNumber returns the number stored in each constant.
 */
package ads.proto;

import com.google.protobuf.Internal;

public enum AdRequestType implements Internal.EnumLite {
    AD_REQUEST_TYPE_UNSPECIFIED(0),
    AD_REQUEST_TYPE_FULLSCREEN(1),
    AD_REQUEST_TYPE_BANNER(2),
    UNRECOGNIZED(-1);

    private static final Internal.EnumLiteMap<AdRequestType> internalValueMap = new Internal.EnumLiteMap<AdRequestType>() {
        @Override
        public AdRequestType findValueByNumber(int number) {
            switch (number) {
                case 0:
                    return AD_REQUEST_TYPE_UNSPECIFIED;
                case 1:
                    return AD_REQUEST_TYPE_FULLSCREEN;
                case 2:
                    return AD_REQUEST_TYPE_BANNER;
                // Any other number, such as 3 or -1, yields null rather than UNRECOGNIZED.
                default:
                    return null;
            }
        }
    };
    private final int value;

    private AdRequestType(int value) {
        this.value = value;
    }

    @Override
    public final int getNumber() {
        // UNRECOGNIZED's -1 is not a wire number, so asking for it throws rather than returning
        // -1.
        if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException(
                    "Can't get the number of an unknown enum value.");
        }
        return value;
    }
}
