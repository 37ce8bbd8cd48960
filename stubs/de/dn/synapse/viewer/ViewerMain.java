/*
 * Platzhalter (Stand-in) für den Viewer, der nicht Teil dieses Projekts ist: er sagt nur, woher er
 * gestartet wurde, mit welchen Argumenten und Daten, und endet mit 0.
 */
package de.dn.synapse.viewer;

import java.nio.file.Path;
import java.util.Arrays;

public final class ViewerMain {

    public static void main(String[] args) throws Exception {
        Path jar = Path.of(ViewerMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        System.out.println("ViewerMain (Platzhalter) aus " + jar.getParent() + ", Argumente "
                + Arrays.toString(args) + ", Daten " + System.getenv("SYNAPSE_HOME"));
    }
}
