package app.message;

import com.google.firebase.messaging.g0_2;

import encoding.ProtoField;

/**
 * Immutable wrapper around one Payload. data may be null, as it is in DEFAULT.
 */
public final class Envelope {
    private static final Envelope DEFAULT = newBuilder().build();
    private final Payload data;

    public static final class Builder {
        private Payload data;

        Builder() {
            this.data = null;
        }

        public Envelope build() {
            return new Envelope(this.data);
        }

        public Builder setData(Payload payload) {
            this.data = payload;
            return this;
        }
    }

    Envelope(Payload payload) {
        this.data = payload;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @ProtoField(tag = 1)
    public Payload getData() {
        return this.data;
    }

    /**
     * Encoding goes through g0_2. getData is tagged as field 1.
     */
    public byte[] toByteArray() {
        return g0_2.a(this);
    }
}
