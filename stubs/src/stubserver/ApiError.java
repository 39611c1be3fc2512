/*
 * Carries a ready error response; passing false for writableStackTrace means no stack trace is
 * filled in when one is thrown.
 */
package stubserver;

/** Thrown by handlers to answer with an error response (GLPI's ["CODE", "message"] unless built otherwise). */
final class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final transient Res res;

    ApiError(Res res) {
        super(null, null, false, false);
        this.res = res;
    }

    static ApiError glpi(int status, String code, String message) {
        return new ApiError(Res.json(status, Json.error(code, message)));
    }

    static ApiError badRequest(String code, String message) {
        return glpi(400, code, message);
    }

    static ApiError notFound() {
        return glpi(404, "ERROR_ITEM_NOT_FOUND", "Item not found");
    }

    static ApiError right() {
        return glpi(401, "ERROR_RIGHT_MISSING", "You don't have permission to perform this action.");
    }
}
