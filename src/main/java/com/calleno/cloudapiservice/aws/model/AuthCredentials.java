/*
 * Holds the AWS credentials for an audit call: access and secret keys, plus the role ARN that is
 * read only when the method is AUTH_EXPLICIT_ROLE_USING_KEYS. The class has no setters, so values
 * are filled in through the nested builder.
 */
package com.calleno.cloudapiservice.aws.model;

public class AuthCredentials {

    public enum AuthMethod {
        AUTH_EXPLICIT_KEYS, AUTH_EXPLICIT_ROLE_USING_KEYS
    }

    private AuthMethod authMethod;
    private String roleArn;
    private String accessKey;
    private String secretKey;

    public static Builder newBuilder() {
        return new Builder();
    }

    public AuthMethod getAuthMethod() {
        return authMethod;
    }

    public String getRoleArn() {
        return roleArn;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    /**
     * Wraps one AuthCredentials object from its creation, and each setter writes straight into it
     * and returns the builder for chaining.
     */
    public static class Builder {

        private final AuthCredentials credentials = new AuthCredentials();

        public Builder setAuthMethod(AuthMethod authMethod) {
            credentials.authMethod = authMethod;
            return this;
        }

        public Builder setRoleArn(String roleArn) {
            credentials.roleArn = roleArn;
            return this;
        }

        public Builder setAccessKey(String accessKey) {
            credentials.accessKey = accessKey;
            return this;
        }

        public Builder setSecretKey(String secretKey) {
            credentials.secretKey = secretKey;
            return this;
        }

        /**
         * Returns that same object rather than a copy, so setters called after build change
         * credentials already handed out.
         */
        public AuthCredentials build() {
            return credentials;
        }
    }
}
