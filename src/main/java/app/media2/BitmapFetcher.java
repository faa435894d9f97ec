/*
 * Downloads one image over HTTP(S) or FTP(S) and decodes it into a Bitmap. load picks the
 * transport from the scheme text in the URL. The HTTP path sends a HEAD probe through isReachable
 * and only then a GET, each on its own connection from openConnection. The FTP path logs in with
 * the commons-net FTPClient and streams the file. Both paths use credentials embedded in the URL,
 * and exceptions are swallowed and reported only as a null result, so callers can't tell an
 * unreachable host from an undecodable image.
 */
package app.media2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class BitmapFetcher {

    //**
    // Opens an HTTP connection with optional Basic authorization header from embedded URI credentials.
    //**
    private static HttpURLConnection openConnection(final String url) {
        HttpURLConnection connection;
        URL location;
        String credentials;
        String[] parts;
        String username;
        String password;
        String authorization;

        connection = null;
        try {
            location = new URL(url);
            connection = (HttpURLConnection) location.openConnection();
            // Both timeouts are 30 seconds, so a stalled server ends the later connect or read
            // with an exception that the calling methods turn into a null result.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            credentials = location.getUserInfo();
            username = "";
            password = "";
            if (credentials != null && !credentials.isEmpty()) {
                // The limit of 2 keeps any further colons in the password: user info "user:pa:ss"
                // gives user "user" and password "pa:ss".
                parts = credentials.split(":", 2);
                username = parts[0];
                password = parts[1];
            }
            if (!username.isEmpty()) {
                // NO_WRAP keeps the Base64 text free of line breaks, as a single header value
                // needs; the bytes come from the platform default charset.
                authorization = new String(Base64.encode((username + ':' + password).getBytes(), Base64.NO_WRAP));
                connection.setRequestProperty("Authorization", "Basic " + authorization);
            }
        } catch (final Exception e) {
            connection = null;
        }
        return connection;
    }

    //**
    // Loads bitmap from the specified image URL.
    //**
    public static Bitmap load(final String url) {
        if (url == null) {
            return null;
        }
        // The scheme is found with contains, not as a prefix, so these markers match anywhere in
        // the string; any other scheme, such as file or content, yields null.
        if (url.contains("http://") || url.contains("https://")) {
            return loadFromHttp(url);
        }
        if (url.contains("ftp://") || url.contains("ftps://")) {
            return loadFromFtp(url);
        }
        return null;
    }

    //**
    // Loads bitmap from FTP or FTPS URL using the FTP client.
    //**
    private static Bitmap loadFromFtp(final String url) {
        Bitmap result = null;
        FTPClient client = null;
        InputStream stream = null;
        Uri uri;
        String userInfo;
        String username;
        String password;

        try {
            uri = Uri.parse(url);
            client = new FTPClient();
            // Uri.getPort returns -1 when the URL names no port, and in that case the client
            // connects to the default FTP port.
            if (uri.getPort() <= 0) {
                client.connect(uri.getHost());
            } else {
                client.connect(uri.getHost(), uri.getPort());
            }
            // The socket timeout is set only after connect because it applies to the already open
            // control socket.
            client.setSoTimeout(30000);
            userInfo = uri.getUserInfo();
            username = "";
            password = "";
            if (userInfo != null && !userInfo.isEmpty()) {
                username = userInfo.split(":", 2)[0];
                password = userInfo.split(":", 2)[1];
            }
            // With no user name in the URL the login exchange is skipped entirely.
            if (username.length() > 0) {
                client.login(username, password);
            }
            // Binary type and passive mode must be set before the transfer starts: binary keeps
            // the image bytes unaltered, and passive mode has the client open the data connection.
            client.setFileType(FTP.BINARY_FILE_TYPE);
            client.enterLocalPassiveMode();
            if (uri.getPath() != null) {
                stream = client.retrieveFileStream(uri.getPath());
                result = BitmapFactory.decodeStream(stream);
            }
        } catch (final Exception e) {
        } finally {
            // logout and disconnect run before the data stream is closed; errors from either are
            // ignored so cleanup never replaces the result.
            if (client != null) {
                try {
                    client.logout();
                    client.disconnect();
                } catch (final Exception ignored) {
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (final Exception ignored) {
                }
            }
        }
        return result;
    }

    //**
    // Loads bitmap from HTTP or HTTPS URL after checking reachability.
    //**
    private static Bitmap loadFromHttp(final String url) {
        Bitmap result = null;
        InputStream stream = null;
        HttpURLConnection connection = null;
        // The probe costs a full extra request per image; a non-200 answer or a set X-Nosignal
        // flag skips the GET altogether.
        if (!isReachable(url)) {
            return null;
        }
        connection = openConnection(url);
        try {
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            stream = connection.getInputStream();
            result = BitmapFactory.decodeStream(stream);
        } catch (final Exception e) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (final Exception ignored) {
                }
            }
        }
        return result;
    }

    //**
    // Determines whether an HTTP URL responds successfully to a HEAD request
    // without flagging a missing signal through the X-Nosignal header.
    //**
    private static boolean isReachable(final String url) {
        boolean result = false;
        String headerValue;
        final HttpURLConnection connection = openConnection(url);
        if (connection == null) {
            return false;
        }
        try {
            connection.setRequestMethod("HEAD");
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                headerValue = connection.getHeaderField("X-Nosignal");
                // Only a missing header or a non-empty value other than yes counts as reachable:
                // null and "no" pass, while "yes" in any letter case and an empty value fail.
                if (headerValue == null || (!headerValue.equalsIgnoreCase("yes") && !headerValue.isEmpty())) {
                    result = true;
                }
            }
        } catch (final Exception e) {
        } finally {
            connection.disconnect();
        }
        return result;
    }
}
