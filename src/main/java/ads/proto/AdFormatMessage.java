/*
 * Defines a protobuf-lite message with one int field, adFormat_, under field number 1. The static
 * initializer builds the single default instance and registers it with GeneratedMessageLite. The
 * runtime then calls dynamicMethod to get new instances, builders, the field layout, the default
 * instance or a shared parser. The switch in dynamicMethod uses ProtoMethodSwitchMap1 to turn each
 * MethodToInvoke constant into its case number.
 */
package ads.proto;

public final class AdFormatMessage extends com.google.protobuf.GeneratedMessageLite<AdFormatMessage, AdFormatMessage.AdFormatBuilder> implements com.google.protobuf.MessageLiteOrBuilder {
    public static final int AD_FORMAT_FIELD_NUMBER = 1;
    private static final AdFormatMessage DEFAULT_INSTANCE;
    private static volatile com.google.protobuf.Parser<AdFormatMessage> PARSER;
    private int adFormat_;

    static {
        AdFormatMessage adFormatMessage = new AdFormatMessage();
        DEFAULT_INSTANCE = adFormatMessage;
        // Registration runs once at class load, so the runtime can find the default instance by
        // class before any parse or builder call.
        com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(AdFormatMessage.class, adFormatMessage);
    }

    private AdFormatMessage() {
    }

    public static AdFormatMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (ProtoMethodSwitchMap1.methodOrdinals[method.ordinal()]) {
            case 1:
                return new AdFormatMessage();
            case 2:
                return new AdFormatBuilder();
            case 3:
                // The array names the Java field adFormat_, which the runtime resolves to read and
                // write the value.
                return com.google.protobuf.GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"adFormat_"});
            case 4:
                return DEFAULT_INSTANCE;
            case 5:
                // Double-checked locking: the volatile PARSER is read once into a local and
                // checked again under the class lock, so racing threads publish only one parser.
                com.google.protobuf.Parser<AdFormatMessage> parser = PARSER;
                if (parser == null) {
                    synchronized (AdFormatMessage.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case 6:
                // Every instance reports itself initialized, so the value stored through case 7 is
                // never needed and that case just returns null.
                return (byte) 1;
            case 7:
                return null;
            default:
                // Reached for any constant whose slot in the lookup array is still 0, meaning it
                // maps to none of cases 1 to 7.
                throw new UnsupportedOperationException();
        }
    }

    public static final class AdFormatBuilder extends com.google.protobuf.GeneratedMessageLite.Builder<AdFormatMessage, AdFormatBuilder> implements com.google.protobuf.MessageLiteOrBuilder {
        private AdFormatBuilder() {
            // The builder starts from DEFAULT_INSTANCE, which the base Builder uses as its
            // starting message.
            super(AdFormatMessage.DEFAULT_INSTANCE);
        }
    }
}
