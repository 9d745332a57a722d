/*
 * Immutable, serializable holder for one Unity setting, the symbols archive name. It can only be
 * built through `newBuilder()`, then `withSymbolsArchiveName`, then `build()`, because both
 * constructors are private.
 */
package io.embrace.android.gradle.swazzler.config.unity;

import java.io.Serializable;

/**
 * Unity configuration items.
 */
public class UnityConfig implements Serializable {

    private final String symbolsArchiveName;

    public String getSymbolsArchiveName() {
        return symbolsArchiveName;
    }

    /**
     * The value is copied into a final field, so changing the builder after `build()` does not
     * alter an existing config.
     */
    private UnityConfig(Builder builder) {
        this.symbolsArchiveName = builder.symbolsArchiveName;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String symbolsArchiveName;

        private Builder() {
        }

        public UnityConfig build() {
            return new UnityConfig(this);
        }

        public Builder withSymbolsArchiveName(String symbolsArchiveName) {
            this.symbolsArchiveName = symbolsArchiveName;
            return this;
        }
    }
}
