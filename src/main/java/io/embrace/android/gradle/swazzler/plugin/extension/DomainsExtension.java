package io.embrace.android.gradle.swazzler.plugin.extension;

import java.util.List;

/**
 * The container and a sub container for domains configured in capture-network DSL.
 */
public class DomainsExtension {

    /**
     * Stays null until filled in by the DSL, so getDomains may return null.
     */
    private List<Domain> domains;

    /**
     * Package-private; outside code reaches domains through NetworkExtension.
     */
    List<Domain> getDomains() {
        return domains;
    }

    /**
     * Inner, not static, so each instance is tied to a DomainsExtension.
     */
    public class Domain {
        String domain;
        /**
         * A boxed type, so null can mean no limit was set.
         */
        Integer limit;

        public String getDomain() {
            return domain;
        }

        public Integer getLimit() {
            return limit;
        }
    }
}
