/*
 * Static helpers that resolve a host name for reporting and read a classpath resource into a
 * string.
 */
package com.wellerix.cops.ise.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

import org.apache.commons.io.IOUtils;

public class CommonUtils {
    public static String getLocalHostName() {
        String hostname;
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            hostname = "";
        }
        // A name without a dot, including the empty string left by a failed lookup, is replaced by
        // "Docker-" plus DOCKER_HOST, which gives "Docker-null" when that variable is unset.
        if (!hostname.contains(".")) {
            // Assume Docker
            hostname = "Docker-" + System.getenv("DOCKER_HOST");
        }
        return hostname;
    }

    public static String loadResource(Class<?> cls, String resourcePath) throws IOException {
        try (final InputStream resource = cls.getClassLoader().getResourceAsStream(resourcePath)) {
            // requireNonNull turns a missing resource into a NullPointerException. The stream is
            // closed by try-with-resources, and this IOUtils overload decodes with the platform
            // default charset.
            return IOUtils.toString(Objects.requireNonNull(resource));
        }
    }
}
