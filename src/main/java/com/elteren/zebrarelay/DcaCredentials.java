/*
 * Holds one set of DeCA login data (username, password, plate and site URL) along with a
 * delegation and a vehicle type, and supplies the fixed lists those two choices must come from.
 * The shorter constructors fill the missing delegation and vehicle with empty strings, which
 * validDelegation and validVehicle always reject.
 */
package com.elteren.zebrarelay;

import java.util.Arrays;

final class DcaCredentials {
    final String username;
    final String password;
    final String licensePlate;
    /**
     * DcaAccessCheck parses this and only proceeds for an https URL with a host.
     */
    final String url;
    final String delegation;
    final String vehicle;

    /**
     * Each call builds a new array, so callers can change it without affecting validation.
     */
    static String[] vehicles() {
        return new String[]{"FURGONETA", "CAMIÓN"};
    }

    /**
     * The match is exact and case-sensitive, so "camión", "CAMION" or null are all false.
     */
    static boolean validVehicle(String vehicle) {
        return Arrays.asList(vehicles()).contains(vehicle);
    }

    static String[] delegations() {
        return new String[]{"BEASAIN", "BURGOS", "CALAHORRA", "ELGOIBAR", "GALDAKAO",
                "HERNANI", "ORCOYEN", "SANTANDER", "VITORIA"};
    }

    static boolean validDelegation(String delegation) {
        return Arrays.asList(delegations()).contains(delegation);
    }

    DcaCredentials(String username, String password, String licensePlate, String url) {
        this(username, password, licensePlate, url, "");
    }

    DcaCredentials(String username, String password, String licensePlate, String url,
                   String delegation) {
        this(username, password, licensePlate, url, delegation, "");
    }

    DcaCredentials(String username, String password, String licensePlate, String url,
                   String delegation, String vehicle) {
        this.username = username;
        this.password = password;
        this.licensePlate = licensePlate;
        this.url = url;
        this.delegation = delegation;
        this.vehicle = vehicle;
    }
}
