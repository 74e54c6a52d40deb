/*
 * Splits a URL string into scheme, host, port, user, password, params and path, and can rebuild a
 * string from those fields. The constructor first tries java.net.URL, whose constructor throws an
 * IOException subtype on strings it rejects; it then falls back to cutting the string by hand at
 * "://", the last '@', the first '/' and the first ':'. Afterwards it fills in default ports for
 * ftp and sftp and splits the user info. decode unescapes that user info, and formatUrl re-escapes
 * user and password through encodeIfNeeded.
 */
package com.dorlafen.storage;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Parse an URL.
 */
class ParsedUrl {
    String scheme;
    /**
     * After construction params and password are never null (empty when absent), and user is
     * "anonymous" when the URL carries no user info.
     */
    String params, host, user, password, path;
    int port;

    /** The unescaped path, never null. */
    protected String getPath() {
        return(path != null && path.length() != 0) ? path : ".";
    }

    protected String formatUrl(boolean withLogin) {
        StringBuffer ret = new StringBuffer();
        if(scheme != null) {
            ret.append(scheme);
            ret.append("://");
        }
        if(withLogin) {
            if(params != null && params.length() > 0) {
                ret.append(params);
                ret.append(';');
            }
            // The user part is skipped when empty, or when it is "anonymous" with null params and
            // no password.
            if(user != null && user.length() > 0 && ! ("anonymous".equals(user) && params == null && (password == null || password.length() <= 0))) {
                ret.append(encodeIfNeeded(user));
                if(password != null && password.length() > 0) {
                    ret.append(':');
                    ret.append(encodeIfNeeded(password));
                }
                ret.append('@');
            }
        }
        if(host != null) {
            ret.append(host);
            // Only positive ports are written, so the -1 that java.net.URL reports for a missing
            // port is dropped.
            if(port > 0) {
                ret.append(':');
                ret.append(port);
            }
        }
        if(path != null) {
            // The fallback parser stores the path without its leading '/', so one is added back
            // here.
            if(!path.startsWith("/"))
                ret.append('/');
            ret.append(path);
        }
        return ret.toString();
    }

    ParsedUrl(String url) {
        String rest = null;

        // Use java.net.URL if possible; resort to our own implementation
        // if java.net.URL fails.
        try {
            // No connection is made; only the parsed elements are used.
            URL u = new URL(url);

            // getPort gives -1 when the URL has no port, and getUserInfo gives null when it has no
            // user info; both cases are resolved below.
            scheme = u.getProtocol();
            host = u.getHost();
            port = u.getPort();
            rest = u.getUserInfo();
            path = u.getPath();
        } catch (IOException e) {
            // Ignore our failures. Just resort to our own implementation.
        }

        // If java.net.URL fails, use our own implementation.
        if(scheme == null) {
            int at;
            int slash;

            // Step 1: Extract the URL scheme.
            int end = url.indexOf("://");
            if(end != -1) {
                scheme = url.substring(0, end);
                host = url.substring(end + 3);
            } else {
                host = url;
            }

            // Step 2: Extract the user info, including type indicator.
            at = host.lastIndexOf('@');
            // lastIndexOf keeps any earlier '@' in the user info, so "u:p@x@host" gives rest
            // "u:p@x" and host "host".
            if(at != -1) {
                rest = host.substring(0, at);    // look at this part
                host = host.substring(at + 1);   // proceed to host
            }

            // Step 3: Obtain the remote path.
            slash = host.indexOf('/');
            if(slash != -1) {
                // Unlike java.net.URL, the path here excludes the slash: "h/a/b" gives path "a/b",
                // host "h".
                path = host.substring(slash + 1);
                host = host.substring(0, slash);
            }

            // Step 4: Extract the explicit port, if any.
            // Colon cannot appear in the user info.
            end = host.indexOf(':');
            if(end != -1) {
                port = Integer.parseInt(host.substring(end + 1));
                host = host.substring(0, end);
            }

        }

        // Covers both the -1 from java.net.URL and the 0 left when the fallback found no port.
        if(port <= 0) {
            if("ftp".equalsIgnoreCase(scheme)) {
                port = 21;
            } else if("sftp".equalsIgnoreCase(scheme)) {
                port = 22;
            }
        }

        if(rest == null) {
            user = "anonymous";
        } else {
            String t;
            int sep;

            // Split off the parameters that precede the user info.
            sep = rest.indexOf(';');

            // Text before the first ';' is taken as params, so "k=v;bob:pw" gives params "k=v" and
            // rest "bob:pw".
            if(sep >= 0) {
                params = rest.substring(0, sep);
                rest = rest.substring(sep + 1);
            }

            // Decoding happens before the split, so an escaped colon in the user name also splits
            // user from password.
            t = decode(rest);
            sep = t.indexOf(':');
            if(sep == -1) {
                user = t;
            } else {
                user = t.substring(0, sep);
                password = t.substring(sep + 1);
            }
        }

        if(params == null) {
            params = "";
        }
        if(password == null) {
            password = "";
        }
    }

    /**
     * Unescape %-encoded characters in a URL component, combining two- and
     * three-byte UTF-8 sequences.
     */
    protected static String decode(String s) {
        StringBuffer ret = new StringBuffer();
        int end = s.length();
        int i = 0;

        while(i < end) {
            char c = s.charAt(i);

            if(c == '%') {
                try {
                    c = parseHexChar(s, i);
                    i += 3;

                    // A set high bit is read as a UTF-8 lead byte, so "%C3%A9" gives 0xC3, its
                    // high nibble 12 selects the two-byte case, and ((0x03) << 6) | (0xA9 & 0x3f)
                    // yields 0xE9.
                    if((c & 0x80) != 0) {
                        switch(c >> 4) {
                            case 12:
                            case 13:
                                c = (char)(((c & 0x1f) << 6) | (parseHexChar(s, i) & 0x3f));
                                i += 3;
                                break;

                            case 14:
                                c = (char)(((c & 0x0f) << 12) | ((parseHexChar(s, i) & 0x3f) << 6) | (parseHexChar(s, i + 3) & 0x3f));
                                i += 6;
                                break;

                            default:
                                throw new IllegalArgumentException();
                        }
                    }
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException();
                }
            } else {
                i++;
            }
            ret.append(c);
        }

        return ret.toString();
    }

    private static char parseHexChar(String s, int i) {
        // Parses the two characters after position i, so i must point at a '%'.
        return (char)Integer.parseInt(s.substring(i + 1, i + 3), 16);
    }

    /**
     * Returns str unchanged only if a '%' is present and each '%' is followed by two decimal
     * digits, so "a%20b" is kept while "a b" or "%2F" goes through URLEncoder.
     */
    protected static final String encodeIfNeeded(final String str) {
        if(str != null) {
            boolean needEncode = true;
            int index = 0;

            while(index < str.length()) {
                index = str.indexOf('%', index);
                // A lone '%' near the end forces encoding; running out of '%' keeps the earlier
                // verdict.
                if(index >= 0 && index + 2 < str.length()) {
                    if(
                            str.charAt(index + 1) < '0' || str.charAt(index + 1) > '9' ||
                            str.charAt(index + 2) < '0' || str.charAt(index + 2) > '9') {
                        needEncode = true;
                        break;
                    } else {
                        needEncode = false;
                        index += 3;
                    }
                } else {
                    // A '%' too close to the end cannot be an escape.
                    if(index >= 0)
                        needEncode = true;
                    break;
                }
            }
            return needEncode ? URLEncoder.encode(str) : str;
        } else {
            return str;
        }
    }
}
