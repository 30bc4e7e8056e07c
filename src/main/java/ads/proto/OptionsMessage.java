/*
 * Implements a protobuf-lite message that holds one repeated list of Option values, plus a nested
 * builder for filling it. The builder's addAllOptions calls copyOnWrite before it touches its
 * message, then hands off to the message's private addAllOptions, which swaps an unmodifiable list
 * for a mutable copy before it appends. The static DEFAULT_INSTANCE is registered with the runtime
 * and seeds both new builders and the lazily created parser. dynamicMethod is where the runtime
 * asks for new instances, builders, schema info, the default instance and the parser.
 */
package ads.proto;

import java.util.Collections;
import java.util.List;

public final class OptionsMessage extends com.google.protobuf.GeneratedMessageLite implements com.google.protobuf.MessageLiteOrBuilder {
    /**
     * Starts as the shared empty list, so ensureOptionsMutable must copy it before the first add.
     */
    private com.google.protobuf.Internal.ProtobufList options_ =
            com.google.protobuf.GeneratedMessageLite.emptyProtobufList();

    private OptionsMessage() {
    }

    public static final int OPTIONS_FIELD_NUMBER = 1;
    private void addAllOptions(
            Iterable values) {
        // Has to run before addAll, because an unmodifiable list cannot be appended to.
        ensureOptionsMutable();
        com.google.protobuf.AbstractMessageLite.addAll(
                values, options_);
    }

    // Replaces an immutable list with a mutable copy before it is changed.
    private void ensureOptionsMutable() {
        com.google.protobuf.Internal.ProtobufList tmp = options_;
        if (!tmp.isModifiable()) {
            options_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
        }
    }

    public static OptionsBuilder newBuilder() {
        return (OptionsBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    protected final Object dynamicMethod(
            com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new OptionsMessage();
            }
            case NEW_BUILDER: {
                return new OptionsBuilder();
            }
            case BUILD_MESSAGE_INFO: {
                // Pairs the field name with its element class, so the runtime can map the repeated
                // field when it builds the message info.
                Object[] objects = new Object[] {
                        "options_",
                        Option.class,
                };
                String info =
                        "";
                return com.google.protobuf.GeneratedMessageLite.newMessageInfo(
                        DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // Double-checked locking: the volatile PARSER is read without the lock and checked
                // again under it, so racing threads share one parser.
                com.google.protobuf.Parser parser = PARSER;
                if (parser == null) {
                    synchronized (OptionsMessage.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                // Always answers 1, meaning initialized, and the SET case stores nothing.
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
        }
        // Any method kind not handled above ends here.
        throw new UnsupportedOperationException();
    }

    public List getOptionsList() {
        // Returns the live internal list, not a copy.
        return options_;
    }

    private static final OptionsMessage DEFAULT_INSTANCE;
    static {
        // Runs at class load, so the default exists before any builder or parser needs it.
        OptionsMessage defaultInstance = new OptionsMessage();
        DEFAULT_INSTANCE = defaultInstance;
        com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                OptionsMessage.class, defaultInstance);
    }

    private static volatile com.google.protobuf.Parser
            PARSER;

    public static final class OptionsBuilder extends
            com.google.protobuf.GeneratedMessageLite.Builder implements
            com.google.protobuf.MessageLiteOrBuilder {
        private OptionsBuilder() {
            super(DEFAULT_INSTANCE);
        }
        public OptionsBuilder addAllOptions(
                Iterable values) {
            // Copies the message first if it may be shared, so messages built earlier stay
            // unchanged.
            copyOnWrite();
            ((OptionsMessage) instance).addAllOptions(values);
            return this;
        }


        public List getOptionsList() {
            // A read-only view stops callers from changing the list without going through
            // copyOnWrite.
            return Collections.unmodifiableList(
                    ((OptionsMessage) instance).getOptionsList());
        }

    }
}
