/*
 * Immutable shape of the identity JSON that ServiceHandler fetches with an access token; Gson
 * fills it by component name, so names like asserted_user and utcOffset must mirror the JSON keys
 * exactly, and nested objects map to the inner records.
 */
package com.renritor.jdbc.salesforce.oauth;

public record IdentityResponseDTO(
        String id,
        boolean asserted_user,
        String user_id,
        String organization_id,
        String nick_name,
        String display_name,
        String email,
        Status status,
        Photos photos,
        Urls urls,
        boolean active,
        String user_type,
        String language,
        String locale,
        long utcOffset,
        String last_modified_date) {
    public record Status(
            String created_date,
            String body) {
    }

    public record Photos(
            String picture,
            String thumbnail) {
    }

    /**
     * ServiceHandler reads only partner, replacing its {version} token.
     */
    public record Urls(
            String enterprise,
            String metadata,
            String partner,
            String rest,
            String sobjects,
            String search,
            String query,
            String profile) {
    }
}
