/*
 * Identifies one combination of API, options and account name so that it can serve as a map key.
 * Equality compares all three values, and the hash is computed once when the key is built.
 */
package app.auth;

import api.client.Api;

import refreshPorraFragment.ApiHelper;

public final class ApiKey<O extends Api.ApiOptions> {
    private final Api<O> api;
    /**
     * Computed once from the three final fields and returned by hashCode.
     */
    private final int hash;
    private final String accountName;
    private final O options;


    private ApiKey(Api<O> api, O options, String accountName) {
        this.api = api;
        this.options = options;
        this.accountName = accountName;
        this.hash = ApiHelper.computeHash(api, options, accountName);
    }

    /**
     * The only way to build a key, because the constructor is private.
     */
    public static <O extends Api.ApiOptions> ApiKey<O> create(Api<O> api, O options, String accountName) {
        return new ApiKey<>(api, options, accountName);
    }

    public final String getApiName() {
        return api.getName();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ApiKey)) {
            return false;
        }
        ApiKey<?> that = (ApiKey<?>) obj;
        // Type arguments are erased, so two keys match on their field values alone, whatever their
        // option type.
        return ApiHelper.equal(this.api, that.api) && ApiHelper.equal(this.options, that.options)
                && ApiHelper.equal(this.accountName, that.accountName);
    }

    @Override
    public final int hashCode() {
        return hash;
    }
}
