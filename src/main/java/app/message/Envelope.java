package app.message;

import com.google.firebase.encoders.proto.Protobuf;
import com.google.firebase.messaging.reporting.MessagingClientEvent;
import com.google.firebase.messaging.reporting.MessagingClientEventExtension;

/**
 * Immutable wrapper around one MessagingClientEvent. data may be null, as it is in DEFAULT.
 */
public final class Envelope {
    private static final Envelope DEFAULT = newBuilder().build();
    private final MessagingClientEvent data;

    public static final class Builder {
        private MessagingClientEvent data;

        Builder() {
            this.data = null;
        }

        public Envelope build() {
            return new Envelope(this.data);
        }

        public Builder setData(MessagingClientEvent payload) {
            this.data = payload;
            return this;
        }
    }

    Envelope(MessagingClientEvent payload) {
        this.data = payload;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Protobuf(tag = 1)
    public MessagingClientEvent getData() {
        return this.data;
    }

    /**
     * Encoding goes through MessagingClientEventExtension, which tags its event as field 1 as getData is.
     */
    public byte[] toByteArray() {
        return MessagingClientEventExtension.newBuilder().setMessagingClientEvent(this.data).build().toByteArray();
    }
}
