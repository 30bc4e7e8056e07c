/*
 * Fills, at class load, an array indexed by MethodToInvoke ordinal with case numbers 1 to 7 in the
 * same order as ProtoMethodSwitchMap1, for a dynamicMethod switch to look up. Constants that get
 * no number keep the value 0.
 */
package ads.proto;

/** Maps each MethodToInvoke constant to the case index used by dynamicMethod switches. */
abstract class ProtoMethodSwitchMap2 {
    static final int[] methodOrdinals;

    static {
        // One slot per enum constant, so indexing by any ordinal stays in bounds.
        int[] ordinals = new int[com.google.protobuf.GeneratedMessageLite.MethodToInvoke.values().length];
        // Published before filling. Later stores go through the field, but it is the same array as
        // the local.
        methodOrdinals = ordinals;
        // A separate try per constant lets the other slots still be filled when one constant is
        // absent at run time and its lookup throws NoSuchFieldError.
        try {
            ordinals[com.google.protobuf.GeneratedMessageLite.MethodToInvoke.NEW_MUTABLE_INSTANCE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            methodOrdinals[com.google.protobuf.GeneratedMessageLite.MethodToInvoke.NEW_BUILDER.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            methodOrdinals[com.google.protobuf.GeneratedMessageLite.MethodToInvoke.BUILD_MESSAGE_INFO.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            methodOrdinals[com.google.protobuf.GeneratedMessageLite.MethodToInvoke.GET_DEFAULT_INSTANCE.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            methodOrdinals[com.google.protobuf.GeneratedMessageLite.MethodToInvoke.GET_PARSER.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            methodOrdinals[com.google.protobuf.GeneratedMessageLite.MethodToInvoke.GET_MEMOIZED_IS_INITIALIZED.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            methodOrdinals[com.google.protobuf.GeneratedMessageLite.MethodToInvoke.SET_MEMOIZED_IS_INITIALIZED.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
