package ElviRio;

/**
 * HTTP status lines the server answers with
 */
public interface HttpStandards {

    /**
     * The requested file follows
     */
    String HTTP_OK = "200 OK";

    /**
     * No file, nor index.html of a directory, at the requested path
     */
    String HTTP_NOT_FOUND = "404 Not Found";

    /**
     * Methods other than GET and HEAD
     */
    String HTTP_BAD_METHOD = "405 Method Not Allowed";
}
