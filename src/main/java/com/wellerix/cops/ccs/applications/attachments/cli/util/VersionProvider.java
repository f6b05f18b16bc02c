/*
 * Supplies picocli's version text as two lines, the implementation title and "Version: " plus the
 * implementation version, both read from the package manifest once at construction.
 */
package com.wellerix.cops.ccs.applications.attachments.cli.util;

import picocli.CommandLine;

public class VersionProvider implements CommandLine.IVersionProvider {
    private final String title;
    private final String version;

    VersionProvider() {
        final Package pckg = getClass().getPackage();

        this.title = pckg.getImplementationTitle();
        this.version = "Version: " + pckg.getImplementationVersion();
    }

    @Override
    public String[] getVersion() {
        return new String[]{title, version};
    }
}
