/*
 * An empty protobuf-lite message. The lite runtime reaches everything it needs through
 * dynamicMethod, which hands out fresh mutable instances, Builders, the shared default instance, a
 * message info with no fields and a parser made once on first request. The static block registers
 * DEFAULT_INSTANCE with the runtime before any parse or builder call can ask for it. Every Builder
 * starts from that same default instance.
 */
package ads.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

// The element type of OptionsMessage's repeated "options" field; no file sets any of its fields.
public final class Option extends GeneratedMessageLite<Option, Option.Builder> implements MessageLiteOrBuilder {
    /**
     * Volatile so that the double-checked creation under GET_PARSER publishes a fully built parser
     * to every thread that reads it.
     */
    private static volatile Parser<Option> PARSER = null;
    private static final Option DEFAULT_INSTANCE = new Option();

    public static final class Builder extends GeneratedMessageLite.Builder<Option, Builder> implements MessageLiteOrBuilder {
        private Builder() {
            super(Option.DEFAULT_INSTANCE);
        }
    }

    static {
        // Runs after DEFAULT_INSTANCE is assigned, because static initialisers run in textual
        // order; moving it above the field would register null.
        GeneratedMessageLite.registerDefaultInstance(Option.class, DEFAULT_INSTANCE);
    }

    private Option() {
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object obj, Object obj2) {
        switch (method) {
            default:
                throw new UnsupportedOperationException();
            case NEW_MUTABLE_INSTANCE:
                return new Option();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                // An empty info string and an empty object array describe a message with nothing
                // to encode or decode.
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "", new Object[0]);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<Option> parser = PARSER;
                if (parser == null) {
                    // The second read inside the lock stops two racing threads from each building
                    // a parser; both end up returning the one stored.
                    synchronized (Option.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                // Always reports initialized, since there are no required fields to check.
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
        }
    }
}
