/*
 * Creates DogStatsD event and service-check builders prefilled with the local host name. The event
 * variants also preset an alert type, and the service check starts with status OK. Callers finish
 * and build them before handing them to a client.
 */
package com.wellerix.cops.ise.utils;

import com.timgroup.statsd.Event;
import com.timgroup.statsd.ServiceCheck;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class StatsDBuilders {
    public static Event.Builder newErrorEventBuilder() {
        return newEventBuilder().withAlertType(Event.AlertType.ERROR);
    }

    public static Event.Builder newWarningEventBuilder() {
        return newEventBuilder().withAlertType(Event.AlertType.WARNING);
    }

    public static Event.Builder newInfoEventBuilder() {
        return newEventBuilder().withAlertType(Event.AlertType.INFO);
    }

    public static Event.Builder newSuccessEventBuilder() {
        return newEventBuilder().withAlertType(Event.AlertType.SUCCESS);
    }

    public static Event.Builder newEventBuilder() {
        return Event.builder().withHostname(getLocalHostName());
    }

    public static ServiceCheck.Builder newServiceCheckBuilder() {
        return ServiceCheck.builder()
                .withHostname(getLocalHostName())
                .withStatus(ServiceCheck.Status.OK);
    }

    /**
     * Uses the same rule as CommonUtils: an empty or dotless name becomes "Docker-" plus
     * DOCKER_HOST. The lookup runs again on every builder call.
     */
    private static String getLocalHostName() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "";
        }
        return host.contains(".") ? host : "Docker-" + System.getenv("DOCKER_HOST");
    }

}
