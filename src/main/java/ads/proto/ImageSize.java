/*
 * Holds an image's width and height as a protobuf lite message with field numbers 1 and 2. Callers
 * get a Builder from newBuilder, which starts from the shared default instance. Each builder
 * setter calls copyOnWrite before writing through the message's private setters. dynamicMethod is
 * the hook the protobuf runtime calls to create instances, builders, schema info and the parser.
 */
package ads.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class ImageSize extends GeneratedMessageLite<ImageSize, ImageSize.Builder> implements MessageLiteOrBuilder {
    public static final int HEIGHT_FIELD_NUMBER = 2;
    private static volatile Parser<ImageSize> PARSER = null;
    public static final int WIDTH_FIELD_NUMBER = 1;
    private static final ImageSize DEFAULT_INSTANCE = new ImageSize();
    private int height_;
    private int width_;

    public static final class Builder extends GeneratedMessageLite.Builder<ImageSize, Builder> implements MessageLiteOrBuilder {

        private Builder() {
            super(ImageSize.DEFAULT_INSTANCE);
        }

        public Builder setWidth(int value) {
            // copyOnWrite first gives the builder its own instance, so setting a value never
            // changes DEFAULT_INSTANCE, which the builder starts from.
            copyOnWrite();
            ((ImageSize) this.instance).setWidth(value);
            return this;
        }

        public Builder setHeight(int value) {
            copyOnWrite();
            ((ImageSize) this.instance).setHeight(value);
            return this;
        }
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(ImageSize.class, DEFAULT_INSTANCE);
    }

    private ImageSize() {
    }

    private void setWidth(int value) {
        this.width_ = value;
    }

    private void setHeight(int value) {
        this.height_ = value;
    }

    public static Builder newBuilder() {
        return (Builder)DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object obj, Object obj2) {
        switch (method) {
            default:
                throw new UnsupportedOperationException();
            case NEW_MUTABLE_INSTANCE:
                return new ImageSize();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                // Field names are resolved reflectively and must match the declared fields.
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"width_", "height_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // This is double-checked locking: the volatile PARSER means a thread that reads it
                // as non-null sees a fully built parser, and the second check under the lock stops
                // two threads from each building one.
                Parser<ImageSize> parser = PARSER;
                if (parser == null) {
                    synchronized (ImageSize.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                // Reports the message as initialized (1) without checking any field.
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                // No memoized value is stored, so the set request does nothing and returns null.
                return null;
        }
    }
}
