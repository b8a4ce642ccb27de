/*
 * Builds a multipart/form-data POST by hand over one HttpURLConnection opened in the constructor.
 * Each part's boundary line and headers go through a PrintWriter, while file bytes go straight to
 * the underlying output stream. Calls must run in a fixed order: the constructor, then any number
 * of addFormField and addFilePart calls, then finish() once. finish() closes the writer, reads the
 * status and returns the answer's lines.
 */
package storage;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts a multipart/form-data request: form fields and files added in turn, sent by finish(),
 * which returns the answer's lines. The authorization value and the app's access token and user
 * id go as headers; empty ones are left out.
 */
public class MultipartUploader {
    /**
     * Multipart framing separates lines with CR LF whatever the platform's own line end is.
     */
    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream outputStream;
    private final PrintWriter writer;

    public MultipartUploader(String requestUrl, String charset, String authorization, String accessToken, String usersId) throws IOException {
        this.charset = charset;
        // The boundary embeds the current time in milliseconds, giving "===<millis>===", so it
        // differs between uploads; the same text must not occur inside any part's content.
        this.boundary = "===" + System.currentTimeMillis() + "===";
        connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        if (authorization != null && !authorization.isEmpty()) {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (accessToken != null && !accessToken.isEmpty()) {
            connection.setRequestProperty("x-omise-app-access-token", accessToken);
        }
        if (usersId != null && !usersId.isEmpty()) {
            connection.setRequestProperty("x-omise-app-users-id", usersId);
        }
        // getOutputStream() connects the request, so every header has to be set above this line;
        // setRequestProperty after connecting is rejected.
        outputStream = connection.getOutputStream();
        // Autoflush on a PrintWriter only fires for println, printf and format, so the append-only
        // methods below call flush() themselves.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value == null ? "" : value).append(LINE_FEED);
        writer.flush();
    }

    /** Adds the content behind uri (read through the context's ContentResolver) as a file. */
    public void addFilePart(String fieldName, Context context, Uri uri) throws IOException {
        String fileName = uri.getLastPathSegment() == null ? "image" : uri.getLastPathSegment();
        String type = context.getContentResolver().getType(uri);
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        writer.append("Content-Type: ").append(type == null ? "application/octet-stream" : type).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // The header text must be flushed before the raw bytes are written, because the writer and
        // the copy loop share outputStream; without it, buffered headers could land after the file
        // content.
        writer.flush();
        // A null stream from the resolver becomes an IOException, and try-with-resources closes
        // the input on every path.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("cannot read " + uri);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, n);
            }
        }
        outputStream.flush();
        // This CR LF ends the part's content so that the next boundary starts on its own line.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /** Ends the request and returns the answer's lines; a status other than 200 throws. */
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<>();
        // The closing boundary is the only one with a trailing "--", which marks the end of the
        // body.
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        // Closing the writer also closes the connection's output stream, completing the request
        // body before the status is read.
        writer.close();
        int status = connection.getResponseCode();
        // Any status other than 200, including other 2xx codes, disconnects and throws without
        // reading the answer's body.
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Server returned status: " + status);
        }
        // The answer is decoded with the same charset as the request, and readLine drops each
        // line's terminator.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset))) {
            String line;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
        }
        connection.disconnect();
        return response;
    }
}
